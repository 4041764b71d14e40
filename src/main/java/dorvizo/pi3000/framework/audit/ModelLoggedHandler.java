/*
 * Writes audit rows to the model audit table for business entity changes. The entity overload
 * first asks AuditConfigManager whether the entity's simple class name is audited for the
 * operation code. It then takes operator and IP from the current thread's context via
 * LocalLogManager. It inserts one row with a new GUID, the current time, the next display-index
 * sequence value, the key map string and, for standard entities, the name. The data access service
 * is created on first use and reused by this handler instance.
 */
package dorvizo.pi3000.framework.audit;

import java.sql.Timestamp;
import java.sql.Types;

import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.businessentity.StandardBusinessEntity;
import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.data.SequenceManager;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.GUIDSeqGenerator;

public class ModelLoggedHandler
{
	private IDataAccessService dataAccessService = null;
	/**
	 * Read once per handler instance at construction; both the table and the sequence name are
	 * prefixed with it.
	 */
	private String schema = Platform.getPlatform().getModelSchema();
	
	public IDataAccessService getDataAccessService()
	{
		if(dataAccessService == null)
			dataAccessService = DataAccessServiceFactory.create();
		
		return dataAccessService;
	}
	
	/**
	 * Stores free text in MDLADT_EXT, writes the user name both as operator and as MDLADT_ID, and
	 * always records action "O".
	 */
	@Deprecated
	public boolean insertLog(String p_userName, String p_logIP, String p_logContent, String p_ModelType)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("INSERT INTO ");
		sb.append(schema);
		sb.append(".MWT_IS_MDLADT (OBJ_ID,MDLADT_OPERATOR,MDLADT_IP,MDLADT_EXT,");
		sb.append("MDLADT_TIME,MDLADT_TYPE,OBJ_DISPIDX, MDLADT_ID, MDLADT_ACTION) VALUES(?,?,?,?,?,?,?, ?,?)");
		
		String sql = sb.toString();
		DataParameterCollection dps = new DataParameterCollection();
		
		DataParameter p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(GUIDSeqGenerator.getInstance().newGUID());
		dps.add(p);
		
		p = new DataParameter();
		p.setValue(p_userName);
		p.setDataType(Types.VARCHAR);
		dps.add(p);
		
		p = new DataParameter();
		p.setValue(p_logIP);
		p.setDataType(Types.VARCHAR);
		dps.add(p);
		
		p = new DataParameter();
		p.setValue(p_logContent);
		p.setDataType(Types.VARCHAR);
		dps.add(p);
		
		p = new DataParameter();
		p.setValue(new Timestamp(System.currentTimeMillis()));
		p.setDataType(Types.TIMESTAMP);
		dps.add(p);
		
		p = new DataParameter();
		p.setValue(p_ModelType);
		p.setDataType(Types.VARCHAR);
		dps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.INTEGER);
		// The sequence value is taken before the insert runs, so each call consumes one value even
		// if the insert then fails.
		p.setValue(SequenceManager.getSingleton().getNextSeqValue(schema + ".MWQ_OBJ_DISPIDX"));
		dps.add(p);
		
		p = new DataParameter();
		p.setValue(p_userName); // 登录名
		p.setDataType(Types.VARCHAR);
		dps.add(p);
		
		p = new DataParameter();
		p.setValue("O");
		p.setDataType(Types.VARCHAR);
		dps.add(p);
		
		int ret = this.getDataAccessService().executeNonQuery(sql, dps);
		// True when at least one row was inserted.
		return (ret > 0);
	}
	
	public boolean insertLog(BusinessEntity p_entity, String p_operType)
	{
		// The simple class name is both the configuration lookup key and the stored type, so
		// same-named classes in different packages share one audit setting.
		String modelType = p_entity.getClass().getSimpleName();
		
		// A type not audited for this operation returns true, so "nothing to log" reads as success
		// to callers.
		if(!AuditConfigManager.getInstance().isAuditable(modelType, p_operType))
			return true;	
		
		// The thread-local state is static, so this fresh instance sees a context set earlier on
		// the same thread; otherwise the "LocalTest"/"LocalHost" placeholder is used.
		LocalLogManager lm = new LocalLogManager();
		String userName = lm.getContext().getUserName();
		String ip = lm.getContext().getIp();

		// Entities that are not StandardBusinessEntity get an empty name rather than null.
		String modelName = "";
		
		if(p_entity instanceof StandardBusinessEntity)
		{
			modelName = ((StandardBusinessEntity)p_entity).getName();
		}
		
		String modelID = p_entity.getKey().getKeyStringMap();
		
		// Nine placeholders; the parameters below must be added in this column order.
		String sql = "INSERT INTO " + schema + 
					".MWT_IS_MDLADT (OBJ_ID,MDLADT_OPERATOR,MDLADT_IP,MDLADT_TIME," +
					"MDLADT_TYPE,OBJ_DISPIDX,MDLADT_ID,MDLADT_NAME,MDLADT_ACTION) " +
					"VALUES(?,?,?,?,?,?,?,?,?)";

		DataParameterCollection dps = new DataParameterCollection();
		
		DataParameter p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(GUIDSeqGenerator.getInstance().newGUID());
		dps.add(p);
		
		p = new DataParameter();
		p.setValue(userName);
		p.setDataType(Types.VARCHAR);
		dps.add(p);
		
		p = new DataParameter();
		p.setValue(ip);
		p.setDataType(Types.VARCHAR);
		dps.add(p);
		
		p = new DataParameter();
		p.setValue(new Timestamp(System.currentTimeMillis()));
		p.setDataType(Types.TIMESTAMP);
		dps.add(p);
		
		p = new DataParameter();
		p.setValue(modelType);
		p.setDataType(Types.VARCHAR);
		dps.add(p);
		
		p = new DataParameter();
		p.setDataType(Types.INTEGER);
		p.setValue(SequenceManager.getSingleton().getNextSeqValue(schema + ".MWQ_OBJ_DISPIDX"));
		dps.add(p);
		
		p = new DataParameter();
		p.setValue(modelID); // 模型ID
		p.setDataType(Types.VARCHAR);
		dps.add(p);
		
		p = new DataParameter();
		p.setValue(modelName); // 模型名
		p.setDataType(Types.VARCHAR);
		dps.add(p);
		
		p = new DataParameter();
		// The operation code is stored as given, e.g. "U" for an update.
		p.setValue(p_operType); // 操作类型
		p.setDataType(Types.VARCHAR);
		dps.add(p);
		
		int ret = this.getDataAccessService().executeNonQuery(sql, dps);
		return (ret > 0);
	}
}
