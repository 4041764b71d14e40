/*
 * Collects the names under which services are registered and looked up, grouped by area. Many of
 * these names equal keys in ServiceRegister's built-in agent table. Others, such as
 * BDNaviTreeLoadService, XmlTreeLoadService or TaskDispatchLogService, have no built-in agent
 * there, so they resolve only if registered locally or declared through an RpcAgent class. The
 * broker name here is not the full type string that PlatformRpcServiceFactory matches.
 */
package dorvizo.pi3000.framework.service;

/**
 * Holds constants only; a class that implements it can use the names without qualifying them.
 */
public interface ServiceNameConstants {
	
	//业务模型
	//业务模型:业务运行时服务
	public static final String BUSINESSMODEL_BUSINESSMODELRUNTIMESERVICE = "BusinessRunTimeService";
	//业务模型:应用模型服务
	public static final String BUSINESSMODEL_APPLICATIONMODELSERVICE = "ApplicationModelService";
	//业务模型:安全模型服务
	public static final String BUSINESSMODEL_SECURITYMODELSERVICE = "SecurityModelService";
	//业务模型:基础设施服务
	public static final String BUSINESSMODEL_INFRASTRUCTURESERVICE = "InfrastructureService";
	//业务模型:业务数据树构造服务
	public static final String BUSINESSMODEL_BDNAVITREELOADSERVICE = "BDNaviTreeLoadService";
	//业务模型:业务数据访问服务
	public static final String BUSINESSMODEL_RPCDATAACCESSSERVICE = "RpcDataAccessService";
	//业务模型:业务数据扩展访问服务
	public static final String BUSINESSMODEL_RPCDATAACCESSEXT_SERVICE = "RpcDataAccessExtService";
	//业务模型:分布式数据库查询服务
	public static final String BUSINESSMODEL_DISTRIBUTEDATABASEQUERY = "DistributeDataBaseQuery";
	//业务模型:XML对象模型树构造服务
	public static final String BUSINESSMODEL_XMLTREELOADSERVICE = "XmlTreeLoadService";
	//业务模型:功能控制树构造服务
	public static final String BUSINESSMODEL_FUNCCTRLTREELOADSERVICE = "FuncCtrlTreeLoadService"; 
	//业务模型:对象资源模型
	public static final String BUSINESSMODEL_OBJECTMODELSERVICE = "ObjectModelService";
	
	//文件服务
	//文件服务基本
	public static final String FILE_FILESERVICE = "FileService";
	//文件流虚拟磁盘服务
	public static final String FILE_FILESTREAMVDSERVICE = "FileStreamVDService";
	
	//任务分派服务
	//任务分派模型
	public static final String TASKDISPATCH_TASKDISPATCHMODELSERVICE = "TaskDispatchModelService";
	//任务分派
	public static final String TASKDISPATCH_TASKDISPATCHERSERVICE = "TaskDispatcherService";
	//任务日志服务
	public static final String TASKDISPATCH_TASKLOGSERVICE="TaskDispatchLogService";
	
	//服务代理
	public static final String SERVICEBROKER_BROKERSERVICE = "ServiceBroker";
	
	//工作流模型管理
	public static final String WORKFLOW_WFMODELSERVICE = "WorkflowModelService";
	//工作运行时
	public static final String WORKFLOW_WFRUNTIMESERVICE = "WorkflowRuntimeService";
	
	//报表服务
	public static final String REPORT_REPORTSERVICE="ReportService";

	/**
	 * Message service name; it matches the built-in MessageService agent entry.
	 */
	public static final String MSG_MSGSERVICE="MessageService";
	
	/**
	 * Graph service name, also used as a key in ServiceRegister's agent table.
	 */
	public static final String GRAPH_GRAPHSERVICE="GraphService";
	
	//查询服务
	public static final String SEARCH_SEARCHSERVICE="SearchService";
	
	//查询模型服务
	public static final String SEARCH_MODELSERVICE="SearchModelService";
	
}
