package dorvizo.pi3000.framework.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.extension.ExtensionConfigSection;
import dorvizo.pi3000.framework.extension.ExtensionImpl;
import dorvizo.pi3000.framework.testsupport.TestEnv;

public class PlatformStartupTest {

	@Test
	public void theHostStartsAndStopsThePlatform() throws Exception {
		File base = TestEnv.baseDir("startup", TestEnv.config(null, "serviceType", "Demo"));
		Server server = TestEnv.startWebApp(base);
		try {
			assertEquals(PlatformState.ACTIVATED, Platform.getPlatform().getPlatformState());
			assertEquals(base.getCanonicalPath() + File.separator, Platform.getPlatform().getBaseDir());
			assertEquals("Demo", Platform.getPlatform().getServiceType());
		} finally {
			server.stop();
		}
		assertEquals(PlatformState.STANDBY, Platform.getPlatform().getPlatformState());
	}

	@Test
	public void aCustomSectionIsLoadedIntoItsObject() {
		TestEnv.baseDir("section", TestEnv.config(
				"\t<configSections><section name=\"extensionConfigSection\" type=\"" + ExtensionConfigSection.class.getName() + "\"/></configSections>\n"
				+ "\t<extensionConfigSection><extensionPoints>\n"
				+ "\t\t<extensionPoint path=\"/demo/point\"><extensionImpls>\n"
				+ "\t\t\t<extensionImpl id=\"h1\" class=\"java.lang.StringBuilder\"><params><param name=\"count\" value=\"3\"/></params></extensionImpl>\n"
				+ "\t\t</extensionImpls></extensionPoint>\n"
				+ "\t</extensionPoints></extensionConfigSection>\n"));
		try {
			Platform.getPlatform().getConfig().refresh();
			ExtensionConfigSection section = Platform.getPlatform().getConfig().getObject(ExtensionConfigSection.class);
			assertEquals(1, section.getExtensionPoints().length);
			assertEquals("/demo/point", section.getExtensionPoints()[0].getPath());
			ExtensionImpl impl = section.getExtensionPoints()[0].getExtensionImpls()[0];
			assertEquals("h1", impl.getId());
			assertEquals("java.lang.StringBuilder", impl.getImplClass());
			assertEquals("count", impl.getExtensionImplParams()[0].getName());
			assertEquals("3", impl.getExtensionImplParams()[0].getValue());
		} finally {
			Platform.getPlatform().shutdown();
		}
	}
}
