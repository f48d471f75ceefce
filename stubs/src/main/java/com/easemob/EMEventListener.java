// Stand-in for the chat service SDK: the listener a screen registers with EMChatManager for chat events.
package com.easemob;

public interface EMEventListener {

    /**
     * Called on the thread that delivers the event (the thread of EMChatManager.receiveMessage or
     * EMChat.setAppInited).
     */
    void onEvent(EMNotifierEvent event);
}
