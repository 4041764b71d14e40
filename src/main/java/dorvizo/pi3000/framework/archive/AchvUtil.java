/*
 * Shared archiving helpers. They run catalog lookups through database-specific queries from
 * ResourceManager, and they walk either the foreign-key table held by ERManager or the MWT_OM_CLS
 * class tree to collect related tables. They also read table names out of SQL text and rewrite SQL
 * so qualified tables point at same-named views under the TTE user. The tree walks give each child
 * a weight one above its parent and append to a caller's list; the getAll variants then regroup
 * the list so the largest weights come first. All database calls share one lazily cached data
 * access service.
 */
package dorvizo.pi3000.framework.archive;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;

import dorvizo.pi3000.framework.archive.base.AchvResourceManager;
import dorvizo.pi3000.framework.archive.base.ERManager;
import dorvizo.pi3000.framework.archive.base.IAchvTable;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataRowCollection;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.ormapping.Condition;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.resource.ResourceManager;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.xmlrpc.ClientContextHolder;

/**
 * <b>功能:</b> 数据归档时需要使用到的一些共通函数<br>
 */
public final class AchvUtil {
	/**
	 * Keywords used by getTblNamesBySql. The surrounding spaces make indexOf match whole words,
	 * and unionKey and minusKey have equal length, so one offset skips either operator.
	 */
	public static String startKey = "SELECT ";

	public static String fromKey = " FROM ";

	public static String joinKey = " JOIN ";

	public static String onKey = " ON ";

	public static String endKey = " WHERE ";

	public static String unionKey = " UNION ";
	
	public static String minusKey = " MINUS ";

	/**
	 * Marker written in place of a parenthesised subquery, so the FROM scan steps over it instead
	 * of reporting it as a table.
	 */
	public static String subTable = "subTable";

	private static IDataAccessService dataAccessServices = null;

	/**
	 * 
	 * 函数功能：检查表是否存在
	 * 
	 * @param p_scheme
	 * @param p_tableName
	 * @return
	 */
	public static boolean ifExistTable(String p_scheme, String p_tableName) {
		boolean result = false;

		// The catalog query is picked by the lower-cased product name of the connected database.
		// Both bind values are upper-cased, so lookups match only names stored in upper case.
		String sql = ResourceManager.getInstance().getDBSS("GetTable",
				getDataAccessServices().getDatabaseProductName().toLowerCase());
		DataParameterCollection params = new DataParameterCollection();
		DataParameter param = new DataParameter();
		param.setValue(StringUtil.toUpperCase(p_scheme));
		param.setDataType(Types.VARCHAR);
		params.add(param);

		param = new DataParameter();
		param.setValue(StringUtil.toUpperCase(p_tableName));
		param.setDataType(Types.VARCHAR);
		params.add(param);

		DataTable dt = getDataAccessServices().executeQuery(sql, params);
		// Expects at least one row whose first column is an Integer count; a count of 0 gives
		// false.
		int c = (Integer) dt.getRow(0).getValue(0);
		result = c > 0;

		return result;
	}

	/**
	 * 
	 * 函数功能：检查视图是否存在
	 * 
	 * @param p_scheme
	 * @param p_viewName
	 * @return
	 */
	public static boolean ifExistView(String p_scheme, String p_viewName) {
		boolean result = false;

		String sql = ResourceManager.getInstance().getDBSS("GetView",
				getDataAccessServices().getDatabaseProductName().toLowerCase());
		DataParameterCollection params = new DataParameterCollection();
		DataParameter param = new DataParameter();
		param.setValue(StringUtil.toUpperCase(p_scheme));
		param.setDataType(Types.VARCHAR);
		params.add(param);

		param = new DataParameter();
		param.setValue(StringUtil.toUpperCase(p_viewName));
		param.setDataType(Types.VARCHAR);
		params.add(param);

		DataTable dt = getDataAccessServices().executeQuery(sql, params);
		int c = (Integer) dt.getRow(0).getValue(0);
		result = c > 0;

		return result;
	}

