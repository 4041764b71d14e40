/*
 * Reads and maintains per-model-type audit flags in one configuration table named from the
 * platform model schema. isAuditable picks a flag column by operation code and checks for a row of
 * that type whose flag is 'T'. The add, update and delete methods write rows through parameterized
 * statements. They report the outcome in a BusinessInvokeResult instead of throwing. One shared
 * instance is reached through getInstance, and each call gets a fresh data access service from the
 * factory.
 */
package dorvizo.pi3000.framework.audit;

import java.sql.Types;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.service.BusinessInvokeResult;
import dorvizo.pi3000.framework.utility.StringUtil;

public class AuditConfigManager
{
	public final static String AUDIT_ADD = "A";
	public final static String AUDIT_UPDATE = "U";
	public final static String AUDIT_DELETE = "D";
	
	/**
	 * Built once when the class loads, so the schema in effect at that moment fixes the table name
	 * for the process; it is public and non-final, so other code can reassign it.
	 */
	public static String auditCfgTable = Platform.getPlatform().getModelSchema() + ".MWT_IS_MDLADTDF";
	private static AuditConfigManager auditManager = new AuditConfigManager();
	
	private AuditConfigManager()
	{
		
	}
	
	public static AuditConfigManager getInstance()
	{
		return auditManager;
	}
	
	public boolean isAuditable(String p_modelType, String p_operType)
	{
		String cfgFd = null;
		
		// Any code other than "A" or "U" falls through to the delete column, including null or an
		// unknown code such as "X".
		if(AUDIT_ADD.equals(p_operType))
		{
			cfgFd = "MDLADTDF_ADD";
		}
		else if(AUDIT_UPDATE.equals(p_operType))
		{
			cfgFd = "MDLADTDF_MOD";
		}
		else
		{
			cfgFd = "MDLADTDF_DEL";
		}
		
		IDataAccessService ds = DataAccessServiceFactory.create();
		// escape single quotes so the model type cannot break out of the literal
		String sql = "select MDLADTDF_TYPE from " + auditCfgTable +
					" where MDLADTDF_TYPE='" + String.valueOf(p_modelType).replace("'", "''") + "' and " + cfgFd + "='T'";

		DataTable dt = ds.executeQuery(sql);
		// A model type with no configuration row counts as not auditable, the same as one whose
		// flag is anything but 'T'.
		return dt.getRows().size() > 0;
	}
	
	public BusinessInvokeResult addModelAuditConfig(String modelType, String p_auditAdd, 
									String p_auditUpdate, String p_auditDelete)
	{
		// The result starts as successful and is flipped only by the empty-name check or by a
		// caught exception.
		BusinessInvokeResult result = new BusinessInvokeResult();
		result.setSuccessful(true);
		
		// Rejects a null or empty model type before any database access, returning the fixed hint
		// message.
		if(StringUtil.isNullOrEmpty(modelType))
		{
			result.setSuccessful(false);
			result.setResultHint("模型类型名不能为空！");
			return result;
		}
		
		IDataAccessService ds = DataAccessServiceFactory.create();
		// Placeholder order is type, add, mod, del, and the parameters below are added in exactly
		// that order; flag values are stored as given, though isAuditable treats only "T" as
		// enabled.
		String sql = "insert into " + auditCfgTable +
				"(MDLADTDF_TYPE,MDLADTDF_ADD,MDLADTDF_MOD,MDLADTDF_DEL) values(?,?,?,?)";
		
		DataParameterCollection dps = new DataParameterCollection();
		
		DataParameter p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(modelType);
		dps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(p_auditAdd);
		dps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(p_auditUpdate);
		dps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(p_auditDelete);
		dps.add(p);
		
		try
		{
			// The row count is not checked; only an exception marks failure, with its toString as
			// the hint.
			ds.executeNonQuery(sql, dps);
		}
		catch(Exception e)
		{
			result.setSuccessful(false);
			result.setResultHint(e.toString());
		}
		
		return result;
	}
	
	public BusinessInvokeResult updateModelAuditConfig(String modelType, String p_auditAdd, 
			String p_auditUpdate, String p_auditDelete)
	{
		BusinessInvokeResult result = new BusinessInvokeResult();
		result.setSuccessful(true);
		
		if(StringUtil.isNullOrEmpty(modelType))
		{
			result.setSuccessful(false);
			result.setResultHint("模型类型名不能为空！");
			return result;
		}
		
		IDataAccessService ds = DataAccessServiceFactory.create();
		String sql = "update " + auditCfgTable +
						" set MDLADTDF_ADD=?,MDLADTDF_MOD=?,MDLADTDF_DEL=? where MDLADTDF_TYPE=?";

		// The three flags fill the SET placeholders first and the model type comes last for the
		// WHERE clause, so the add order must not change.
		DataParameterCollection dps = new DataParameterCollection();
		
		DataParameter p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(p_auditAdd);
		dps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(p_auditUpdate);
		dps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(p_auditDelete);
		dps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(modelType);
		dps.add(p);
		
		try
		{
			// An update that matches no row still reports success, because the affected-row count
			// is ignored.
			ds.executeNonQuery(sql, dps);
		}
		catch(Exception e)
		{
			result.setSuccessful(false);
			result.setResultHint(e.toString());
		}
		
		return result;
	}
	
	public BusinessInvokeResult deleteModelAuditConfig(String modelType)
	{
		BusinessInvokeResult result = new BusinessInvokeResult();
		result.setSuccessful(true);
		
		if(StringUtil.isNullOrEmpty(modelType))
		{
			result.setSuccessful(false);
			result.setResultHint("模型类型名不能为空！");
			return result;
		}
		
		try
		{
			// Unlike add and update, creating the data access service is inside the try here, so a
			// factory failure is also returned as a hint.
			IDataAccessService ds = DataAccessServiceFactory.create();
			DataParameterCollection dps = new DataParameterCollection();
			DataParameter p = new DataParameter();
			p.setDataType(Types.VARCHAR);
			p.setValue(modelType);
			dps.add(p);
			ds.executeNonQuery("delete from " + auditCfgTable + " where MDLADTDF_TYPE=?", dps);
		}
		catch(Exception e)
		{
			result.setSuccessful(false);
			result.setResultHint(e.toString());
		}
		
		return result;
	}
	
	public static void main(String[] args)
	{
		// Refreshes platform configuration, then deletes the configuration row for the model type
		// "BusinessAttribute" and discards the result.
		Platform.getPlatform().getConfig().refresh();
		AuditConfigManager.getInstance().deleteModelAuditConfig("BusinessAttribute");
	}
}
