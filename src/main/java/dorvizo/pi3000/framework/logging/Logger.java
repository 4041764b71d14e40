package dorvizo.pi3000.framework.logging;

import java.util.ArrayList;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.platform.SingletonObjectFactory;
import dorvizo.pi3000.framework.threadpool.ThreadPoolManager;
import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * 日志管理类
 * 
 */
public class Logger {
	// 日志处理Handler列表
	private ArrayList< ILogHandler > handlers;
	// 默认日志Handler
	private FileLogHandler defaultHandler;
	// 数据库日志Handler
	private DBLogHandler dbLogHandler;
	// 日志级别
	private LogLevel logLevel;
	
	// constructor
	public Logger(){
		// An unknown level name makes valueOf throw IllegalArgumentException, so construction
		// fails rather than falling back to ERROR.
		String strLogLevel = Platform.getPlatform().getConfig().getValue( "logLevel" );
		if( StringUtil.isNullOrEmpty( strLogLevel ) ){
			// Only ERROR and FATAL are recorded when no level is configured.
			this.logLevel = LogLevel.ERROR;
		} else {
			this.logLevel = LogLevel.valueOf( strLogLevel.toUpperCase() );
		}
		
		// The file handler is always first in the list, so it is reached before any database or
		// added handler.
		this.handlers = new ArrayList< ILogHandler >();
		this.defaultHandler = new FileLogHandler();
		this.handlers.add( this.defaultHandler );
		// 根据配置文件进行相应LogHandler的初始化
		if( Platform.getPlatform().getConfig().getBooleanValue( "DBLog" ) == true ){
			this.dbLogHandler = new DBLogHandler();
			this.handlers.add( this.dbLogHandler );
		}
	}
	
	/**
	 * 记录日志信息
	 * 
	 * @param p_level 日志级别
	 * @param p_msg 日志信息
	 */
	private void recordLog( final LogLevel p_level, final String p_msg ){
		// Levels compare by enum order, DEBUG lowest to FATAL highest; with level WARN, an INFO
		// message is dropped here.
		if( this.logLevel.compareTo( p_level ) > 0 ){
			return;
		}
		recordLog( p_level, p_msg, null );
	}
	
	/**
	 * 记录日志信息
	 * 
	 * @param p_level 日志级别
	 * @param p_msg 日志信息
	 * @param p_throwable 异常对象
	 */
	private void recordLog( final LogLevel p_level, final String p_msg, final Throwable p_throwable ){
		// Checked again because the throwable overloads enter here directly.
		if( this.logLevel.compareTo( p_level ) > 0 ){
			return;
		}
		Thread t = new Thread( "...日志进程..." ){
			public void run(){
				// If the loop fails before the default handler has run, the message is written
				// once more to the file handler; if it already ran, nothing is retried.
				boolean needErrToDefaultLog = true;
				try{
					// Handlers added or removed while this task iterates can raise
					// ConcurrentModificationException, which is caught below.
					for( ILogHandler handler : Logger.this.handlers ){
						if( handler.getNeedLog() == false ){
							continue;
						}
						if( handler.equals( Logger.this.defaultHandler ) ){
							needErrToDefaultLog = false;
						}
						if( p_throwable == null ){
							handler.recordLog( p_level, p_msg );
						} else {
							handler.recordLog( p_level, p_msg, p_throwable );
						}
					}
				} catch( Exception e ){
					if( needErrToDefaultLog ){
						Logger.this.defaultHandler.recordLog( p_level, p_msg, p_throwable );
					}
				}
			}
		};
		// Logging is asynchronous, so the call returns before the entry is written and the order
		// between messages is not guaranteed.
		ThreadPoolManager.getInstance().execute(t);
	}
	
