/*
 * A plain mutable record for one log entry, holding content, IP, object id, model type, user name
 * and display index, all as strings. ThreadLogs keeps these in a per-thread list; nothing here
 * validates or converts the values.
 */
package dorvizo.pi3000.framework.audit;

public class ThreadLog
{
	private String logContent;
	private String logIP;
	private String objID;
	private String modelType;
	private String userName;
	private String displayIndex;
	
	public String getLogContent()
	{
		return logContent;
	}
	public void setLogContent(String logContent)
	{
		this.logContent = logContent;
	}
	
	public String getLogIP()
	{
		return logIP;
	}
	
	public void setLogIP(String logIP)
	{
		this.logIP = logIP;
	}
	
	public String getModelType()
	{
		return modelType;
	}
	
	public void setModelType(String modelType)
	{
		this.modelType = modelType;
	}
	
	public String getUserName()
	{
		return userName;
	}
	
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	public String getObjID()
	{
		return objID;
	}
	
	public void setObjID(String objID)
	{
		this.objID = objID;
	}
	
	public String getDisplayIndex()
	{
		return displayIndex;
	}
	
	public void setDisplayIndex(String displayIndex)
	{
		this.displayIndex = displayIndex;
	}
	
	
}
