/*
 * Loads the foreign-key relationship table once and hands it out through one lazily created shared
 * instance. The constructor looks up the query named "GetERInfo" from the resource manager,
 * choosing the variant by the lowercased database product name. It runs that query on the archive
 * connection, which points at the debug database when debug mode is on. Callers then select parent
 * and child rows from this table.
 */
package dorvizo.pi3000.framework.archive.base;

import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.resource.ResourceManager;

public class ERManager {
  /** 关系表 */
  private DataTable erTable;

  /** singleton */
  private static volatile ERManager singleton;

  /** DataAccessServices */
  private IDataAccessService dataAccessServices;

  /**
   * ER管理器构造
   */
  private ERManager() {
    String sql = ResourceManager.getInstance().getDBSS(
        "GetERInfo",
        this.getDataAccessServices().getDatabaseProductName()
            .toLowerCase());

    // The rows are kept for the life of the singleton, and nothing in this class reloads them.
    this.erTable = this.getDataAccessServices().executeQuery(sql);
  }

  /**
   * 获取唯一实例
   *
   * @return ERManager
   */
  public static ERManager getSingleton() {
    // Double-checked creation; the field is volatile, so another thread sees a fully built instance.
    if (singleton == null) {
      synchronized (ERManager.class) {
        if (singleton == null) {
          singleton = new ERManager();
        }
      }
    }

    return singleton;
  }

  /**
   * 获取关系表
   *
   * @return DataTable
   */
  public DataTable getErTable() {
    return this.erTable;
  }

  /**
   * 获取普通DataAccessServices
   *
   * @return IDataAccessService
   */
  public IDataAccessService getDataAccessServices() {
    if (this.dataAccessServices == null) {
      this.dataAccessServices = AchvResourceManager
          .getDataAccessServices();
    }

    return this.dataAccessServices;
  }

}
