/*
 * Carries the outcome of a business call in a form the XML and XML-RPC layers can serialize: a
 * success flag, a hint text, a single result value and an error code. A new instance starts as
 * failed, with no hint and no value.
 */
package dorvizo.pi3000.framework.service;

import java.io.Serializable;

import dorvizo.pi3000.framework.xml.XmlSerializable;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

@XmlSerializable
@XmlRpcSerializable(alias = "framework.BusinessInvokeResult")
public class BusinessInvokeResult implements Serializable{
	private boolean isSuccessful;
	
	private String resultHint;
	
	private Object resultValue;
	
	/**
	 * The constructor does not set this, so it stays null until setErrorCode is called.
	 */
	private String errorCode;
	

	public BusinessInvokeResult() {
		this.clear();
	}

	/**
	 * Puts the flag, hint and value back to the same failed, empty state the constructor sets up.
	 */
	public void clear() {
		this.setSuccessful(false);
		this.setResultHint(null);
		this.setResultValue(null);
	}
	
	/** 设置调用结果成败的标志
	 * 
	 */
	public void setSuccessful(boolean isSuccessful) {
		this.isSuccessful = isSuccessful;
	}
	
	/** 返回调用结果成败的标志
	 * 
	 */
	public boolean isSuccessful() {
		return this.isSuccessful;
	}

	/** 设置调用结果信息
	 * 
	 */
	public void setResultHint(String resultHint) {
		this.resultHint = resultHint;
	}

	/** 返回调用结果信息
	 * 
	 */
	public String getResultHint() {
		return this.resultHint;
	}

	/** 设置调用单条数据的结果值
	 * 
	 */
	public void setResultValue(Object resultValue) {
		this.resultValue = resultValue;
	}

	/** 返回调用单条数据的结果值
	 * 
	 */
	public Object getResultValue() {
		return this.resultValue;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
