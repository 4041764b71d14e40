/*
 * Runs the module's Ant build file through Ant's Project API against a temp directory that holds a
 * class root and a release web.xml. It then checks the RPC description, the rewritten web.xml and
 * version.txt. Each ant call builds a fresh Project, so only files in the temp directory carry
 * over between runs. That is how the second "version" run sees the count written by the first.
 */
package dorvizo.pi3000.framework.xmlrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The three Ant tasks, declared by taskdef in build-tasks.xml and run through Ant's Project API. */
public class AntTasksTest {
	/**
	 * The marker line in web.xml is replaced on a normal build and survives only when the release
	 * marker exists.
	 */
	private static final String KEEP = "\t<!--KeepIt!-->";

	private static void ant(Path p_dir, String p_target) throws Exception {
		Project p = new Project();
		p.init();
		// User properties override what the build file itself sets, so all inputs and outputs
		// point into the temp directory.
		p.setUserProperty("src.classes", p_dir.resolve("classes").toString());
		p.setUserProperty("rpc.out", p_dir.resolve("framework").toString());
		p.setUserProperty("release.dir", p_dir.resolve("release").toString());
		p.setUserProperty("module.dir", p_dir.toString());
		p.setUserProperty("module.name", "demo");
		// build-tasks.xml is loaded as a resource beside this class and turned into a File, which
		// works only when the resource is a file on disk.
		ProjectHelper.configureProject(p, new File(AntTasksTest.class.getResource("build-tasks.xml").toURI()));
		p.executeTarget(p_target);
	}

	@Test
	@Timeout(60)
	public void theBuildFileRunsTheTasks(@TempDir Path p_dir) throws Exception {
		// This reuses the discoverer test's class root, so the description must begin with that
		// test's EXPECTED line.
		XmlRpcDiscovererTest.classRoot(p_dir);
		Path webXml = Files.createDirectories(p_dir.resolve("release/WEB-INF")).resolve("web.xml");
		Files.writeString(webXml, "<web-app>\n" + KEEP + "\n</web-app>\n");
		ant(p_dir, "all");

		assertTrue(XmlRpcDiscovererTest.describe(p_dir.resolve("framework.rpc.xml")).startsWith(XmlRpcDiscovererTest.EXPECTED));
		assertEquals(List.of("<web-app>", "<context-param><param-name>StartMode</param-name><param-value>DorviZo</param-value></context-param>", "</web-app>"),
				Files.readAllLines(webXml));
		// No webbk.xml backup is left beside web.xml after the rewrite.
		assertFalse(Files.exists(webXml.resolveSibling("webbk.xml")));
		List<String> version = Files.readAllLines(p_dir.resolve("version.txt"), StandardCharsets.UTF_8);
		assertEquals("模块名称: demo", version.get(0));
		String today = "版本: 1.2" + String.format("%02d", Calendar.getInstance().get(Calendar.YEAR) % 100) + ".";
		// The expected line is the fixed "1.2", then the year modulo 100 as two digits, a dot, 2
		// to 4 digits and ".0" as the build count.
		assertTrue(version.get(1).matches(today.replace(".", "\\.") + "\\d{2,4}\\.0"), version.get(1));
		// a second build on the same day counts up
		ant(p_dir, "version");
		// The second run on the same day turns the trailing 0 into 1.
		assertEquals(version.get(1).replaceAll("0$", "1"), Files.readAllLines(p_dir.resolve("version.txt"), StandardCharsets.UTF_8).get(1));

		// a release marker in the home dir leaves web.xml as it is
		Path marker = Files.createDirectories(Path.of(System.getProperty("user.home"))).resolve("pi3000java_release.txt");
		Files.writeString(webXml, KEEP + "\n");
		Files.createFile(marker);
		try {
			ant(p_dir, "afterbuild");
		} finally {
			Files.delete(marker);
		}
		assertEquals(KEEP + "\n", Files.readString(webXml));
	}
}
