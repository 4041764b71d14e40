/*
 * Defines an application entity that passes its constructor's identifier to IDBusinessEntity and
 * keeps its own id field with a getter and setter.
 */
package shop;

import dorvizo.pi3000.framework.businessentity.IDBusinessEntity;

/** An application's entity, outside the platform's packages. */
public class Part extends IDBusinessEntity {
	private static final long serialVersionUID = 1L;
	private String id;

	public Part(String p_id) {
		super(p_id);
	}

	public String getId() {
		return id;
	}

	public void setId(String p_id) {
		id = p_id;
	}
}
