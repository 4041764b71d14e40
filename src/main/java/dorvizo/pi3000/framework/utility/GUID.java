/*
 * Returns a random UUID string, upper-cased and 36 characters long with hyphens, with no ordering
 * between values.
 */
package dorvizo.pi3000.framework.utility;

import java.util.UUID;

/**
 * 全局唯一标识生成工具。
 */
public final class GUID {

	private GUID() {
	}

	/**
	 * 生成新的GUID：大写的随机UUID，形如"0D3C0ACD-C95B-42DA-A5DE-70F019DAB52B"，可用作文件名。
	 */
	public static String newGUID() {
		return UUID.randomUUID().toString().toUpperCase();
	}
}
