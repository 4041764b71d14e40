package dorvizo.pi3000.framework.compile;

import dorvizo.pi3000.framework.exception.MWRuntimeException;

/**
 * 用于动态代码时的异常类型。
 */
public class CompileException extends MWRuntimeException {

	private static final long serialVersionUID = -2197895976362160733L;

	/**
	 * 构建一个异常实例。
	 * 
	 * @param p_excptMsg 异常信息。
	 */
	public CompileException(String p_excptMsg) {
		// Only a message is kept; there is no cause, so the chain starts here.
		super(p_excptMsg);
	}

	/**
	 * 构建一个异常实例。
	 * 
	 * @param p_excptMsg 异常信息。
	 * @param p_excpt 被封装的用于构造当前异常的异常实例，用于异常链。
	 */
	public CompileException(String p_excptMsg, Throwable p_excpt) {
		// The cause is kept so the original IOException or load failure stays visible beside the
		// dynamic code message.
		super(p_excptMsg, p_excpt);
	}  
}
