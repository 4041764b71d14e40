package dorvizo.pi3000.framework.configuration;

/**
 * 配置组件用到的常用常量。
 */
public abstract class ConfigurationConstants {
	/**
	 * 框架配置文件名称。
	 */
	public static final String CONFIG_FILE_NAME = "config.xml";

	/**
	 * 框架配置文件根元素名称。
	 */
	public static final String CONFIG_ROOT_ELEMENT_NAME = "configuration";

	/**
	 * 配置文件中用来存放自定义配置节类型的根节点（用于组织）名称。
	 */
	public static final String CUSTOMTYPE_GROUP_ELEMENT_NAME = "configSections";

	/**
	 * 配置文件中用来存放自定义配置节类型的元素名称。
	 */
	public static final String CUSTOMTYPE_ELEMENT_NAME = "section";

	/**
	 * 用来标记配置文件中自定义配置节类型名称的XML属性。
	 */
	public static final String CUSTOMTYPE_NAME_ATTRIBUTE_NAME = "name";

	/**
	 * 用来标记配置文件中自定义配置节类型值的XML属性。
	 */
	public static final String CUSTOMTYPE_TYPE_ATTRIBUTE_NAME = "type";

	/**
	 * 配置文件中用来存放Key-Value配置项的根节点（用于组织）名称。
	 */
	public static final String KEYVALUE_GROUP_ELEMENT_NAME = "appSettings";

	/**
	 * 配置文件中用来存放Key-Value配置项的元素名称。
	 */
	public static final String KEYVALUE_ELEMENT_NAME = "entry";

	/**
	 * 用来标记配置文件中Key-Value配置项Key的XML属性。
	 */
	public static final String KEYVALUE_KEY_ATTRIBUTE_NAME = "key";

	/**
	 * 用来标记配置文件中Key-Value配置项Value的XML属性。
	 */
	public static final String KEYVALUE_VALUE_ATTRIBUTE_NAME = "value";

	/**
	 * 标记默认数据库连接串的配置项Key名称。
	 */
	public static final String KEY_DEFAULT_DATABASE_CONNECTIONSTRING = "Database.ConnectionString";

	/**
	 * 标记默认构件库查询数据库连接串的配置名
	 */
	public static final String KEY_DEFAULT_RPCDATABASE_CONNECTIONSTRING = "Rpc.Database.ConnectionString";

	/**
	 * 通过A8实现的算法路由配置键
	 */

	public static final String KEY_ACHVMODE = "achvMode";

	/**
	 * 数据库连接池支 持的最大连接数
	 */
	public static final String KEY_DEFALUT_DATABASE_POOL_SIZE = "initPoolSize";

	/**
	 * 标记是否是客户凋用调试模式
	 */
	public static final String KEY_RPC_INVOKE_DEBUG = "invokeDebug";

	/**
	 * 标记是否是在SQL中记录原SQL
	 */
	public static final String KEY_SQL_DEBUG = "sqlDebug";

	/**
	 * 标记是否是把执行日志保存到数据库
	 */
	public static final String KEY_SQL_DBLOG = "DBLog";
	/**
	 * 当前日志存放级别
	 */
	public static final String KEY_SQL_LOGLEVEL = "logLevel";

	/**
	 * 当前产品服务器名称
	 */
	public static final String KEY_SQL_HOST = "host";
	/**
	 * 静态方法调用模式
	 */
	public static final String KEY_STATIC_METHOD = "staticMethod";

	/**
	 * 定日志表的名字参数。
	 */
	public static final String KEY_LOG_TABLENAME = "logTableName";

	/**
	 * 定义日志表的序列名字参数。
	 */
	public static final String KEY_LOG_TABLESEQUENCENAME = "logTableSequenceName";

	/**
	 * 服务对应的服务类型了
	 */
	public static final String KEY_SERVICE_TYPE = "serviceType";

	/**
	 * 标记服务的ID（标识唯一一个客户）
	 */
	public static final String KEY_SERVICE_ID = "serviceID";
	/**
	 * 标记服务的URL
	 */
	public static final String KEY_SERVICE_URL = "serviceURL";

	/**
	 * 标记调用服务端的访问类型
	 */
	public static final String KEY_SERVICE_ACCESSMODE = "accessMode";

	/**
	 * 消息接收的URL
	 */
	public static final String KEY_NOTIF_URL = "notifyUrl";

	/**
	 * 发送服务通知的key
	 */
	public static final String KEY_SEND_NOTIFY = "sendNotify";
	/**
	 * 心跳包发送频率
	 */
	public static final String KEY_HEART_FREQ = "heartFreq";

	/**
	 * 心跳超时时间
	 */
	public static final String KEY_HEART_TIMEOUT = "heartTimeout";

	/**
	 * 多播处理组的属性参数
	 */
	public static final String CACHE_MULTICAST_GROUP_NAME = "heartBeepGroupName";

	/**
	 * 一些附加的属性
	 */
	public static final String CACHE_MULTICAST_GROUP_PROPERTIES = "heartBeepMulticastProperties";

	/**
	 * 系统产品运行模式
	 */
	public static final String PRODUCT_MODE = "productMode";
	/**
	 * 存放框架是否自动缓存工作流定义的Key。
	 */
	public static final String KEY_WF_CACHE = "workflowCache";

	/**
	 * 存放框架是否自动对所有工作流实例路由到一台服务器的Key。
	 */
	public static final String KEY_WF_LDAPROUTER = "LDAPRouter";
}