	/**
	 * 返回表的所有字段。以“,”为分割符
	 * 
	 * @param p_scheme
	 * @param p_tableName
	 * @return
	 */
	public static String getColNamesByTabName(String p_scheme,
			String p_tableName) {
		String result = "";

		String sql = ResourceManager.getInstance().getDBSS("GetTabColumns",
				getDataAccessServices().getDatabaseProductName().toLowerCase());
		DataParameterCollection params = new DataParameterCollection();
		DataParameter param = new DataParameter();
		param.setValue(StringUtil.toUpperCase(p_scheme));
		param.setDataType(Types.VARCHAR);
		params.add(param);

		param = new DataParameter();
		param.setValue(StringUtil.toUpperCase(p_tableName));
		param.setDataType(Types.VARCHAR);
		params.add(param);

		DataTable dt = getDataAccessServices().executeQuery(sql, params);
		// Joins column_name values in query order, so ID then NAME gives "ID,NAME". No rows leave
		// the empty string.
		for (DataRow row : dt.getRows()) {
			if (!StringUtil.isNullOrEmpty(result))
				result = result + "," + (String) row.getValue("column_name");
			else
				result = (String) row.getValue("column_name");
		}
		return result;

	}

	/**
	 * 返回表的所有主键字段。以“,”为分割符
	 * 
	 * @param p_scheme
	 * @param p_tableName
	 * @return
	 */
	public static String getPrimaryKeysByTabName(String p_scheme,
			String p_tableName) {
		String result = "";

		String sql = ResourceManager.getInstance().getDBSS(
				"GetPrimaryKeys",
				getDataAccessServices().getDatabaseProductName().toLowerCase());
		DataParameterCollection params = new DataParameterCollection();
		DataParameter param = new DataParameter();
		param.setValue(StringUtil.toUpperCase(p_scheme));
		param.setDataType(Types.VARCHAR);
		params.add(param);

		param = new DataParameter();
		param.setValue(StringUtil.toUpperCase(p_tableName));
		param.setDataType(Types.VARCHAR);
		params.add(param);

		DataTable dt = getDataAccessServices().executeQuery(sql, params);
		for (DataRow row : dt.getRows()) {
			if (!StringUtil.isNullOrEmpty(result))
				result = result + "," + (String) row.getValue("column_name");
			else
				result = (String) row.getValue("column_name");
		}
		return result;
	}

	/**
	 * 递归查询表的父表集合<br>
	 * 
	 * @param p_scm
	 * @param p_tblName
	 * @param p_tbls
	 */
	public static void getRootTbls(String p_scm, String p_tblName,
			ArrayList<IAchvTable> p_tbls) {
		// Walks upward: rows where the given table is the child name its parents. Each parent is
		// visited recursively until a table with no parent rows is reached, and that table is
		// added with weight 1.
		p_scm = StringUtil.toUpperCase(p_scm);
		p_tblName = StringUtil.toUpperCase(p_tblName);
		DataTable dt = ERManager.getSingleton().getErTable();
		DataRowCollection rows = dt.select(Condition.and(Condition.equal("从表所有者", p_scm,
				Types.VARCHAR), Condition.equal("从表", p_tblName, Types.VARCHAR)));
		for (DataRow row : rows) {
			String owner = (String) row.getValue("主表所有者");
			String tblName = (String) row.getValue("主表");
			// A row whose parent equals its child is a self-reference and is not followed. The
			// table counts as a root only when that row is its sole relation.
			if (StringUtil.equals((String) row.getValue("从表所有者"), owner)
					&& StringUtil.equals((String) row.getValue("从表"), tblName)) {
				if (rows.size() == 1) {
					IAchvTable tbl = ArchiveServiceFactory.getSingleton()
							.getAchvTable(p_scm, p_tblName);
					tbl.setWeight(1);
					p_tbls.add(tbl);
				}
				continue;
			}
			getRootTbls(owner, tblName, p_tbls);
		}
		if (rows.size() <= 0) {
			IAchvTable tbl = ArchiveServiceFactory.getSingleton().getAchvTable(
					p_scm, p_tblName);
			tbl.setWeight(1);
			p_tbls.add(tbl);
		}

		// Removes tables reached through several paths, comparing schema and table
		// case-insensitively and keeping the first occurrence. This runs again at each recursion
		// level on return.
		@SuppressWarnings("unchecked")
		ArrayList<IAchvTable> temp = (ArrayList<IAchvTable>) p_tbls.clone();
		p_tbls.clear();
		for (IAchvTable t : temp) {
			boolean flag = false;
			for (IAchvTable t1 : p_tbls) {
				if (StringUtil.equalsIgnoreCase(t.getSchemeName(), t1
						.getSchemeName())
						&& StringUtil.equalsIgnoreCase(t.getTableName(), t1
								.getTableName())) {
					flag = true;
					break;
				}
			}
			if (!flag)
				p_tbls.add(t);
		}
	}

