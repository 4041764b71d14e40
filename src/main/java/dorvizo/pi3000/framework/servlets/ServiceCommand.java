package dorvizo.pi3000.framework.servlets;

import java.util.Properties;

/**
 * 服务管理命令（经XStream序列化后由ServiceManageClient发送给ServiceManageServlet）。
 */
public class ServiceCommand {
	/** 命令，见ServiceConstants.CMD_* */
	private String cmd;
	/** 命令参数 */
	private String cmdParam;
	/** 扩展属性（SENDNODECONFIG/SENDPROJECTCONFIG写入的配置项） */
	private Properties exts;

	/**
	 * @return 命令
	 */
	public String getCmd() {
		// XStream writes fields by name, so renaming a field changes the XML that both sides
		// exchange.
		return cmd;
	}

	/**
	 * @param p_cmd
	 *            命令
	 */
	public void setCmd(String p_cmd) {
		this.cmd = p_cmd;
	}

	/**
	 * @return 命令参数
	 */
	public String getCmdParam() {
		return cmdParam;
	}

	/**
	 * @param p_cmdParam
	 *            命令参数
	 */
	public void setCmdParam(String p_cmdParam) {
		this.cmdParam = p_cmdParam;
	}

	/**
	 * @return 扩展属性
	 */
	public Properties getExts() {
		// May be null; per its doc only the config-sending commands fill it.
		return exts;
	}

	/**
	 * @param p_exts
	 *            扩展属性
	 */
	public void setExts(Properties p_exts) {
		this.exts = p_exts;
	}
}
