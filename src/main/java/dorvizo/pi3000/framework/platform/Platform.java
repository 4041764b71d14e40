/*
 * Runs the framework's process-wide lifecycle through one instance held by SingletonObjectFactory,
 * moving a state field among STANDBY, ACTIVATING, FAILED and ACTIVATED. Startup refreshes
 * configuration, resolves the host address, checks license properties unless told to skip them,
 * creates each subsystem singleton, loads extensions and the read-only cache, and then fires the
 * startup handlers declared under an extension path. Shutdown fires the shutdown handlers, and
 * reset tears down pools, caches and context singletons. The class also resolves the base
 * directory and its subdirectories, and caches config-derived values such as cluster mode, RMI
 * settings and the model schema.
 */
package dorvizo.pi3000.framework.platform;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.Properties;

import dorvizo.pi3000.framework.audit.MemoryCacheManager;
import dorvizo.pi3000.framework.cache.BusinessEntityCacheManager;
import dorvizo.pi3000.framework.cache.BusinessEntityService;
import dorvizo.pi3000.framework.cache.CacheSynchronizer;
import dorvizo.pi3000.framework.cache.ICacheSynchronizer;
import dorvizo.pi3000.framework.cache.JmsCacheSynchronizer;
import dorvizo.pi3000.framework.cache.ROCacheManager;
import dorvizo.pi3000.framework.cache.UserTokenSyncReceiver;
import dorvizo.pi3000.framework.codetip.ClassTreeManager;
import dorvizo.pi3000.framework.configuration.ConfigurationManager;
import dorvizo.pi3000.framework.configuration.IConfiguration;
import dorvizo.pi3000.framework.data.ConnectionPoolManager;
import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.event.IEventHandler;
import dorvizo.pi3000.framework.event.MulticastEvent;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.extension.ExtensionException;
import dorvizo.pi3000.framework.extension.ExtensionManager;
import dorvizo.pi3000.framework.logging.Logger;
import dorvizo.pi3000.framework.ormapping.ORMappingHelper;
import dorvizo.pi3000.framework.perf.PerfConfigLoader;
import dorvizo.pi3000.framework.resource.ResourceManager;
import dorvizo.pi3000.framework.script.InterpreterManager;
import dorvizo.pi3000.framework.service.ServiceRegister;
import dorvizo.pi3000.framework.threadpool.ThreadPoolManager;
import dorvizo.pi3000.framework.utility.DateUtil;
import dorvizo.pi3000.framework.utility.FileUtil;
import dorvizo.pi3000.framework.utility.LicenseUtil;
import dorvizo.pi3000.framework.utility.NetUtil;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.xml.XmlSerializeHelper;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcDescription;

public class Platform {
	/**
	 * Cached schema name, filled by getModelSchema; startup and reset clear it so a refreshed
	 * configuration is read again.
	 */
	private String modelSchemaName = null;
				
	public static final String CLUSTER = "cluster";
	
	/** 启动模式参数名称 */
	public static final String PLATFORM_STARTMODE = "StartMode";
	
	/** 平台服务类型参数名称 */
	public static final String PLATFORM_SERVICETYPE = "ServiceType";
	
	/** 节点配置文件路径 */
	public static final String FILE_NODECONFING = System.getProperty("user.home") + File.separator + "hostconfig.properties";
	
	/** 项目配置文件路径 */
	public static final String FILE_PROJECTCONFIG = System.getProperty("user.home") + File.separator + "onsiteconfig.properties";

	/**
	 * False while startup runs and set true only once startup reaches ACTIVATED; callers read it
	 * through getCheckRowLimit.
	 */
	private boolean checkRowLimit = false;
	
	/**
	 * 获得平台对象
	 * @return Platform 平台对象
	 */
	public static Platform getPlatform() {
		// Internal methods also go through this shared instance rather than through this, so every
		// lookup sees the same configuration and flags.
		return (Platform)SingletonObjectFactory.getInstance(Platform.class);
	}

	protected PlatformState state;
	
	protected String baseDir;

