/*
 * Keeps one SequenceCache per sequence name in a lazily created singleton. Names are upper-cased
 * before lookup, so "seq_a" and "SEQ_A" share one cache. Lookup and creation run under a lock on
 * the cache list. The value itself is drawn after that lock is released, relying on
 * SequenceCache's own synchronized methods.
 */
package dorvizo.pi3000.framework.data;

import java.util.ArrayList;

/**
 * 数据序列管理器。
 * 
 *
 */
public class SequenceManager {
	/**
	 * 序列缓存器列表。
	 */
	private ArrayList<SequenceCache> seqCacheList = new ArrayList<SequenceCache>();
	/**
	 * 静态成员变量
	 */
	private static SequenceManager singleton;

	/**
	 * 取数据序列管理器唯一实例。
	 * 
	 * @return 数据序列管理器唯一实例
	 */
	public static SequenceManager getSingleton() {
		if (singleton == null) { // 初始化对象
			singleton = new SequenceManager();
		}
		return singleton;
	}

	/**
	 * 私有构造器。
	 */
	private SequenceManager() {
		; // 空代码块
	}

	/**
	 * 取数据序列的下一个序号值。
	 * 
	 * @param p_seqName
	 *            序列名称
	 * @return 数据序列的下一个序号值
	 */
	public int getNextSeqValue(String p_seqName) {
		SequenceCache seqCache = null;

		p_seqName = p_seqName.toUpperCase(); // 转换为大写
		synchronized (seqCacheList) {
			for (SequenceCache scache : seqCacheList) { // 遍历数据序列列表
				if (scache.getSequenceName().equals(p_seqName)) {
					seqCache = scache;
					break;
				}
			}
			if (seqCache == null) { // 没有找到相应的值
				seqCache = new SequenceCache(p_seqName);
				seqCacheList.add(seqCache);
			}
		}
		return seqCache.getNextSequence();
	}

	/**
	 * 为指定的序列重新指定缓存数量。
	 * 
	 * @param p_seqName
	 *            序列名称
	 * @param p_cacheNumber
	 *            缓存数量
	 */
	public void setSequenceCache(String p_seqName, int p_cacheNumber) {
		SequenceCache seqCache = null;

		p_seqName = p_seqName.toUpperCase(); // 转换为大写
		synchronized (seqCacheList) {
			// A cache that already exists takes the new size and refetches at once, dropping its
			// unused values. An unknown name gets a new cache of that size.
			for (SequenceCache scache : seqCacheList) { // 遍历数据序列列表
				if (scache.getSequenceName().equals(p_seqName)) {
					seqCache = scache;
					seqCache.setSequenceNumber(p_cacheNumber);
					seqCache.refreshSeqenceValue();
					break;
				}
			}
			if (seqCache == null) { // 没有找到相应的值
				seqCache = new SequenceCache(p_seqName, p_cacheNumber);
				seqCacheList.add(seqCache);
			}
		}
	}
}
