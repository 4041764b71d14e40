/*
 * Shared vocabulary of the management protocol: the form field name, the command names, and the
 * plain-text replies written by ServiceManageServlet.
 */
package dorvizo.pi3000.framework.servlets;

public class ServiceConstants {
	/**
	 * Form field that carries the URL-encoded XML of a ServiceCommand; ServiceManageClient posts
	 * it and ServiceManageServlet reads it.
	 */
	public static final String KEY_CMD = "cmd";

	/**
	 * The servlet compares command names with equalsIgnoreCase, so their case in the XML does not
	 * matter.
	 */
	public static final String CMD_GETCONFIG = "GETCONFIG";
	public static final String CMD_VALIDATE_EXTENSIONIMPL = "VALIDATE_EXTENSIONIMPL";
	public static final String CMD_CONFIG = "CONFIG";
	public static final String CMD_GETMAC = "GETMAC";
	public static final String CMD_START = "START";
	public static final String CMD_STOP = "STOP";
	public static final String CMD_RESTART = "RESTART";
	public static final String CMD_QUERYSTATE = "QUERYSTATE";

	public static final String CMD_QUERYSERVICE_STATIC = "QUERYSERVICESTATIC";
	public static final String CMD_GETLEVEL = "GETLEVEL";

	public static final String CMD_RELOADCACHE = "RELOADCACHE";

	public static final String CMD_SEND_NODECONFIG = "SENDNODECONFIG";
	public static final String CMD_SEND_PROJECTCONFIG = "SENDPROJECTCONFIG";

	public static final String URL_RECEIVE_CONFIG = "manageService";

	public static final String ERROR_NO_CONFIG = "NO_CONFIG";
	public static final String ERROR_NO_COMMNAD = "NO_COMMAND";
	public static final String ERROR_COMMNAD_ERROR = "COMMNAD_ERROR";
	public static final String ERROR_NOT_SUPPORT_COMMAND = "NOT_SUPPORT_COMMAND";

	/**
	 * Error replies are sent as "FAIL," followed by a reason, which PostResponse detects and
	 * strips.
	 */
	public static final String FAIL = "FAIL";
	public static final String OK = "OK";
}