	/**
	 * 记录日志信息
	 * 
	 * @param p_level 日志级别
	 * @param p_msg 日志信息
	 * @param p_refID 日志对象引用ID
	 * @param p_isFileLog 日志对象引用类型 true:文件  false:数据库
	 * @param p_throwable 异常对象
	 */
	public void recordLog( final LogLevel p_level, final String p_msg, final String p_refID,
						   final boolean p_isFileLog, final Throwable p_throwable ){
		// This overload is not routed through the pool and writes to one handler only, ignoring
		// the handler list and getNeedLog.
		if( this.logLevel.compareTo( p_level ) > 0 ){
			return;
		}
		if( p_isFileLog ){
			new Thread( "...日志进程..." ) {
				public void run(){
					Logger.this.defaultHandler.recordLog( p_level, p_msg, p_refID, p_throwable );
				}
			}.start();
		} else {
			new Thread( "...日志进程..." ) {
				public void run(){
					// Created lazily when database logging was not enabled in the configuration;
					// concurrent calls may each create one.
					if (Logger.this.dbLogHandler == null) {
						Logger.this.dbLogHandler = new DBLogHandler();
					}
					Logger.this.dbLogHandler.recordLog( p_level, p_msg, p_refID, p_throwable );
				}
			}.start();
		}
	}
	
	/**
	 * 获取日志对象实例的方法
	 * 
	 * @return
	 */
	public static Logger getLogger(){
		// All callers share one instance, so the level is read from configuration only once.
		return (Logger) SingletonObjectFactory.getInstance( Logger.class );
	}
	
	/**
	 * 添加日志处理类handler
	 * 
	 * @param p_handler
	 */
	public void addHandler( ILogHandler p_handler ){
		// Duplicates are not checked; a handler added twice records each message twice.
		this.handlers.add( p_handler );
	}
	
	/**
	 * 移除日志处理类handler
	 * 
	 * @param p_handler
	 */
	public void removeHandler( ILogHandler p_handler ){
		// Compared by reference; the default file handler must stay so the fallback in recordLog
		// always has a target.
		if( p_handler == this.defaultHandler ){
			throw new LogException( "无法移除缺省的日志Handler" );
		}
		this.handlers.remove( p_handler );
	}
	
	/**
	 * 获取日志处理类handlers
	 * 
	 * @return
	 */
	public ArrayList< ILogHandler > getHandlers(){
		// The live list is returned, so changes made through it bypass the guard in removeHandler.
		return this.handlers;
	}
	
	/**
	 * 记录DEBUG级别日志
	 * 
	 * @param p_msg
	 */
	public void debug( String p_msg ){
		this.recordLog( LogLevel.DEBUG, p_msg );
	}
	
	/**
	 * 记录DEBUG级别日志
	 * 
	 * @param p_msg
	 * @param p_throwable
	 */
	public void debug( String p_msg, Throwable p_throwable ){
		this.recordLog( LogLevel.DEBUG, p_msg, p_throwable );
	}
	
	/**
	 * 记录TRACE级别日志
	 * 
	 * @param p_msg
	 */
	public void trace( String p_msg ){
		this.recordLog( LogLevel.TRACE, p_msg );
	}
	
	/**
	 * 记录TRACE级别日志
	 * 
	 * @param p_msg
	 * @param p_throwable
	 */
	public void trace( String p_msg, Throwable p_throwable ){
		this.recordLog( LogLevel.TRACE, p_msg, p_throwable );
	}
	
	/**
	 * 记录INFO级别日志
	 * 
	 * @param p_msg
	 */
	public void info( String p_msg ){
		this.recordLog( LogLevel.INFO, p_msg );
	}
	
	/**
	 * 记录INFO级别日志
	 * 
	 * @param p_msg
	 * @param p_throwable
	 */
	public void info( String p_msg, Throwable p_throwable ){
		this.recordLog( LogLevel.INFO, p_msg, p_throwable );
	}
	
	/**
	 * 记录WARN级别日志
	 * 
	 * @param p_msg
	 */
	public void warn( String p_msg ){
		this.recordLog( LogLevel.WARN, p_msg );
	}
	
	/**
	 * 记录WARN级别日志
	 * 
	 * @param p_msg
	 * @param p_throwable
	 */
	public void warn( String p_msg, Throwable p_throwable ){
		this.recordLog( LogLevel.WARN, p_msg, p_throwable );
	}
	
