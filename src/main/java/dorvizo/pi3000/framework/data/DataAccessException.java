package dorvizo.pi3000.framework.data;

import dorvizo.pi3000.framework.exception.MWRuntimeException;

/**
 * 数据访问异常。非受检异常，数据访问层的方法无需声明即可抛出。
 */
public class DataAccessException extends MWRuntimeException {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across rebuilds; change it only
	 * when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 6120528731459203845L;

	/**
	 * 构造器
	 * 
	 * @param p_message
	 *            异常信息
	 */
	public DataAccessException(String p_message) {
		super(p_message);
	}

	/**
	 * 构造器
	 * 
	 * @param p_message
	 *            异常信息
	 * @param p_cause
	 *            引起该异常的原始异常
	 */
	public DataAccessException(String p_message, Throwable p_cause) {
		super(p_message, p_cause);
	}

	/**
	 * 构造器
	 * 
	 * @param p_message
	 *            异常信息
	 * @param p_errorCode
	 *            错误码，0表示无错误码
	 */
	public DataAccessException(String p_message, int p_errorCode) {
		super(p_message, p_errorCode);
	}
}
