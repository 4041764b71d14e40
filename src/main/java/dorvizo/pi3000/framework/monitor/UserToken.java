/*
 * Serializable pair of token ID and user ID that MonitorService hands to the cache synchronizer
 * when adding or removing tokens in cluster mode.
 */
package dorvizo.pi3000.framework.monitor;

import java.io.Serializable;

public class UserToken implements Serializable{
	
	private static final long serialVersionUID = 6050556797566206923L;
	
	private String  userID;
	private String tokeID;
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getTokeID() {
		return tokeID;
	}
	public void setTokeID(String tokeID) {
		this.tokeID = tokeID;
	}


}
