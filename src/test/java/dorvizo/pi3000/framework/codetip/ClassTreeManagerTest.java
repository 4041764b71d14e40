/*
 * Builds a web app base dir with three jars in WEB-INF/lib, starts it, and checks the code-tip
 * listings of packages, classes and members, both directly and over XML-RPC. Classes are listed
 * with their modifiers, as entries like public ArrayList.class, and subpackages by plain name.
 * Members are listed by signature with argN parameter names. ClassTreeManager is checked while the
 * thread's context class loader is swapped for one holding only a single jar, and the loader is
 * restored in finally.
 */
package dorvizo.pi3000.framework.codetip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dorvizo.pi3000.framework.compile.CompileException;
import dorvizo.pi3000.framework.testsupport.TestEnv;
import dorvizo.pi3000.framework.utility.StringCollection;

public class ClassTreeManagerTest {

	@Test
	@Timeout(120)
	public void codeTipsListTheJdkPackagesAndMembersOverXmlRpc() throws Exception {
		File base = TestEnv.baseDir("codetip", TestEnv.config(null, "serviceType", "MWBusinessModel"));
		new File(base, "WEB-INF/lib").mkdir();
		// the platform's own jar, a multi-release one, and a library jar that is no platform jar
		jar(new File(base, "WEB-INF/lib/pi3000-tip.jar"), "demo/tip/Thing.class", "META-INF/versions/9/demo/tip/Thing.class");
		jar(new File(base, "WEB-INF/lib/library.jar"), "demo/library/Other.class");
		// a platform class whose superclass the loader cannot find
		File orphan = new File(base, "WEB-INF/lib/pi3000-orphan.jar");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(orphan))) {
			jar.putNextEntry(new JarEntry("dorvizo/pi3000/framework/compile/CompileException.class"));
			// Copies the real CompileException bytes; its superclass cannot be reached from the
			// loader set below.
			jar.write(CompileException.class.getResourceAsStream("CompileException.class").readAllBytes());
		}
		Server server = TestEnv.startWebApp(base);
		try {
			assertEquals("[tip]", new DynamicCodeParseService().getChildOfPkg("demo").toString());
			StringCollection classes = new DynamicCodeParseService().getChildOfPkg("java.util");
			assertTrue(classes.contains("public ArrayList.class"), classes.toString());
			assertTrue(classes.contains("concurrent"), classes.toString());
			ClassTreeManager tree = ClassTreeManager.getInstance();
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// The parent is the platform loader, so the only framework class this loader can find
			// is CompileException.
			Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { orphan.toURI().toURL() }, ClassLoader.getPlatformClassLoader()));
			try {
				assertEquals("[public CompileException.class]", tree.getChildOfPkg("dorvizo.pi3000.framework.compile").toString());
				// Metadata for a class whose superclass cannot be loaded comes back empty instead
				// of throwing.
				assertEquals("[]", tree.getClassMetaData("dorvizo.pi3000.framework.compile.CompileException").toString());
			} finally {
				Thread.currentThread().setContextClassLoader(loader);
			}

			// The same listing through the servlet. The answer is raw XML-RPC text, which the
			// contains checks search.
			String pkg = call(server, "framework.DynamicCodeParseService.getChildOfPkg", "java.util");
			assertTrue(pkg.contains("public ArrayList.class") && pkg.contains("public abstract interface List.class"), pkg);
			String members = call(server, "framework.DynamicCodeParseService.getClassMetaData", "java.util.ArrayList");
			assertTrue(members.contains("public boolean add(java.lang.Object arg0)") && members.contains("public java.util.ArrayList()"), members);
		} finally {
			server.stop();
		}
	}

	/**
	 * Writes empty entries; closing the stream finishes the jar.
	 */
	private static void jar(File p_file, String... p_entries) throws Exception {
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(p_file))) {
			for (String entry : p_entries)
				jar.putNextEntry(new JarEntry(entry));
		}
	}

	private static String call(Server p_server, String p_method, String p_param) throws Exception {
		return TestEnv.xmlRpc(p_server, "<methodCall><methodName>" + p_method + "</methodName><params><param><value>" + p_param
				+ "</value></param></params></methodCall>");
	}
}
