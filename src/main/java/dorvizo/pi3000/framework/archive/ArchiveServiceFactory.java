/*
 * Central point where archive table objects are made. Each overload returns a new AchvOraTable, so
 * changing the class here changes the table type that every archive path uses.
 */
package dorvizo.pi3000.framework.archive;

import dorvizo.pi3000.framework.archive.base.AchvOraTable;
import dorvizo.pi3000.framework.archive.base.IAchvTable;

/**
 * <b>功能:</b> 实现得到表归档信息以及表归档默认实现<br>
 * <b>使用说明:</b>在需要只定表归档类时调用此函数<br>
 */
public class ArchiveServiceFactory {
	private static ArchiveServiceFactory singleton;

	/**
	 * Created lazily on first call and returned on each later call.
	 */
	public static ArchiveServiceFactory getSingleton() {
		if (singleton == null)
			singleton = new ArchiveServiceFactory();
		return singleton;
	}

	private ArchiveServiceFactory() {
	}

	/**
	 * 
	 * 函数功能：此函数中可以自定义归档表以及后续的归档操作
	 * 
	 * @param p_schmeName
	 * @param p_tblName
	 * @return
	 */
	public IAchvTable getAchvTable(String p_schmeName, String p_tblName) {
		return new AchvOraTable(p_schmeName, p_tblName);
	}

	public IAchvTable getAchvTable(String p_schmeName, String p_tblName,
			String p_filter) {
		return new AchvOraTable(p_schmeName, p_tblName, p_filter);
	}

	public IAchvTable getAchvTable() {
		return new AchvOraTable();
	}
}
