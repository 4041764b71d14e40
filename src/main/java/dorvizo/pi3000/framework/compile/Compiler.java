/*
 * Compiles Java source text at runtime and loads the resulting classes. Each instance makes its
 * own pair of directories under dynamicCode, one for sources and one for class files, both named
 * with the same new GUID. It also makes a URLClassLoader over the class directory whose parent is
 * the platform's custom class loader. compile writes the script to a .java file and runs javac
 * into the class directory; newInstance and loadClass then resolve classes through that same
 * loader. dispose deletes both directories and clears the loader, so load calls belong before it.
 */
package dorvizo.pi3000.framework.compile;

import com.sun.tools.javac.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.FileUtil;
import dorvizo.pi3000.framework.utility.GUID;

/**
 * 动态代码编译器。负责编译和装载编译后的类型。
 * <p>
 * 1. 一个编译器内可以编译多个类型，并且能同时装载编译后的类型。
 */
public final class Compiler {

	/**
	 * 内部使用的类装载器。
	 */
	private ClassLoader classLoader;

	/**
	 * Java源码文件存放路径。
	 */
	private File javaDir;

	/**
	 * Java类文件存放路径。
	 */
	private File classesDir;

	/**
	 * 构造动态代码编译器实例。
	 */
	public Compiler() {
		// One GUID names both directories, so the sources and classes of this compiler stay paired
		// and apart from other instances.
		String dirName = GUID.newGUID();

		javaDir = new File(Platform.getPlatform().getRunInfoDir()
				+ "dynamicCode" + File.separator + "java" + File.separator
				+ dirName);
		if (!javaDir.exists()) {
			javaDir.mkdirs();
		}

		classesDir = new File(Platform.getPlatform().getRunInfoDir()
				+ "dynamicCode" + File.separator + "classes" + File.separator
				+ dirName);
		if (!classesDir.exists()) {
			classesDir.mkdirs();
		}

		try {
			// URLClassLoader treats a URL ending in a slash as a directory of class files, and
			// toURL adds that slash for an existing directory, so the directories must exist
			// first; lookups happen at load time, so classes compiled later are still found.
			classLoader = new URLClassLoader(new URL[] { classesDir.toURL() },
					Platform.getPlatform().getCustomClassLoader());
		} catch (MalformedURLException e) {
			throw new MWRuntimeException("初始化动态代码编译器的自定义类加载器时发生异常。", e);
		}
	}

	/**
	 * 编译指定类型。
	 * 
	 * @param p_script 类型脚本。
	 * @param p_className 类型名称。
	 */
	public void compile(String p_script, String p_className) {
		File file = null;
		try {
			// javac expects a public top-level class in a file named after it, so p_className
			// should match that class's simple name.
			file = new File(javaDir + File.separator + p_className + ".java");
			PrintWriter out = new PrintWriter(new FileOutputStream(file));
			try {
				out.println(p_script);
				out.flush();
			} finally {
				out.close();
			}

			compile(file);
		} catch (IOException e) {
			// Used in the message when the failure came before file was assigned.
			String fileName = ".java";
			if (file != null) {
				fileName = file.getName();
			}
			throw new CompileException(String.format(
					"动态代码编译异常。具体是当生成文件[%1$s]时发生异常。", fileName), e);
		}
	}

	/**
	 * 编译指定文件。
	 * 
	 * @param p_file 要编译的源文件。
	 */
	private void compile(File p_file) {
		try {
			// 获得基础类路径。
			String classPath = Platform.getPlatform().getBaseDir()
					+ File.pathSeparator + Platform.getPlatform().getConfigDir()
					+ "classes" + File.pathSeparator;

			// 加入系统静态库。
			String[] jars = FileUtil.listFiles(Platform.getPlatform()
					.getConfigDir()
					+ "lib", new String[] { "jar" });
			// Every entry is followed by a path separator; the order is base dir, config classes,
			// config lib jars, project lib jars, then ext jars, and earlier entries win when two
			// hold the same class.
			for (String jar : jars) {
				classPath = classPath + jar + File.pathSeparator;
			}

			// 加入工程库。
			jars = FileUtil.listFiles(Platform.getPlatform().getProjectDir()
					+ "lib", new String[] { "jar" });
			for (String jar : jars) {
				classPath = classPath + jar + File.pathSeparator;
			}

			// 加入扩展库。
			File extPath = new File(System.getProperty("user.dir")
					+ File.separator + ".." + File.separator + ".."
					+ File.separator + "lib" + File.separator + "ext"
					+ File.separator);
			// The ext directory is resolved relative to the working directory and is skipped when
			// absent.
			if (extPath.exists() && extPath.isDirectory()) {
				jars = FileUtil.listFiles(extPath.getAbsolutePath(),
						new String[] { "jar" });
				for (String jar : jars) {
					classPath = classPath + jar + File.pathSeparator;
				}
			}

			// 编译。
			StringWriter sw = new StringWriter();
			PrintWriter pw = null;
			try {
				pw = new PrintWriter(sw);
				// -g keeps full debug info, and -d makes package folders under classesDir; javac
				// writes its diagnostics to pw and returns non-zero on failure.
				int errorCode = Main.compile(new String[] { "-g", "-classpath",
						classPath, "-d", classesDir.getCanonicalPath(),
						p_file.getCanonicalPath() }, pw);

				if (errorCode != 0) {
					sw.flush();
					throw new CompileException(String.format(
							"动态代码编译异常。具体原因请参见：%1$s", sw.toString()));
				}
			} finally {
				if (pw != null) {
					pw.close();
				}
				sw.close();
			}
		} catch (CompileException e) {
			// CompileException passes through unchanged; only IOException, for example from
			// getCanonicalPath, is wrapped.
			throw e;
		} catch (IOException e) {
			throw new CompileException("动态代码编译异常。", e);
		}
	}

	/**
	 * 新建一个指定类型的实例。
	 * 
	 * @param p_className 类型名称。
	 * @return 返回动态代码的实例。
	 * @throws CompileException 如果加载或实例化类型时发生异常。
	 */
	public Object newInstance(String p_className) {
		try {
			// With URLClassLoader's parent-first lookup, a class of the same name visible to the
			// platform loader takes precedence over the compiled one.
			Class c = this.classLoader.loadClass(p_className);
			return c.newInstance();
		} catch (ClassNotFoundException e) {
			throw new CompileException(String.format(
					"动态代码运行错误，无法加载类型[%1$s]。", p_className), e);
		} catch (Exception e) {
			throw new CompileException(String.format(
					"动态代码运行错误，实例化类型[%1$s]时发生异常。", p_className), e);
		}
	}

	/**
	 * 加载一个指定名称的类型。
	 * 
	 * @param p_className 要加载的类型的名称。
	 * @return 返回加载后的类型实例。
	 * @throws CompileException 如果加载类型时发生异常。
	 */
	public Class loadClass(String p_className) {
		try {
			return this.classLoader.loadClass(p_className);
		} catch (Exception e) {
			throw new CompileException(String.format(
					"动态代码运行错误，加载类型[%1$s]时发生异常。", p_className), e);
		}
	}

	/**
	 * 释放编译器资源。
	 */
	public void dispose() {
		FileUtil.deleteDir(javaDir);

		FileUtil.deleteDir(classesDir);

		// After this, loadClass and newInstance would dereference null.
		this.classLoader = null;
	}
}
