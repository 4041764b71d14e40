/*
 * Wraps a caller's SELECT to fetch one page of rows, optionally sorted, and records the total row
 * count. Callers set sql, params and the paging options, then call query. query first counts over
 * the raw sql, then appends ORDER BY when sorting is on and an order field is set. Finally it
 * rewrites the text into paging SQL for the database product the service reports. The same
 * parameter collection is bound to both the count and the page query.
 */
package dorvizo.pi3000.framework.utility;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.platform.Platform;

/**
 * 通用分页方法
 */

public class DataPagerUtil {


  private IDataAccessService dataAccessService;

  /**
   * Bound to both the count query and the page query, so its placeholders must suit the raw sql as
   * it stands.
   */
  private DataParameterCollection params = new DataParameterCollection();

  /**
   * 原始sql
   */
  private String sql;

  /**
   * Total rows of the unpaged query; it is filled by each call to query.
   */
  private int itemCount;

  /**
   * 当前页
   */
  private int pageIndex = 0;

  /**
   * 每页显示的信息数目
   */
  private int pageSize = 15;

  /**
   * 是否启用分页
   */
  private boolean enablePage = true;

  /**
   * 是否启用排序
   */
  private boolean enableSort = true;

  /**
   * 顺序或者逆序，默认为顺序
   */
  private boolean sortOrder = true;

  /**
   * 排序字段
   */
  private String order;

  public DataPagerUtil() {
    dataAccessService = DataAccessServiceFactory.create();
  }

  public DataPagerUtil(IDataAccessService p_dataAccessService) {
    this.dataAccessService = p_dataAccessService;
  }


  public void addParam(DataParameter param) {
    params.add(param);
  }

  public void clearParam() {
    params.clear();
  }

  /**
   * 根据输入的参数，返回当前的信息
   *
   * @return DataTable
   */
  public DataTable query() {
    // The count runs first, over the raw sql without the appended ORDER BY.
    loadItemCount();

    String querySql = sql;
    // sortOrder true gives ASC and false gives DESC. The order text is appended as it stands after
    // the sql.
    if (this.enableSort && !StringUtil.isNullOrEmpty(this.getOrder())) {

      if (this.isSortOrder()) {
        querySql += (" order by " + this.getOrder() + " ASC");
      }
      else {
        querySql += (" order by " + this.getOrder() + " DESC");
      }
    }
    // pageIndex is zero-based, while convert2PagingSql expects a one-based page number. A pageSize
    // of zero or less returns every row.
    if (this.enablePage && this.pageSize > 0) {
      querySql = convert2PagingSql(querySql, this.pageSize,
                                   this.pageIndex + 1, this.getOrder());
    }
    return dataAccessService.executeQuery(querySql, params);
  }

  /**
   * 获取信息总数
   */
  private void loadItemCount() {
    // The sql is wrapped as a derived table, so it must be a single SELECT that can stand as a
    // subquery.
    String countSql = String.format("select count(*) from (%s)", this.sql);
    DataTable dt = dataAccessService.executeQuery(countSql, this.params);
    itemCount = (Integer) dt.getRow(0).getValue(0);
  }

