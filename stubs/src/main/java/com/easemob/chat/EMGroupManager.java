// Stand-in for the chat service SDK: the group manager; keeps the group listeners (this stand-in service
// reports no group changes to them).
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroupManager {

    private static EMGroupManager instance;

    private final List<GroupChangeListener> groupChangeListeners = new ArrayList<GroupChangeListener>();

    /** The manager of the service session that EMChat.init started. */
    public static synchronized EMGroupManager getInstance() {
        return instance;
    }

    /** A fresh manager for a fresh service session (EMChat.init). */
    static synchronized void reset() {
        instance = new EMGroupManager();
    }

    public synchronized void addGroupChangeListener(GroupChangeListener listener) {
        groupChangeListeners.add(listener);
    }

    public synchronized void removeGroupChangeListener(GroupChangeListener listener) {
        groupChangeListeners.remove(listener);
    }
}
