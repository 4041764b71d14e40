/*
 * Callback contract that MulticastEvent invokes with the sender and the event arguments.
 */
package dorvizo.pi3000.framework.event;

import java.util.EventListener;
import java.util.EventObject;

public interface IEventHandler extends EventListener {

    public void onFire(Object p_sender, EventObject p_args);
}
