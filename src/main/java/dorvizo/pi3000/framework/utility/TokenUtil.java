/*
 * Checks RPC callers' tokens against the mw_rtm.mwt_rt_token table, with an in-memory cache that
 * spares a query for five minutes after a successful check. createToken and deleteToken write that
 * table and notify other configured platform services over XML-RPC. canAccessMethod decides, per
 * invoked method, whether a token check is needed at all. The cache and the table change
 * separately: createToken and deleteToken leave the cache alone, while addTokeCache and
 * removeCacheToken change it directly.
 */
package dorvizo.pi3000.framework.utility;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.audit.LocalLogManager;
import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.service.PlatformRpcServiceFactory;
import dorvizo.pi3000.framework.testbase.TestBase;
import dorvizo.pi3000.framework.xmlrpc.ClientContext;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcClient;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcMethod;

public class TokenUtil {

	/**
	 * Maps token + "_" + userID to the time the pair was last confirmed or added.
	 */
	private static ConcurrentHashMap<String, Date> tokenCache = new ConcurrentHashMap<String, Date>();

	public static boolean validateToken(final String token, final String userID) {
		final String key = token + "_" + userID;
		// A hit younger than 300000 ms (5 × 60 × 1000) returns true without a query. An older hit
		// falls through and is refreshed or removed by the lookup below.
		if (tokenCache.containsKey(key)) {
			final long cachedTime = tokenCache.get(key).getTime();
			// 缓存5分钟内有效
			if (cachedTime > System.currentTimeMillis() - 5 * 60 * 1000) {
				return true;
			}
		}

		final String sql = "select token_id from mw_rtm.mwt_rt_token where token_id=? and user_id=?";
		DataParameter pt = new DataParameter();
		pt.setValue(token);
		pt.setDataType(java.sql.Types.VARCHAR);

		DataParameter pu = new DataParameter();
		pu.setValue(userID);
		pu.setDataType(java.sql.Types.VARCHAR);

		final DataTable dt = DataAccessServiceFactory.create().executeQuery(
				sql, pt, pu);
		// Any matching row confirms the pair. A miss also evicts the stale cache entry, so the
		// next call queries again.
		if (dt.getRows().size() > 0) {
			tokenCache.put(key, new Date());
			return true;
		} else {
			tokenCache.remove(key);
			return false;
		}
	}

	public static void addTokeCache(final String tokenID, final String userID) {
		final String key = tokenID + "_" + userID;
		tokenCache.put(key, new Date());
	}

	public static void removeCacheToken(final String tokenID, final String userID) {
		final String key = tokenID + "_" + userID;
		tokenCache.remove(key);
	}

	public static boolean canAccessMethod(final Method p_method) {
		final ClientContext ctx = new LocalLogManager().getContext();
		// A missing client context throws instead of returning false.
		if (ctx == null) {
			throw new MWRuntimeException("未知客户端类型,无法调用服务!");
		}
		// 配置的默认token(各节点相同)无需校验
		final String defaultToken = Platform.getPlatform().getConfig().getValue("defaultToken");
		if (!StringUtil.isNullOrEmpty(defaultToken) && defaultToken.equals(ctx.getToken())) {
			return true;
		}

		// Methods without XmlRpcMethod, or with rpcSecurityCheck turned off, are open to any
		// caller that has a context.
		final XmlRpcMethod xrm = p_method
				.getAnnotation(XmlRpcMethod.class);
		if (xrm == null) {
			return true;
		}

		if (!xrm.rpcSecurityCheck()) {
			return true;
		}

		return validateToken(ctx.getToken(), ctx.getUserID());
	}