    /**
     * Tri-state cache for isCluster: -1 means not read yet, 0 means false, 1 means true; reset
     * puts it back to -1.
     */
    protected int clusterFlag = -1;
 
    protected MulticastEvent onStartup;
    
    protected MulticastEvent onShutdown;
    
    private String failReason = "";
    
    /**
     * Replaced during startup by the configured host, or by the bind.address system property when
     * the host is empty or loopback; reset puts it back to localhost.
     */
    private String ip = "localhost";
    
    /**
     * Stays true unless loadValidateToken finds a ValidateToken row whose value is F.
     */
    private boolean validateToken = true;
    
    /**
     * Null until a license is parsed; while null, canStartUp allows every service type and
     * getModelLimit returns 0.
     */
    private Properties licProps = null;
    
    private boolean isEvaluation = false;
    
    private String enableRMI;
    
    private String RMIPort;
    
    /**
     * Every new instance starts in STANDBY with empty handler lists and also creates the XML
     * reader and writer factories.
     */
    public Platform() {	
    	state = PlatformState.STANDBY;
    	
    	this.onStartup = new MulticastEvent();
    	this.onShutdown = new MulticastEvent();
    	
    	XmlSerializeHelper.createXMLInputFactory();
    	XmlSerializeHelper.createXmlOutputFactory();
    }

	/** 获取子目录 */
	protected String getSubDir(String p_dirName) {
		// The base directory ends with a separator, so "/srv/app/" plus "RUN-INF" gives
		// "/srv/app/RUN-INF/"; mkdir creates only that last level.
		String dir = getBaseDir() + p_dirName + File.separator;
		File f = new File(dir);
		if(!f.exists())
			f.mkdir();
		return dir;
	}
	
