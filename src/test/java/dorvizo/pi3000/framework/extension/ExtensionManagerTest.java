/*
 * Configures one extension point holding two Impl entries and checks that ExtensionManager creates
 * them in configured order. Each string param is converted to its field's type, and the point is
 * found by a path written in different case.
 */
package dorvizo.pi3000.framework.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.testsupport.TestEnv;

public class ExtensionManagerTest {

	/**
	 * The params set these private fields, which have no setters; the test reads them directly
	 * from its enclosing class.
	 */
	public static class Impl {
		private String name;
		private int count;
		private Long size;
		private double ratio;
		private boolean on;
		private Date when;
	}

	@Test
	public void configuredClassesAreCreatedWithTypedParamsByPathIgnoringCase() throws Exception {
		TestEnv.startPlatform("extension", TestEnv.config(
				"\t<configSections><section name=\"extensionConfigSection\" type=\"" + ExtensionConfigSection.class.getName() + "\"/></configSections>\n"
				+ "\t<extensionConfigSection><extensionPoints><extensionPoint path=\"/Demo/Point\"><extensionImpls>\n"
				+ "\t\t<extensionImpl id=\"a\" class=\"" + Impl.class.getName() + "\"><params><param name=\"name\" value=\"x\"/>"
				+ "<param name=\"count\" value=\"3\"/><param name=\"size\" value=\"40000000000\"/><param name=\"ratio\" value=\"0.5\"/>"
				+ "<param name=\"on\" value=\"TRUE\"/><param name=\"when\" value=\"2020-03-05 10:20:30\"/></params></extensionImpl>\n"
				+ "\t\t<extensionImpl id=\"b\" class=\"" + Impl.class.getName() + "\"/>\n"
				+ "\t</extensionImpls></extensionPoint></extensionPoints></extensionConfigSection>\n", "serviceType", "Demo"));
		try {
			Object[] objs = ExtensionManager.getExtensionManager().createExtensionImplObjs("/demo/POINT");
			assertEquals(2, objs.length);
			Impl a = (Impl) objs[0];
			assertEquals("x", a.name);
			assertEquals(3, a.count);
			assertEquals(Long.valueOf(40000000000L), a.size);
			assertEquals(0.5, a.ratio);
			assertEquals(true, a.on);
			// The expected Date is parsed with the same pattern in the local time zone.
			assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-03-05 10:20:30"), a.when);
			// Impl b has no params, so its fields keep their defaults.
			assertEquals(0, ((Impl) objs[1]).count);
			// An unknown path yields an empty array rather than null.
			assertEquals(0, ExtensionManager.getExtensionManager().createExtensionImplObjs("/demo/none").length);
		} finally {
			Platform.getPlatform().shutdown();
		}
	}
}
