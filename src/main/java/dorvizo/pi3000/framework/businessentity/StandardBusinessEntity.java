/*
 * Standard entity base whose attributes live in subclasses behind abstract getters and setters.
 * The constructor writes a default into each attribute. equals compares all of them plus the ID,
 * and the ITimestampable methods treat the last modification time as the timestamp.
 */
package dorvizo.pi3000.framework.businessentity;

import java.sql.Timestamp;
import java.util.Date;

import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * 平台标准业务实体抽象基类<br>
 * 其中包含了名称、是否系统级别标记、显示索引、描述、注释、创建时间、最后变更时间、WellknownID等基本属性。<br>
 * 
 */
public abstract class StandardBusinessEntity extends IDBusinessEntity implements ITimestampable {
	public StandardBusinessEntity() {
		this("");
	}

	public StandardBusinessEntity(String p_id) {
		// Defaults go through subclass setters before the subclass's own field initializers run,
		// so an initializer on a backing field replaces the default written here.
		super(p_id);
		setName("新业务实体");
		setIsSystemFlag("F");
		setDisplayIndex(1);
		setDescription("");
		setNote("");
		setCreateTime(new Timestamp(new Date().getTime()));
		setLastModifyTime(new Timestamp(new Date().getTime()));
		setWellknownID("");
	}

	public abstract String getName();

	public abstract void setName(String p_name);

	public abstract String getIsSystemFlag();

	public abstract void setIsSystemFlag(String p_isSystemFlag);

	public abstract int getDisplayIndex();

	public abstract void setDisplayIndex(int p_displayIndex);

	public abstract String getDescription();

	public abstract void setDescription(String p_description);

	public abstract String getNote();

	public abstract void setNote(String p_note);

	public abstract Timestamp getCreateTime();

	public abstract void setCreateTime(Timestamp p_createTime);

	public abstract Timestamp getLastModifyTime();

	public abstract void setLastModifyTime(Timestamp p_lastModifyTime);

	public abstract String getWellknownID();

	public abstract void setWellknownID(String p_wellknownID);

	public boolean equals(Object p_businessEntity) {
		if (p_businessEntity instanceof StandardBusinessEntity) {
			StandardBusinessEntity be = (StandardBusinessEntity) p_businessEntity;

			// Creation and modification times are compared by calling equals on this object's
			// values, so both must be non-null here.
			return super.equals(be) && StringUtil.equals(getName(), be.getName())
					&& StringUtil.equals(getIsSystemFlag(), be.getIsSystemFlag())
					&& getDisplayIndex() == be.getDisplayIndex()
					&& StringUtil.equals(getDescription(), be.getDescription())
					&& StringUtil.equals(getNote(), be.getNote()) && getCreateTime().equals(be.getCreateTime())
					&& getLastModifyTime().equals(be.getLastModifyTime())
					&& StringUtil.equals(getWellknownID(), be.getWellknownID());
		}
		return false;
	}

	public boolean isSystem() {
		// Only the exact flag "T" counts as system. The default "F" and any other value, including
		// null, do not.
		return "T".equals(getIsSystemFlag());
	}

	/**
	 * 返回标准业务实体的时间戳。
	 */
	public Timestamp getTimestamp() {
		return getLastModifyTime();
	}

	/**
	 * 检测标准业务实体时间戳值是否相同。
	 */
	public boolean isSameTimestamp(ITimestampable p_businessEntity) {
		// Compares last modification times, so this object's value must be non-null.
		return this.getTimestamp().equals(p_businessEntity.getTimestamp());
	}
}
