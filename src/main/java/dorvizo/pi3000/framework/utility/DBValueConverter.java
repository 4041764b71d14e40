package dorvizo.pi3000.framework.utility;

import java.sql.Timestamp;

/**
 * 表示数据库中 "无效数值" 的常量，
 * 
 * 该类中提供了一定不合法，（即在子类中需要过滤掉的）的数值常量，
 * 
 * Integer = Integer.MIN_VALUE;
 */
public class DBValueConverter {
	/**
	 * 作为Integer类型时的空值
	 */
	public static int INT_NULL_VALUE = Integer.MIN_VALUE;
	/**
	 * 作为double类型时的空值
	 */
	public static double DOUBLE_NULL_VALUE = Double.MIN_VALUE;

	/**
	 * 作为timestamp(date)类型时的空值
	 */
	public static Timestamp TIMESTAMP_NULL_VALUE = new Timestamp(0L);


}
