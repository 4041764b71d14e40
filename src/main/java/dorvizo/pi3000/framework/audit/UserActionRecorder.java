/*
 * Records user sessions in a user log table. A logon inserts a row, and a logoff or key action
 * updates the newest row (highest id) for the same user, IP and mode. recordKeyAction throttles
 * those updates per user, IP and agent, using times kept in MemoryCacheManager and settings from
 * platform configuration. Database errors are caught: the logon path prints the stack trace and
 * the update paths drop them silently.
 */
package dorvizo.pi3000.framework.audit;

import java.sql.Timestamp;
import java.sql.Types;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.SequenceManager;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.DataBaseUtil;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.xmlrpc.ClientContext;
import dorvizo.pi3000.framework.xmlrpc.ClientContextHolder;

public class UserActionRecorder
{
	private String schema = Platform.getPlatform().getModelSchema();
	
	public UserActionRecorder()
	{
		
	}
	
	public void recordUserLogonAction(String p_userID, String p_userIP, String p_mode, Timestamp logonTime)
	{
		// The id comes from the ULOG sequence; on-time and op-time both start as the logon time.
		String sql = "insert into " + schema + ".mwt_is_ulog(id,user_id,ulog_type,ulog_ip,ulog_ontime,ulog_optime) values(?,?,?,?,?,?)";
		DataParameterCollection ps = new DataParameterCollection();
		DataParameter p = new DataParameter();
		
		p.setDataType(Types.INTEGER);
		p.setValue(SequenceManager.getSingleton().getNextSeqValue(schema + ".MWQ_ULOG_ID"));
		ps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.CHAR);
		p.setValue(p_userID);
		ps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.CHAR);
		// A null or empty mode becomes "W", the same default the update methods use, so their
		// lookups match the row inserted here.
		p.setValue(StringUtil.isNullOrEmpty(p_mode) ? "W" : p_mode);
		ps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.CHAR);
		p.setValue(p_userIP);
		ps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.TIMESTAMP);
		p.setValue(logonTime);
		ps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.TIMESTAMP);
		p.setValue(logonTime);
		ps.add(p);
		
		
		try
		{
			DataAccessServiceFactory.create().executeNonQuery(sql, ps);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void recordUserLogoff(String p_userID, String p_userIP, String p_mode, Timestamp logonTime)
	{
		// The subquery picks the highest id for this user, IP and mode; with no matching logon row
		// it yields null and nothing is updated. The logonTime argument is written as the off
		// time.
		String sql = "update " + schema + ".mwt_is_ulog set ulog_offtime=? where id=(select max(id) from " + schema + ".mwt_is_ulog where user_id=? and ulog_ip=? and ulog_type=?)";
		DataParameterCollection ps = new DataParameterCollection();
		
		DataParameter p = new DataParameter();
		p.setDataType(Types.TIMESTAMP);
		p.setValue(logonTime);
		ps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.CHAR);
		p.setValue(p_userID);
		ps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.CHAR);
		p.setValue(p_userIP);
		ps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.CHAR);
		p.setValue(StringUtil.isNullOrEmpty(p_mode) ? "W" : p_mode);
		ps.add(p);
		
		try
		{
			DataAccessServiceFactory.create().executeNonQuery(sql, ps);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * recordKeyAction passes the client's agent as the mode, so the row is matched on ulog_type
	 * equal to that agent, or "W" when it is empty.
	 */
	private void recordkeyAction(String p_userID, String p_userIp, String p_mode, Timestamp opTime)
	{
		String sql = "update " + schema + ".mwt_is_ulog set ulog_optime=? where id=(select max(id) from " + schema + ".mwt_is_ulog where user_id=? and ulog_ip=? and ulog_type=?)";
		DataParameterCollection ps = new DataParameterCollection();
		
		DataParameter p = new DataParameter();
		p.setDataType(Types.TIMESTAMP);
		p.setValue(opTime);
		ps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.CHAR);
		p.setValue(p_userID);
		ps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.CHAR);
		p.setValue(p_userIp);
		ps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.CHAR);
		p.setValue(StringUtil.isNullOrEmpty(p_mode) ? "W" : p_mode);
		ps.add(p);
		
		try
		{
			DataAccessServiceFactory.create().executeNonQuery(sql, ps);
		}
		catch(Exception e)
		{
			
		}
	}
	
	public void recordKeyAction(String targetMethod)
	{
		String logUserLastActionTime = Platform.getPlatform().getConfig().getValue("LogUserLastActionTime");
		
		// Only "false", in any letter case, disables recording; a missing or other value leaves it
		// on.
		if("false".equalsIgnoreCase(logUserLastActionTime))
			return;
		
		String methodList = Platform.getPlatform().getConfig().getValue("KeyMethods");
		
		if(StringUtil.isNullOrEmpty(methodList))
			methodList = "businessmodel.BusinessRunTimeService.loadBusinessData,businessmodel.BusinessRunTimeService.batchLoadBusinessData,businessmodel.BusinessRunTimeService.createBusinessData";
		
		// This is a substring test on the whole comma-separated list, so any fragment such as
		// "BusinessRunTimeService.load" also matches.
		if(!methodList.contains(targetMethod))
			return;
		
		ClientContext ctx = ClientContextHolder.getInstance().getClientContext();
				
		// Recording needs a context with a non-empty user id and IP; the agent may be empty.
		if(ctx == null || StringUtil.isNullOrEmpty(ctx.getUserID()) || StringUtil.isNullOrEmpty(ctx.getIp()) || StringUtil.isNullOrEmpty(ctx.getIp()))
			return;
		
		// The key joins user, IP and agent, e.g. "KeyAction:u1:ip1:agent1", so each combination is
		// throttled separately.
		String key = "KeyAction:" + ctx.getUserID() + ":" + ctx.getIp() + ":" + ctx.getAgent();
		long keyActionTime = -1;
		
		if(MemoryCacheManager.getInstance().get(key) != null)
		{
			keyActionTime = (Long)MemoryCacheManager.getInstance().get(key);
		
			long now = System.currentTimeMillis();
			// The default span is 10 minutes. A configured value is in minutes, e.g. "5" gives
			// 300000 ms, and an unparsable value keeps the default. The product is int arithmetic,
			// so only values below 35792 give a positive span.
			long span = 10 * 60 * 1000;
			String recordSpan = Platform.getPlatform().getConfig().getValue("LogUserLastActionTimespan");
			
			if(!StringUtil.isNullOrEmpty(recordSpan))
			{
				try
				{
					span = Integer.parseInt(recordSpan) * 60 * 1000;
				}
				catch(Exception e)
				{
					
				}
			}
			
			// Records only when strictly more than the span has passed. The cache keeps the local
			// clock time, while the stored time comes from the database clock.
			if((now - keyActionTime) > span)
			{
				MemoryCacheManager.getInstance().put(key, now);
				this.recordkeyAction(ctx.getUserID(), ctx.getIp(), ctx.getAgent(), DataBaseUtil.getDBDateTime());
			}
		}
		else
		{
			// The first key action for a key since startup, a clear or an eviction is always
			// recorded, and it starts the throttle window.
			keyActionTime = System.currentTimeMillis();
			MemoryCacheManager.getInstance().put(key, keyActionTime);
			this.recordkeyAction(ctx.getUserID(), ctx.getIp(), ctx.getAgent(), DataBaseUtil.getDBDateTime());
		}
	}
}