  /**
   * 入参，原始的查询sql语句
   *
   * @param sql        查询的sql
   * @param pageSize   每页的信息数目
   * @param pageNo     页号，从1开始
   * @param orderField 排序字段
   * @return 分页后的sql语句
   */
  private String convert2PagingSql(String sql, int pageSize, int pageNo, String orderField) {

    if (StringUtil.isNullOrEmpty(sql)) {
      return null;
    }
    // The row bounds are inclusive and one-based. For example, pageSize 15 and pageNo 3 give rows
    // 31 to 45.
    int min = (pageNo - 1) * pageSize + 1;
    int max = pageSize * pageNo;
    String dbType = this.dataAccessService.getDatabaseProductName();
    if ("ORACLE".equalsIgnoreCase(dbType)) {
      // Oracle nests rownum: the inner level keeps rows up to max, and the outer level drops those
      // below min.
      String oSql = "select /*first_rows*/* from (select t.*,rownum rn from (%s) t where rownum<=%d) where rn>=%d";
      return String.format(oSql, sql, max, min);
    }
    else if ("DB2".equalsIgnoreCase(dbType)) {
      // DB2 inserts a rownumber() column before the first " FROM " found regardless of case,
      // ordered by orderField. A between filter then keeps min to max.
      String upSql = sql.toUpperCase();
      int fromPos = upSql.indexOf(" FROM ");
      String db2Sql_1 = sql.substring(0, fromPos) +
          String.format(" ,rownumber() over (order by %s) as rn ", orderField) +
          sql.substring(fromPos);
      String dbSql = "select * from (%s) as a where a.rn between %d and %d";
      return String.format(dbSql, db2Sql_1, min, max);
    }
    else if ("SQLSERVER".equalsIgnoreCase(dbType)) {
      // The SQL Server form needs SELECT, ".OBJ_ID" and " ORDER " in the text. objIDStr runs from
      // after "SELECT " through ".obj_id", i.e. the first selected column. The text before " ORDER
      // " must end in a WHERE condition, because " and ... not in" is appended there.
      String upSql = sql.toUpperCase();
      int fromPos = upSql.indexOf(" FROM ");
      int orderPos = upSql.indexOf(" ORDER ");
      int objPos = upSql.indexOf(".OBJ_ID");
      int selectPos = upSql.indexOf("SELECT");
      String objIDStr = sql.substring(selectPos + 7, objPos + 7);
      String subSql1 = sql.substring(0, selectPos + 6) + " TOP %d " +
          sql.substring(selectPos + 7, objPos + 7) + " " +
          sql.substring(fromPos);
      //前面各页记录的obj_id，用于排除
      subSql1 = String.format(subSql1, pageSize * (pageNo - 1));
      String subSql2 = sql.substring(0, selectPos + 6) + " TOP %d " +
          sql.substring(selectPos + 7, orderPos)
          + " and " +
          objIDStr + " not in (%s) " +
          sql.substring(orderPos);
      return String.format(subSql2, pageSize, subSql1);
    }
    // Other products get the sql unchanged, with no paging.
    return sql;
  }


  public void setParams(DataParameterCollection params) {
    this.params = params;
  }

  public void setSql(String sql) {
    this.sql = sql;
  }

  public void setPageIndex(int pageIndex) {
    this.pageIndex = pageIndex;
  }

  public int getPageIndex() {
    return pageIndex;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setEnablePage(boolean enablePage) {
    this.enablePage = enablePage;
  }

  public boolean isEnablePage() {
    return enablePage;
  }

  public void setEnableSort(boolean enableSort) {
    this.enableSort = enableSort;
  }

  public boolean isEnableSort() {
    return enableSort;
  }

  public void setSortOrder(boolean sortOrder) {
    this.sortOrder = sortOrder;
  }

  public boolean isSortOrder() {
    return sortOrder;
  }

  public void setOrder(String order) {
    this.order = order;
  }

  public String getOrder() {
    return order;
  }

  /**
   * Manual check: reads the platform config, then prints the first page of 15 rows sorted
   * descending by obj_localid.
   */
  public static void main(String[] args) {
    Platform.getPlatform().setBaseDir("D:\\PI3000ForWeblogic\\Portal");
    Platform.getPlatform().getConfig().refresh();
    DataPagerUtil dataUtil = new DataPagerUtil();
    dataUtil.setEnableSort(true);
    dataUtil.setSortOrder(false);
    dataUtil.setOrder("obj_localid");
    dataUtil.setSql("select obj_localid from mwt_om_obj");
    DataTable dt = dataUtil.query();
    for (int i = 0; i < dt.getRows().size(); i++) {
      System.out.println(dt.getRow(i).getValue(0));
    }


  }

  /**
   * Holds 0 until query has run.
   */
  public int getItemCount() {
    return itemCount;
  }

}