	/**
	 * 启动平台
	 * @deprecated
	 * @param skipLicense 是否跳过证书验证
	 * */
	@Deprecated
	public synchronized void startup(boolean skipLicense) {
		// Row-limit checks stay off from here until the end of a successful startup.
		checkRowLimit = false;
		
		// The method is synchronized, so a second caller waits for the lock and then returns here
		// without restarting anything.
		if(state == PlatformState.ACTIVATED
				|| state == PlatformState.ACTIVATING) {
			System.out.println("..........服务已启动或正在启动中");
			failReason = "服务已启动或正在启动中";
			return;
		}
		
		// Cleared so getModelSchema reads model.schema again from the refreshed configuration.
		modelSchemaName = null;
		
		state = PlatformState.ACTIVATING;
		
		try {
			// A configuration failure sets FAILED and returns before any subsystem singleton is
			// created.
			getConfig().refresh();			
		} catch (Exception e) {
			state = PlatformState.FAILED;
			failReason = "加载配置失败:" + e.toString();
			System.out.println("..........加载配置失败:" + e.toString()); 
			return;
		}
		
		String host = getConfig().getValue("host");
		if(StringUtil.isNullOrEmpty(host) 
				|| (StringUtil.equalsIgnoreCase("localhost",host.trim()) || StringUtil.equalsIgnoreCase("127.0.0.1",host.trim()))) {
			String bindIp = System.getProperty("bind.address");
			if(!StringUtil.isNullOrEmpty(bindIp))
				ip = bindIp;
		}
		else{
			ip = host;
		}
		
		// With no lic value the platform runs in evaluation mode and carries on. Otherwise the
		// license must allow serviceType, and a non-evaluation license must also have mac and
		// expire, an expire that parses as a short date, and a mac found in the local MAC list;
		// each failure sets FAILED, a reason, and returns.
		if(!skipLicense){
			String lic = getConfig().getValue("lic");
			if(StringUtil.isNullOrEmpty(lic)){
				this.isEvaluation = true;
				System.out.println("..........未发现 PI3000 平台证书,当前为试用模式......");
			}
			else{
				this.licProps = LicenseUtil.parseLic(LicenseUtil.getLicense(lic));
				//验证平台服务类型是否获得PI3000平台License许可
				if(!canStartUp(getConfig().getValue("serviceType"))){
					failReason = "未获得 PI3000 平台授权启动当前服务";
					System.out.println("..........未获得 PI3000 平台授权启动当前服务:" + getConfig().getValue("serviceType"));
					state = PlatformState.FAILED;
					return;
				}
				//非评估模式
				this.isEvaluation = Boolean.parseBoolean(licProps.getProperty("evaluation"));
				if(!isEvaluation){
					String mac = licProps.getProperty("mac");
					String expire = licProps.getProperty("expire");
					if(StringUtil.isNullOrEmpty(mac) || StringUtil.isNullOrEmpty(expire)) {
						failReason = " PI3000 平台证书无效:不包含有效的信息!";
						state = PlatformState.FAILED;
						System.out.println(".......... PI3000 平台证书无效:不包含有效的信息");
						return;
					}
					Date expDate = DateUtil.parseShortDate(expire);
					if(expDate == null) {
						failReason = " PI3000 平台证书无效:证书有效期无效!";
						state = PlatformState.FAILED;
						System.out.println(".......... PI3000 平台证书无效:证书有效期无效");
						return;
					}
					
					final String myMacs = NetUtil.getMacAddress();
					// Substring match against whatever string NetUtil returns for the local
					// adapters.
					if(myMacs.indexOf(mac) == -1) {
						failReason = "证书无效:无效主机!";
						state = PlatformState.FAILED;
						System.out.println(".......... PI3000 平台证书无效:无效主机");
						return;
					}
				}
			}
		}

		// Each call here only forces its singleton to be created, in this order, before the
		// extensions are refreshed; the return values are not used.
		ClassTreeManager.getInstance();
		
		ServiceRegister.getInstance();
		
		MemoryCacheManager.getInstance();
		
		ExtensionManager.getExtensionManager();
		
		PerfConfigLoader.getInstance();
		
		ResourceManager.getInstance();
		
		InterpreterManager.getInstance();
			
		XmlRpcDescription.getCurrent();
		
		BusinessEntityService.getInstance();
		ROCacheManager.getInstance();

		ThreadPoolManager.getInstance();
		// Must run before the cluster check, because the token receiver is registered and the
		// synchronizer started only when token validation is on.
		loadValidateToken();
		if(getPlatform().isCluster() && getPlatform().isValidateToken()) {
			getCacheSynchronizer().registerReceiver(new UserTokenSyncReceiver());
			getCacheSynchronizer().start();
		}
		
		// Cleared before the extension steps; an invalid startup handler below sets it again.
		failReason = "";
		try {			
			ExtensionManager.getExtensionManager().refresh();
			// The read-only tables configured at /framework/rocacheloader are cached once the
			// extensions are read.
			ROCacheManager.getInstance().load();
			
			PerfConfigLoader.getInstance().start();
						
			// Clearing first keeps handlers from an earlier startup from firing alongside the
			// newly created ones.
			onStartup.clearHandler();
			Object[] objs = this.createExtensionImplObjs("/framework/platformStartupEventHandler");
			for(Object obj : objs){
				// A non-handler object records FAILED and a reason and prints the exception
				// without throwing, and the loop carries on with the remaining objects.
				if(obj instanceof IEventHandler)
					onStartup.addHandler((IEventHandler) obj);
				else {
					state = PlatformState.FAILED;
					failReason = String.format("扩展路径[/framework/platformStartupEventHandler]的扩展实现对象不是期望的类型[%1$s]。", IEventHandler.class.getName());
					ExtensionException.invalidExtensionImpl("/framework/platformStartupEventHandler", IEventHandler.class).printStackTrace();
				}
			}			
			this.onStartup.fire(this,null);
		} catch (Exception e) {
			// Any exception from the extension refresh, cache load, perf start or handlers returns
			// the platform to STANDBY rather than FAILED, and reset tears down what was started so
			// startup can be called again.
			state = PlatformState.STANDBY;
			failReason = e.toString();
			System.out.println("Start Platform Failed:" + e.toString());
			reset();
			return; 
		}

		// The schema is cached before row-limit checks are enabled and the state becomes
		// ACTIVATED.
		modelSchemaName = getModelSchema();		
		checkRowLimit = true;		
		state = PlatformState.ACTIVATED;
		System.out.println("..........平台启动完成，当前状态：" + state);
	}
	