	/**
	 * 指定用户登录成功，生成令牌
	 * 
	 * @param token
	 *            令牌
	 * @param userID
	 *            用户ID
	 */
	public static void createToken(final String token, final String userID) {
		// 写入MWT_RT_TOKEN.
		try {
			final DataParameter pt = new DataParameter();
			pt.setValue(token);
			pt.setDataType(java.sql.Types.VARCHAR);

			final DataParameter pu = new DataParameter();
			pu.setValue(userID);
			pu.setDataType(java.sql.Types.VARCHAR);
			final String dbmsType = DataAccessServiceFactory.create()
					.getDatabaseProductName();
			String sql = "insert into mw_rtm.mwt_rt_token(token_id,user_id,token_ctime) values(?,?,%s)";
			// The insert's timestamp comes from the database's own clock. The function is chosen
			// from the product name, with GetDate() for any product not listed.
			if ("ORACLE".equalsIgnoreCase(dbmsType)
					|| "DM".equalsIgnoreCase(dbmsType)) {
				sql = String.format(sql, "sysdate");
			} else if ("DB2".equalsIgnoreCase(dbmsType)) {
				sql = String.format(sql, "Current TimeStamp");
			} else if ("KINGBASE".equalsIgnoreCase(dbmsType)) {
				sql = String.format(sql, "now()");
			} else if ("SYBASEIQ".equalsIgnoreCase(dbmsType)) {
				sql = String.format(sql, "now(*)");
			} else {
				sql = String.format(sql, "GetDate()");
			}
			DataAccessServiceFactory.create().executeNonQuery(sql, pt, pu);
			// 写入服务端缓存....
			// 分布式rpc client调用

			String url = PlatformRpcServiceFactory
					.getServiceUrl("PI3000.Service.BusinessModel");

			// The remote notice goes out only when a BusinessModel service URL is configured and
			// the insert has succeeded. Any exception jumps to the catch, where it is only
			// printed.
			if (!StringUtil.isNullOrEmpty(url)) {
				XmlRpcClient client = new XmlRpcClient();
				client.setServiceUrl(url);

				client.invoke("servicemonitor.MonitorService.addUserToken",
						token, userID);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 指定用户登录退出，清除令牌
	 * 
	 * @param token
	 *            令牌
	 * @param userID
	 *            用户ID
	 */
	public static void deleteToken(final String token, final String userID) {
		try {
			// Deletes by token alone, so rows for that token are removed whatever their user id.
			// The local cache is left as is, so a cached pair can still pass validateToken for up
			// to five minutes unless removeCacheToken is called.
			final String sql = "delete mw_rtm.mwt_rt_token where token_id=?";
			final DataParameter pt = new DataParameter();
			pt.setValue(token);
			pt.setDataType(java.sql.Types.VARCHAR);
			DataAccessServiceFactory.create().executeNonQuery(sql, pt);

			String url = PlatformRpcServiceFactory
					.getServiceUrl("PI3000.Service.BusinessModel");

			if (!StringUtil.isNullOrEmpty(url)) {
				XmlRpcClient client = new XmlRpcClient();
				client.setServiceUrl(url);

				client.invoke("servicemonitor.MonitorService.removeUserToken",
						token, userID);
			}

			// The same removal notice goes to the Workflow service when its URL is set. A failure
			// anywhere earlier skips the later calls with no trace.
			url = PlatformRpcServiceFactory
					.getServiceUrl("PI3000.Service.Workflow");

			if (!StringUtil.isNullOrEmpty(url)) {
				XmlRpcClient client = new XmlRpcClient();
				client.setServiceUrl(url);

				client.invoke("servicemonitor.MonitorService.removeUserToken",
						token, userID);
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * 删除过期(12小时)的令牌记录
	 */
	public static void deleteExpiredTokens() {
		try {
			final String sql = "delete from mw_rtm.mwt_rt_token where token_ctime <?";
			final DataParameter p = new DataParameter();
			p.setDataType(java.sql.Types.TIMESTAMP);
			// The cutoff is now minus 43,200,000 ms (3600 × 12 × 1000, twelve hours); the product
			// fits in an int before it is widened to long.
			p.setValue(new Timestamp(System.currentTimeMillis() - 3600 * 12
					* 1000));
			DataAccessServiceFactory.create().executeNonQuery(sql, p);
		} catch (final Exception ex) {
		}
	}

	public static void main(final String[] args) {
		TestBase.setup();
		TokenUtil.createToken(GUID.newGUID(),
				"0D3C0ACD-C95B-42DA-A5DE-70F019DAB52B");
		TestBase.release();

	}

	/**
	 * Prints each cached key with its formatted time between two banner lines.
	 */
	public static void print() {
		Set<Map.Entry<String, Date>> entries = tokenCache.entrySet();
		Iterator<Map.Entry<String, Date>> its = entries.iterator();
		System.out.println("==================当前令牌信息====================");
		while (its.hasNext()) {
			Map.Entry<String, Date> entry = its.next();
			System.out.println(entry.getKey() + ":"
					+ DateUtil.formatLongestDate(entry.getValue()));
		}
		System.out.println("=================================================");
	}

}
