// Stand-in for the chat service SDK: the chat manager, a working in-memory chat service. It keeps the
// logged-in user, the conversations (by user name or group id) with their unread counts, the chat
// options and the listeners. receiveMessage stands for the service delivering a message.
package com.easemob.chat;

import android.content.Context;

import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMChatManager {

    private static EMChatManager instance;

    private final EMNotifier notifier;
    private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
    private final Map<EMEventListener, Set<EMNotifierEvent.Event>> eventListeners =
            new LinkedHashMap<EMEventListener, Set<EMNotifierEvent.Event>>();
    private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
    /** Messages that arrived before EMChat.setAppInited. */
    private final List<EMMessage> heldMessages = new ArrayList<EMMessage>();
    private EMChatOptions chatOptions = new EMChatOptions();
    private String currentUser;
    private String currentUserNick;

    private EMChatManager(Context appContext) {
        notifier = new EMNotifier(appContext);
    }

    /** The manager of the service session that EMChat.init started. */
    public static synchronized EMChatManager getInstance() {
        return instance;
    }

    /** A fresh manager for a fresh service session (EMChat.init). */
    static synchronized void reset(Context appContext) {
        instance = new EMChatManager(appContext);
    }

    /**
     * Logs the user in and tells the connection listeners. The stand-in keeps no accounts, so any
     * password is accepted. Another user's conversations are dropped.
     */
    public void login(String username, String password) {
        List<EMConnectionListener> listeners;
        synchronized (this) {
            if (!username.equals(currentUser)) {
                conversations.clear();
                heldMessages.clear();
            }
            currentUser = username;
            listeners = new ArrayList<EMConnectionListener>(connectionListeners);
        }
        for (EMConnectionListener listener : listeners) {
            listener.onConnected();
        }
    }

    /** Logs the user out: the user's conversations and the status-bar notification go. */
    public synchronized void logout() {
        currentUser = null;
        conversations.clear();
        heldMessages.clear();
        notifier.reset();
    }

    /** The logged-in user's name, or null. */
    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public synchronized void updateCurrentUserNick(String nick) {
        currentUserNick = nick;
    }

    public synchronized void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public synchronized void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** The listener gets the events of these types only; registering again replaces the types. */
    public synchronized void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] types) {
        Set<EMNotifierEvent.Event> set = EnumSet.noneOf(EMNotifierEvent.Event.class);
        set.addAll(Arrays.asList(types));
        eventListeners.put(listener, set);
    }

    public synchronized void unregisterEventListener(EMEventListener listener) {
        eventListeners.remove(listener);
    }

    /** The conversation with this user (or group); an empty one if there is none yet. Never null. */
    public synchronized EMConversation getConversation(String username) {
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation();
            conversations.put(username, conversation);
        }
        return conversation;
    }

    public synchronized EMChatOptions getChatOptions() {
        return chatOptions;
    }

    public synchronized void setChatOptions(EMChatOptions options) {
        chatOptions = options;
    }

    /** The app's screen is in front again: the status-bar notification for new messages goes. */
    public void activityResumed() {
        notifier.reset();
    }

    public EMNotifier getNotifier() {
        return notifier;
    }

    /**
     * Stands for the chat service delivering a message to the logged-in user. The message joins
     * its conversation (the sender's, or the group's for a group message) as the last message and
     * adds one to its unread count. Then, on the caller's thread: before EMChat.setAppInited it is
     * held for the offline event; otherwise every listener registered for EventNewMessage gets an
     * EventNewMessage event with the message as data, and when no listener is registered for it
     * the message is shown as a status-bar notification.
     */
    public void receiveMessage(EMMessage message) {
        List<EMEventListener> listeners;
        synchronized (this) {
            getConversation(message.conversationId()).addReceived(message);
            if (!EMChat.getInstance().isAppInited()) {
                heldMessages.add(message);
                return;
            }
            listeners = listenersFor(EMNotifierEvent.Event.EventNewMessage);
        }
        if (listeners.isEmpty()) {
            notifier.showNotification(message);
            return;
        }
        EMNotifierEvent event = new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message);
        for (EMEventListener listener : listeners) {
            listener.onEvent(event);
        }
    }

    /** Hands the held messages, as a List, to the listeners registered for EventOfflineMessage. */
    void deliverHeldMessages() {
        List<EMMessage> held;
        List<EMEventListener> listeners;
        synchronized (this) {
            if (heldMessages.isEmpty()) {
                return;
            }
            held = new ArrayList<EMMessage>(heldMessages);
            heldMessages.clear();
            listeners = listenersFor(EMNotifierEvent.Event.EventOfflineMessage);
        }
        EMNotifierEvent event = new EMNotifierEvent(EMNotifierEvent.Event.EventOfflineMessage, held);
        for (EMEventListener listener : listeners) {
            listener.onEvent(event);
        }
    }

    private List<EMEventListener> listenersFor(EMNotifierEvent.Event type) {
        List<EMEventListener> result = new ArrayList<EMEventListener>();
        for (Map.Entry<EMEventListener, Set<EMNotifierEvent.Event>> entry : eventListeners.entrySet()) {
            if (entry.getValue().contains(type)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
