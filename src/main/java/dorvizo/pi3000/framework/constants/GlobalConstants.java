/*
 * Holds framework-wide constants: the anonymous user ID, configuration keys, the file block size
 * of 512*1024 = 524288 bytes, token names and the filter applied to Java deserialization.
 */
package dorvizo.pi3000.framework.constants;

import java.io.ObjectInputFilter;

import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * 全局系统内部使用到的常量。
 */
public class GlobalConstants {

	/**
	 * 匿名用户ID号，该用户为不需要进行权限验证时系统使用的用户ID号。
	 */
	public static final String AnonymousUserID = "0D3C0ACD-C95B-42DA-A5DE-70F019DAB52B";
	/**
	 * 当缓存中获取对象的时候，如果Key等于该常量并且SystemCache.IsCache等于false则直接从数据库中获取
	 */
	public static final String IS_CACHE_TAG = "IsCache";

	/**
	 * 是否启用逻辑删除Key
	 */
	public static final String GlobalCfg_LogModelDel = "Global.RecordModelDelete";

	/**
	 * 全文检索相关Key
	 */
	public static final String GlobalCfg_FullTextSearch = "FullText.RootPath";
	
	/**
	 * 文件分块大小。
	 */
	public static final int FileBlockSize = 512*1024 ;
	
	/**
	 * 默认token。
	 */
	public static final String DEFAULT_TOKEN = "_d_t/n_i";
	
	/**
	 * RPC集群中基于token的授权时使用的session中的key名称
	 */
	public static final String SESSION_TOKEN_KEY = "_RPC_TOKEN";

	/**
	 * Java反序列化(缓存同步、对象方式的RPC)允许的类型：平台的类型及其用到的JDK基本类型、集合、日期和数值，
	 * 以及应用的业务实体(BusinessEntity的子类)和标记了XmlRpcSerializable的传递参数类
	 */
	private static final ObjectInputFilter JDK_AND_PLATFORM_TYPES = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.**;java.sql.*;java.math.*;dorvizo.**;!*");
	/**
	 * Classes extending BusinessEntity or annotated XmlRpcSerializable are allowed outright.
	 * Everything else, including checks with no class such as depth or array length, goes to the
	 * pattern filter: java.lang, java.util with subpackages, java.sql, java.math and dorvizo
	 * packages pass, and the trailing !* rejects any other class.
	 */
	public static final ObjectInputFilter SERIAL_FILTER = info -> info.serialClass() != null
			&& (BusinessEntity.class.isAssignableFrom(info.serialClass()) || info.serialClass().isAnnotationPresent(XmlRpcSerializable.class))
			? ObjectInputFilter.Status.ALLOWED
			: JDK_AND_PLATFORM_TYPES.checkInput(info);
}
