/*
 * Concrete ID-and-name entity that also carries a lock flag, defaulting to "F", and a lock user
 * name. toString returns only the name, which may be null.
 */
package dorvizo.pi3000.framework.businessentity;

import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * 包含 ID，名称信息的业务实体对象
 */
@XmlRpcSerializable(alias = "framework.IDNameString")
public class IDNameStringBusinessEntity extends IDBusinessEntity {
	private static final long serialVersionUID = -3680642436639906227L;
	/**
	 * Has no initializer, so the empty ID written by the superclass constructor through setId
	 * survives construction. Giving this field an initializer would overwrite that value.
	 */
	private String id;
	private String name;

	// 用于标识对象是否被锁定
	private String isLocked = "F";

	private String lockUserName;

	public String getIsLocked() {
		return isLocked;
	}

	public void setIsLocked(String isLocked) {
		this.isLocked = isLocked;
	}

	public IDNameStringBusinessEntity() {
	}

	public IDNameStringBusinessEntity(String p_id, String p_name) {
		super();
		setId(p_id);
		setName(p_name);
	}

	public String getName() {
		return name;
	}

	public void setName(String p_name) {
		name = p_name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 返回名称。
	 */
	public String toString() {
		return name;
	}

	public String getLockUserName() {
		return lockUserName;
	}

	public void setLockUserName(String lockUserName) {
		this.lockUserName = lockUserName;
	}

}
