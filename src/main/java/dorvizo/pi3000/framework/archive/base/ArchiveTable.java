package dorvizo.pi3000.framework.archive.base;

import java.sql.Types;
import java.util.ArrayList;

import dorvizo.pi3000.framework.archive.AchvUtil;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataRowCollection;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.ormapping.Condition;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringCollection;
import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * One table in the foreign-key graph read from the ER table, with links to parent and child
 * tables, used to build archive and delete SQL.
 */
public class ArchiveTable {
  /** 用户所有者名称 */
  private String schemeName;

  /** 表名称 */
  private String tableName;

  /** 当前表字段名称 */
  private String currentColName;

  /** 关联表字段名称 */
  private String relationColName;

  /** 父表 */
  private ArrayList<ArchiveTable> parentTables;

  /** 子表 */
  private ArrayList<ArchiveTable> childTables;

  /** 权重 */
  private int weight;

  /** 构造父表时由之而来的表 */
  private ArchiveTable fromTable;

  /** DataAccessServices */
  private IDataAccessService dataAccessServices;

  /**
   * 归档表构造
   */
  public ArchiveTable() {
    this("", "");
  }

  /**
   * 归档表构造
   *
   * @param p_schemeName 用户所有者名称
   * @param p_tableName 表名称
   */
  public ArchiveTable(String p_schemeName, String p_tableName) {
    // The setters upper-case non-empty names, so comparisons against the ER rows depend on those
    // rows also being upper case.
    setSchemeName(p_schemeName);
    setTableName(p_tableName);

    currentColName = "";
    relationColName = "";

    parentTables = new ArrayList<ArchiveTable>();
    childTables = new ArrayList<ArchiveTable>();
    weight = 1;
  }

  /**
   * 构造父表集合
   * 
   */
  public void buildParentTables() {
    DataTable dt = ERManager.getSingleton().getErTable();

    DataRowCollection rows = dt
        .select(Condition.and(Condition.equal("从表所有者",
            this.schemeName, Types.VARCHAR), Condition.equal("从表",
            this.tableName, Types.VARCHAR)));

    for (DataRow row : rows) {
      // A parent already on the way up (this table included) is skipped, otherwise a
      // foreign-key cycle would recurse without end.
      if (this.isOnPath((String) row.getValue("主表所有者"),
          (String) row.getValue("主表"), true)) {
        continue;
      }

      ArchiveTable table = new ArchiveTable();

      table.setSchemeName((String) row.getValue("主表所有者"));
      table.setTableName((String) row.getValue("主表"));
      table.setCurrentColName((String) row.getValue("主表字段"));
      table.setRelationColName((String) row.getValue("从表字段"));
      table.fromTable = this;

      // Each parent also gets its children and its own parents built, so the whole connected graph
      // is loaded.
      table.buildChildTables();
      table.buildParentTables();

      this.parentTables.add(table);
    }

  }

  /**
   * 构造子表集合
   * 
   */
  public void buildChildTables() {
    DataTable dt = ERManager.getSingleton().getErTable();

    DataRowCollection rows = dt
        .select(Condition.and(Condition.equal("主表所有者",
            this.schemeName, Types.VARCHAR), Condition.equal("主表",
            this.tableName, Types.VARCHAR)));

    for (DataRow row : rows) {
      // A child that is this table or one of its parents is skipped (a foreign-key cycle).
      if (this.isOnPath((String) row.getValue("从表所有者"),
          (String) row.getValue("从表"), false)) {
        continue;
      }

      ArchiveTable table = new ArchiveTable();

      table.setSchemeName((String) row.getValue("从表所有者"));
      table.setTableName((String) row.getValue("从表"));
      table.setCurrentColName((String) row.getValue("主表字段"));
      table.setRelationColName((String) row.getValue("从表字段"));
      // The back link to this table is set before the recursion; only the cycle check walks it,
      // the child SQL builders follow child links.
      table.getParentTables().add(this);

      table.buildChildTables();

      this.childTables.add(table);
    }
  }

