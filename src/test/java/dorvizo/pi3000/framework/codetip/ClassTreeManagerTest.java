package dorvizo.pi3000.framework.codetip;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dorvizo.pi3000.framework.testsupport.TestEnv;
import dorvizo.pi3000.framework.utility.StringCollection;

public class ClassTreeManagerTest {

	@Test
	@Timeout(120)
	public void codeTipsListTheJdkPackagesAndMembersOverXmlRpc() throws Exception {
		File base = TestEnv.baseDir("codetip", TestEnv.config(null, "serviceType", "MWBusinessModel"));
		new File(base, "WEB-INF/lib").mkdir();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(base, "WEB-INF/lib/tip.jar")))) {
			jar.putNextEntry(new JarEntry("demo/tip/Thing.class"));
		}
		Server server = TestEnv.startWebApp(base);
		try {
			assertTrue(new DynamicCodeParseService().getChildOfPkg("demo").contains("tip"));
			StringCollection classes = new DynamicCodeParseService().getChildOfPkg("java.util");
			assertTrue(classes.contains("public ArrayList.class"), classes.toString());
			assertTrue(classes.contains("concurrent"), classes.toString());

			String pkg = call(server, "framework.DynamicCodeParseService.getChildOfPkg", "java.util");
			assertTrue(pkg.contains("public ArrayList.class") && pkg.contains("public abstract interface List.class"), pkg);
			String members = call(server, "framework.DynamicCodeParseService.getClassMetaData", "java.util.ArrayList");
			assertTrue(members.contains("public boolean add(java.lang.Object arg0)") && members.contains("public java.util.ArrayList()"), members);
		} finally {
			server.stop();
		}
	}

	private static String call(Server p_server, String p_method, String p_param) throws Exception {
		return TestEnv.xmlRpc(p_server, "<methodCall><methodName>" + p_method + "</methodName><params><param><value>" + p_param
				+ "</value></param></params></methodCall>");
	}
}
