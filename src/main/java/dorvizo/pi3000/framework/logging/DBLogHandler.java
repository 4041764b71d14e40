/*
 * Log handler that writes entries as rows to a database table through an IDataAccessService and
 * counts rows by level, either overall or for a single day. Table name, sequence name, service
 * type and the on/off switch are read from platform configuration on each call, with
 * schema-qualified defaults. The insert statement is built once in the constructor. A later change
 * to logTableName therefore reaches the count queries but not the inserts.
 */
package dorvizo.pi3000.framework.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.data.SequenceManager;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.DateUtil;
import dorvizo.pi3000.framework.utility.StringUtil;

public class DBLogHandler implements ILogHandler {

    public String getHost() {
        return Platform.getPlatform().getIp();
    }

    /**
     * Read on every call, so the configuration can switch database logging on or off without
     * recreating the handler.
     */
    public boolean isNeedDBLog() {
        return Platform.getPlatform().getConfig().getBooleanValue("DBLog");
    }

    public String getServiceType() {
        String st = Platform.getPlatform().getConfig().getValue("serviceType");
        if (StringUtil.isNullOrEmpty(st)) {
            // Stored in the service_type column when serviceType is unset or empty.
            st = "未知";
        }
        return st;
    }

    public String getLogTableName() {
        String st = Platform.getPlatform().getConfig().getValue("logTableName");
        if (StringUtil.isNullOrEmpty(st)) {
            // The default is the platform model schema plus a fixed table name; schema APP gives
            // APP.MWT_RT_LOG.
            st = Platform.getPlatform().getModelSchema() + ".MWT_RT_LOG";
        }
        return st;
    }

    public String getLogTableSequenceName() {
        String st = Platform.getPlatform().getConfig().getValue("logTableSequenceName");
        if (StringUtil.isNullOrEmpty(st)) {
            st = Platform.getPlatform().getModelSchema() + ".MWQ_RT_LOG_ID";
        }
        return st;
    }

    /**
     * Created on first use and then reused for every query and insert this handler makes.
     */
    private IDataAccessService dataAccessService;

    /**
     * Fixed at construction from getLogTableName(); later configuration changes do not affect it.
     */
    private String insertSql = null;

    private IDataAccessService getDataAccessService() {
        if (this.dataAccessService == null) {
            this.dataAccessService = DataAccessServiceFactory.create();
        }

        return this.dataAccessService;
    }

    public DBLogHandler() {
        // Creates the data access service up front rather than on the first log call.
        getDataAccessService();
        // Seven placeholders in the order id, create_time, log_level, LOG_MSG, LOG_DETAIL,
        // LOG_host, service_type; the recordLog methods add their parameters in exactly this
        // order.
        insertSql = "insert into " + getLogTableName()
                + " (id, create_time, log_level, LOG_MSG, LOG_DETAIL, LOG_host, service_type) values (?, ?,?,?,?,?,?)";

    }

    @Override
    public void deleteAllLogs() {
    }

    @Override
    public String getLogContent(String p_date, String p_levels) {
        return null;
    }

    @Override
    public String getLogContentAfter(String p_time, String p_levels, int p_count, boolean p_includingFirst) {
        return null;
    }

    @Override
    public String getLogContentBefore(String p_time, String p_levels, int p_count, boolean p_includingFirst) {
        return null;
    }

    @Override
    public int getLogCountByLevel(LogLevel p_level) {
        // Matches the level by its toString text, the same form recordLog stores.
        String sql = "select count(*) from " + getLogTableName() + " where log_level = ?";
        DataParameterCollection params = new DataParameterCollection();
        DataParameter param = new DataParameter();
        param.setValue(p_level.toString());
        param.setDataType(Types.VARCHAR);
        params.add(param);

        DataTable dt = getDataAccessService().executeQuery(sql, params);
        if (dt != null) {
            // The cast requires the driver to return count(*) as an Integer.
            return (Integer) dt.getRow(0).getValue(0);
        }
        return 0;
    }

    @Override
    public void recordLog(LogLevel p_level, String p_msg) {
        // A null throwable leaves LOG_DETAIL as an empty string.
        recordLog(p_level, p_msg, null);
    }

    @Override
    public void recordLog(LogLevel p_level, String p_msg, Throwable p_throwable) {
        String detailMessage = "";
        // The detail is the throwable's message, a blank line, a label, then the full printed
        // stack trace including causes; a null message appears as the text "null".
        if (p_throwable != null) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            p_throwable.printStackTrace(printWriter);
            printWriter.flush();
            detailMessage = p_throwable.getMessage() + "\r\n\r\n堆栈信息：" + stringWriter.toString();
        }

