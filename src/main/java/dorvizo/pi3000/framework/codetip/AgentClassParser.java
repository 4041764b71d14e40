/*
 * Scans the application's JAR files for top-level classes assignable to XmlRpcServiceAgent and
 * collects their fully qualified names. The constructor runs one scan over
 * JarFileParser.getPlatformJars(), and the list overload can scan more JARs into the same list.
 * Each candidate class is loaded through the current thread's context class loader, so only
 * classes visible to that loader can be found.
 */
package dorvizo.pi3000.framework.codetip;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.service.XmlRpcServiceAgent;
import dorvizo.pi3000.framework.utility.StringUtil;

public class AgentClassParser {
	
	/**
	 * Names accumulate across every scan, and nothing removes or de-duplicates them.
	 */
	private List<String> agentClassNames = new ArrayList<String>();
	
	public AgentClassParser(){
		
		this.parseAgentClass();
	}
	
	public void parseAgentClass(){
		JarFileParser parser = new JarFileParser();

		// 获得基础JAR文件
		File[] platformJars = parser.getPlatformJars();
		
		this.parseAgentClass(platformJars);
	}
	
	public void parseAgentClass(List<File> fs){
		// A null list fails here at fs.size().
		File[] jars = new File[fs.size()];
		this.parseAgentClass(fs.toArray(jars));
	}
	
	private void parseAgentClass(File[] platformJars){
		// getPlatformJars returns null when the lib directory cannot be listed.
		if (platformJars == null)
			return;
		
		for (File f : platformJars) {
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
				// Any "$" in the path marks a nested or anonymous class file, so only top-level
				// classes are considered.
				if (entry.getName().contains("$"))
					continue;

				// For example "a/b/Foo.class" becomes "a.b.Foo".
				String clsName = StringUtil.replace(entry.getName(), "/", ".");
				clsName = StringUtil.substringBefore(clsName, ".class");

				// These prefixes are skipped by name without loading; "org." excludes every org.*
				// package.
				if (clsName.startsWith("java."))
					continue;
				if (clsName.startsWith("com.sun."))
					continue;
				if (clsName.startsWith("javax."))
					continue;
				if (clsName.startsWith("sun."))
					continue;
				if (clsName.startsWith("org."))
					continue;
				if (clsName.startsWith("sunw."))
					continue;
				if (clsName.endsWith("CacheSynchronizer"))
					continue;

				try {
					@SuppressWarnings("rawtypes")
					Class clz = Thread.currentThread().getContextClassLoader().loadClass(clsName);
					if (XmlRpcServiceAgent.class.isAssignableFrom(clz)) {
						agentClassNames.add(clsName);
					}
					clz = null;

				} catch (Exception e) {
					// A failed load is logged and the scan moves on to the next entry.
					Platform.getPlatform().getLogger().warn("无法分析:" + clsName + ",异常原因:" + e.toString());

				} catch (NoClassDefFoundError e) {
					Platform.getPlatform().getLogger().warn("无法分析:" + clsName + ",错误原因:" + e.toString());
				}
			}

			try {
				zipFile.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Returns the internal list itself, so later scans change what callers already hold.
	 */
	public List<String> getAgentClassNames() {
		return agentClassNames;
	}

}
