package dorvizo.pi3000.framework.servlets;

/**
 * 服务运行状态统计（QUERYSERVICESTATIC命令的返回，XStream序列化）。
 */
public class ServiceStatic {
	/** 平台状态（PlatformState名称） */
	private String state;
	/** 处理器个数 */
	private int processors;
	/** 空闲内存（字节） */
	private long freeMem;
	/** 已分配内存（字节） */
	private long totalMem;
	/** 最大可用内存（字节） */
	private long maxMem;
	/** 服务级别 */
	private int level;

	/**
	 * @return 平台状态
	 */
	public String getState() {
		// The state is a PlatformState name held as plain text, so compare it as a string. Fields
		// travel by name through XStream, so renaming one changes the XML.
		return state;
	}

	/**
	 * @param p_state
	 *            平台状态
	 */
	public void setState(String p_state) {
		this.state = p_state;
	}

	/**
	 * @return 处理器个数
	 */
	public int getProcessors() {
		return processors;
	}

	/**
	 * @param p_processors
	 *            处理器个数
	 */
	public void setProcessors(int p_processors) {
		this.processors = p_processors;
	}

	/**
	 * @return 空闲内存（字节）
	 */
	public long getFreeMem() {
		// All memory values are in bytes: 536870912 is 512 MB.
		return freeMem;
	}

	/**
	 * @param p_freeMem
	 *            空闲内存（字节）
	 */
	public void setFreeMem(long p_freeMem) {
		this.freeMem = p_freeMem;
	}

	/**
	 * @return 已分配内存（字节）
	 */
	public long getTotalMem() {
		return totalMem;
	}

	/**
	 * @param p_totalMem
	 *            已分配内存（字节）
	 */
	public void setTotalMem(long p_totalMem) {
		this.totalMem = p_totalMem;
	}

	/**
	 * @return 最大可用内存（字节）
	 */
	public long getMaxMem() {
		return maxMem;
	}

	/**
	 * @param p_maxMem
	 *            最大可用内存（字节）
	 */
	public void setMaxMem(long p_maxMem) {
		this.maxMem = p_maxMem;
	}

	/**
	 * @return 服务级别
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * @param p_level
	 *            服务级别
	 */
	public void setLevel(int p_level) {
		this.level = p_level;
	}
}