        DataParameterCollection params = new DataParameterCollection();
        DataParameter param = new DataParameter();
        // The id comes from the sequence named by getLogTableSequenceName, one value per entry,
        // before the row is inserted.
        param.setValue(SequenceManager.getSingleton().getNextSeqValue(getLogTableSequenceName()));
        param.setDataType(Types.INTEGER);
        params.add(param);
        param = new DataParameter();
        param.setDataType(Types.TIMESTAMP);
        // Taken from the application's clock, not the database's.
        param.setValue(new Timestamp(new Date().getTime()));
        params.add(param);
        param = new DataParameter();
        param.setValue(p_level.toString());
        param.setDataType(Types.VARCHAR);
        params.add(param);
        param = new DataParameter();
        param.setValue(p_msg);
        param.setDataType(Types.CLOB);
        params.add(param);
        param = new DataParameter();
        param.setValue(detailMessage);
        param.setDataType(Types.CLOB);
        params.add(param);
        param = new DataParameter();
        param.setValue(getHost());
        param.setDataType(Types.VARCHAR);
        params.add(param);
        param = new DataParameter();
        param.setValue(getServiceType());
        param.setDataType(Types.VARCHAR);
        params.add(param);
        getDataAccessService().executeNonQuery(insertSql, params);
    }

    @Override
    public void recordLog(LogLevel p_level, String p_msg, String p_refID, Throwable p_throwable) {
        String detailMessage = "";
        if (p_throwable != null) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            p_throwable.printStackTrace(printWriter);
            printWriter.flush();
            detailMessage = p_throwable.getMessage() + "\r\n\r\n堆栈信息：" + stringWriter.toString();
        }

        DataParameterCollection params = new DataParameterCollection();
        DataParameter param = new DataParameter();
        param.setValue(SequenceManager.getSingleton().getNextSeqValue(getLogTableSequenceName()));
        param.setDataType(Types.INTEGER);
        params.add(param);
        param = new DataParameter();
        param.setDataType(Types.TIMESTAMP);
        param.setValue(new Timestamp(new Date().getTime()));
        params.add(param);
        param = new DataParameter();
        param.setValue(p_level.toString());
        param.setDataType(Types.VARCHAR);
        params.add(param);
        param = new DataParameter();
        param.setValue(p_msg);
        param.setDataType(Types.CLOB);
        params.add(param);
        param = new DataParameter();
        param.setValue(detailMessage);
        param.setDataType(Types.CLOB);
        params.add(param);
        param = new DataParameter();
        param.setValue(getHost());
        param.setDataType(Types.VARCHAR);
        params.add(param);
        param = new DataParameter();
        param.setValue(p_refID);
        param.setDataType(Types.VARCHAR);
        params.add(param);
        getDataAccessService().executeNonQuery(insertSql, params);
    }

    @Override
    public boolean getNeedLog() {
        return isNeedDBLog();
    }

    @Override
    public int getLogCountByLevel(LogLevel p_level, String p_date) {
        // A null or empty date falls back to the count for the level across all days.
        if (StringUtil.isNullOrEmpty(p_date)) {
            return getLogCountByLevel(p_level);
        }

        Date date;
        try {
            // Parsing is lenient by default, so an out-of-range month such as 13 rolls into the
            // next year; text that cannot be parsed at all falls back to the count across all
            // days.
            date = new SimpleDateFormat("yyyy-MM-dd").parse(p_date);
        } catch (Exception e) {
            return getLogCountByLevel(p_level);
        }

        // The half-open range covers the parsed day, from local midnight up to but not including
        // the next midnight.
        String sql = "select count(*) from " + getLogTableName()
                + " where log_level = ? and create_time >= ? and create_time < ?";
        DataParameterCollection params = new DataParameterCollection();
        Timestamp ti = new Timestamp(date.getTime());
        DataParameter param = new DataParameter();
        param.setValue(p_level.toString());
        param.setDataType(Types.VARCHAR);
        params.add(param);
        param = new DataParameter();
        param.setValue(ti);
        param.setDataType(Types.TIMESTAMP);
        params.add(param);
        param = new DataParameter();
        param.setValue(new Timestamp(DateUtil.addDays(date, 1L).getTime()));
        param.setDataType(Types.TIMESTAMP);
        params.add(param);

        DataTable dt = getDataAccessService().executeQuery(sql, params);
        if (dt != null) {
            return (Integer) dt.getRow(0).getValue(0);
        }
        return 0;
    }

}
