/*
 * Exception for a connection string that lacks a property the chosen driver needs. The message
 * names the string, the driver class and the missing property, in that order.
 */
package dorvizo.pi3000.framework.data;

/**
 * 数据库连接字符串中缺少连接驱动所需的属性。
 * 
 *
 */
public class MissConnectionPropertyException extends DataAccessException {
	private static final long serialVersionUID = 2922058709959475311L;

	/**
	 * 构造器
	 * 
	 * @param p_cnntStr
	 *            指定的数据库连接字符串。
	 * @param p_driverClassName
	 *            驱动类名称。
	 * @param p_propName
	 *            缺失的数据库连接属性名。
	 */
	public MissConnectionPropertyException(String p_cnntStr, String p_driverClassName,
			String p_propName) {
		super(String.format("指定的数据库连接[%1$s]中缺少数据库连接驱动[%2$s]所需的中立连接属性[%3$s]。", p_cnntStr, p_driverClassName,
				p_propName));
	}
}
