package dorvizo.pi3000.framework.data;

import java.io.Serializable;
import java.sql.Types;

import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * 数据表中的一列。由{@link DataTable#appendColumn(String)}或从结果集构造数据表时创建。
 */
@XmlRpcSerializable(alias = "framework.DataColumn")
public class DataColumn implements Serializable {
	private static final long serialVersionUID = -1877405102318845271L;

	private String columnName;

	/**
	 * Position of the column in its table, 0-based; rows keep their values at this index.
	 */
	private int ordinal;

	/**
	 * A new column is VARCHAR until the result-set constructor or a caller sets the JDBC type;
	 * DataTable.readValue branches on this value.
	 */
	private int columnType = Types.VARCHAR;

	private String caption;

	private Object defaultValue;

	private String expression;

	private boolean nullable = true;

	private int precision;

	private int scale;

	private boolean primaryKey;

	private boolean readOnly;

	/**
	 * 构造器，仅由DataTable调用。
	 * 
	 * @param p_columnName
	 *            列名
	 * @param p_ordinal
	 *            列在表中的位置，从0开始
	 */
	DataColumn(String p_columnName, int p_ordinal) {
		columnName = p_columnName;
		// The ordinal is fixed here and never changes. DataRow indexes its value list by it, so
		// removing a column from the collection would put rows and ordinals out of step.
		ordinal = p_ordinal;
		// The caption starts as the name with its case preserved; setCaption overrides it.
		caption = p_columnName;
	}

	/**
	 * 列在表中的位置，从0开始。
	 */
	int getOrdinal() {
		return ordinal;
	}

	/**
	 * 获取列名
	 * 
	 * @return 列名，保持创建时的大小写
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * 获取列类型
	 * 
	 * @return java.sql.Types中定义的类型
	 */
	public int getColumnType() {
		return columnType;
	}

	/**
	 * 设置列类型
	 * 
	 * @param p_columnType
	 *            java.sql.Types中定义的类型
	 */
	public void setColumnType(int p_columnType) {
		columnType = p_columnType;
	}

	/**
	 * 获取列标题，默认为列名
	 * 
	 * @return 列标题
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * 设置列标题
	 * 
	 * @param p_caption
	 *            列标题
	 */
	public void setCaption(String p_caption) {
		caption = p_caption;
	}

	/**
	 * 获取列默认值
	 * 
	 * @return 默认值
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * 设置列默认值，新增行（{@link DataTable#appendRow()}）时该列取此值
	 * 
	 * @param p_defaultValue
	 *            默认值
	 */
	public void setDefaultValue(Object p_defaultValue) {
		// Rows that already hold a value keep it. Only new rows and slots a row has not yet filled
		// pick up the new default.
		defaultValue = p_defaultValue;
	}

	/**
	 * 获取计算列的表达式
	 * 
	 * @return 表达式，非计算列为null
	 */
	public String getExpression() {
		return expression;
	}

	/**
	 * 设置计算列的表达式（BeanShell脚本，可引用同一行中非计算列的列名作为变量）
	 * 
	 * @param p_expression
	 *            表达式，为空表示非计算列
	 */
	public void setExpression(String p_expression) {
		expression = p_expression;
	}

	/**
	 * 是否允许为空
	 * 
	 * @return 允许为空时为true，默认为true
	 */
	public boolean isNullable() {
		return nullable;
	}

	/**
	 * 设置是否允许为空
	 * 
	 * @param p_nullable
	 *            是否允许为空
	 */
	public void setNullable(boolean p_nullable) {
		nullable = p_nullable;
	}

	/**
	 * 获取精度
	 * 
	 * @return 精度
	 */
	public int getPrecision() {
		return precision;
	}

	/**
	 * 设置精度
	 * 
	 * @param p_precision
	 *            精度
	 */
	public void setPrecision(int p_precision) {
		precision = p_precision;
	}

	/**
	 * 获取小数位数
	 * 
	 * @return 小数位数
	 */
	public int getScale() {
		return scale;
	}

	/**
	 * 设置小数位数
	 * 
	 * @param p_scale
	 *            小数位数
	 */
	public void setScale(int p_scale) {
		scale = p_scale;
	}

	/**
	 * 是否为主键列
	 * 
	 * @return 主键列为true
	 */
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	/**
	 * 设置是否为主键列
	 * 
	 * @param p_primaryKey
	 *            是否为主键列
	 */
	public void setPrimaryKey(boolean p_primaryKey) {
		primaryKey = p_primaryKey;
	}

	/**
	 * 是否只读
	 * 
	 * @return 只读为true
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * 设置是否只读
	 * 
	 * @param p_readOnly
	 *            是否只读
	 */
	public void setReadOnly(boolean p_readOnly) {
		readOnly = p_readOnly;
	}

	/**
	 * 是否为计算列
	 * 
	 * @return 表达式不为空时为true
	 */
	public boolean isCalculated() {
		// An expression of only whitespace counts as not calculated, so such a column stores and
		// returns values like a plain column.
		return expression != null && expression.trim().length() > 0;
	}
}
