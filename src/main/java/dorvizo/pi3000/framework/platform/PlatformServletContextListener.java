/*
 * Ties the platform lifecycle to the web application: startup uses the context's real root path as
 * base directory, and destruction shuts the platform down.
 */
package dorvizo.pi3000.framework.platform;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class PlatformServletContextListener implements ServletContextListener {

	public static String getBaseDir() {
		return Platform.getPlatform().getBaseDir();
	}

	public void contextInitialized(ServletContextEvent event) {
		Platform.getPlatform().setBaseDir(event.getServletContext().getRealPath("/"));
		Platform.getPlatform().startup();
	}

	public void contextDestroyed(ServletContextEvent event) {
		Platform.getPlatform().shutdown();
	}
}
