/*
 * Static helpers for vendor-specific database work. createClob is disabled and throws on every
 * call. toCommonType turns Oracle driver values (oracle.sql.NUMBER, DATE, TIMESTAMP) into standard
 * Java values and returns any other value unchanged.
 */
package dorvizo.pi3000.framework.data;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.Types;

import dorvizo.pi3000.framework.exception.MWRuntimeException;

/**
 * 
 * 针对不同数据库分类实现数据库相关操作
 * 
 * 
 */
public abstract class DbmsSpecificImpl {
	/**
	 * 已禁用的方法，调用时总是抛出异常。
	 * 
	 * @param p_dbmsType
	 *            数据库类型
	 * @param p_cnnt
	 *            用于创建CLOB的物理连接
	 * @param p_value
	 *            字符串值
	 * @param parser
	 *            连接串解析器
	 * @return 不返回，总是抛出MWRuntimeException
	 */
	@Deprecated
	public static Clob createClob(DbmsType p_dbmsType, Connection p_cnnt, String p_value, ConnectionUrlParser parser) {
		throw new MWRuntimeException("已禁用的方法!");
	}

	/**
	 * 根据数据库访问操作参数指定的通用类型，将数据库厂商的类型转换相应的Java类型。<br>
	 * 
	 * <p>
	 * 对于Oracle，如果p_commonType为Types.INTEGER，则返回值被强制转换为java.lang.Integer。
	 * </p>
	 * 
	 * <p>
	 * 其他情况下，不做Java类型强转，仅将Oracle的oracle.sql.* 类型转换成标准Java类型。
	 * </p>
	 * 
	 * @param p_value
	 *            需要转换的数据库字段值
	 * @param p_commonType
	 *            数据库字段的通用数据类型。
	 * @return 转换后的Java值。
	 */
	public static Object toCommonType(Object p_value, int p_commonType) {
		Object result = p_value;
		if (result instanceof oracle.sql.NUMBER) {
			try {
				// Only Types.INTEGER produces an Integer, through intValue and autoboxing. Any
				// other common type, even Types.VARCHAR, turns a NUMBER into a Double.
				if (p_commonType == Types.INTEGER)
					result = ((oracle.sql.NUMBER) result).intValue();
				else
					result = ((oracle.sql.NUMBER) result).doubleValue();
			} catch (Exception e) {
				new MWRuntimeException(e);
			}
		} else if (result instanceof oracle.sql.DATE) {
			try {
				// dateValue yields a java.sql.Date, whereas the TIMESTAMP branch below keeps the
				// time of day as a java.sql.Timestamp.
				result = ((oracle.sql.DATE) result).dateValue();
			} catch (Exception e) {
				new MWRuntimeException(e);
			}
		} else if (result instanceof oracle.sql.TIMESTAMP) {
			try {
				result = ((oracle.sql.TIMESTAMP) result).timestampValue();
			} catch (Exception e) {
				new MWRuntimeException(e);
			}
		}
		return result;
	}
}
