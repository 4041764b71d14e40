package dorvizo.pi3000.framework.archive.base;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * Static helpers that supply archive settings and the database service; flags are computed once on
 * first access and then cached for the process.
 */
public class AchvResourceManager {
  /** 调试模式标识 */
  private static Boolean debugMode = null;

  /** 归档标识 */
  private static Boolean achvMode = null;

  /**
   * Get DataAccessServices
   *
   * 调试模式时返回固定的调试库连接
   *
   * @return IDataAccessService
   */
  public static IDataAccessService getDataAccessServices() {
    IDataAccessService result;

    // When debug mode is on, a fixed debug connection is built using the platform model schema as
    // the user; otherwise the factory default is used.
    if (!getDebugMode()) {
      result = DataAccessServiceFactory.create();
    } else {
      result = DataAccessServiceFactory
          .create("jdbc:mwdbc:oracle://Server=db-host.example:1521;Database="
              + "mw112" + ";User="
              + Platform.getPlatform().getModelSchema()
              + ";Password=<password>;InitPoolSize=5;");
    }

    return result;
  }

  /**
   * 获取归档用户名
   *
   * @return 归档用户名
   */
  public static String getAchvSchemeName() {
    return "MW_ACHV";
  }

  /**
   * 获取任务用户名
   *
   * @return 任务用户名
   */
  public static String getTteUserName() {
    return "MW_TTE";
  }

  /**
   * 获取调试模式标识
   *
   * @return boolean
   */
  public static boolean getDebugMode() {
    // Only the config value "achvDebugMode" equal to "true", ignoring case, turns it on; a missing
    // value leaves it off.
    if (debugMode == null) {
      debugMode = StringUtil.equalsIgnoreCase("true",
          Platform.getPlatform().getConfig().getValue("achvDebugMode"));
    }

    return debugMode;
  }

  /**
   * 获取拆分段数
   *
   * @return 拆分段数
   */
  public static int getSectCount() {
    return 10000;
  }

  /**
   * 获取归档标识
   *
   * @return boolean
   */
  public static boolean getAchvMode() {
    // Debug mode forces archiving on; otherwise only the config value "achvMode" equal to "true",
    // ignoring case, enables it, and a missing value leaves it off.
    if (achvMode == null) {
      if (getDebugMode()) {
        achvMode = true;
      } else {
        achvMode = StringUtil.equalsIgnoreCase("true",
            Platform.getPlatform().getConfig().getValue("achvMode"));
      }
    }

    return achvMode;
  }

  /**
   * 获取全局临时表前缀
   *
   * @return 前缀
   */
  public static String getGlobalTempPreName() {
    return "GT_";
  }

  /**
   * 获取主字符串参数名
   *
   * @return 参数名
   */
  public static String getMainFStrParam() {
    return ":MAINFSTR";
  }
}
