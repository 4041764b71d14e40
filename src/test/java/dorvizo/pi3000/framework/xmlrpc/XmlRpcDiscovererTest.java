/*
 * Runs XmlRpcDiscoverer.main over a small class path root and checks the .rpc.xml it writes.
 * classRoot and describe are shared with AntTasksTest: classRoot builds the root from two compiled
 * framework classes plus an empty Gone.class, and describe flattens a description into alias=name
 * lines. The test swaps System.in and System.out around the main calls and restores both in
 * finally.
 */
package dorvizo.pi3000.framework.xmlrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import dorvizo.pi3000.framework.dalc.ModelSnapShot;
import dorvizo.pi3000.framework.dalc.SnapShotService;

/** The discoverer's main describes a class path root's remote methods and types. */
public class XmlRpcDiscovererTest {

	/** A class path root holding two of the framework's classes and one that cannot be loaded. */
	static Path classRoot(Path p_dir) throws Exception {
		// The directories match the copied classes' package, so they can be loaded by their binary
		// names from this root.
		Path pkg = Files.createDirectories(p_dir.resolve("classes/dorvizo/pi3000/framework/dalc"));
		for (Class<?> c : new Class<?>[] { SnapShotService.class, ModelSnapShot.class })
			try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
				Files.copy(in, pkg.resolve(c.getSimpleName() + ".class"));
			}
		// A zero-byte class file cannot be defined, which exercises the discoverer's path for a
		// class that fails to load.
		Files.write(pkg.resolve("Gone.class"), new byte[0]);
		return p_dir.resolve("classes");
	}

	/** type alias=name and method alias=className.methodName, in document order. */
	static String describe(Path p_rpcXml) throws Exception {
		// All type lines come before all method lines, each ending in a newline.
		Document doc = new SAXReader().read(p_rpcXml.toFile());
		StringBuilder sb = new StringBuilder();
		doc.selectNodes("//type").forEach(n -> sb.append(n.valueOf("@alias")).append('=').append(n.valueOf("@name")).append('\n'));
		doc.selectNodes("//method").forEach(n -> sb.append(n.valueOf("@alias")).append('=').append(n.valueOf("@className")).append('.')
				.append(n.valueOf("@methodName")).append('\n'));
		return sb.toString();
	}

	/**
	 * ModelSnapShot is the only type expected at the start of the description.
	 */
	static final String EXPECTED = "framework.ModelSnapShot=dorvizo.pi3000.framework.dalc.ModelSnapShot\n";

	@Test
	@Timeout(60)
	public void mainWritesTheDescriptionWithoutAnsweringForAClassThatFailsToLoad(@TempDir Path p_dir) throws Exception {
		Path root = classRoot(p_dir);
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream checked = new ByteArrayOutputStream();
		// Empty stdin makes any prompt read end of input at once instead of waiting, and the
		// timeout bounds the test if it still hangs.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		try {
			// With output base "out", main writes out.rpc.xml, which is read below.
			XmlRpcDiscoverer.main(new String[] { root.toString(), p_dir.resolve("out").toString(), "-f" });
			// -t counts a related type without the annotation (StringCollection) as an error
			System.setOut(new PrintStream(checked, true, "UTF-8"));
			XmlRpcDiscoverer.main(new String[] { root.toString(), p_dir.resolve("checked").toString(), "-t" });
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		// The -t report must give an error count of exactly one.
		assertTrue(checked.toString("UTF-8").contains("，1 个错误，"));
		String d = describe(p_dir.resolve("out.rpc.xml"));
		assertEquals(EXPECTED, d.substring(0, EXPECTED.length()));
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
		// matches. Exactly two method lines, getSnapShot and checkSnapShot, must appear.
		assertEquals(2, d.split("framework.SnapShotService.(get|check)SnapShot=dorvizo.pi3000.framework.dalc.SnapShotService.(get|check)SnapShot\n", -1).length - 1);
	}
}