	/**
	 * Does nothing when no Database.ConnectionString is configured. Otherwise it reads the
	 * ValidateToken row of mwt_is_glbcfg in the model schema: no row gives true, a value of "f" or
	 * "F" gives false, anything else gives true. A query error leaves the flag unchanged and only
	 * prints a message.
	 */
	private void loadValidateToken(){
		if(StringUtil.isNullOrEmpty(getPlatform().getConfig().getValue("Database.ConnectionString")))
			return;
		try{
			String shcema = getPlatform().getModelSchema();
			String sql = String.format("select %1$s from %2$s.%3$s where %4$s='ValidateToken'", "glbcfg_value",shcema,"mwt_is_glbcfg","glbcfg_key");
			DataTable dt = DataAccessServiceFactory.create().executeQuery(sql);
			if(dt.getRows().size() == 0)
				validateToken = true;
			else{
				validateToken = !"F".equals(dt.getRow(0).getValue(0).toString().toUpperCase());
			}
			System.out.println("启用令牌控制:" + validateToken);
		}catch(Exception ex){
			System.out.println("数据库连接配置不正确.");
		}
	}
	
	/**
	 * The same mwt_is_glbcfg lookup for any key; it returns "" when there is no row or the value
	 * is null, and casts the value to String.
	 */
	private String getGlbValue(String p_key){
		String shcema = getPlatform().getModelSchema();
		String sql = String.format("select %1$s from %2$s.%3$s where %4$s='%5$s'", "glbcfg_value",shcema,"mwt_is_glbcfg","glbcfg_key",p_key);
		DataTable dt = DataAccessServiceFactory.create().executeQuery(sql);
		if(dt.getRows().size() == 0 || dt.getRow(0).getValue(0) == null)
			return "";
		return (String) dt.getRow(0).getValue(0);
	}
	
	public boolean isValidateToken(){
		return this.validateToken;
	}
	
	/**
	 * Tears subsystems down in this order: ORM mapping, perf config, connection pools, entity
	 * cache, thread pools, then context singletons. It clears the cached schema and cluster flag,
	 * sets evaluation mode and restores localhost. It leaves state, validateToken, licProps and
	 * the RMI values untouched.
	 */
	private void reset(){
		ORMappingHelper.clear();
		PerfConfigLoader.getInstance().unload();
		ConnectionPoolManager.shutdown(); // 关闭所有连接池
		BusinessEntityCacheManager.getSingleton().unload();
		ThreadPoolManager.getInstance().unload();
		
		SingletonObjectFactory.clearContextSingleton();
		modelSchemaName = null;
		clusterFlag = -1;
		isEvaluation = true;
		this.ip = "localhost";
	}
	
	/**
	 * 启动平台
	 * */
	public void startup() {
		// Delegates with license checks enabled.
		this.startup(false);
	}

	/**
	 * 关闭平台
	 */
	public void shutdown() {
		// Only an activated platform runs shutdown handlers; from any other state this method just
		// resets and ends in STANDBY.
		if (state == PlatformState.ACTIVATED) {
			state = PlatformState.STANDBY;
			Object[] objs = this.createExtensionImplObjs("/framework/platformShutdownEventHandler");
			for(Object obj : objs){
				if(obj instanceof IEventHandler) 
					onShutdown.addHandler((IEventHandler) obj);
				else {
					// A non-handler object resets the platform and throws, leaving the state
					// FAILED and skipping the final reset.
					state = PlatformState.FAILED;
					reset();
					failReason = String.format("扩展路径[/framework/platformShutdownEventHandler]的扩展实现对象不是期望的类型[%1$s]。", IEventHandler.class.getName());
					throw ExtensionException.invalidExtensionImpl("/framework/platformShutdownEventHandler", IEventHandler.class);
				}
			}					
			try {
				onShutdown.fire(this, null);
			} catch (Exception e) {
				// A handler exception is kept only in failReason, and the lines below still end
				// the method in STANDBY.
				state = PlatformState.FAILED;
				failReason = e.toString();
			}
			// 必须先调用fire方法，否则扩展列表将清空
			onShutdown.clearHandler();
		}
		reset();
		state = PlatformState.STANDBY;
	}

