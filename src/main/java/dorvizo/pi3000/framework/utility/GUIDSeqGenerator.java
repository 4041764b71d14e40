/*
 * Issues increasing 23-character identifiers from one shared instance. The synchronized newGUID
 * keeps the last millisecond and a per-millisecond counter, then formats them in UTC.
 */
package dorvizo.pi3000.framework.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 按时间顺序生成的标识：17位UTC时间前缀(yyyyMMddHHmmssSSS)加6位序号，在同一JVM内唯一且递增。
 */
public final class GUIDSeqGenerator {

	private static final GUIDSeqGenerator instance = new GUIDSeqGenerator();

	private static final int MAX_SEQ = 1000000;

	private long lastTime = 0;

	private int seq = 0;

	private GUIDSeqGenerator() {
	}

	/**
	 * 获取单例。
	 */
	public static GUIDSeqGenerator getInstance() {
		return instance;
	}

	/**
	 * 生成新的有序标识。
	 */
	public synchronized String newGUID() {
		long now = System.currentTimeMillis();
		// A later millisecond resets seq to 0. A repeated or earlier clock reading increments seq
		// instead, so two calls in one millisecond end in 000000 and 000001.
		if (now > lastTime) {
			lastTime = now;
			seq = 0;
		} else if (++seq >= MAX_SEQ) {
			// 同一毫秒内序号用尽（或系统时钟回拨）时借用下一毫秒，保证递增
			lastTime++;
			seq = 0;
		}
		// 使用UTC，避免夏令时切换时本地时间重复
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(lastTime))
				+ String.format("%06d", seq);
	}
}
