/*
 * Accepts only regular files whose name starts with "pi3000" and ends with ".jar"; directories are
 * rejected even if their names match.
 */
package dorvizo.pi3000.framework.codetip;

import java.io.File;
import java.io.FileFilter;

/**
 * 平台JAR文件过滤器：只接受平台自身的JAR文件（文件名以pi3000开头、扩展名为.jar）。
 */
public class PlatformJarFilter implements FileFilter {

	/**
	 * @param p_file
	 *            待判断的文件
	 * @return 是文件且文件名以pi3000开头、以.jar结尾时返回true
	 */
	@Override
	public boolean accept(File p_file) {
		// Matching is case-sensitive, so a file named "PI3000-core.JAR" is rejected.
		return p_file.isFile() && p_file.getName().startsWith("pi3000") && p_file.getName().endsWith(".jar");
	}
}
