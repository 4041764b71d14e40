/*
 * Writes performance rows into tables of the platform's model schema: one row per recorded SQL
 * execution, one merged row per monitored method, and one row per host with session and user
 * counts. Each method gets a data-access service from the factory and binds values through a
 * parameter collection whose order must match the placeholders. saveMethodPerf is the one the
 * periodic SaveStaticTask calls.
 */
package dorvizo.pi3000.framework.perf;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.data.SequenceManager;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.xmlrpc.MethodStatics;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcInvoker;

/**
 * 
 * <b>类描述：</b><br>
 * 性能数据操作(性能表操作).
 * <br><br> 
 */
public final class PerfDataOperator
{
    /**
     * 
     * 插入sql性能.
     * 
     * @param sql_text sql文本
     * @param executeTime 执行时间(毫秒)
     */
    public static void insertSqlPerf(String sql_text, int executeTime)
    {
        String schema = Platform.getPlatform().getModelSchema();
        // Six placeholders, filled below in column order: sequence id, SQL text as CLOB, execution
        // time, this host's IP, the serviceType config value and the current time.
        String sql = "insert into "+schema+".mwt_is_sqlperf(id,sql_text,execute_time,host,service_type,perf_time) values(?,?,?,?,?,?)";
        DataParameterCollection dpc = new DataParameterCollection();
        DataParameter p = new DataParameter();
        p.setDataType(Types.INTEGER);
        // The id is fetched from the MWQ_SQLPERF_ID sequence before the insert runs.
        p.setValue(SequenceManager.getSingleton().getNextSeqValue(schema+".MWQ_SQLPERF_ID"));
        dpc.add(p);
        p = new DataParameter() ;
        p.setDataType(Types.CLOB);
        p.setValue(sql_text);
        dpc.add(p);
        p = new DataParameter();
        p.setDataType(Types.INTEGER);
        p.setValue(executeTime);
        dpc.add(p) ;
        p = new DataParameter() ;
        p.setDataType(Types.CHAR); //lint !e517
        p.setValue(Platform.getPlatform().getIp());
        dpc.add(p) ;
        p = new DataParameter() ;
        p.setDataType(Types.CHAR);//lint !e517
        p.setValue(Platform.getPlatform().getConfig().getValue("serviceType")); //lint !e534
        dpc.add(p);
        p = new DataParameter();
        p.setDataType(Types.TIMESTAMP);
        Timestamp ts = new Timestamp(System.currentTimeMillis());//lint !e534
        p.setValue(ts);
        dpc.add(p);
        try
        {
            // Any failure is swallowed silently, so recording a statement never interrupts the
            // caller.
            DataAccessServiceFactory.create().executeNonQuery(sql, dpc);
        }
        catch (Exception e)
        { //lint !e704
        }         
    }
    
