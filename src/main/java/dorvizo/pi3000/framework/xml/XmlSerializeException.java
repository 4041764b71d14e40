package dorvizo.pi3000.framework.xml;

/**
 * XML 序列化或反序列化失败时抛出的异常。
 */
public class XmlSerializeException extends RuntimeException {

	/**
	 * Fixed value, so serialized instances stay compatible as long as the class fields do not
	 * change.
	 */
	private static final long serialVersionUID = -2818404553946391375L;

	/**
	 * @param p_excptMsg 异常消息
	 */
	public XmlSerializeException(String p_excptMsg) {
		super(p_excptMsg);
	}

	/**
	 * @param p_excptMsg 异常消息
	 * @param p_excpt 原始异常
	 */
	public XmlSerializeException(String p_excptMsg, Throwable p_excpt) {
		super(p_excptMsg, p_excpt);
	}
}
