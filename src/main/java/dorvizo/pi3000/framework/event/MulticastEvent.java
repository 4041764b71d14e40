/*
 * Keeps an ordered list of IEventHandler callbacks and calls each one with a sender and an
 * EventObject when fired, either in the order they were added or in reverse. Handlers are removed
 * by reference identity. The one-argument fire passes the sender fixed at construction. The list
 * is a plain ArrayList with no locking. Handlers must not be added or removed from inside
 * fire(Object, EventObject), because its enhanced for loop iterates that same list and the
 * iterator can throw ConcurrentModificationException.
 */
package dorvizo.pi3000.framework.event;

import java.util.ArrayList;
import java.util.EventObject;

public class MulticastEvent {

    /**
     * Duplicates are allowed, so a handler added twice runs twice on each fire.
     */
    private ArrayList<IEventHandler> eventHandlers = new ArrayList<IEventHandler>();

    /**
     * Null unless set through the one-argument constructor; fire(EventObject) passes it as the
     * sender.
     */
    private Object defaultSender = null;

    public MulticastEvent() {

    }

    /**
     * 构造函数。具体参考{@link #MulticastEvent()}
     *
     * @param p_defaultSender
     *            默认的触发事件的对象
     */
    public MulticastEvent(Object p_defaultSender) {
        this();
        this.defaultSender = p_defaultSender;
    }

    /**
     * 添加一个事件处理对象到当前事件对象上。针对当前事件对象触发事件后，事件处理对象将会被调用。事件处理对象的顺序默认是其被添加到事件对象的顺序
     *
     * @param p_eventHandler
     */
    public void addHandler(IEventHandler p_eventHandler) {
        this.eventHandlers.add(p_eventHandler);
    }

    /**
     * 从当前事件对象上删除相应的事件处理对象。针对当前事件对象触发事件后，相应的事件处理对象不再被执行
     *
     * @param p_eventHandler
     */
    public void removeHandler(IEventHandler p_eventHandler) {
        // Compares with == rather than equals and removes only the first match, so a handler added
        // twice needs two calls; a handler that is absent is ignored.
        for (int i = 0; i < this.eventHandlers.size(); i++) {
            if (this.eventHandlers.get(i) == p_eventHandler) {
                this.eventHandlers.remove(i);
                return;
            }
        }
    }

    /**
     * 从当前事件对象上清除所有事件处理对象。针对当前事件对象触发事件后，事件对象将不会执行任何事件处理
     */
    public void clearHandler() {
        this.eventHandlers.clear();
    }

    /**
     * 触发当前事件。顺序执行所有事件处理对象
     *
     * @param p_sender
     *            触发事件的对象
     * @param p_args
     *            事件参数
     */
    public void fire(Object p_sender, EventObject p_args) {
        for (IEventHandler eventHandler : this.eventHandlers) {
            eventHandler.onFire(p_sender, p_args);
        }
    }

    /**
     * 触发当前事件。逆序执行所有事件处理对象
     *
     * @param p_sender
     *            触发事件的对象
     * @param p_args
     *            事件参数
     */
    public void fireReversely(Object p_sender, EventObject p_args) {
        // Walks indexes from last to first, so the most recently added handler runs first.
        for (int i = this.eventHandlers.size() - 1; i >= 0; i--) {
            this.eventHandlers.get(i).onFire(p_sender, p_args);
        }
    }

    /**
     * 触发当前事件。顺序执行所有事件处理对象。此时，会以{@link #defaultSender}的值作为触发事件的对象
     *
     * @param p_args
     *            事件参数
     */
    public void fire(EventObject p_args) {
        this.fire(this.defaultSender, p_args);
    }
}
