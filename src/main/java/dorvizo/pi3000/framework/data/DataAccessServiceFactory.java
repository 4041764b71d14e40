/*
 * Creates IDataAccessService instances by loading a fixed implementation class by name,
 * instantiating it through its no-argument constructor and giving it a connection string; the
 * no-argument form first reads that string from the Database.ConnectionString config value.
 */
package dorvizo.pi3000.framework.data;

import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringUtil;

public class DataAccessServiceFactory {
    public static IDataAccessService create() {
        String defaultUrl = Platform.getPlatform().getConfig().getValue("Database.ConnectionString");
        // A null or empty setting raises DataAccessException with code 10000 before any class is
        // loaded.
        if (StringUtil.isNullOrEmpty(defaultUrl))
        {
        	throw new DataAccessException("无法创建IDataAccessService对象，因为config.xml中未配置Database.ConnectionString信息。", 10000);
        }
        
        return create(defaultUrl);
    }

    public static IDataAccessService create(String p_url) {
        IDataAccessService dataAccessService;
        String serviceName = "dorvizo.pi3000.framework.data.DataAccessService";
        // Loading, construction, the cast and setConnectionUrl all sit inside the try, so any of
        // their failures is wrapped in MWRuntimeException naming the class.
        try { 
            Class<?> clazz = Class.forName(serviceName); 
            dataAccessService = (IDataAccessService)clazz.newInstance();   
            
            dataAccessService.setConnectionUrl(p_url);
            return dataAccessService;
        }
        catch (Exception e) {
            throw new MWRuntimeException(String.format("实例化[%1$s]失败。", serviceName), e);
        }
    }
}
