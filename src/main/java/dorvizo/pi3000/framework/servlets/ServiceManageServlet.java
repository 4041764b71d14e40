/*
 * Receives management commands posted by ServiceManageClient, decodes the XML ServiceCommand from
 * the cmd field and dispatches on its name, ignoring case. Replies are plain text: a payload such
 * as the state name, level or config XML, or OK, or FAIL followed by a reason. Missing or
 * unparseable commands get NO_COMMAND and unknown ones NOT_SUPPORT_COMMAND. Several commands
 * change node-wide state through the Platform singleton, PlatformController or files on disk.
 */
package dorvizo.pi3000.framework.servlets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvizo.pi3000.framework.monitor.MonitorService;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.platform.PlatformController;
import dorvizo.pi3000.framework.platform.PlatformState;
import dorvizo.pi3000.framework.service.BusinessInvokeResult;
import dorvizo.pi3000.framework.utility.Dom4jUtil;
import dorvizo.pi3000.framework.utility.NetUtil;
import dorvizo.pi3000.framework.utility.StringUtil;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ServiceManageServlet extends HttpServlet {

	private static final long serialVersionUID = 7152345428669774356L;

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// The encoding must be set before getParameter; otherwise the container decodes the form
		// with its default charset.
		request.setCharacterEncoding("UTF-8");
		String configXml = request.getParameter(ServiceConstants.KEY_CMD);

		response.addHeader("Content-Type", "text/html");
		response.setCharacterEncoding("UTF-8");

		// An empty field, XML that does not decode to a ServiceCommand, and a blank command name
		// all get the same NO_COMMAND reply.
		if (StringUtil.isNullOrEmpty(configXml)) {
			response.getWriter().write(ServiceConstants.ERROR_NO_COMMNAD);
			return;
		}

		ServiceCommandSeriabler scs = new ServiceCommandSeriabler();
		ServiceCommand cmd = scs.fromXml(configXml);
		if (cmd == null) {
			response.getWriter().write(ServiceConstants.ERROR_NO_COMMNAD);
			return;
		}

		if (StringUtil.isNullOrEmpty(cmd.getCmd())) {
			response.getWriter().write(ServiceConstants.ERROR_NO_COMMNAD);
			return;
		}

		if (ServiceConstants.CMD_CONFIG.equalsIgnoreCase(cmd.getCmd())) {
			configService(cmd, request, response);
		} else if (ServiceConstants.CMD_GETCONFIG.equalsIgnoreCase(cmd.getCmd())) {
			try {

				// Reads WEB-INF/config.xml under the web app root into a DOM-backed document and
				// pretty-prints it back as UTF-8 text.
				SAXReader sr = new SAXReader();
				sr.setDocumentFactory(new DOMDocumentFactory());
				DOMDocument systemConfigDOM = (DOMDocument) sr
						.read(new File(getServletContext().getRealPath("/")
								+ File.separator + "WEB-INF" + File.separator
								+ "config.xml"));
				XMLWriter writer = null;
				ByteArrayOutputStream out = null;
				OutputFormat outformat = OutputFormat
						.createPrettyPrint();
				outformat.setEncoding("UTF-8");
				out = new ByteArrayOutputStream();
				writer = new XMLWriter(out, outformat);
				writer.write(systemConfigDOM);
				writer.flush();
				writer.close();
				String cfg = new String(out.toByteArray(), "UTF-8");
				out.close();

				response.addHeader("Content-Type", "text/xml; charset=UTF-8");
				response.setCharacterEncoding("UTF-8");
				response.getWriter().write(cfg);
			} catch (Exception e) {
				// Any read or write failure here yields FAIL with a reason instead of an error
				// page.
				response.getWriter().write(
						ServiceConstants.FAIL + ",无法读取配置文件!");
			}
		} else if (ServiceConstants.CMD_QUERYSTATE.equalsIgnoreCase(cmd.getCmd())) {
			response.getWriter().write(
					Platform.getPlatform().getPlatformState().name());
		} else if (ServiceConstants.CMD_START.equalsIgnoreCase(cmd.getCmd())
				|| ServiceConstants.CMD_STOP.equalsIgnoreCase(cmd.getCmd())
				|| ServiceConstants.CMD_RESTART.equalsIgnoreCase(cmd.getCmd())) {
			controlService(cmd, response);
		} else if (ServiceConstants.CMD_RELOADCACHE.equalsIgnoreCase(cmd
				.getCmd())) {
			// reloadCache runs only when the platform is ACTIVATED. Either way nothing is written,
			// so the client sees an empty body, which PostResponse counts as success when the
			// status is 200.
			if (Platform.getPlatform().getPlatformState() == PlatformState.ACTIVATED) {
				new MonitorService().reloadCache();
			}
		} else if (ServiceConstants.CMD_GETLEVEL.equalsIgnoreCase(cmd.getCmd())) {
			// The level comes from this JVM's free and total heap as reported by Runtime.
			response.getWriter().write(
					String.valueOf(ServiceLevelCal.calcLevel(Platform
							.getPlatform().getPlatformState().name(), Runtime
							.getRuntime().freeMemory(), Runtime.getRuntime()
							.totalMemory())));
			response.getWriter().flush();
		} else if (ServiceConstants.CMD_QUERYSERVICE_STATIC
				.equalsIgnoreCase(cmd.getCmd())) {
			// Builds a status snapshot and returns it as ServiceStatic XML; the level uses the
			// same formula as ServiceLevelCal.calcLevel.
			ServiceStatic st = new ServiceStatic();
			st.setState(Platform.getPlatform().getPlatformState().name());
			st.setProcessors(Runtime.getRuntime().availableProcessors());
			st.setFreeMem(Runtime.getRuntime().freeMemory());
			st.setTotalMem(Runtime.getRuntime().totalMemory());
			st.setMaxMem(Runtime.getRuntime().maxMemory());
			if (PlatformState.ACTIVATED.name().equalsIgnoreCase(st.getState())) {
				st.setLevel(80 + (int) ((float) st.getFreeMem() / st.getTotalMem() * 20));
			} else {
				st.setLevel(0);
			}
			response.getWriter().write(scs.toXml(st));
			return;
		} else if (ServiceConstants.CMD_GETMAC.equalsIgnoreCase(cmd.getCmd())) {
			response.getWriter().write(NetUtil.getMacAddress());
			response.getWriter().flush();
		} else if (ServiceConstants.CMD_SEND_NODECONFIG.equalsIgnoreCase(cmd
				.getCmd())) {
			// The exts properties overwrite the node config file; a command with no exts writes
			// nothing and still answers OK.
			boolean res = writeProperties(Platform.FILE_NODECONFING,
					cmd.getExts());
			if (res) {
				response.getWriter().write(ServiceConstants.OK);
			} else {
				response.getWriter().write(
						ServiceConstants.FAIL + ",无法保存配置!");
			}
		} else if (ServiceConstants.CMD_SEND_PROJECTCONFIG
				.equalsIgnoreCase(cmd.getCmd())) {
			boolean res = writeProperties(Platform.FILE_PROJECTCONFIG,
					cmd.getExts());
			if (res) {
				response.getWriter().write(ServiceConstants.OK);
			} else {
				response.getWriter().write(
						ServiceConstants.FAIL + ",无法保存配置!");
			}
		} else if (ServiceConstants.CMD_VALIDATE_EXTENSIONIMPL
				.equalsIgnoreCase(cmd.getCmd()))
			response.getWriter().write(validateExtImpl(cmd.getCmdParam()));
		else
			response.getWriter().write(
					ServiceConstants.ERROR_NOT_SUPPORT_COMMAND);
	}

	/**
	 * Stores the properties into the named file, replacing its contents. Null properties count as
	 * success, and any write failure returns false.
	 */
	private boolean writeProperties(String p_fileName, Properties p_props) {
		if (p_props == null) {
			return true;
		}
		try {
			p_props.store(new FileOutputStream(new File(p_fileName)),
					"Properties From Manage");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Installs the first ServiceConfig from the command's parameter XML as the platform
	 * configuration; any further list entries are ignored.
	 */
	private void configService(ServiceCommand cmd, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		ServiceCommandSeriabler scs = new ServiceCommandSeriabler();

		List<ServiceConfig> list = scs.fromXml2List(cmd.getCmdParam());
		if (list == null || list.size() == 0) {
			response.getWriter().write(ServiceConstants.ERROR_NO_CONFIG);
			return;
		}

		String configXml = null;
		// When the request reports no character encoding, the text is treated as UTF-8 bytes that
		// were read as ISO8859-1, and it is decoded again.
		if (request.getCharacterEncoding() == null) {
			configXml = new String(list.get(0).getConfig()
					.getBytes("ISO8859-1"), "UTF-8");
		} else {
			configXml = list.get(0).getConfig();
		}

		if (StringUtil.isNullOrEmpty(configXml)) {
			response.getWriter().write(ServiceConstants.ERROR_NO_CONFIG);
			response.getWriter().flush();
			return;
		}

		// Success is judged by the platform's configured flag after setConfig, and a failure reply
		// carries the platform's fail reason.
		Platform.getPlatform().setConfig(configXml);
		if (Platform.getPlatform().getConfig().isConfiged()) {
			response.getWriter().write(ServiceConstants.OK);
			response.getWriter().flush();
			return;
		} else {
			response.getWriter().write(
					ServiceConstants.FAIL + ","
							+ Platform.getPlatform().getFailReason());
			response.getWriter().flush();
			return;
		}
	}

	/**
	 * Maps START, STOP and RESTART to the PlatformController singleton. It answers OK, or FAIL
	 * with the result value, or with the hint when the value is null.
	 */
	private void controlService(ServiceCommand cmd,
			HttpServletResponse response) throws ServletException, IOException {
		BusinessInvokeResult result = null;
		if (ServiceConstants.CMD_START.equalsIgnoreCase(cmd.getCmd())) {
			result = PlatformController.getInstance().start();
		} else if (ServiceConstants.CMD_STOP.equalsIgnoreCase(cmd.getCmd())) {
			result = PlatformController.getInstance().stop();
		} else if (ServiceConstants.CMD_RESTART.equalsIgnoreCase(cmd.getCmd())) {
			result = PlatformController.getInstance().restart();
		}

		if (result.isSuccessful()) {
			response.getWriter().write(ServiceConstants.OK);
		} else {
			response.getWriter().write(
					ServiceConstants.FAIL + "," + (result.getResultValue() == null ? result.getResultHint() : result.getResultValue()));
		}
	}

	/**
	 * Checks that an extension XML names a loadable class that has a no-argument constructor.
	 * Every params/param element must have a non-empty name that matches a field declared directly
	 * on that class; inherited fields do not count.
	 */
	private String validateExtImpl(String cmdParam) {

		Document doc = Dom4jUtil.getInstance().getDocumentByXml(cmdParam);
		if (doc == null)
			return ServiceConstants.FAIL + ",扩展点XML语法有错误！";
		String clsName = doc.getRootElement().attributeValue("class");
		Class<?> c = null;
		try {
			// Loads with the current thread's context class loader, and any load failure is
			// reported as a missing class.
			c = Thread.currentThread().getContextClassLoader().loadClass(
					clsName);
		} catch (Exception e) {
			return ServiceConstants.FAIL + ",扩展类不存在！";
		}

		List<?> nodes = doc.getRootElement().selectNodes("params/param");
		Object o = null;
		try {
			// A real instance is created, so constructor side effects run during validation.
			o = c.newInstance();
		} catch (Exception e) {
			return ServiceConstants.FAIL + ",该扩展类不能实例化，可能未提供默认构造方法！";
		}
		if (nodes.size() > 0) {
			for (int i = 0; i < nodes.size(); i++) {
				Element el = (Element) nodes.get(i);
				// Returns at the first bad param, so each call reports only one problem.
				if (StringUtil.isNullOrEmpty(el.attributeValue("name")))
					return ServiceConstants.FAIL + ",name不能为空！";
				try {
					o.getClass().getDeclaredField(el.attributeValue("name"));
					continue;
				} catch (Exception e) {
					return ServiceConstants.FAIL + ",扩展类不存在"
							+ el.attributeValue("name") + "属性！";
				}
			}
		}
		// Also reached when there are no params at all.
		return ServiceConstants.OK;
	}
}
