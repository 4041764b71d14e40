package dorvizo.pi3000.framework.cache;

import dorvizo.pi3000.framework.data.DataTable;

/**
 * 只读缓存项：以大写表名为键，保存该表的数据。
 */
public class CacheElement {
	/** 缓存键（大写表名） */
	private String key;
	/** 缓存数据 */
	private DataTable dataTable;

	/**
	 * @return 缓存键
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param p_key
	 *            缓存键
	 */
	public void setKey(String p_key) {
		// The key is stored exactly as given and nothing here upper-cases it, so callers must pass
		// the upper-case table name.
		this.key = p_key;
	}

	/**
	 * @return 缓存数据
	 */
	public DataTable getDataTable() {
		return dataTable;
	}

	/**
	 * @param p_dataTable
	 *            缓存数据
	 */
	public void setDataTable(DataTable p_dataTable) {
		this.dataTable = p_dataTable;
	}
}
