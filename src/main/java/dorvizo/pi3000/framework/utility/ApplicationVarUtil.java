/*
 * Stores named text values, with create and expire times, in a table in the platform's model
 * schema, with insert, update, delete and lookup by name. The table and sequence names are built
 * from Platform's model schema when the class is initialized. Each method builds its SQL and runs
 * it on a new DataAccessServiceFactory service; insert and update report success from the affected
 * row count.
 */
package dorvizo.pi3000.framework.utility;

import java.sql.Timestamp;
import java.sql.Types;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.SequenceManager;
import dorvizo.pi3000.framework.platform.Platform;

public class ApplicationVarUtil {

	/**
	 * Resolved once during class initialization, so a later change of schema is not seen.
	 */
	private static String APPVAR_TABLE = Platform.getPlatform()
			.getModelSchema() + ".MWT_AM_APPVAR";
	private static String APPVAR_SEQ = Platform.getPlatform().getModelSchema()
			+ ".MWQ_APPVAR_ID";

	/**
	 * insert application var
	 */
	static public String addAppVar(String name, String value,
			Timestamp expireTime) {
		// A blank name is replaced with a new GUID, and that generated name is what the caller
		// gets back.
		if (StringUtil.isNullOrEmpty(name))
			name = GUID.newGUID();
		Timestamp createTime = new Timestamp(System.currentTimeMillis());
		String sql = "insert into %s(id,VAR_NAME,VAR_VALUE,CREATE_TIME,EXPIRE_TIME) values(?,?,?,?,?)";
		sql = String.format(sql, APPVAR_TABLE);

		// The id comes from a database sequence, so each call uses up one sequence value even if
		// the insert then fails.
		int id = SequenceManager.getSingleton()
				.getNextSeqValue(APPVAR_SEQ);
		// Parameters are added in the order of the placeholders: id, name, value, create time,
		// expire time.
		DataParameterCollection dpc = new DataParameterCollection();
		DataParameter p = new DataParameter();
		p.setDataType(Types.INTEGER);
		p.setValue(id);
		dpc.add(p);

		p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(name);
		dpc.add(p);

		p = new DataParameter();
		 p.setDataType(Types.CLOB);
		p.setValue(value);
		dpc.add(p);

		p = new DataParameter();
		p.setDataType(Types.TIMESTAMP);
		p.setValue(createTime);
		dpc.add(p);

		p = new DataParameter();
		p.setDataType(Types.TIMESTAMP);
		p.setValue(expireTime);
		dpc.add(p);

		int rows = DataAccessServiceFactory.create().executeNonQuery(sql, dpc);
		// The name on success, or an empty string when no row was inserted.
		if (rows > 0)
			return name;
		return "";
	}

	/**
	 * delete application var
	 */
	static public void deleteAppVar(String name) {
		// Deletes every row that matches the name and ignores the row count.
		String sql = "delete from %s where var_name=?";
		sql = String.format(sql, APPVAR_TABLE);
		DataParameterCollection dpc = new DataParameterCollection();
		DataParameter p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(name);
		dpc.add(p);
		DataAccessServiceFactory.create().executeNonQuery(sql, dpc);
	}

	/**
	 * update application var
	 */
	static public boolean updateAppVar(String name, String value,
			Timestamp expireTime) {
		String sql = String.format(
				"update %s set var_value=?,expire_time=? where var_name=?"
				, APPVAR_TABLE);
		// The order must match the placeholders: value, expire time, then the name for the where
		// clause.
		DataParameterCollection dpc = new DataParameterCollection();
		DataParameter p = new DataParameter();
		 p.setDataType(Types.CLOB);
		p.setValue(value);
		dpc.add(p);

		p = new DataParameter();
		p.setDataType(Types.TIMESTAMP);
		p.setValue(expireTime);
		dpc.add(p);

		p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(name);
		dpc.add(p);

		// False when no row has that name; no row is inserted in that case.
		return DataAccessServiceFactory.create().executeNonQuery(sql, dpc) > 0;
	}

	/**
	 * get application var value by name; if name not exist, return null.
	 */
	static public String getAppVarValue(String name) {
		String sql = "select * from %s where var_name='%s'";
		// quote characters are doubled so the name stays inside the literal
		sql = String.format(sql, APPVAR_TABLE,
				name == null ? null : name.replace("'", "''"));
		DataTable dt = DataAccessServiceFactory.create().executeQuery(sql);
		// If several rows share the name, only the first row returned is read.
		if (dt.getRows().size() == 0)
			return null;
		return (String) dt.getRow(0).getValue("VAR_VALUE");
	}
}
