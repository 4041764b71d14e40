/*
 * Hands out values of one database sequence from a local batch. The constructor fetches
 * sequenceNumber values up front, and getNextSequence returns them in order, fetching a whole new
 * batch when the cursor reaches the end. The fetch query depends on the product name reported by
 * the data access service, which is created on first use and then kept. One query runs per value,
 * so a batch of 10 costs 10 round trips.
 */
package dorvizo.pi3000.framework.data;

import java.util.ArrayList;
import java.util.List;

import dorvizo.pi3000.framework.platform.Platform;

/**
 * 数据序列缓存器
 * 
 *
 */
public class SequenceCache {
	/**
	 * 数据访问服务
	 */
	private IDataAccessService dataAccessService;
	/**
	 * 获取数据访问服务
	 * 
	 * @return
	 */
	private IDataAccessService getDataAccessService() {
		if (dataAccessService == null) {
			dataAccessService = DataAccessServiceFactory.create();
		}
		return dataAccessService;
	}

	/**
	 * Batch size used by the one-argument constructor.
	 */
	private final int DEFAULT_SEQCACHE = 10; // 使用的缺省缓存数量

	private String sequenceName; // 序列名称
	private int sequenceNumber; // 缓存的数量
	/**
	 * Index of the next value to hand out; it equals sequenceValue.size() once the batch is used
	 * up.
	 */
	private int sequenceCurrent; // 缓存中当前的序号
	private List<Integer> sequenceValue; // 缓存的序号

	/**
	 * 构造器
	 * 
	 * @param p_seqName
	 *            序列名称
	 */
	public SequenceCache(String p_seqName) {
		setSequenceName(p_seqName);
		setSequenceNumber(DEFAULT_SEQCACHE);
		sequenceValue = getSequenceFromDataBase(sequenceName, sequenceNumber);
		sequenceCurrent = 0;
	}

	/**
	 * 构造器
	 * 
	 * @param p_seqName
	 *            序列名称
	 * @param p_cacheNumber
	 *            缓存的数量
	 */
	public SequenceCache(String p_seqName, int p_cacheNumber) {
		setSequenceName(p_seqName);
		setSequenceNumber(p_cacheNumber);
		sequenceValue = getSequenceFromDataBase(sequenceName, sequenceNumber);
		sequenceCurrent = 0;
	}

	/**
	 * 取序列的下一个序号值
	 * 
	 * @return 下一个序号值
	 */
	public synchronized int getNextSequence() {
		int value = 0;
		// When the cursor reaches the values held the batch is used up; with a size of 10, the 11th
		// call fetches values again.
		if (sequenceCurrent == sequenceValue.size()) {
			refreshSeqenceValue();
		}
		value = sequenceValue.get(sequenceCurrent);
		sequenceCurrent++;
		return value;
	}

	/**
	 * 更新缓存中的值
	 */
	public synchronized void refreshSeqenceValue() {
		// Any unused values are discarded. A refresh after 3 of 10 values were taken skips the
		// other 7 numbers of the sequence.
		sequenceValue = getSequenceFromDataBase(sequenceName, sequenceNumber);
		sequenceCurrent = 0;
	}

	/**
	 * 从数据中获取增长序号。
	 * 
	 * @param p_sequenceName
	 *            序列名称
	 * @param p_sequenceNumber
	 *            缓存数量
	 * @return
	 */
	private List<Integer> getSequenceFromDataBase(String p_sequenceName, int p_sequenceNumber) {
		List<Integer> seqs = new ArrayList<Integer>();
		String sql = null;
		// Each product name maps to its own query. DM shares Oracle's NEXTVAL FROM DUAL form,
		// while SQLSERVER and SYBASEIQ call a GetNextVal routine in the platform's model schema. A
		// name not listed leaves sql null.
		if (getDataAccessService().getDatabaseProductName().equals("ORACLE")
				|| getDataAccessService().getDatabaseProductName().equals("DM")) {
			sql = String.format("SELECT %1$s.NEXTVAL FROM DUAL", p_sequenceName);
		}
		if (getDataAccessService().getDatabaseProductName().equals("DB2")) {
			sql = String.format("SELECT NEXTVAL FOR %1$s FROM SYSIBM.SYSDUMMY1", p_sequenceName);
		}
		if (getDataAccessService().getDatabaseProductName().equals("SQLSERVER")) {
			sql = String.format("Declare @NextVal int;" + "Execute @NextVal = "
					+ Platform.getPlatform().getModelSchema() + ".GetNextVal @seqname='%s';"
					+ "select @NextVal", p_sequenceName);
		}
		if (getDataAccessService().getDatabaseProductName().equals("SYBASEIQ")) {
			sql = String.format("select " + Platform.getPlatform().getModelSchema()
					+ ".GetNextVal('%s',number(*))", p_sequenceName);
		}
		if (getDataAccessService().getDatabaseProductName().equals("KINGBASE")) {
			sql = String.format("SELECT NEXTVAL('%1$s') ", p_sequenceName);
		}
		// The same query runs p_sequenceNumber times, and each run reads row 0, column 0 as an
		// Integer. A count of 0 yields an empty list.
		for (int i = 0; i < p_sequenceNumber; i++) {

			DataTable result = getDataAccessService().executeQuery(sql);
			seqs.add((Integer) result.getRow(0).getValue(0));
		}
		return seqs;
	}

	/**
	 * 取序列名称
	 * 
	 * @return 序列名称
	 */
	public String getSequenceName() {
		return sequenceName;
	}

	/**
	 * 指定序列名称
	 * 
	 * @param p_sequenceName
	 *            序列名称
	 */
	public void setSequenceName(String p_sequenceName) {
		sequenceName = p_sequenceName;
	}

	/**
	 * 取缓存的数量
	 * 
	 * @return 缓存的数量
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * 设置缓存的数量
	 * 
	 * @param p_sequenceNumber
	 *            缓存的数量
	 */
	public void setSequenceNumber(int p_sequenceNumber) {
		// A new size takes effect only at the next fetch; the current batch is left as it is.
		this.sequenceNumber = p_sequenceNumber;
	}

}
