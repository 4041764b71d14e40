/*
 * Applies synchronized UserToken additions and removals to TokenUtil's token cache and ignores any
 * other object type; updates are ignored.
 */
package dorvizo.pi3000.framework.cache;

import dorvizo.pi3000.framework.monitor.UserToken;
import dorvizo.pi3000.framework.utility.TokenUtil;

public class UserTokenSyncReceiver implements ICacheObjectReceiver {

	@Override
	public void objectAdded(Object pAddedObject) {
		if (pAddedObject instanceof UserToken) {
			UserToken token = (UserToken) pAddedObject;
			// Keyed by the token ID together with the user ID, the same pair that removal passes.
			TokenUtil.addTokeCache(token.getTokeID(), token.getUserID());
		}
	}

	@Override
	public void objectUpdated(Object pUpdatedObject) {
	}

	@Override
	public void objectRemoved(Object pRemovedObject) {
		if (pRemovedObject instanceof UserToken) {
			UserToken token = (UserToken) pRemovedObject;
			TokenUtil.removeCacheToken(token.getTokeID(), token.getUserID());
		}
	}

}