	/**
	 * 递归查询表的子表集合<br>
	 * 
	 * @param p_parentTbl
	 * @param p_tbls
	 */
	public static void getChildTbls(IAchvTable p_parentTbl,
			ArrayList<IAchvTable> p_tbls) {
		// Depth-first walk downward: each ER row naming this table as parent yields one child,
		// filtered to rows that reference the parent's selected rows. The child is appended and
		// its own children are walked before the next sibling.
		DataTable dt = ERManager.getSingleton().getErTable();
		DataRowCollection rows = dt.select(Condition.and(Condition.equal("主表所有者",
				p_parentTbl.getSchemeName(), Types.VARCHAR), Condition.equal(
				"主表", p_parentTbl.getTableName(), Types.VARCHAR)));
		for (DataRow row : rows) {
			String owner = (String) row.getValue("从表所有者");
			String tblName = (String) row.getValue("从表");
			if (StringUtil.equals((String) row.getValue("主表所有者"), owner)
					&& StringUtil.equals((String) row.getValue("主表"), tblName)) {
				continue;
			}
			// So is a child already on the path from the root (a foreign-key cycle): walking back,
			// each ancestor is the nearest earlier table one weight lower.
			boolean onPath = false;
			int w = p_parentTbl.getWeight();
			for (int i = p_tbls.lastIndexOf(p_parentTbl); i >= 0 && !onPath; i--) {
				IAchvTable t = p_tbls.get(i);
				if (t.getWeight() == w) {
					onPath = StringUtil.equalsIgnoreCase(t.getSchemeName(), owner)
							&& StringUtil.equalsIgnoreCase(t.getTableName(), tblName);
					w--;
				}
			}
			if (onPath)
				continue;
			String fStr = "";
			// Below weight 1 the child filter nests a subquery on the parent with the parent's
			// filter. For example, with 从表字段 PID and 主表字段 ID it gives (PID in(select ID from S.P
			// where (parentFilter))).
			if (p_parentTbl.getWeight() > 1) {
				fStr = "("
						+ (String) row.getValue("从表字段")
						+ " in(select "
						+ (String) row.getValue("主表字段")
						+ " from "
						+ p_parentTbl.getSchemeName()
						+ "."
						+ p_parentTbl.getTableName()
						+ " where "
						+ "(" + p_parentTbl.getFilterStr() + ")))";
			} else {
				// At weight 1 the parent filter is treated as a select template whose :FIELDNAME
				// becomes 主表字段. For example, SELECT :FIELDNAME FROM ... with ID and PID gives (PID
				// in(SELECT ID FROM ...)).
				fStr = p_parentTbl.getFilterStr();
				fStr = StringUtil.replace(fStr, ":FIELDNAME", (String) row
						.getValue("主表字段"));
				fStr = "(" + (String) row.getValue("从表字段") + " in(" + fStr
						+ "))";
			}
			IAchvTable tbl = ArchiveServiceFactory.getSingleton()
					.getAchvTable(owner, tblName, fStr);
			// Weight records depth; the ancestor check above and the callers' regrouping both
			// depend on it.
			tbl.setWeight(p_parentTbl.getWeight() + 1);
			p_tbls.add(tbl);
			getChildTbls(tbl, p_tbls);
		}
	}

