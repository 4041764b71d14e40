/*
 * Creates an in-memory database access service. Each call loads the DataAccessService class by
 * reflection, builds a new instance and points it at a jdbc:mwdbc:mem URL, so callers get a
 * separate service per call rather than a shared one.
 */
package dorvizo.pi3000.framework.data;

import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.utility.StringUtil;

public class MDBDataAccessServcieFactory {
	/**
	 * 构造器
	 */
	public MDBDataAccessServcieFactory() {
		
	}
	
    /**
     * <p>
     * &nbsp;&nbsp;创建缺省的数据库访问服务实例。<br>
     * 
     * @return 数据库访问服务。
     */
	public static IDataAccessService create(){
		String defaultMemUrl = "jdbc:mwdbc:mem://DataBase=pi3000";
		String serviceName = "dorvizo.pi3000.framework.data.DataAccessService";
		try {
			IDataAccessService dataAccessService = (IDataAccessService) Class.forName(serviceName).newInstance();
			dataAccessService.setConnectionUrl(defaultMemUrl);
			return dataAccessService;
		} catch (Exception e) {
            throw new DataAccessException(String.format("实例化[%1$s]失败。", serviceName), e);
		}
	}
	
    /**
     * <p>
     * &nbsp;&nbsp;由指定的内存数据库名创建数据库访问服务实例。<br>
     * 
     * @return 数据库访问服务。
     */
	public static IDataAccessService create(String memdbName){
		if(StringUtil.isNullOrEmpty(memdbName))
			memdbName = "pi3000";
		String serviceName = "dorvizo.pi3000.framework.data.DataAccessService";
		String memDBUrl = "jdbc:mwdbc:mem://DataBase="+memdbName;
		try {
			IDataAccessService dataAccessService = (IDataAccessService) Class.forName(serviceName).newInstance();
			dataAccessService.setConnectionUrl(memDBUrl);
			return dataAccessService;
		} catch (Exception e) {
            // A failure here is wrapped in MWRuntimeException, whereas create() wraps it in
            // DataAccessException.
            throw new MWRuntimeException(String.format("实例化[%1$s]失败。", serviceName), e);
		}
	}
}
