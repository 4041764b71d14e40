/*
 * Serializable value pair of a display text and its selected value, plus a count. It is registered
 * for XML-RPC serialization under the alias framework.DisplayedString.
 */
package dorvizo.pi3000.framework.utility;

import java.io.Serializable;

import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * 有显示值和选中值的元数据
 *
 */
@XmlRpcSerializable(alias = "framework.DisplayedString")
public class DisplayedString implements Serializable{
	private String displayValue;
	private String selectedValue;
	/**
	 * Stays -1 until setCount is called.
	 */
	private int count=-1;
	
	/**
	 * @param displayValue the displayValue to set
	 */
	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
	public String getDisplayValue(){
    return this.displayValue;
  }
	/**
	 * @param selectedValue the selectedValue to set
	 */
	public void setSelectedValue(String selectedValue) {
		this.selectedValue = selectedValue;
	}
	public String getSelectedValue(){
    return this.selectedValue;
  }
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}


}
