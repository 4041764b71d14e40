package dorvizo.pi3000.framework.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.ormapping.Condition;
import dorvizo.pi3000.framework.ormapping.Order;
import dorvizo.pi3000.framework.xml.IXmlSerializable;
import dorvizo.pi3000.framework.xml.XmlSerializeException;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializer;

/**
 * 内存中的数据表，由列集合与行集合组成，可由查询结果集构造，也可手工添加列与行。
 * <p>
 * 从结果集构造时的值类型：能放入int的整数（如Oracle NUMBER、COUNT(*)）为Integer；DATE、TIME、TIMESTAMP为
 * java.sql.Timestamp；CLOB为String；其他值保持JDBC驱动返回的类型（如带小数位的NUMBER为BigDecimal）。
 * </p>
 */
@XmlRpcSerializable(alias = "framework.DataTable")
public class DataTable implements Serializable, IXmlSerializable {
	private static final long serialVersionUID = -2410262936120788253L;

	/**
	 * Oracle TIMESTAMP WITH TIME ZONE, not defined in java.sql.Types.
	 */
	private static final int ORACLE_TIMESTAMPTZ = -101;

	/**
	 * Oracle TIMESTAMP WITH LOCAL TIME ZONE, not defined in java.sql.Types.
	 */
	private static final int ORACLE_TIMESTAMPLTZ = -102;

	private String tableName;

	private DataColumnCollection columns = new DataColumnCollection();

	private DataRowCollection rows = new DataRowCollection();

	/**
	 * 构造一个没有名称的空数据表。
	 */
	public DataTable() {
	}

	/**
	 * 构造一个空数据表。
	 * 
	 * @param p_tableName
	 *            表名
	 */
	public DataTable(String p_tableName) {
		tableName = p_tableName;
	}

	/**
	 * 从打开的结果集复制列信息（类型、精度、小数位数、是否可空）与数据行。结果集由调用者关闭。
	 * <p>
	 * 行数超过p_maxRows时只保留前p_maxRows行，并通过
	 * {@link ThreadServerDebugLogManager#addSqlRowLimitInfo(String)}记录被截断的SQL。
	 * </p>
	 * 
	 * @param p_rs
	 *            打开的结果集
	 * @param p_sql
	 *            产生该结果集的SQL，仅用于截断提示
	 * @param p_maxRows
	 *            最大行数，-1（或其他不大于0的值）表示不限制
	 * @throws SQLException
	 *             读取结果集失败时
	 */
	public DataTable(ResultSet p_rs, String p_sql, int p_maxRows) throws SQLException {
		ResultSetMetaData meta = p_rs.getMetaData();
		int count = meta.getColumnCount();
		DataColumn[] cols = new DataColumn[count];
		for (int i = 1; i <= count; i++) {
			// The label is preferred so a SQL alias names the column; otherwise the base name is
			// used, then Column1, Column2... by 1-based position.
			String name = meta.getColumnLabel(i);
			if (name == null || name.length() == 0)
				name = meta.getColumnName(i);
			if (name == null || name.length() == 0)
				name = "Column" + i;
			// A repeated name (e.g. the same column from two joined tables) gets a numeric suffix,
			// so every result column keeps its own position: ID, ID1, ID2...
			String unique = name;
			// The check ignores case, so 'id' after 'ID' becomes id1. A later real column named
			// ID1, once the suffix has taken that name, becomes ID11.
			for (int n = 1; columns.containsColumn(unique); n++) {
				unique = name + n;
			}
			DataColumn column = appendColumn(unique);
			column.setColumnType(meta.getColumnType(i));
			column.setPrecision(meta.getPrecision(i));
			column.setScale(meta.getScale(i));
			// columnNullableUnknown counts as nullable; only an explicit columnNoNulls clears the
			// flag.
			column.setNullable(meta.isNullable(i) != ResultSetMetaData.columnNoNulls);
			cols[i - 1] = column;
		}

		while (p_rs.next()) {
			// The check runs only after next() finds another row, so the note is written only when
			// a row beyond the limit exists. Exactly p_maxRows rows produce no note.
			if (p_maxRows > 0 && rows.size() >= p_maxRows) {
				ThreadServerDebugLogManager.addSqlRowLimitInfo(String.format(
						"SQL[%1$s]的查询结果超过了最大行数限制[%2$d]，只返回了前%2$d行。", p_sql, p_maxRows));
				break;
			}
			DataRow row = new DataRow(this);
			for (int i = 1; i <= count; i++) {
				row.setColumnValue(cols[i - 1], readValue(p_rs, i, cols[i - 1]));
			}
			rows.add(row);
		}
	}