	/**
	 * 递归查询表的所有子表集合<br>
	 * 数据结果按照HEIGHT从大到小排序
	 * 
	 * @param p_scm
	 * @param p_tblName
	 * @param p_filter
	 * @return
	 */
	public static ArrayList<IAchvTable> getAllChildAchvTableDefs(String p_scm,
			String p_tblName, String p_filter) {

		ArrayList<IAchvTable> tbls = new ArrayList<IAchvTable>();
		// Template consumed by getChildTbls at weight 1; it pages the parent's rows by rownum
		// between :MIN and :MAX, ordered by rowid. Only the last literal is upper-cased, because
		// the method call binds tighter than the concatenation.
		String fStr = "select :FIELDNAME from "
				+ "(select rownum as n, rowid as rid, t.* from " + p_scm + "."
				+ p_tblName + " t where (" + p_filter
				+ ") order by rowid) where n>:MIN and n<=:MAX".toUpperCase();
		IAchvTable tbl = ArchiveServiceFactory.getSingleton().getAchvTable(
				p_scm, p_tblName, fStr);
		tbls.add(tbl);

		getChildTbls(tbl, tbls);

		int iHeight = 1;
		// After the walk, weight-1 entries get back the plain filter, while descendants keep the
		// filters already built from the paged template. The largest weight is found in the same
		// pass.
		for (IAchvTable t : tbls) {
			if (t.getWeight() == 1)
				t.setFilterStr(p_filter);
			if (iHeight < t.getWeight())
				iHeight = t.getWeight();
		}

		@SuppressWarnings("unchecked")
		ArrayList<IAchvTable> temp = (ArrayList<IAchvTable>) tbls.clone();
		tbls.clear();
		// Regroups from the largest weight down to 1, each group in reverse list order, so deeper
		// tables come before the tables they reference.
		while (iHeight > 0) {
			for (int i = temp.size() - 1; i >= 0; i--){
				if (temp.get(i).getWeight() == iHeight){
					tbls.add(temp.get(i));
				}
			}
			iHeight--;
		}
		return tbls;
	}

	/**
	 * 函数功能：归档业务输出信息
	 * 
	 * @param p_msg
	 */
	public static void exportInfo(String p_msg) {
		// In debug mode messages go to standard output instead of the platform logger.
		if (!AchvResourceManager.getDebugMode())
			Platform.getPlatform().getLogger().info(p_msg);
		else
			System.out.println(p_msg);
	}

	/**
	 * 函数功能：归档业务输出错误信息
	 * 
	 * @param p_msg
	 */
	public static void exportErrorMsg(String p_msg) {
		if (!AchvResourceManager.getDebugMode())
			Platform.getPlatform().getLogger().error(p_msg);
		else
			System.out.println(p_msg);
	}
	

