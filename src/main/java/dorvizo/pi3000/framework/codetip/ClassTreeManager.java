/*
 * Builds an in-memory dom4j tree of the class files visible to the JVM and the application, then
 * answers code-tip queries from it: the children of a package, and a class's public members
 * through reflection. Package segments become nested elements, and the class file name, including
 * ".class", becomes the leaf; "a/b/C.class" yields elements a, b and C.class. The tree is built
 * only when serviceType names one of four supported services. Otherwise doc stays null, and both
 * queries return empty collections. load() rebuilds the tree and unload() drops it.
 */
package dorvizo.pi3000.framework.codetip;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dorvizo.pi3000.framework.platform.ISingletonObject;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.platform.SingletonObjectFactory;
import dorvizo.pi3000.framework.utility.Dom4jUtil;
import dorvizo.pi3000.framework.utility.StringCollection;
import dorvizo.pi3000.framework.utility.StringUtil;

import org.dom4j.Document;
import org.dom4j.Element;

public class ClassTreeManager implements ISingletonObject {

	/**
	 * Stays null until a supported serviceType is loaded, and clear() resets it to null. Both
	 * queries check it before using it.
	 */
	private Document doc = null;

	/**
	 * Construct a ClassTreeManager
	 */
	public ClassTreeManager() {
		// Constructing the manager runs the full scan.
		this.loadClassTree();
	}

