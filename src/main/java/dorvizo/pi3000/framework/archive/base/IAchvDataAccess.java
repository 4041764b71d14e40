package dorvizo.pi3000.framework.archive.base;

/**
 * Lets data access code say whether the task user's (TTE) data should also be queried.
 */
public interface IAchvDataAccess {

  /**
   * 设置是否需要查询TTE
   * 
   * @param needQueryTTE 是否需要查询TTE
   */
  public void setNeedQueryTTE(boolean needQueryTTE);

  /**
   * 获取是否需要查询TTE
   * 
   * @return 是否需要查询TTE
   */
  public boolean isNeedQueryTTE();

}
