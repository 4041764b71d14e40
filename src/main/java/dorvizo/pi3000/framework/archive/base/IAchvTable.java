/*
 * Contract for an archivable table described by scheme, table name, filter string, weight and
 * class id. archiveExecute returns true on success and false on error, and createTotalView builds
 * the total view.
 */
package dorvizo.pi3000.framework.archive.base;

public interface IAchvTable {

  /**
   * 执行归档
   * 
   * @return 成功:true;错误:false
   */
  public boolean archiveExecute();

  /**
   * 建立总视图
   */
  public void createTotalView();

  public void setTableName(String tblName);

  public String getTableName();

  public void setFilterStr(String filterStr);

  public String getFilterStr();

  public void setSchemeName(String schemeName);

  public String getSchemeName();

  public void setWeight(int weight);

  public int getWeight();

  public void setClsID(String clsID);

  public String getClsID();
}
