package dorvizo.pi3000.framework.logging;

/**
 * 日志级别枚举类
 * 
 */
public enum LogLevel {
	// FOR DEBUG 调试信息
	DEBUG,
	// FOR TRACE 跟踪信息
	TRACE,
	// FOR INFO 应用信息
	INFO,
	// FOR WARN 警告信息
	WARN,
	// FOR ERROR 错误信息
	ERROR,
	// FOR FATAL 严重错误信息
	FATAL
}
