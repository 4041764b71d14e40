/*
 * Contract for objects that expose a timestamp and compare it with another object's timestamp.
 */
package dorvizo.pi3000.framework.businessentity;

import java.sql.Timestamp;

/**
 * 带时间戳接口定义。<br>
 * <br>
 * 
 * 
 */
public interface ITimestampable {
	public Timestamp getTimestamp();

	public boolean isSameTimestamp(ITimestampable p_timestampable);
}
