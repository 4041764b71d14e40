/*
 * Checks that Compiler turns a source string into a class under the base dir, loads and
 * instantiates it, and removes the generated files from RUN-INF/dynamicCode on dispose. It also
 * checks that a compile error throws CompileException carrying javac's message, which names the
 * file and the unknown symbol.
 */
package dorvizo.pi3000.framework.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.testsupport.TestEnv;

public class CompilerTest {

	@Test
	@SuppressWarnings("unchecked")
	public void sourceIsCompiledLoadedAndDisposed() throws Exception {
		File base = TestEnv.baseDir("compile", TestEnv.config(null));
		// the framework class the source uses is found in the base dir's WEB-INF/classes, which javac is given
		Path collection = Paths.get("dorvizo", "pi3000", "framework", "utility", "StringCollection.class");
		Path target = base.toPath().resolve("WEB-INF").resolve("classes").resolve(collection);
		Files.createDirectories(target.getParent());
		Files.copy(TestEnv.buildDir().resolve("classes").resolve(collection), target);
		Compiler compiler = new Compiler();
		compiler.compile("public class Hello implements java.util.concurrent.Callable<String> { public String call() {"
				+ " dorvizo.pi3000.framework.utility.StringCollection c = new dorvizo.pi3000.framework.utility.StringCollection(); c.add(\"hi\"); return c.get(0); } }", "Hello");
		// The instance is cast to Callable, the interface the source implements, so call returns
		// the added "hi".
		assertEquals("hi", ((Callable<String>) compiler.newInstance("Hello")).call());
		assertEquals("Hello", compiler.loadClass("Hello").getName());
		compiler.dispose();
		// File.list returns null when the folder is missing, so these checks need both folders to
		// remain, and empty, after dispose.
		assertEquals(0, new File(base, "RUN-INF/dynamicCode/java").list().length);
		assertEquals(0, new File(base, "RUN-INF/dynamicCode/classes").list().length);
	}

	@Test
	public void aCompileErrorCarriesTheCompilersMessage() {
		TestEnv.baseDir("compileError", TestEnv.config(null));
		Compiler compiler = new Compiler();
		try {
			CompileException e = assertThrows(CompileException.class, () -> compiler.compile("public class Bad { int f() { return nope; } }", "Bad"));
			assertTrue(e.getMessage().contains("Bad.java") && e.getMessage().contains("nope"), e.getMessage());
		} finally {
			// dispose runs even after a failed compile.
			compiler.dispose();
		}
	}
}
