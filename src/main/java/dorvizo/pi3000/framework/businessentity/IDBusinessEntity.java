/*
 * Base for entities identified by a string ID. equals, hashCode and isSame compare getId() only,
 * and the no-argument constructor sets the ID to an empty string through the subclass's setId.
 */
package dorvizo.pi3000.framework.businessentity;

/**
 * 带ID字符串属性的业务实体抽象基类<br>
 * 
 */
public abstract class IDBusinessEntity extends BusinessEntity {
	public IDBusinessEntity() {
		this("");
	}

	public IDBusinessEntity(String p_id) {
		setId(p_id);
	}

	public abstract String getId();

	public abstract void setId(String p_id);

	/**
	 * 按ID判断两个业务实体是否相等。
	 */
	public boolean equals(Object p_businessEntity) {
		if (p_businessEntity instanceof IDBusinessEntity) {
			return getId().equals(((IDBusinessEntity) p_businessEntity).getId());
		}
		return false;
	}

	/**
	 * 按ID计算哈希值，与equals一致。
	 */
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}

	public boolean isSame(BusinessEntity p_businessEntity) {
		// Casts without a type check, so an argument that is not an IDBusinessEntity throws
		// ClassCastException.
		return getId().equals(((IDBusinessEntity) p_businessEntity).getId());
	}
}
