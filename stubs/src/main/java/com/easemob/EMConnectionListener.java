// Stand-in for the chat service SDK: the listener told when the connection to the chat service comes and goes.
package com.easemob;

public interface EMConnectionListener {

    /** The user is logged in to the chat service. */
    void onConnected();

    /**
     * The connection is lost. error: -1023 the account was removed, -1014 the account logged in on
     * another device, anything else a network or server failure.
     */
    void onDisconnected(int error);
}
