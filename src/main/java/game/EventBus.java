/*
 * Keeps one static list of Entity listeners, shared by all callers, and hands Params events to
 * each listener whose hasFlag accepts the event type. broadcast wraps a bare type in a new Params,
 * dispatch forwards the caller's object, and sendTo bypasses the list and filter.
 */
package game;

import java.util.Vector;

public final class EventBus {
    private static Vector listeners = new Vector(10, 5);

    public static final void broadcast(int eventType) {
        Params params = new Params(1);
        params.type = eventType;
        for (int i = 0; i < listeners.size(); i++) {
            Entity entity;
            if ((entity = (Entity) listeners.elementAt(i)).hasFlag(eventType)) {
                entity.handle(params);
            }
        }
    }

    public static final void dispatch(Params event) {
        int eventType = event.type;
        for (int i = 0; i < listeners.size(); i++) {
            Entity entity;
            if ((entity = (Entity) listeners.elementAt(i)).hasFlag(eventType)) {
                entity.handle(event);
            }
        }
    }

    public static final void sendTo(Params event, Entity entity) {
        entity.handle(event);
    }

    // 添加监听器，独一无二
    public static final void addListener(Entity entity) {
        // The indexOf check keeps each entity in the list once, so a listener gets one call per
        // event even if it is added twice.
        if (listeners.indexOf(entity) < 0) {
            listeners.addElement(entity);
        }
    }

    // 移除监听器
    public static final void removeListener(Entity entity) {
        listeners.removeElement(entity);
    }

    // 清空所有监听器
    public static final void clearListeners() {
        listeners.removeAllElements();
    }
}
