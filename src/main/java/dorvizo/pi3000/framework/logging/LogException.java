/*
 * Unchecked exception for logging failures, carrying a message and optionally a cause; Logger
 * throws it when asked to remove its default handler.
 */
package dorvizo.pi3000.framework.logging;

import dorvizo.pi3000.framework.exception.MWRuntimeException;

/**
 * 日志管理相关异常基类
 * 
 */
public class LogException extends MWRuntimeException {
	/**
	 * Constructor of LogException.
	 * 
	 * @param p_message
	 *            异常信息描述
	 */
	public LogException( String p_message ){
		super( p_message );
	}
	
	public LogException( String p_excptMsg, Throwable p_excpt ){
		super( p_excptMsg, p_excpt );
	}
}
