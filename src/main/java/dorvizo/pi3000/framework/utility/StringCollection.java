/*
 * An ArrayList of String under its own type name, adding nothing but a fixed serialVersionUID.
 */
package dorvizo.pi3000.framework.utility;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 字符串集合。
 */
public class StringCollection extends ArrayList<String> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 构造空的字符串集合。
	 */
	public StringCollection() {
		super();
	}
}
