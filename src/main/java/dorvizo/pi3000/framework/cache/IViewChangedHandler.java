package dorvizo.pi3000.framework.cache;

import org.jgroups.View;

/**
 * CacheSynchronizer calls it with the channel's current view when group membership changes.
 */
public interface IViewChangedHandler 
{
	void viewChanged(View p_view);
}
