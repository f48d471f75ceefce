// Stand-in for the chat service SDK: the group manager; keeps the group listeners and tells them what the service reports.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroupManager {

    private static EMGroupManager instance;

    private final List<GroupChangeListener> groupChangeListeners = new ArrayList<GroupChangeListener>();

    public static synchronized EMGroupManager getInstance() {
        if (instance == null) {
            instance = new EMGroupManager();
        }
        return instance;
    }

    /** A fresh manager for a fresh service session (EMChat.init). */
    static synchronized void reset() {
        instance = new EMGroupManager();
    }

    public synchronized void addGroupChangeListener(GroupChangeListener listener) {
        groupChangeListeners.add(listener);
    }

    /**
     * Stands for the chat service reporting that the current user was removed from a group: every
     * group listener's onUserRemoved is called on the caller's thread.
     */
    public void userRemoved(String groupId, String groupName) {
        List<GroupChangeListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<GroupChangeListener>(groupChangeListeners);
        }
        for (GroupChangeListener listener : listeners) {
            listener.onUserRemoved(groupId, groupName);
        }
    }
}