    /**
     * 
     * 保存方法性能(插入失败时更新已有记录).
     * 
     */
    public static void saveMethodPerf()
    {
        String schema = Platform.getPlatform().getModelSchema();
        // The shared static map held by XmlRpcInvoker is only read here, not cleared, so each run
        // saves every entry it still holds.
        ConcurrentHashMap<String, MethodStatics> map = XmlRpcInvoker.methodPerfMap;
        String sql = null;
        IDataAccessService ds = DataAccessServiceFactory.create();
        for (Map.Entry<String,MethodStatics> entry : map.entrySet())
        {
            sql = "insert into "+schema+".MWT_IS_MPERF(method_name,invoke_avg,invoke_max,perf_time) values(?,?,?,?)";
            // Each method gets its own transaction, so a failure on one entry is rolled back and
            // the loop moves on to the next.
            ds.beginTrans();
            try
            {
                DataParameterCollection dpc = new DataParameterCollection();
                DataParameter p = new DataParameter();
                p.setDataType(Types.CHAR);//lint !e517
                p.setValue(entry.getValue().getName());
                dpc.add(p);
                
                p = new DataParameter();
                p.setDataType(Types.INTEGER);
                // The average is divided by 1,000,000 as a float, e.g. 25,000,000 becomes 25.0;
                // the maximum below uses a long divisor.
                p.setValue(entry.getValue().getAvg()/1000000f);
                dpc.add(p);
                
                p = new DataParameter();
                p.setDataType(Types.INTEGER);
                p.setValue(entry.getValue().getMax()/1000000l);
                dpc.add(p);
                
                p = new DataParameter();
                p.setDataType(Types.TIMESTAMP);
                Timestamp ts = new Timestamp(System.currentTimeMillis());//lint !e534
                p.setValue(ts);
                dpc.add(p);
                try
                {
                    // If the insert fails, the code falls back to reading the existing row for
                    // this method name and updating it.
                    ds.executeNonQuery(sql, dpc);
                }
                catch (Exception e)
                { //lint !e704
                	sql = "select * from "+schema+".MWT_IS_MPERF where method_name='%s'";
                	DataTable dt = ds.executeQuery(String.format(sql, escapeLiteral(entry.getValue().getName())));
                	sql = "update "+schema+".MWT_IS_MPERF set invoke_avg=?,invoke_max=?,perf_time=? where method_name=?";
                	dpc = new DataParameterCollection();
                	// The stored values are cast to Integer, so row 0 must exist with integer
                	// values; any exception here reaches the outer catch, which prints it and
                	// rolls back.
                	int avg = (Integer)dt.getRow(0).getValue("invoke_avg");
                	p = new DataParameter();
                	p.setDataType(Types.INTEGER);
                	// Mean of the scaled new average and the stored one: stored 40 with new
                	// 20,000,000 gives (20.0 + 40) / 2 = 30.0.
                	p.setValue((entry.getValue().getAvg()/1000000f+avg)/2);
                	dpc.add(p);
                	int max = (Integer)dt.getRow(0).getValue("invoke_max");
                	p = new DataParameter();
                	p.setDataType(Types.INTEGER);
                	// Keeps the larger maximum: new 90,000,000 scales to 90, and against a stored
                	// 120 the value 120 is kept.
                	p.setValue((entry.getValue().getMax()/1000000l>max?entry.getValue().getMax()/1000000l:max));
                	dpc.add(p);
                	p = new DataParameter();
                	p.setDataType(Types.TIMESTAMP);
                	p.setValue(new Timestamp(System.currentTimeMillis()));
                	dpc.add(p);
                	p = new DataParameter();
                	p.setDataType(Types.CHAR);
                	p.setValue(entry.getValue().getName());
                	dpc.add(p);
                	ds.executeNonQuery(sql, dpc);
                }
                ds.commit();
            }
            catch (Exception e)
            { //lint !e704
            	e.printStackTrace();
                ds.rollback();
            }
        }
    }
    
    /**
     * 
     * 保存门户性能
     *      
     * @param p_sessionCount Session数量
     * @param p_userCount 用户数量
     */
    public static void savePortalPerf(int p_sessionCount, int p_userCount)
    {
        try
        {
            String schema = Platform.getPlatform().getModelSchema();
            IDataAccessService ds = DataAccessServiceFactory.create();
            String host = escapeLiteral(Platform.getPlatform().getConfig().getValue("host"));
            
            // The host value has its single quotes doubled before going inside the quoted literal,
            // and the same value is reused in the update or insert.
            String sql = "select host from " + schema + ".MWT_IS_PORTALPERF where host='"+host+"'";
            String isUpdate = "N";
            DataTable dt = ds.executeQuery(sql);
            if(dt.getRows().size() > 0)
            {
                isUpdate = "Y";
            }
            
            if("Y".equals(isUpdate))
            {
                sql = "update " + schema + ".MWT_IS_PORTALPERF set SESSION_COUNT="+p_sessionCount+", USER_COUNT="+p_userCount+", PERF_TIME=? where host='"+host+"'";
            }
            else
            {
                // The counts are concatenated as integers and only PERF_TIME is a placeholder, so
                // either statement takes exactly the one timestamp parameter below.
                sql = "insert into " + schema + ".MWT_IS_PORTALPERF (HOST, SESSION_COUNT, USER_COUNT, PERF_TIME) values ('"+host+"', "+p_sessionCount+", "+p_userCount+", ?)";
            }
            
            DataParameterCollection paras = new DataParameterCollection();
            DataParameter para = new DataParameter();
            para.setDataType(Types.TIMESTAMP);
            para.setValue(new Timestamp(System.currentTimeMillis()));
            paras.add(para);
            
            ds.executeNonQuery(sql, paras);
        }
        catch (Exception e)
        { //lint !e704
            e.printStackTrace();
        }
    }
    
    /**
     * 
     * 转义SQL字符串常量中的单引号.
     * 
     * @param value 原始值
     * @return 转义后的值
     */
    private static String escapeLiteral(final String value)
    {
        // Doubles each single quote so the value stays one SQL string literal, e.g. a'b becomes
        // a''b; null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * 
     * 主方法.
     * 
     * @param args
     */
    public static void main(String[] args)
    {
        Platform.getPlatform().getConfig().refresh();
        // Manual check: after refreshing config it writes a test SQL row and saves the current
        // method statistics, then shuts the platform down.
        PerfDataOperator.insertSqlPerf("test", 10);
        PerfDataOperator.saveMethodPerf();
        Platform.getPlatform().shutdown();
    }
    
}