	/**
	 * 记录ERROR级别日志
	 * 
	 * @param p_msg
	 */
	public void error( String p_msg ){
		this.recordLog( LogLevel.ERROR, p_msg );
	}
	
	/**
	 * 记录ERROR级别日志
	 * 
	 * @param p_msg
	 * @param p_throwable
	 */
	public void error( String p_msg, Throwable p_throwable ){
		this.recordLog( LogLevel.ERROR, p_msg, p_throwable );
	}
	
	/**
	 * 记录FATAL级别日志
	 * 
	 * @param p_msg
	 */
	public void fatal( String p_msg ){
		this.recordLog( LogLevel.FATAL, p_msg );
	}
	
	/**
	 * 记录FATAL级别日志
	 * 
	 * @param p_msg
	 * @param p_throwable
	 */
	public void fatal( String p_msg, Throwable p_throwable ){
		this.recordLog( LogLevel.FATAL, p_msg, p_throwable );
	}
	
	/**
	 * 根据日志级别获取相应日志级别的日志个数
	 * 
	 * @param p_level
	 */
	public int getLogCountByLevel( LogLevel p_level ){
		if( this.defaultHandler.getNeedLog() ){
			return this.defaultHandler.getLogCountByLevel( p_level );
		} else {
			// When file logging is off and database logging was never configured, dbLogHandler is
			// null here.
			return this.dbLogHandler.getLogCountByLevel( p_level );
		}
	}
	
	/**
	 * 获取日志内容
	 * 
	 * @param p_date
	 * @param p_levels
	 * @return 
	 */
	public String getLogContent( String p_date, String p_levels ){
		if( this.defaultHandler.getNeedLog() ){
			return this.defaultHandler.getLogContent( p_date, p_levels );
		}
		// Only the file handler serves content; with file logging off the result is an empty
		// string, not database content.
		return "";
	}
	
	/**
	 * 获取指定时间之后的日志内容
	 * 
	 * @param p_time 起始时间
	 * @param p_levels 日志级别组
	 * @param p_count 读取条数,若传入为-1,则表示若读取至文件尾 
	 * @param p_includingFirst 是否包含起始记录
	 * @return 
	 */
	public String getLogContentAfter( String p_time, String p_levels, int p_count, boolean p_includingFirst ){
		if( this.defaultHandler.getNeedLog() ){
			return this.defaultHandler.getLogContentAfter(p_time, p_levels, p_count, p_includingFirst);
		}
		return "";
	}
	
	/**
	 * 获取指定时间之前的日志内容
	 * 
	 * @param p_time 起始时间
	 * @param p_levels 日志级别组
	 * @param p_count 读取条数,若传入为-1,则表示若读取至文件头 
	 * @param p_includingFirst 是否包含起始记录
	 * @return 
	 */
	public String getLogContentBefore( String p_time, String p_levels, int p_count, boolean p_includingFirst ){
		if( this.defaultHandler.getNeedLog() ){
			return this.defaultHandler.getLogContentBefore(p_time, p_levels, p_count, p_includingFirst);
			}
		return "";
	}

	/**
	 * 根据日志级别和日期获取相应的日志级别个数
	 * 
	 * @param level
	 *            日志级别的枚举类
	 * @param p_date
	 *            日期
	 * @return 返回日志记录个数的整数值
	 */
	public int getLogCountByLevel(LogLevel level, String p_date){
		// With only the file handler present it is queried even if its getNeedLog is false.
		if(this.handlers.size() == 1){
			return this.defaultHandler.getLogCountByLevel(level, p_date );
		} else {
			if (this.defaultHandler.getNeedLog()) {
				return this.defaultHandler.getLogCountByLevel(level, p_date);
			} else {
				return this.dbLogHandler.getLogCountByLevel(level, p_date);
			}
		}
	}

	/**
	 * 删除所有日志
	 */
	public void deleteAllLogs(){
		// Every handler is cleared regardless of getNeedLog, and an exception from one stops the
		// rest.
		for( ILogHandler handler : this.handlers ){
			handler.deleteAllLogs();
		}
	}
}
