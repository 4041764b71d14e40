/*
 * Declares a test entity whose four annotated fields map to the ID, NAME, DISP_IDX and LAST_MODIFY
 * columns of T_GADGET, with ID as the primary key, while createTable builds that table in the
 * MW_SYS schema with matching column types. The remaining fields carry no column mapping and act
 * only as plain bean properties.
 */
package dorvizo.pi3000.framework.dalc;

import java.sql.Timestamp;
import java.sql.Types;

import dorvizo.pi3000.framework.businessentity.StandardBusinessEntity;
import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.ormapping.ColumnMapping;
import dorvizo.pi3000.framework.ormapping.TableMapping;

/**
 * A caller's entity mapped to MW_SYS.T_GADGET; the tests create its table with {@link #createTable()}.
 */
@TableMapping(fullTableName = "T_GADGET")
public class Gadget extends StandardBusinessEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Matches the ID varchar2(40) primary key column that createTable creates.
	 */
	@ColumnMapping(columnName = "ID", dataType = Types.VARCHAR, isPrimaryKey = true)
	private String id;
	@ColumnMapping(columnName = "NAME", dataType = Types.VARCHAR)
	private String name;
	@ColumnMapping(columnName = "DISP_IDX", dataType = Types.INTEGER)
	private int displayIndex;
	@ColumnMapping(columnName = "LAST_MODIFY", dataType = Types.TIMESTAMP)
	private Timestamp lastModifyTime;
	/**
	 * These fields carry no ColumnMapping annotation, and the table built by createTable has no
	 * columns for them.
	 */
	private String isSystemFlag, description, note, wellknownID;
	private Timestamp createTime;

	public Gadget() {
	}

	/**
	 * Hands p_id to the superclass constructor and does not assign the id field itself;
	 * lastModifyTime is left null.
	 */
	public Gadget(String p_id, String p_name, int p_displayIndex) {
		super(p_id);
		name = p_name;
		displayIndex = p_displayIndex;
	}

	/** Drops and creates the entity's table, so each test starts from no rows. */
	public static void createTable() {
		// Dropping with "if exists" first lets createTable run again in any later test without
		// failing on an existing table; each statement goes through its own create() call.
		DataAccessServiceFactory.create().executeNonQuery("drop table if exists MW_SYS.T_GADGET");
		// Column types follow the mappings: DISP_IDX as number(10) holds the int displayIndex, and
		// LAST_MODIFY holds the Timestamp.
		DataAccessServiceFactory.create().executeNonQuery(
				"create table MW_SYS.T_GADGET (ID varchar2(40) primary key, NAME varchar2(100), DISP_IDX number(10), LAST_MODIFY timestamp)");
	}

	public String getId() { return id; }
	public void setId(String p_id) { id = p_id; }
	public String getName() { return name; }
	public void setName(String p_name) { name = p_name; }
	public int getDisplayIndex() { return displayIndex; }
	public void setDisplayIndex(int p_displayIndex) { displayIndex = p_displayIndex; }
	public Timestamp getLastModifyTime() { return lastModifyTime; }
	public void setLastModifyTime(Timestamp p_time) { lastModifyTime = p_time; }
	public String getIsSystemFlag() { return isSystemFlag; }
	public void setIsSystemFlag(String p_flag) { isSystemFlag = p_flag; }
	public String getDescription() { return description; }
	public void setDescription(String p_description) { description = p_description; }
	public String getNote() { return note; }
	public void setNote(String p_note) { note = p_note; }
	public Timestamp getCreateTime() { return createTime; }
	public void setCreateTime(Timestamp p_time) { createTime = p_time; }
	public String getWellknownID() { return wellknownID; }
	public void setWellknownID(String p_id) { wellknownID = p_id; }
}
