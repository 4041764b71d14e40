package dorvizo.pi3000.framework.logging;

/**
 * Implementations are called from background threads by Logger, so recording and reading may run
 * concurrently with each other.
 */
public interface ILogHandler {
	/**
	 * 记录日志信息
	 * 
	 * @param p_level 日志级别
	 * @param p_msg 日志信息
	 */
	public void recordLog( LogLevel p_level, String p_msg );
	
	/**
	 * 记录日志信息
	 * 
	 * @param p_level 日志级别
	 * @param p_msg 日志信息
	 * @param p_throwable 异常对象
	 */
	public void recordLog( LogLevel p_level, String p_msg, Throwable p_throwable );
	
	/**
	 * 记录日志信息
	 * 
	 * @param p_level 日志级别
	 * @param p_msg 日志信息
	 * @param p_refID 关联ID
	 * @param p_throwable 异常对象
	 */
	public void recordLog( LogLevel p_level, String p_msg, String p_refID, Throwable p_throwable );
	
	/**
	 * 当前Handler是否进行日志记录
	 * 
	 * @return
	 */
	public boolean getNeedLog();
	
	/**
	 * 根据日志级别获取相应日志级别的日志个数
	 * 
	 * @param p_level
	 * @return 
	 */
	public int getLogCountByLevel( LogLevel p_level );
	
	/**
	 * 根据日志级别获取指定日期相应日志级别的日志个数
	 * 
	 * @param p_level
	 * @param p_date
	 * @return 
	 */
	public int getLogCountByLevel( LogLevel p_level, String p_date );
	
	/**
	 * 获取日志内容
	 * 
	 * @param p_date
	 * @param p_levels
	 * @return 
	 */
	public String getLogContent( String p_date, String p_levels );
	
	/**
	 * 获取指定时间之后的日志内容
	 * 
	 * @param p_time 起始时间
	 * @param p_levels 日志级别组
	 * @param p_count 读取条数,若传入为-1,则表示若读取至文件尾 
	 * @param p_includingFirst 是否包含起始记录
	 * @return 
	 */
	public String getLogContentAfter( String p_time, String p_levels, int p_count, boolean p_includingFirst );
	
	/**
	 * 获取指定时间之前的日志内容
	 * 
	 * @param p_time 起始时间
	 * @param p_levels 日志级别组
	 * @param p_count 读取条数,若传入为-1,则表示若读取至文件头 
	 * @param p_includingFirst 是否包含起始记录
	 * @return 
	 */
	public String getLogContentBefore( String p_time, String p_levels, int p_count, boolean p_includingFirst );
	
	/**
	 * 删除所有日志
	 */
	public void deleteAllLogs();
}
