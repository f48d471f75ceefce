// Stand-in for the chat service SDK: one chat event (its type and its data) handed to an EMEventListener.
package com.easemob;

public class EMNotifierEvent {

    /**
     * The event types the app registers for and handles.
     */
    public enum Event {
        /** data: the EMMessage that arrived */
        EventNewMessage,
        /** data: the List of EMMessage that arrived before the app was inited */
        EventOfflineMessage,
        /** data: the EMMessage that was delivered */
        EventDeliveryAck,
        /** data: the EMMessage that was read */
        EventReadAck,
    }

    private final Event event;
    private final Object data;

    public EMNotifierEvent(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