	/**
	 * Handlers added here fire at the next shutdown of an activated platform and are then cleared
	 * with the rest.
	 */
	public void addShutdownHandler(IEventHandler p_eventHandler) {
		onShutdown.addHandler(p_eventHandler);
	}
	
	/**
	 * Returns the stored base directory if one is set. Otherwise it walks up from this class's
	 * code source to the nearest directory named WEB-INF and takes its parent, falling back to the
	 * code source's canonical path if none is found. For example, /srv/app/WEB-INF/lib/x.jar gives
	 * /srv/app/. Spaces are escaped as %20 so the URI parses.
	 */
	public String getBaseDir() {
		if (!StringUtil.isNullOrEmpty(BaseDirConstant.getBaseDir()))
			return BaseDirConstant.getBaseDir();
		
		try {
			URL url = this.getClass().getProtectionDomain().getCodeSource()
					.getLocation();
			URI uri = new URI(url.toString().replaceAll(" ", "%20"));
			File file = new File(uri);
			String path = file.getCanonicalPath();
			while (file != null && (file.isFile() || !StringUtil.equal(file.getName(), "WEB-INF", true)))
				file = file.getParentFile();

			if (file != null) {
				File baseDir = file.getParentFile();
				if (baseDir != null)
					path = baseDir.getCanonicalPath();
			}
			// Sets the protected field as well as the shared constant, with a trailing separator;
			// the field is what gets returned.
			baseDir = path + File.separator;
			this.setBaseDir(baseDir);
		} catch (URISyntaxException e) {
			throw new MWRuntimeException("获取框架运行时的根路径时发生异常。", e);
		} catch (Exception e) {
			throw new MWRuntimeException("获取框架运行时的根路径时发生异常。", e);
		}
		return baseDir;
	}

	/**
	 * Stores into BaseDirConstant only, which getBaseDir checks first on every call.
	 */
	public void setBaseDir(String p_baseDir) {
		BaseDirConstant.setBaseDir(p_baseDir);
	}

	public String getConfigDir() {
		return this.getSubDir("WEB-INF");
	}
	
	public String getRunInfoDir() {
		return this.getSubDir("RUN-INF");
	}
	
	public String getProjectDir() {
		return this.getSubDir("PROJECT-HOME");
	}
	
	public Logger getLogger() {
		return Logger.getLogger();
	}
	
	public ResourceManager getResource() {
		return ResourceManager.getInstance();
	}
	
	public IConfiguration getConfig() {
		return ConfigurationManager.getConfiguration();
	}

	/**
	 * Each call builds a new loader over the jars in PROJECT-HOME/lib, with the thread's context
	 * loader as parent, so classes loaded through two different calls are distinct. A malformed
	 * jar URL raises MWRuntimeException.
	 */
	public ClassLoader getCustomClassLoader() {
		String[] jars = FileUtil.listFiles(this.getProjectDir() + "lib", new String[]{"jar"});
		URL[] urls = new URL[jars.length];
		for (int i = 0; i < jars.length; i++) {
			File file = new File(jars[i]);
			try {
				urls[i] = file.toURL();
			} catch (MalformedURLException e) {
				throw new MWRuntimeException("初始化系统自定义类加载器时发生异常。", e);
			}
		}
		return new URLClassLoader(urls,Thread.currentThread().getContextClassLoader());
	}

	/**
	 * The cluster value is read once and cached; only "true", ignoring case, enables it. Later
	 * configuration changes are not seen until reset clears the flag.
	 */
	public boolean isCluster() {
		if(clusterFlag == -1){
			String clusterCfg = getPlatform().getConfig().getValue(CLUSTER);
			if (clusterCfg != null && clusterCfg.equalsIgnoreCase("true"))
				clusterFlag = 1;
			else
				clusterFlag = 0;
		}

		if(clusterFlag == 0 )
			return false;
		else
			return true;
	}

