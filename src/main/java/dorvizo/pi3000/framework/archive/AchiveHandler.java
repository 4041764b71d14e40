/*
 * Runs archiving in one of two ways. The first hands a configured group id to AchvGroup. The
 * second starts from a single filtered table and also covers every table reachable from it through
 * child relations. In the table path, AchvUtil.getChildTbls gathers descendants with rising
 * weights, the list is reordered so the largest weights come first, and each table is archived
 * before its parents. A total view is created only for tables whose archive step returns true.
 */
package dorvizo.pi3000.framework.archive;

import java.util.ArrayList;

import dorvizo.pi3000.framework.archive.base.AchvGroup;
import dorvizo.pi3000.framework.archive.base.IAchvTable;

/**
 * 
 * <b>功能:</b> 通过指定表名以及定议查询条件来实现归档功能<br>
 * <b>使用说明:</b>调用{@link #achvExecutorByGroupID}或
 * {@link #achvExecutorByTable}方法实现归档<br>
 */
public class AchiveHandler {

	/**
	 * 
	 * 通过指定的归档配置ID进行归档
	 * 
	 * @param p_groupID
	 */
	public void achvExecutorByGroupID(String p_groupID) {
		AchvGroup group = new AchvGroup(p_groupID);
		group.archiveExecute();
	}

	/**
	 * 
	 * 通过指定的表名以及查询来进行归档。此处传入的查询语句为与本表相关表的查询条件。
	 * 
	 * @param p_schmeName
	 * @param p_tableName
	 * @param p_filterStr
	 */
	public void achvExecutorByTable(String p_schmeName, String p_tableName,
			String p_filterStr) {
		ArrayList<IAchvTable> tbls = new ArrayList<IAchvTable>();
		IAchvTable tbl = ArchiveServiceFactory.getSingleton().getAchvTable(
				p_schmeName, p_tableName, p_filterStr);
		tbls.add(tbl);
		AchvUtil.getChildTbls(tbl, tbls);
		// 以下代码与函数getAllChildAchvTableDefs中目的一样
		int iHeight = 1;
		for (IAchvTable t : tbls) {
			if (iHeight < t.getWeight())
				iHeight = t.getWeight();
		}

		@SuppressWarnings("unchecked")
		ArrayList<IAchvTable> temp = (ArrayList<IAchvTable>) tbls.clone();
		tbls.clear();
		// Groups tables by weight from the largest down and scans each group backwards. For
		// example, weights [1,2,3,2] come out as the weight-3 table, then indexes 3 and 1, then
		// index 0.
		while (iHeight > 0) {
			for (int i = temp.size() - 1; i >= 0; i--){
				if (temp.get(i).getWeight() == iHeight)
					tbls.add(temp.get(i));
			}
			iHeight--;
		}

		for (IAchvTable t : tbls) {
			if (t.archiveExecute()) {
				t.createTotalView();
			}
		}
	}


	public static void main(String[] args) {
		AchiveHandler handle = new AchiveHandler();
		handle.achvExecutorByGroupID("7730CC48-C413-47BA-BA31-68A2D3A9CA13");
		System.out.println("end");
	}

}
