package dorvizo.pi3000.framework.data;

import java.io.Serializable;
import java.util.ArrayList;

import dorvizo.pi3000.framework.xmlrpc.XmlRpcIgnore;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * 数据表中的一行。列名不区分大小写；计算列的值在读取时由表达式算出。行按对象标识比较（不重写equals）。
 */
@XmlRpcSerializable(alias = "framework.DataRow")
public class DataRow implements Cloneable, Serializable {
	private static final long serialVersionUID = 7917002418640213417L;

	/**
	 * The owning table; not sent over XML-RPC, where it would recurse back into the rows.
	 */
	@XmlRpcIgnore
	private DataTable table;

	/**
	 * Values by column ordinal. A column appended after the row was created has no slot yet and
	 * reads as its default value.
	 */
	private ArrayList<Object> values;

	/**
	 * 构造器，仅由DataTable调用；行不会自动加入表的行集合。
	 * 
	 * @param p_table
	 *            所属数据表
	 */
	DataRow(DataTable p_table) {
		table = p_table;
		int count = p_table.getColumns().size();
		values = new ArrayList<Object>(count);
		// The map iterates in insertion order, which is ordinal order, so slot i belongs to the
		// column with ordinal i.
		for (DataColumn column : p_table.getColumns().values()) {
			values.add(column.getDefaultValue());
		}
	}

	/**
	 * 获取所属数据表
	 * 
	 * @return 所属数据表
	 */
	public DataTable getTable() {
		return table;
	}

	/**
	 * 按列名获取值，列名不区分大小写。
	 * 
	 * @param p_columnName
	 *            列名
	 * @return 列值，SQL NULL为null
	 * @throws DataAccessException
	 *             表中没有该列时
	 */
	public Object getValue(String p_columnName) {
		return getValue(findColumn(p_columnName));
	}

	/**
	 * 按列的位置获取值。
	 * 
	 * @param p_index
	 *            列的位置，从0开始
	 * @return 列值，SQL NULL为null
	 * @throws IndexOutOfBoundsException
	 *             位置超出列的个数时
	 */
	public Object getValue(int p_index) {
		return getValue(table.getColumn(p_index));
	}

	/**
	 * 按列名设置值，列名不区分大小写。计算列的值总是由表达式算出，对其设置的值不会被读取。
	 * 
	 * @param p_columnName
	 *            列名
	 * @param p_value
	 *            列值
	 * @throws DataAccessException
	 *             表中没有该列时
	 */
	public void setValue(String p_columnName, Object p_value) {
		setColumnValue(findColumn(p_columnName), p_value);
	}

	/**
	 * 从另一行（可以属于另一个表）按列名复制值：本表中每个非计算列，若对方表也有同名列，则取对方该列的值。
	 * 
	 * @param p_row
	 *            源数据行
	 */
	public void copyData(DataRow p_row) {
		DataColumnCollection sourceColumns = p_row.getTable().getColumns();
		for (DataColumn column : table.getColumns().values()) {
			if (column.isCalculated() || !sourceColumns.containsColumn(column.getColumnName()))
				continue;
			// The value is read by name, so a computed source column is evaluated and matching
			// ignores case. A column the source lacks keeps its current value here.
			setColumnValue(column, p_row.getValue(column.getColumnName()));
		}
	}

	/**
	 * 复制数据行。副本属于同一个数据表（可按列名读取），但不在表的行集合中；值对象本身不复制。
	 * 
	 * @return 数据行的副本
	 */
	@Override
	public DataRow clone() {
		try {
			DataRow row = (DataRow) super.clone();
			// A fresh list stops setValue on the copy from changing the original's values; the
			// table reference stays shared.
			row.values = new ArrayList<Object>(values);
			return row;
		} catch (CloneNotSupportedException e) {
			// Cannot happen: this class implements Cloneable.
			throw new DataAccessException("复制DataRow失败。", e);
		}
	}

	private DataColumn findColumn(String p_columnName) {
		DataColumn column = table.getColumn(p_columnName);
		if (column == null) {
			throw new DataAccessException(String.format("数据表中不存在列[%1$s]。", p_columnName));
		}
		return column;
	}

	private Object getValue(DataColumn p_column) {
		if (p_column.isCalculated()) {
			// The expression is evaluated on every read and the result is not cached, so it always
			// reflects the row's current values.
			return new CalculatedColumnScriptRunner(this, p_column).eval(p_column.getExpression());
		}
		int index = p_column.getOrdinal();
		return index < values.size() ? values.get(index) : p_column.getDefaultValue();
	}

	/**
	 * 设置指定列的值。
	 */
	void setColumnValue(DataColumn p_column, Object p_value) {
		int index = p_column.getOrdinal();
		// Slots of columns appended after this row was created start at their default value.
		while (values.size() <= index) {
			// With 2 slots and index 4, ordinals 2 and 3 get their defaults, then slot 4 takes the
			// value.
			values.add(table.getColumn(values.size()).getDefaultValue());
		}
		values.set(index, p_value);
	}
}