	private void loadClassTree() {
		// 根据serviceType配置判断是否加载类路径
		String serviceType = Platform.getPlatform().getConfig().getValue("serviceType");
		if (StringUtil.isNullOrEmpty(serviceType)) {
			return;
		}

		// The comparison ignores case, so "mwworkflow" also passes.
		if ((!StringUtil.equalsIgnoreCase(serviceType, "MWBusinessModel")) && (!StringUtil.equalsIgnoreCase(serviceType, "MWTaskDispatch"))
				&& (!StringUtil.equalsIgnoreCase(serviceType, "MWReportService"))&& (!StringUtil.equalsIgnoreCase(serviceType, "MWWorkflow")) ) {
			return; // 不是支持的服务类型
		}

		// 获得扩展目录 (both properties are unset since Java 9; the JDK's classes then come from its
		// runtime image below)
		String jvmExtPath = System.getProperty("java.ext.dirs");
		String jvmBootPath = System.getProperty("sun.boot.class.path");

		// 获得扩展目录下的JAR文件
		File[] extJars = jvmExtPath == null ? null : new File(jvmExtPath).listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isFile() && pathname.getName().endsWith(".jar")) {
					return true;
				}
				return false;
			}
		});

		// 获得Boot Classpath中的JAR文件
		String[] bootCp = StringUtil.split(jvmBootPath, File.pathSeparator);
		List<File> bootJars = new ArrayList<File>();
		if (bootCp != null) {
			for (String bc : bootCp) {
				// Only .jar entries are kept; directories on the boot path are ignored.
				if (bc.endsWith(".jar")) {
					bootJars.add(new File(bc));
				}
			}
		}

		// JARs are scanned in this order: extension, boot, application lib, then configured extra
		// JARs. Classes that repeat across JARs merge into one node.
		List<File> jars = new ArrayList<File>();

		if (extJars != null) {
			for (File f : extJars) {
				jars.add(f);
			}
		}
		jars.addAll(bootJars);
		
		List<File> pi3000jars = new ArrayList<File>();

		// 获得应用系统Lib目录下的JAR文件
		File[] libJars = new JarFileParser().getPlatformJars();
		if (libJars != null) {
			for (File f : libJars) {
				jars.add(f);
				pi3000jars.add(f);
			}
		}
		
		// 获取额外的Jar包列表	
		File[] platformExtJars = new JarFileParser().getExtJars();
		if (platformExtJars != null){
			for (File f : platformExtJars) {
				jars.add(f);
				pi3000jars.add(f);
			}
		}

		// A fresh document on each load means a reload replaces the old tree instead of adding to
		// it.
		doc = Dom4jUtil.getInstance().getDocumentByXml("<Class/>");

		Element root = doc.getRootElement();

		// Without a boot path (Java 9+) the JDK's own classes are read from its runtime image,
		// jrt:/modules/<module>/<package path>/<name>.class, ahead of the JARs.
		if (jvmBootPath == null) {
			try (Stream<Path> paths = Files.walk(FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules"))) {
				for (Path p : (Iterable<Path>) paths::iterator) {
					// Paths look like /modules/java.base/java/lang/String.class. Requiring more
					// than two name parts and taking subpath(2, n) drops "modules" and the module
					// name, leaving java/lang/String.class.
					if (p.getNameCount() > 2 && p.toString().endsWith(".class"))
						addClassNode(root, p.subpath(2, p.getNameCount()).toString());
				}
			} catch (Exception e) { // 跳过无法读取的运行时映像
			}
		}

		for (File f : jars) {
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(f, ZipFile.OPEN_READ);

			} catch (Exception e) { // 跳过无法读取或者损坏的JAR文件
				continue;
			}

			Enumeration<? extends ZipEntry> enums = zipFile.entries();
			while (enums.hasMoreElements()) {
				ZipEntry entry = enums.nextElement();
				if (entry.isDirectory())
					continue;
				if (!entry.getName().endsWith(".class"))
					continue;
				if (entry.getName().startsWith("META-INF/"))
					continue; // 多版本JAR的META-INF/versions/N/不是包

				addClassNode(root, entry.getName());
			}

			try {
				zipFile.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Adds the nodes of one class file path, e.g. "a/b/C.class" as a/b/C.class under the root.
	 */
	private void addClassNode(Element root, String fullClassName) {
		// A file at the root, such as "Foo.class", becomes a direct child of the root.
		String[] cns = StringUtil.split(fullClassName, "/");

		Element parent = root;

		for (String c : cns) {

			// Only the leaf name carries "$", so an inner class adds nothing, but its package
			// nodes are still created or reused.
			if (StringUtil.contains(c, "$"))
				continue; // 不加载其内部类

			// The XPath lookup finds an existing child by name, which merges packages that span
			// several JARs.
			if (parent.selectSingleNode(c) != null) { // 已经存在则复用该节点
				parent = (Element) parent.selectSingleNode(c);
			} else {
				parent = parent.addElement(c);
			}
		}
	}

	/**
	 * 获得单例对象
	 * 
	 * @return
	 */
	public static ClassTreeManager getInstance() {
		return (ClassTreeManager) SingletonObjectFactory.getInstance(ClassTreeManager.class);
	}

	@SuppressWarnings("rawtypes")
	public StringCollection getChildOfPkg(String pkg) {
		if (doc == null)
			return new StringCollection();

		StringCollection sc = new StringCollection();

		// For example "java.util" becomes the XPath "java/util", relative to the root element.
		String pkgPath = StringUtil.replace(pkg, ".", "/");
		Element pkgNode = (Element) doc.getRootElement().selectSingleNode(pkgPath);
		if (pkgNode == null)
			return sc;

		List result = pkgNode.elements();
		if (result != null) {
			for (Object obj : result) {
				Element node = (Element) obj;

				// Leaves keep their ".class" suffix, so anything else is a package. Packages are
				// returned by bare name.
				if (node.getName().endsWith(".class")) { // 不是虚文件夹
					String clzname = StringUtil.replace(node.getName(), "-", "$"); // 替换内部类
					String fullClassName = pkg + "." + StringUtil.substringBefore(clzname, ".class");

					// These three classes are reported as public without being loaded.
					if (fullClassName.equals("dorvizo.pi3000.framework.utility.BuildVersionTask")
							|| fullClassName.equals("dorvizo.pi3000.framework.xmlrpc.AfterBuildTask")
							|| fullClassName.equals("dorvizo.pi3000.framework.xmlrpc.XmlRpcDiscoverTask")) {
						sc.add("public " + clzname);
						continue;
					}

					Class clz = null;

					try {
						// The entry keeps the suffix, for example "public final String.class" for
						// java.lang.String.
						clz = Thread.currentThread().getContextClassLoader().loadClass(fullClassName);
						sc.add(Modifier.toString(clz.getModifiers()) + " " + clzname);
						continue;

					} catch (Exception | NoClassDefFoundError e) {
						// A class that fails to load is still listed and is reported as public.
						sc.add("public " + clzname);
						continue;
					}

				} else {
					sc.add(node.getName());
				}
			}
			return sc;
		} else
			return sc;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public StringCollection getClassMetaData(String clsName) {
		// The tree isn't needed for reflection, but a null doc still yields an empty result.
		if (doc == null)
			return new StringCollection();

		StringCollection result = new StringCollection();

		Class clz = null;
		try {
			// Surrounding whitespace is trimmed. A load failure prints the stack trace and returns
			// the empty collection.
			clz = Thread.currentThread().getContextClassLoader().loadClass(clsName.trim());
		} catch (Exception | NoClassDefFoundError e) {
			e.printStackTrace();
			return result;
		}

		// Only fields declared on this class are read. Public and package-private fields pass the
		// filter.
		Field[] fs = clz.getDeclaredFields();

		for (Field f : fs) {

			if (Modifier.isPrivate(f.getModifiers()) || Modifier.isProtected(f.getModifiers()))
				continue; // Private和Protected内容不取

			result.add(Modifier.toString(f.getModifiers()) + " " + getNormalType(f.getType().getName()) + " " + f.getName());
		}

		// getConstructors returns only public constructors. c.getName() gives the fully qualified
		// class name, and parameters are named arg0, arg1 and so on.
		Constructor[] cs = clz.getConstructors();
		for (Constructor c : cs) {
			Class[] ps = c.getParameterTypes();
			if (ps != null && ps.length > 0) {
				String[] strPs = new String[ps.length];
				for (int i = 0; i < ps.length; i++) {
					strPs[i] = getNormalType(ps[i].getName()) + " arg" + i;
				}

				result.add("public " + c.getName() + "(" + StringUtil.join(strPs, ",") + ")");

			} else {
				result.add("public " + c.getName() + "()");
			}
		}

		// Only public methods declared on the class itself are listed here; inherited ones are
		// handled below.
		Method[] ms = clz.getDeclaredMethods();
		for (Method m : ms) {

			int modi = m.getModifiers();
			if (Modifier.isPublic(modi)) {
				Class[] ps = m.getParameterTypes();
				if (ps != null && ps.length > 0) {
					String[] strPs = new String[ps.length];
					for (int i = 0; i < ps.length; i++) {
						strPs[i] = getNormalType(ps[i].getName()) + " arg" + i;
					}

					result.add(Modifier.toString(m.getModifiers()) + " " + getNormalType(m.getReturnType().getName()) + " " + m.getName() + "("
							+ StringUtil.join(strPs, ",") + ")");

				} else {
					result.add(Modifier.toString(m.getModifiers()) + " " + getNormalType(m.getReturnType().getName()) + " " + m.getName() + "()");
				}
			}
		}

		// Only one level up is read, and interfaces are not. A method overridden in clz can appear
		// twice. For a direct subclass of Object, Object's public methods are included.
		Class superClz = clz.getSuperclass(); // 获得基类
		if (superClz != null) {

			ms = superClz.getDeclaredMethods();
			for (Method m : ms) {
				int modi = m.getModifiers();

				if (Modifier.isPublic(modi)) {
					Class[] ps = m.getParameterTypes();
					if (ps != null && ps.length > 0) {
						String[] strPs = new String[ps.length];
						for (int i = 0; i < ps.length; i++) {
							strPs[i] = getNormalType(ps[i].getName()) + " arg" + i;
						}

						result.add(Modifier.toString(m.getModifiers()) + " " + getNormalType(m.getReturnType().getName()) + " " + m.getName() + "("
								+ StringUtil.join(strPs, ",") + ")");

					} else {
						result.add(Modifier.toString(m.getModifiers()) + " " + getNormalType(m.getReturnType().getName()) + " " + m.getName() + "()");
					}
				}
			}
		}

		return result;
	}

	/**
	 * Turns a JVM array type name into source form. "[Ljava.lang.String;" becomes
	 * "java.lang.String[]" and "[I" becomes "int[]". Non-array names are returned unchanged.
	 */
	private String getNormalType(String type) {
		if (!type.startsWith("[")) {
			return type;
		}

		if (type.endsWith(";")) {
			type = StringUtil.substringBetween(type, "[L", ";");
			return type + "[]";
		}

		String sType = StringUtil.substringAfter(type, "[");
		// B - byte
		// C - char
		// D - double
		// F - float
		// I - int
		// J - long
		// L - e.g. Ljava.lang.Object;
		// S - short
		// Z - boolean
		// [ - another[
		if ("I".equals(sType))
			return "int[]";
		if ("B".equals(sType))
			return "byte[]";
		if ("F".equals(sType))
			return "float[]";
		if ("D".equals(sType))
			return "double[]";
		if ("S".equals(sType))
			return "short[]";
		if ("C".equals(sType))
			return "char[]";
		if ("J".equals(sType))
			return "long[]";
		if ("Z".equals(sType))
			return "boolean[]";
		return "";
	}

	/**
	 * After clearing, both queries return empty collections until load() runs again.
	 */
	public void clear() {
		doc = null;
	}

	@Override
	public void load() {
		this.loadClassTree();
	}

	@Override
	public void unload() {
		this.clear();
	}

}
