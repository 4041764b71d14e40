/*
 * File-system helpers that list one directory's files by extension, delete a tree depth-first, and
 * read a whole file as UTF-8. A missing directory yields an empty array or false, while I/O errors
 * become MWRuntimeException.
 */
package dorvizo.pi3000.framework.utility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorvizo.pi3000.framework.exception.MWRuntimeException;

/**
 * 文件工具类。
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * 列出目录下（不含子目录）指定扩展名的文件。
	 * @param p_dir 目录
	 * @param p_exts 扩展名（不含点，忽略大小写），null或空表示全部文件
	 * @return 文件的规范路径，按名称排序；目录不存在时返回空数组，不会返回null
	 */
	public static String[] listFiles(String p_dir, String[] p_exts) {
		if (p_dir == null) {
			return new String[0];
		}
		// File.listFiles returns null when the path is not a readable directory, hence the empty
		// array.
		File[] files = new File(p_dir).listFiles();
		if (files == null) {
			return new String[0];
		}
		// Sorting by abstract pathname, whose case sensitivity follows the platform, fixes the
		// output order before filtering.
		Arrays.sort(files);
		List<String> result = new ArrayList<String>();
		for (File f : files) {
			if (f.isFile() && hasExtension(f.getName(), p_exts)) {
				try {
					result.add(f.getCanonicalPath());
				} catch (IOException e) {
					throw new MWRuntimeException(String.format("获取文件[%1$s]的路径时发生异常。", f.getPath()), e);
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private static boolean hasExtension(String p_name, String[] p_exts) {
		if (p_exts == null || p_exts.length == 0) {
			return true;
		}
		for (String ext : p_exts) {
			// The dot is required: with ext "xml", "a.XML" matches but "axml" does not. Null
			// entries in p_exts are skipped.
			if (ext != null && p_name.toLowerCase().endsWith("." + ext.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 递归删除目录及其中的全部内容；也可删除单个文件。
	 * @return 是否已删除
	 */
	public static boolean deleteDir(File p_dir) {
		if (p_dir == null || !p_dir.exists()) {
			return false;
		}
		// 符号链接只删除链接本身，不进入其指向的目录
		if (p_dir.isDirectory() && !Files.isSymbolicLink(p_dir.toPath())) {
			File[] children = p_dir.listFiles();
			if (children != null) {
				for (File child : children) {
					// Children go first because File.delete fails on a non-empty directory. A
					// child that cannot be removed leaves the parent non-empty, so the final
					// delete returns false.
					deleteDir(child);
				}
			}
		}
		return p_dir.delete();
	}

	/**
	 * 以UTF-8读取整个文本文件。
	 * @throws MWRuntimeException 读取失败时
	 */
	public static String readFile(String p_path) {
		try {
			// The whole file is loaded into memory. A null p_path throws NullPointerException,
			// which this handler does not wrap.
			return new String(Files.readAllBytes(new File(p_path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new MWRuntimeException(String.format("读取文件[%1$s]时发生异常。", p_path), e);
		}
	}
}
