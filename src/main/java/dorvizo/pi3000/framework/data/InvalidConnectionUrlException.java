/*
 * Exception for an invalid connection string; the rejected string is placed inside the
 * DataAccessException message.
 */
package dorvizo.pi3000.framework.data;

/**
 * 指定的数据库连接字符串不合法。
 * 
 *
 */
public class InvalidConnectionUrlException extends DataAccessException {
	private static final long serialVersionUID = -8291700454277410677L;

	/**
	 * 构造器
	 * 
	 * @param p_cnntStr
	 *            指定的数据库连接字符串
	 */
	public InvalidConnectionUrlException(String p_cnntStr) {
		super(String.format("指定的数据库连接字符串[%1$s]不合法。", p_cnntStr));
	}
}
