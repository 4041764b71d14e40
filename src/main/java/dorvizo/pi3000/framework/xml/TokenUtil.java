/*
 * Keeps access tokens as rows of token ID, user ID and creation time in the mwt_rt_token table,
 * and uses them to guard RPC methods. canAccessMethod reads the current client context. Unless a
 * configured default token or the method's XmlRpcMethod annotation waives the check, it calls
 * validateToken to look up the row. createToken, deleteToken and deleteExpiredTokens change the
 * table and discard any exception, so callers get no sign of failure.
 */
package dorvizo.pi3000.framework.xml;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.sql.Types;

import dorvizo.pi3000.framework.audit.LocalLogManager;
import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.xmlrpc.ClientContext;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcMethod;

/**
 * 访问令牌辅助类
 */
public class TokenUtil {

    /**
     * Read once when the class loads, and used as the prefix of every table name below.
     */
    private static String schema = Platform.getPlatform().getModelSchema();

    /**
     * 验证请求对象
     * @param token client 提供的token
     * @param userID client 提供的用户ID
     * @return 令牌存在返回true，否则返回false
     */
    public static boolean validateToken(String token, String userID) {
        // Both values are bound as VARCHAR. A token counts as valid only when at least one row has
        // both the same token and the same user ID.
        String sql = "select token_id from " + schema + ".mwt_rt_token where token_id=? and user_id=?";
        DataParameter pt = new DataParameter();
        pt.setValue(token);
        pt.setDataType(Types.VARCHAR);
        DataParameter pu = new DataParameter();
        pu.setValue(userID);
        pu.setDataType(Types.VARCHAR);
        DataTable dt = DataAccessServiceFactory.create().executeQuery(sql, pt, pu);
        if (dt.getRows().size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否可以访问某个接口
     * @param method 执行的方法
     * @return 可以返回true，否则一律false
     */
    public static boolean canAccessMethod(Method method) {
        // A missing context ends the call with an exception rather than a false result, so the
        // checks below always have a context to read.
        ClientContext ctx = new LocalLogManager().getContext();

        if (ctx == null) {
            throw new MWRuntimeException("未知客户端类型,无法调用服务!");
        }

        // 配置的默认token(各节点相同)无需校验
        String defaultToken = Platform.getPlatform().getConfig().getValue("defaultToken");
        // An unset or empty defaultToken turns this shortcut off.
        if (!StringUtil.isNullOrEmpty(defaultToken) && defaultToken.equals(ctx.getToken())) {
            return true;
        }

        // Methods without the annotation, or with rpcSecurityCheck false, are open to any caller
        // with a context; only the rest reach the database lookup.
        XmlRpcMethod xrm = method.getAnnotation(XmlRpcMethod.class);
        if (xrm == null) {
            return true;
        }
        if (xrm.rpcSecurityCheck() == false) {
            return true;
        }
        return validateToken(ctx.getToken(), ctx.getUserID());
    }

    /**
     * 创建访问令牌
     * @param token
     * @param userID
     */
    public static void createToken(String token, String userID) {

        try {
            DataParameter pt = new DataParameter();
            pt.setValue(token);
            pt.setDataType(Types.VARCHAR);
            DataParameter pu = new DataParameter();
            pu.setValue(userID);
            pu.setDataType(Types.VARCHAR);

            String dbmsType = DataAccessServiceFactory.create().getDatabaseProductName();

            // The %s is filled with the database's own current-time expression, so token_ctime
            // comes from the database clock. ORACLE or DM gives sysdate, DB2 gives Current
            // TimeStamp, and any other product name gives GetDate(); the name comparison ignores
            // case.
            String sql = "insert into " + schema + ".mwt_rt_token(token_id,user_id,token_ctime) values(?,?,%s)";

            if ("ORACLE".equalsIgnoreCase(dbmsType) || "DM".equalsIgnoreCase(dbmsType)) {
                sql = String.format(sql, "sysdate");
            } else if ("DB2".equalsIgnoreCase(dbmsType)) {
                sql = String.format(sql, "Current TimeStamp");
            } else {
                sql = String.format(sql, "GetDate()");
            }
            DataAccessServiceFactory.create().executeNonQuery(sql, pt, pu);
        } catch (Exception e) {
            // 失败时忽略，不抛出异常
        }
    }

    /**
     * 删除访问令牌
     * @param token
     */
    public static void deleteToken(String token) {
        // 令牌 删除也不返回任何提示 什么都木有
        try {
            DataParameter pt = new DataParameter();
            pt.setValue(token);
            pt.setDataType(Types.VARCHAR);
            DataAccessServiceFactory.create()
                .executeNonQuery("delete " + schema + ".mwt_rt_token where token_id=?", pt);
        } catch (Exception e) {
        }
    }

    /**
     * 删除过期令牌
     */
    public static void deleteExpiredTokens() {
        try {
            String sql = "delete from " + schema + ".mwt_rt_token where token_ctime <?";
            DataParameter p = new DataParameter();
            p.setDataType(Types.TIMESTAMP);
            // The cut-off is now minus 1000 * 3600 * 12 = 43,200,000 ms, which is twelve hours on
            // the JVM clock; rows created before it are removed.
            p.setValue(new Timestamp(System.currentTimeMillis() - 1000 * 3600 * 12));
            DataAccessServiceFactory.create().executeNonQuery(sql, p);
        } catch (Exception ex) {
        }
    }
}