  /**
   * 判断表是否已在构造路径上（含本表）
   *
   * @param p_schemeName 用户所有者名称
   * @param p_tableName 表名称
   * @param p_up true沿构造父表的来路，false沿父表链
   * @return 是否在路径上
   */
  private boolean isOnPath(String p_schemeName, String p_tableName, boolean p_up) {
    if (StringUtil.equals(this.schemeName, p_schemeName)
        && StringUtil.equals(this.tableName, p_tableName)) {
      return true;
    }
    if (p_up) {
      return this.fromTable != null && this.fromTable.isOnPath(p_schemeName, p_tableName, true);
    }
    for (ArchiveTable tbl : this.parentTables) {
      if (tbl.isOnPath(p_schemeName, p_tableName, false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * 构造子表SQLs集合
   * 
   * @param p_filter 当前过滤条件
   * @param p_sqls SQL集合
   */
  public void getChildSQLs(String p_filter, ArrayList<String> p_sqls) {
    // Each child query nests the previous filter as a subquery, for example "T2 where FK in
    // (select PK from T1 where (f))", so depth grows with the chain.
    for (ArchiveTable tbl : this.getChildTables()) {
      String sql = tbl.getSchemeName() + "." + tbl.getTableName()
          + " where " + tbl.getRelationColName() + " in "
          + "(select " + tbl.getCurrentColName() + " from "
          + p_filter + ")";

      // The list receives clauses starting with " from "; callers prefix "delete", "insert ...
      // select *" or "create table ... as select *".
      p_sqls.add(" from " + sql);

      tbl.getChildSQLs(sql, p_sqls);
    }
  }

  /**
   * 构造父表SQLs集合
   * 
   * @param p_filter 当前过滤条件
   * @param p_sqls SQL集合
   */
  public void getParentSQLs(String p_filter, ArrayList<String> p_sqls) {
    for (ArchiveTable tbl : this.getParentTables()) {
      String sql = tbl.getSchemeName() + "." + tbl.getTableName() + " where "
          + tbl.getCurrentColName() + " in " + "(select "
          + tbl.getRelationColName() + " from " + p_filter + ")";

      p_sqls.add(" from " + sql);

      tbl.getParentSQLs(sql, p_sqls);
    }
  }

  /**
   * 获取父表表名集合
   * 
   * @param p_tblNames 父表表名集合
   */
  public void getParentTblNames(ArrayList<String> p_tblNames) {
    for (ArchiveTable tbl : this.getParentTables()) {
      String tblName = tbl.getSchemeName() + "." + tbl.getTableName();

      p_tblNames.add(tblName);

      tbl.getParentTblNames(p_tblNames);

      tbl.getChildTblNames(p_tblNames);
    }
  }

  /**
   * 获取子表表名集合
   * 
   * @param p_tblNames 子表表名集合
   */
  public void getChildTblNames(ArrayList<String> p_tblNames) {
    for (ArchiveTable tbl : this.getChildTables()) {
      String tblName = tbl.getSchemeName() + "." + tbl.getTableName();

      p_tblNames.add(tblName);

      tbl.getChildTblNames(p_tblNames);
    }
  }

  /**
   * 构最终SQLs集合
   * 
   * @param p_filter 当前过滤条件
   * 
   * @return SQL集合
   */
  public ArrayList<String> getSQLs(String p_filter) {
    ArrayList<String> result = new ArrayList<String>();

    String filter = this.getSchemeName() + "." + this.getTableName()
        + " where " + "(" + p_filter + ")";

    ArrayList<String> l_sqls = new ArrayList<String>();

    l_sqls.add(" from " + filter);

    this.getParentSQLs(filter, l_sqls);

    // The parent clauses are reversed so the farthest parents come first and this table's own
    // clause comes just before the children.
    for (int i = l_sqls.size() - 1; i >= 0; i--) {
      result.add(l_sqls.get(i));
    }

    this.getChildSQLs(filter, result);

    return result;
  }

  /**
   * 获取去重后的表名集合
   * 
   * @return 表名集合
   */
  public ArrayList<String> getTblNames() {
    // Rebuilding appends to the existing parent and child lists, so calling this twice on one
    // instance duplicates entries.
    this.buildParentTables();
    this.buildChildTables();

    ArrayList<String> result = new ArrayList<String>();
    ArrayList<String> tblNames = new ArrayList<String>();

    // Only parent names and their descendants are gathered; this table's own children are built
    // but not added here.
    this.getParentTblNames(tblNames);

    for (int i = tblNames.size() - 1; i >= 0; i--) {
      result.add(tblNames.get(i));
    }

    ArrayList<String> ts = (ArrayList<String>) result.clone();
    result.clear();
    boolean flag = false;

    // Duplicates are removed ignoring case, keeping the first occurrence in the reversed order,
    // and the final reversal restores the original direction.
    for (String t : ts) {
      flag = false;

      for (String s : result) {
        if (StringUtil.equalsIgnoreCase(s, t)) {
          flag = true;
          break;
        }
      }

      if (!flag) {
        result.add(t);
      }
    }

    tblNames.clear();
    tblNames.addAll(result);
    result.clear();

    for (int i = tblNames.size() - 1; i >= 0; i--) {
      result.add(tblNames.get(i));
    }

    return result;
  }

  /**
   * 执行归档
   * 
   * @param p_filter 当前过滤条件
   * 
   */
  public void archiveExecute(String p_filter) {
    ArrayList<String> createSQLs = new ArrayList<String>();
    ArrayList<String> addSQLs = new ArrayList<String>();
    ArrayList<String> deleteSQLs = new ArrayList<String>();

    // Create statements are run one by one and a failed one is logged and stops the run before any
    // row is deleted; insert and delete statements then go in a single batch.
    this.buildSQLs(p_filter, createSQLs, addSQLs, deleteSQLs);

    // 创建表
    for (String sql : createSQLs) {
      try {
        this.getDataAccessServices().executeNonQuery(sql);
      } catch (Exception e) {
        Platform
            .getPlatform()
            .getLogger()
            .error("归档操作失败，sql语句为[" + sql + "]。错误原因为["
                + e.getMessage() + "");
        return;
      }
    }

    // 执行归档操作及删除当前记录操作
    StringCollection sqls = new StringCollection();

    // Added rows come before deletes, so source rows are copied to the archive schema before they
    // are removed.
    sqls.addAll(addSQLs);
    sqls.addAll(deleteSQLs);

    try {
      this.getDataAccessServices().batchExecuteNonQuery(sqls);
    } catch (Exception e) {
      Platform.getPlatform().getLogger()
          .error("归档操作失败。错误原因为[" + e.getMessage() + "");
    }

  }

  /**
   * 构造SQLs
   * 
   * @param p_filter 当前过滤条件
   * @param p_createSQLs 创建表SQLs
   * @param p_addSQLs 归档执行SQLs
   * @param p_deleteSQLs 删除归档表当前记录SQLs
   */
  public void buildSQLs(String p_filter, ArrayList<String> p_createSQLs,
      ArrayList<String> p_addSQLs, ArrayList<String> p_deleteSQLs) {
    String schemeName = AchvResourceManager.getAchvSchemeName();

    if (p_createSQLs == null) {
      p_createSQLs = new ArrayList<String>();
    }

    if (p_addSQLs == null) {
      p_addSQLs = new ArrayList<String>();
    }

    if (p_deleteSQLs == null) {
      p_deleteSQLs = new ArrayList<String>();
    }

    ArrayList<String> sqls = this.getSQLs(p_filter);

    for (String fromClause : sqls) {
      // The table is the one named between the leading "from " and " where", in whatever schema.
      String fullName = StringUtil.substringBetween(StringUtil.trim(fromClause), "from ", " where");
      String tableName = StringUtil.substringAfter(fullName, ".");

      String sql = "";

      // If the archive table exists, matching archive rows are deleted first and then re-inserted,
      // so re-running the same filter does not duplicate rows.
      if (AchvUtil.ifExistTable(schemeName, tableName)) {

        sql = "delete "
            + StringUtil.replaceOnce(fromClause, fullName, schemeName + "." + tableName);

        p_addSQLs.add(sql);

        sql = "insert into " + schemeName + "." + tableName + " select * " + fromClause;

        p_addSQLs.add(sql);
      } else {
        // 不存在则创建表
        sql = "create table " + schemeName + "." + tableName + " as " + "select * " + fromClause;

        p_createSQLs.add(sql);
      }

      // 归档完后删除本表记录
      if (StringUtil.equalsIgnoreCase(this.getSchemeName() + "." + this.getTableName(), fullName)) {
        sql = "delete " + fromClause;

        p_deleteSQLs.add(sql);
      }

    }

  }

  /**
   * 按表集合生成本表的归档语句
   * 
   * @param p_tblNames 表集合
   * @param p_filter 当前过滤条件
   * @param p_achvScmName 归档用户
   */
  public void archiveExeTables(ArrayList<String> p_tblNames, String p_filter,
      String p_achvScmName) {
    ArrayList<String> suffixSqls = new ArrayList<String>();
    String currentTblName = this.getSchemeName() + "."
        + this.getTableName();
    String sql = "";
    int index = -1;

    for (String tblName : p_tblNames) {
      if (!StringUtil.equalsIgnoreCase(tblName, currentTblName)) {
        suffixSqls.add("");
      } else {
        sql = " from " + tblName + " where(" + p_filter + ")";

        suffixSqls.add(sql);
      }

      if (StringUtil.isNullOrEmpty(sql)) {
        index++;
      }
    }

  }

  /**
   * 设置父表
   * 
   * @param parentTables 父表
   */
  public void setParentTables(ArrayList<ArchiveTable> parentTables) {
    this.parentTables = parentTables;
  }

  /**
   * 获取父表
   * 
   * @return 父表
   */
  public ArrayList<ArchiveTable> getParentTables() {
    return parentTables;
  }

  /**
   * 设置子表
   * 
   * @param childTables 子表
   */
  public void setChildTables(ArrayList<ArchiveTable> childTables) {
    this.childTables = childTables;
  }

  /**
   * 获取子表
   * 
   * @return 子表
   */
  public ArrayList<ArchiveTable> getChildTables() {
    return childTables;
  }

  /**
   * 设置用户所有者名称
   * 
   * @param schemeName 用户所有者名称
   */
  public void setSchemeName(String schemeName) {
    if (!StringUtil.isNullOrEmpty(schemeName)) {
      this.schemeName = schemeName.toUpperCase();
    } else {
      this.schemeName = schemeName;
    }
  }

  /**
   * 获取用户所有者名称
   * 
   * @return 用户所有者名称
   */
  public String getSchemeName() {
    return schemeName;
  }

  /**
   * 设置表名称
   * 
   * @param tableName 表名称
   */
  public void setTableName(String tableName) {
    if (!StringUtil.isNullOrEmpty(tableName)) {
      this.tableName = tableName.toUpperCase();
    } else {
      this.tableName = tableName;
    }
  }

  /**
   * 获取表名称
   * 
   * @return 表名称
   */
  public String getTableName() {
    return tableName;
  }

  /**
   * 设置当前表字段名称
   * 
   * @param currentColName 当前表字段名称
   */
  public void setCurrentColName(String currentColName) {
    if (!StringUtil.isNullOrEmpty(currentColName)) {
      this.currentColName = currentColName.toUpperCase();
    } else {
      this.currentColName = currentColName;
    }
  }

  /**
   * 获取当前表字段名称
   * 
   * @return 当前表字段名称
   */
  public String getCurrentColName() {
    return currentColName;
  }

  /**
   * 设置关联表字段名称
   * 
   * @param relationColName 关联表字段名称
   */
  public void setRelationColName(String relationColName) {
    if (!StringUtil.isNullOrEmpty(relationColName)) {
      this.relationColName = relationColName.toUpperCase();
    } else {
      this.relationColName = relationColName;
    }
  }

  /**
   * 获取关联表字段名称
   * 
   * @return 关联表字段名称
   */
  public String getRelationColName() {
    return relationColName;
  }

  /**
   * 设置权重
   * 
   * @param weight 权重
   */
  public void setWeight(int weight) {
    this.weight = weight;
  }

  /**
   * 获取权重
   * 
   * @return 权重
   */
  public int getWeight() {
    return weight;
  }

  /**
   * 获取普通DataAccessServices
   *
   * @return IDataAccessService
   */
  public IDataAccessService getDataAccessServices() {
    // The service is fetched lazily and reused for this instance.
    if (this.dataAccessServices == null) {
      this.dataAccessServices = AchvResourceManager
          .getDataAccessServices();
    }

    return this.dataAccessServices;
  }

  /**
   * test
   * 
   * @param args main args
   */
  public static void main(String[] args) {
    ArchiveTable testTbl = new ArchiveTable(Platform
        .getPlatform().getModelSchema(), "MWT_WF_trsi");

    ArrayList<String> tblNames = testTbl.getTblNames();

    for (String tblName : tblNames) {
      System.out.println(tblName);
    }

    System.out.println("ok1");

    ArrayList<ArchiveTable> ts = new ArrayList<ArchiveTable>();

    for (ArchiveTable tbl : ts) {
      System.out.println(tbl.getSchemeName() + "." + tbl.getTableName()
          + ", " + "权重为：" + tbl.getWeight());
    }

    System.out.println("ok2");
  }

}