	/**
	 * Reads one value of the current row, converted to the types callers cast to.
	 */
	private static Object readValue(ResultSet p_rs, int p_index, DataColumn p_column) throws SQLException {
		switch (p_column.getColumnType()) {
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
		case ORACLE_TIMESTAMPTZ:
		case ORACLE_TIMESTAMPLTZ:
			// getTimestamp keeps the time part of an Oracle DATE and avoids oracle.sql.TIMESTAMP.
			return p_rs.getTimestamp(p_index);
		case Types.CLOB:
		case Types.NCLOB:
			return p_rs.getString(p_index);
		default:
			break;
		}

		Object value = p_rs.getObject(p_index);
		if (value instanceof BigDecimal) {
			// A column declared with decimals keeps BigDecimal, so one column never mixes types.
			// Otherwise (scale 0, or Oracle's -127 for an undeclared NUMBER) a whole number that
			// fits in an int becomes Integer.
			if (p_column.getScale() <= 0) {
				// For example, 42 becomes Integer 42, while 3000000000, or 1.5 under scale -127,
				// makes intValueExact throw and stays BigDecimal. Such a column can therefore hold
				// both Integer and BigDecimal.
				try {
					return Integer.valueOf(((BigDecimal) value).intValueExact());
				} catch (ArithmeticException e) {
					return value;
				}
			}
			return value;
		}
		if (value instanceof Long || value instanceof Short || value instanceof Byte) {
			// Short and Byte always fit. A Long within int range becomes Integer so callers can
			// cast to Integer; a larger one stays Long.
			long l = ((Number) value).longValue();
			if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
				return Integer.valueOf((int) l);
			return value;
		}
		if (value instanceof java.sql.Clob) {
			// A Clob reported under a type not listed above is still read into a String here.
			return DbTypeConverter.clobToString((java.sql.Clob) value);
		}
		if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
			// java.sql.Date and Time returned by getObject are widened to Timestamp, matching the
			// typed branch above.
			return new java.sql.Timestamp(((java.util.Date) value).getTime());
		}
		return value;
	}

	/**
	 * 获取表名
	 * 
	 * @return 表名，未指定时为null
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * 获取行集合，对其增删直接作用于本表。
	 * 
	 * @return 行集合
	 */
	public DataRowCollection getRows() {
		return rows;
	}

	/**
	 * 按位置获取行
	 * 
	 * @param p_index
	 *            行的位置，从0开始
	 * @return 数据行
	 */
	public DataRow getRow(int p_index) {
		return rows.get(p_index);
	}

	/**
	 * 删除指定位置的行
	 * 
	 * @param p_index
	 *            行的位置，从0开始
	 */
	public void removeRow(int p_index) {
		rows.remove(p_index);
	}

	/**
	 * 新建一行（各列取默认值）并加入本表。
	 * 
	 * @return 新加入的行
	 */
	public DataRow appendRow() {
		DataRow row = new DataRow(this);
		rows.add(row);
		return row;
	}

	/**
	 * 获取列集合
	 * 
	 * @return 列集合
	 */
	public DataColumnCollection getColumns() {
		return columns;
	}

	/**
	 * 按列名获取列，不区分大小写
	 * 
	 * @param p_columnName
	 *            列名
	 * @return 列，不存在时为null
	 */
	public DataColumn getColumn(String p_columnName) {
		return columns.get(p_columnName);
	}

	/**
	 * 按位置获取列
	 * 
	 * @param p_index
	 *            列的位置，从0开始
	 * @return 列
	 * @throws IndexOutOfBoundsException
	 *             位置超出列的个数时
	 */
	public DataColumn getColumn(int p_index) {
		// This is a linear scan because the map is keyed by name. Ordinals run 0..size-1, so a
		// negative or too-large index falls through to the exception.
		if (p_index >= 0) {
			for (DataColumn column : columns.values()) {
				if (column.getOrdinal() == p_index)
					return column;
			}
		}
		throw new IndexOutOfBoundsException(String.format("列位置[%1$d]超出范围，共有%2$d列。", p_index, columns.size()));
	}

	/**
	 * 是否包含指定列，不区分大小写
	 * 
	 * @param p_columnName
	 *            列名
	 * @return 包含时为true
	 */
	public boolean containsColumn(String p_columnName) {
		return columns.containsColumn(p_columnName);
	}

	/**
	 * 在最后添加一列。已有的行在该列上取列的默认值。
	 * 
	 * @param p_columnName
	 *            列名
	 * @return 新添加的列
	 * @throws DataAccessException
	 *             已存在同名列（不区分大小写）时
	 */
	public DataColumn appendColumn(String p_columnName) {
		// The check ignores case: 'Name' and 'NAME' cannot both exist because both map to the key
		// NAME.
		if (p_columnName == null || columns.containsColumn(p_columnName)) {
			throw new DataAccessException(String.format("数据表中已存在列[%1$s]，或列名为空。", p_columnName));
		}
		// The new ordinal equals the current size, so ordinals stay contiguous as long as columns
		// are only appended.
		DataColumn column = new DataColumn(p_columnName, columns.size());
		columns.put(DataColumnCollection.toKey(p_columnName), column);
		return column;
	}

	/**
	 * 筛选并排序本表的行。返回的是本表中的行对象本身，而不是副本。
	 * 
	 * @param p_condition
	 *            条件，为null时返回所有行
	 * @param p_orders
	 *            排序，依次比较；为null或空时保持表中的顺序
	 * @return 满足条件的行
	 */
	public DataRowCollection select(Condition p_condition, Order... p_orders) {
		DataRowCollection result = new DataRowCollection();
		for (DataRow row : rows) {
			if (p_condition == null || p_condition.isValid(row))
				result.add(row);
		}
		if (p_orders != null && p_orders.length > 0) {
			// List.sort is stable, so rows that compare equal keep their table order.
			result.sort(new Comparator<DataRow>() {
				@Override
				public int compare(DataRow p_row1, DataRow p_row2) {
					for (Order order : p_orders) {
						// A null entry among the orders is skipped rather than compared.
						if (order == null)
							continue;
						int c = order.compare(p_row1, p_row2);
						if (c != 0)
							return c;
					}
					return 0;
				}
			});
		}
		return result;
	}

	/**
	 * XML RPC 序列化：struct 的成员依次为 tableName、columns（每列一个数组：列名、类型、标题、可空、精度、
	 * 小数位数、主键、只读、表达式、默认值）与 rows（每行一个值数组，计算列为null）。
	 */
	public void writeXml(XMLStreamWriter p_writer) {
		ArrayList<Object[]> cols = new ArrayList<Object[]>();
		for (DataColumn c : columns.values()) {
			cols.add(new Object[] { c.getColumnName(), c.getColumnType(), c.getCaption(), c.isNullable(), c.getPrecision(),
					c.getScale(), c.isPrimaryKey(), c.isReadOnly(), c.getExpression(), c.getDefaultValue() });
		}
		// This uses the same iteration order as cols above, so the i-th value of each row matches
		// the i-th column array.
		DataColumn[] cs = columns.values().toArray(new DataColumn[0]);
		ArrayList<Object[]> data = new ArrayList<Object[]>();
		for (DataRow row : rows) {
			Object[] values = new Object[cs.length];
			for (int i = 0; i < values.length; i++) {
				// Computed columns are sent as null; after readXml restores the expression, the
				// receiver recomputes them on read.
				values[i] = cs[i].isCalculated() ? null : row.getValue(cs[i].getColumnName());
			}
			data.add(values);
		}
		try {
			writeMember(p_writer, "tableName", tableName);
			writeMember(p_writer, "columns", cols);
			writeMember(p_writer, "rows", data);
		} catch (Exception e) {
			throw new XmlSerializeException("DataTable XML RPC 序列化失败。", e);
		}
	}

	/**
	 * XML RPC 反序列化，游标位于第一个&lt;member&gt;上，返回时位于最后一个&lt;/member&gt;上。
	 */
	public void readXml(XMLStreamReader p_reader) {
		try {
			// Members are read by position, not by name, so writeXml must keep its order:
			// tableName, columns, rows.
			tableName = (String) readMember(p_reader);
			// This moves from this </member> to the next <member>, where readMember expects the
			// cursor.
			p_reader.next();
			ArrayList cols = (ArrayList) readMember(p_reader);
			p_reader.next();
			ArrayList data = (ArrayList) readMember(p_reader);
			// The table is cleared only after all three members are parsed, so a parse failure
			// leaves it unchanged.
			columns.clear();
			rows.clear();
			for (Object o : cols) {
				Object[] c = (Object[]) o;
				// appendColumn assigns ordinals 0, 1, 2... in array order, and getColumn(i) below
				// relies on that.
				DataColumn column = appendColumn((String) c[0]);
				column.setColumnType((Integer) c[1]);
				column.setCaption((String) c[2]);
				column.setNullable((Boolean) c[3]);
				column.setPrecision((Integer) c[4]);
				column.setScale((Integer) c[5]);
				column.setPrimaryKey((Boolean) c[6]);
				column.setReadOnly((Boolean) c[7]);
				column.setExpression((String) c[8]);
				column.setDefaultValue(c[9]);
			}
			for (Object o : data) {
				Object[] values = (Object[]) o;
				DataRow row = new DataRow(this);
				for (int i = 0; i < values.length; i++) {
					// A row array longer than the column list makes getColumn throw; a shorter one
					// leaves the remaining columns at their defaults.
					row.setColumnValue(getColumn(i), values[i]);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			throw new XmlSerializeException("DataTable XML RPC 反序列化失败。", e);
		}
	}

	private static void writeMember(XMLStreamWriter p_writer, String p_name, Object p_value) throws Exception {
		p_writer.writeStartElement("member");
		p_writer.writeStartElement("name");
		p_writer.writeCharacters(p_name);
		p_writer.writeEndElement();
		p_writer.writeStartElement("value");
		XmlRpcSerializer.serialize(p_value, p_writer);
		p_writer.writeEndElement();
		p_writer.writeEndElement();
	}

	/**
	 * 游标位于&lt;member&gt;上，返回成员的值，游标位于&lt;/member&gt;上。
	 */
	private static Object readMember(XMLStreamReader p_reader) throws Exception {
		// Each next() must land exactly on the event named, so no text may sit between these
		// elements.
		p_reader.next(); // <name>
		p_reader.next(); // 成员名
		p_reader.next(); // </name>
		p_reader.next(); // <value>
		return XmlRpcSerializer.deserialize(p_reader);
	}
}