	/**
	 * Chosen again on every call from modelsync.jms, so the registerReceiver and start calls in
	 * startup reach the same implementation only while that setting stays unchanged.
	 */
	public ICacheSynchronizer getCacheSynchronizer() {
		if ("true".equalsIgnoreCase(getConfig().getValue("modelsync.jms")))
			return JmsCacheSynchronizer.getInstance();
		else
			return CacheSynchronizer.getInstance();
	}

	public PlatformState getPlatformState() {
		return this.state;
	}
	
	public Object[] createExtensionImplObjs(String p_path){
		return ExtensionManager.getExtensionManager().createExtensionImplObjs(p_path);
	}
	
	/**
	 * failReason is updated only when the new configuration is invalid; a valid one leaves the
	 * previous reason in place.
	 */
	public void setConfig(String xml){
		getPlatform().getConfig().refresh(xml);
		if(!this.getConfig().isConfiged()){
			this.failReason = getConfig().getFailReason();
		}
	}

	public String getFailReason() {
		return failReason;
	}
	
	public boolean isEvaluation(){
		return this.isEvaluation;
	}
	
	public String getIp(){
		return this.ip;
	}
	
	/**
	 * Returns 0 when there is no license, no key for the model, or a value that is not an integer;
	 * for example "50" gives 50.
	 */
	public int getModelLimit(String p_modelName){
		if(this.licProps == null)
			return 0;
		if(!this.licProps.containsKey(p_modelName))
			return 0;
		String sLimit = licProps.getProperty(p_modelName);
		try{
			return Integer.parseInt(sLimit);
		}catch(Exception e){
			return 0;
		}
	}
	
	/**
	 * Permissive by default: with no license, or no entry for the type, it returns true. A listed
	 * type passes only on exact "true", so "TRUE" fails.
	 */
	public boolean canStartUp(String serviceType){
		
		if(this.licProps == null)
			return true;
		
		if(!this.licProps.containsKey(serviceType))
			return true;
		
		return "true".equals(this.licProps.get(serviceType));
		
	}
	
	/**
	 * A blank setting gives "unknown"; otherwise the value is trimmed.
	 */
	public String getServiceType(){
		final String st = this.getConfig().getValue("serviceType");
		return StringUtil.isNullOrEmpty(st) ? "unknown" : st.trim();
	}
	
	public String getModelSchema(){
		if(StringUtil.isNullOrEmpty(this.modelSchemaName))
			this.parseDefalutModelSchema();
		return modelSchemaName;		
	}

	/**
	 * Read once and cached, defaulting to "false"; reset does not clear it.
	 */
	public boolean isEnableRMI(){
		if(enableRMI == null){
			String enableRMIValue = getConfig().getValue("enableRMI");
			if(StringUtil.isNullOrEmpty(enableRMIValue))
				this.enableRMI = "false";
			else
				this.enableRMI = enableRMIValue;
		}
        return StringUtil.equalsIgnoreCase(enableRMI, "true");
	}
	
	/**
	 * Read once and cached as a string, defaulting to "2099"; the value is not parsed here.
	 */
	public String getRMIPort(){
		if(RMIPort == null){
			String portValue = getConfig().getValue("RMIPort");
			if(StringUtil.isNullOrEmpty(portValue))
				this.RMIPort = "2099";
			else
				this.RMIPort = portValue;
		}
        return RMIPort;
	}
	
	/**
	 * Uppercases the configured schema name and falls back to MW_SYS when it is empty.
	 */
	private void parseDefalutModelSchema(){
		modelSchemaName = getConfig().getValue("model.schema");
		if(StringUtil.isNullOrEmpty(modelSchemaName))
			modelSchemaName = "MW_SYS";
		else
			this.modelSchemaName = this.modelSchemaName.toUpperCase();
	}
	
	public boolean getCheckRowLimit(){
		return this.checkRowLimit;
	}
}