	/**
	 * 函数功能：通过SQL语句获取所有的表名（实现包括union,join等复杂SQL）<br>
	 * 
	 * @param p_sql
	 * @param p_tblNames
	 */
	public static void getTblNamesBySql(String p_sql, HashSet<String> p_tblNames) {
		// Works on upper-cased text in three passes: parenthesised blocks, then set operators,
		// then the FROM list. Names are added as written, including any schema prefix.
		if (StringUtil.isNullOrEmpty(p_sql))
			return;
		p_sql = p_sql.toUpperCase();

		// 先处理括号中作子表的情况
		int firstLeftBlockPos = p_sql.indexOf("(");
		int lastRightBlockPos = -1;
		// Finds the ')' matching the first '(' by counting nesting depth. A block containing
		// SELECT is parsed recursively and replaced by the subTable marker; any other block only
		// loses its parentheses, so FROM (S.A) becomes FROM S.A.
		while (firstLeftBlockPos != -1) {
			lastRightBlockPos = -1;
			int leftBlockNum = 1;
			for (int start = firstLeftBlockPos + 1; start < p_sql.length(); start++) {
				if (p_sql.charAt(start) == ')') {
					if (leftBlockNum == 1) {
						lastRightBlockPos = start;
						break;
					} else
						leftBlockNum--;
				} else if (p_sql.charAt(start) == '(') {
					leftBlockNum++;
				}
			}

			// With no matching ')', a stack trace is printed and parenthesis handling stops,
			// leaving the rest of the text to the later passes.
			if (lastRightBlockPos < 0) {
				try {
					throw new Exception("block mismatch");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			String blockContent = p_sql.substring(firstLeftBlockPos + 1,
					lastRightBlockPos);
			if (blockContent.contains(startKey)) {
				// Sql类型的Block
				getTblNamesBySql(blockContent, p_tblNames);
				p_sql = p_sql.substring(0, firstLeftBlockPos) + " " + subTable
						+ " " + p_sql.substring(lastRightBlockPos + 1);
			} else {
				// 非Sql的Block
				p_sql = p_sql.substring(0, firstLeftBlockPos)
						+ p_sql.substring(firstLeftBlockPos + 1,
								lastRightBlockPos)
						+ p_sql.substring(lastRightBlockPos + 1);
			}
			firstLeftBlockPos = p_sql.indexOf("(");
		}
		
		int unionPos = -1;
		int minusPos = -1;
		
		 int breakPos = -1;
		//查找第一个集合操作符的 位置
		unionPos = p_sql.indexOf(unionKey);
		minusPos = p_sql.indexOf(minusKey);
		 
		// Splits at the first set operator. With both operators present the smaller position wins;
		// with only one present the other is -1, so the larger value is the real position.
		if (unionPos != -1 || minusPos!=-1){
			if (unionPos!=-1 && minusPos!=-1){
			   breakPos =(minusPos<unionPos?minusPos:unionPos);
			}else{
				//只包含一种集合操作符
				breakPos = (minusPos<unionPos?unionPos:minusPos);
			}
		}
		
		if (breakPos != -1) {
			// The text after the operator is parsed recursively with any leading ALL dropped. For
			// example, SELECT A FROM S.T1 UNION ALL SELECT B FROM S.T2 yields S.T2 from the right
			// part and S.T1 from the left.
			String rightContent = p_sql.substring(breakPos + unionKey.length())
					.trim();
			rightContent = rightContent.startsWith("ALL") ? rightContent
					.substring(3) : rightContent;
			getTblNamesBySql(rightContent, p_tblNames);
			p_sql = p_sql.substring(0, breakPos).trim();
		}

		// 处理join
		int joinKeyPos = p_sql.indexOf(joinKey);
		// Turning JOIN into a comma lets joined tables be read like a comma-separated FROM list.
		if (joinKeyPos != -1)
			p_sql = p_sql.replace(joinKey, ",");

		// 从 from,join到where，每个以空格开头的词均为表名
		int fromPos = p_sql.indexOf(fromKey);
		int endPos = p_sql.indexOf(endKey);
		if (endPos == -1)
			endPos = p_sql.length();
		// Between FROM and WHERE (or the end of the text), the first word and the first word after
		// each comma are taken as table names, skipping the subTable marker. For example, FROM
		// S.T1 X, S.T2 Y WHERE ... yields S.T1 and S.T2. Without FROM past position 0, nothing is
		// added.
		if (fromPos > 0) {
			p_sql = p_sql.substring(fromPos + fromKey.length(), endPos).trim();
			// 可能为表名或subTable
			String tableName = p_sql.indexOf(" ") > 0 ? p_sql.substring(0,
					p_sql.indexOf(" ")).trim() : p_sql.trim();
			if (!subTable.equals(tableName))
				p_tblNames.add(tableName);
			// Cuts past the name just taken so that its alias is not read as a name.
			p_sql = p_sql.substring(p_sql.indexOf(tableName)
					+ tableName.length()).trim();

			int commaIndex = p_sql.indexOf(",");
			while (commaIndex != -1) {
				p_sql = p_sql.substring(commaIndex + 1).trim();
				tableName = p_sql.indexOf(" ") > 0 ? p_sql.substring(0,
						p_sql.indexOf(" ")).trim() : p_sql.trim();
				if (!subTable.equals(tableName))
					p_tblNames.add(tableName);
				p_sql = p_sql.substring(p_sql.indexOf(tableName)
						+ tableName.length()).trim();
				commaIndex = p_sql.indexOf(",");
			}
		}

	}

	/**
	 * 函数功能：将SQL中的表替换为转储用户下存在的同名视图
	 * 
	 * @param p_sql
	 * @param p_needQueryTTE
	 * @return
	 */
	public static String getTteSql(String p_sql, boolean p_needQueryTTE) {
		if (StringUtil.isNullOrEmpty(p_sql))
			return "";
		// A client context asking for TTE queries overrides a false argument.
		if (ClientContextHolder.getInstance().getClientContext() != null
				&& ClientContextHolder.getInstance().getClientContext()
						.isNeedQueryTTE()) {
			p_needQueryTTE = true;
		}
		if (!p_needQueryTTE)
			return p_sql;

		// The rewrite happens only in archive mode, and then the whole statement, literals
		// included, is returned upper-cased.
		if (AchvResourceManager.getAchvMode()) {
			p_sql = p_sql.toUpperCase();
			// 获取sql的所有表
			HashSet<String> ts = new HashSet<String>();
			AchvUtil.getTblNamesBySql(p_sql, ts);
			for (String s : ts) {
				// Only schema-qualified names are rewritten: every occurrence of S.T becomes the
				// TTE user's schema plus T when a view named T exists there. Unqualified names
				// stay as they are.
				if (StringUtil.indexOf(s, ".") >= 0) {
					String tblName = StringUtil.substringAfter(s, ".");
					if (AchvUtil.ifExistView(AchvResourceManager
							.getTteUserName(), tblName))
						p_sql = StringUtil.replace(p_sql, s,
								AchvResourceManager.getTteUserName() + "."
										+ tblName);
				}
			}
		}

		return p_sql;
	}

	/**
	 * 
	 * 函数功能：检查索引是否存在
	 * 
	 * @param p_owner
	 * @param p_indexName
	 * @return
	 */
	public static boolean ifExistsIndex(String p_owner, String p_indexName) {
		boolean result = false;

		String sql = ResourceManager.getInstance().getDBSS(
				"GetIndexByName",
				getDataAccessServices().getDatabaseProductName().toLowerCase());
		DataParameterCollection params = new DataParameterCollection();
		DataParameter param = new DataParameter();
		param.setValue(StringUtil.toUpperCase(p_owner));
		param.setDataType(Types.VARCHAR);
		params.add(param);

		param = new DataParameter();
		param.setValue(StringUtil.toUpperCase(p_indexName));
		param.setDataType(Types.VARCHAR);
		params.add(param);

		DataTable dt = getDataAccessServices().executeQuery(sql, params);
		// Unlike the table and view checks, existence here means any returned row rather than a
		// count value.
		result = dt.getRows().size() > 0;

		return result;
	}

	/**
	 * 删除目标用户下已存在的同名索引，并返回按参照用户索引生成的建索引语句
	 * 
	 * @param p_referScm
	 * @param p_scm
	 * @param p_tblName
	 * @return
	 */
	public static ArrayList<String> removeIndexesAndGetDDLs(
			String p_referScm, String p_scm, String p_tblName) {

		ArrayList<String> sqls = new ArrayList<String>();

		String sql = ResourceManager.getInstance().getDBSS(
				"GetAllIndexes",
				getDataAccessServices().getDatabaseProductName().toLowerCase());
		DataParameterCollection params = new DataParameterCollection();
		DataParameter param = new DataParameter();
		param.setValue(StringUtil.toUpperCase(p_referScm));
		param.setDataType(Types.VARCHAR);
		params.add(param);

		param = new DataParameter();
		param.setValue(StringUtil.toUpperCase(p_tblName));
		param.setDataType(Types.VARCHAR);
		params.add(param);

		DataTable dt = getDataAccessServices().executeQuery(sql, params);
		// Each row of the reference schema's index query yields one create statement on the target
		// schema. A same-named index already in the target is dropped at once, but the create
		// statements are only returned, not run.
		for (DataRow row : dt.getRows()) {
			String idxName = (String) row.getValue("INDEX_NAME");
			if (ifExistsIndex(p_scm, idxName)) {// 已存在则删除，后续统一创建
				String s = "drop index " + p_scm + "." + idxName;
				getDataAccessServices().executeNonQuery(s);
			}

			// Storage settings are copied from the reference row; maxextents is always unlimited.
			sql = "create index "
					+ p_scm
					+ "."
					+ row.getValue("INDEX_NAME")
					+ " on "
					+ p_scm
					+ "."
					+ row.getValue("TABLE_NAME")
					+ " ("
					+ row.getValue("COLUMN_NAME")
					+ ")"
					+
					" tablespace "
					+ row.getValue("TABLESPACE_NAME")
					+ " pctfree "
					+ row.getValue("PCT_FREE")
					+ " initrans "
					+ row.getValue("INI_TRANS")
					+ " maxtrans "
					+ row.getValue("MAX_TRANS")
					+ " storage(initial "
					+ row.getValue("INITIAL_EXTENT")
					+ " minextents "
					+ row.getValue("MIN_EXTENTS")
					+
					" maxextents unlimited)";
			sqls.add(sql);
		}

		return sqls;
	}

	/**
	 * 通过装配树递归获取表的子表结合
	 * 
	 * @param p_parentTbl
	 * @param p_tbls
	 */
	public static void getChildTblsByASCT(IAchvTable p_parentTbl,
			ArrayList<IAchvTable> p_tbls) {

		// A null list is replaced by a local one, so tables collected in that case do not reach
		// the caller.
		if (p_tbls == null)
			p_tbls = new ArrayList<IAchvTable>();

		String sql = "select * from  " + Platform.getPlatform().getModelSchema()
				+ ".MWT_OM_CLS where BASE_CLS_ID=:clsID";
		DataParameterCollection params = new DataParameterCollection();
		DataParameter param = new DataParameter();
		param.setValue(p_parentTbl.getClsID());
		param.setDataType(Types.VARCHAR);
		params.add(param);

		DataTable dt = getDataAccessServices().executeQuery(sql, params);
		// Each class whose BASE_CLS_ID equals the parent's class id becomes a child table weighted
		// one above the parent. Its own subclasses are walked before the next sibling.
		for (DataRow row : dt.getRows()) {
			String clsID = (String) row.getValue("CLS_ID");
			String owner = (String) row.getValue("CLS_TABSCHEMA");
			String tblName = (String) row.getValue("CLS_TABNAME");
			IAchvTable tbl = ArchiveServiceFactory.getSingleton().getAchvTable(
					owner, tblName);
			tbl.setClsID(clsID);
			tbl.setWeight(p_parentTbl.getWeight() + 1);
			p_tbls.add(tbl);
			getChildTblsByASCT(tbl, p_tbls);
		}

	}

	/**
	 * 通过装配树获取表的所有子表，数据结果按照HEIGHT从大到小排序
	 * 
	 * @param p_clsID
	 * @return
	 */
	public static ArrayList<IAchvTable> getAllChildTblsByASCT(String p_clsID) {
		ArrayList<IAchvTable> tbls = new ArrayList<IAchvTable>();

		String sql = "select * from  " + Platform.getPlatform().getModelSchema()
				+ ".MWT_OM_CLS where CLS_ID=:clsID";
		DataParameterCollection params = new DataParameterCollection();
		DataParameter param = new DataParameter();
		param.setValue(p_clsID);
		param.setDataType(Types.VARCHAR);
		params.add(param);

		DataTable dt = getDataAccessServices().executeQuery(sql, params);
		// No class row for the id gives an empty list. The root's weight is left as the factory
		// set it.
		if (dt.getRows().size() > 0) {
			String clsID = (String) dt.getRow(0).getValue("CLS_ID");
			String owner = (String) dt.getRow(0).getValue("CLS_TABSCHEMA");
			String tblName = (String) dt.getRow(0).getValue("CLS_TABNAME");
			IAchvTable tbl = ArchiveServiceFactory.getSingleton().getAchvTable(
					owner, tblName);
			tbl.setClsID(clsID);
			tbls.add(tbl);

			getChildTblsByASCT(tbl, tbls);
		}

		int iHeight = 1;
		for (IAchvTable t : tbls) {
			if (iHeight < t.getWeight())
				iHeight = t.getWeight();
		}

		@SuppressWarnings("unchecked")
		ArrayList<IAchvTable> temp = (ArrayList<IAchvTable>) tbls.clone();
		tbls.clear();
		while (iHeight > 0) {
			for (int i = temp.size() - 1; i >= 0; i--){
				if (temp.get(i).getWeight() == iHeight){
					tbls.add(temp.get(i));
				}
			}
			iHeight--;
		}
		return tbls;
	}

	/**
	 * Fetched from AchvResourceManager on first call and reused afterwards.
	 */
	public static IDataAccessService getDataAccessServices() {
		if (dataAccessServices == null) {
			dataAccessServices = AchvResourceManager.getDataAccessServices();
		}
		return dataAccessServices;
	}

	public static void main(String[] args) {

		ArrayList<IAchvTable> tbls = AchvUtil.getAllChildAchvTableDefs(Platform
				.getPlatform().getModelSchema(), "mwt_wf_prci",
				"prcd_id='428D3C2A-7D28-4E97-864A-450E6F352D4D' and prci_ctime<to_date('2008-1-1','yyyy-mm-dd')");

		String result = "<TableDefs>";
		// Walks the sorted list backwards, so the output starts at weight 1. Filters are
		// upper-cased, each quote becomes two &apos; entities and < becomes &lt;, so they fit
		// inside single-quoted XML attributes.
		for (int i = tbls.size() - 1; i >= 0; i--) {
			IAchvTable table = tbls.get(i);
			String filterStr = StringUtil.toUpperCase(table.getFilterStr());
			filterStr = StringUtil.replace(filterStr, "'", "&apos;&apos;");
			filterStr = StringUtil.replace(filterStr, "<", "&lt;");

			result += "<TabDef scm='"
					+ StringUtil.toUpperCase(table.getSchemeName()) + "'"
					+ " tabname='" + StringUtil.toUpperCase(table.getTableName())
					+ "'" + " filter='" + filterStr + "'/>";
		}
		result += "</TableDefs>";
		System.out.println(result);

	}
}
