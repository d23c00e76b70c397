/*
 * Keeps the chat connection state in step with Smack's connection lifecycle: each callback writes
 * the shared `ServerConnection.getInstance().state` and posts a `ChatPageRef` event so that
 * subscribers can react. The callbacks run in a fixed sequence. `connected` starts `login()`, and
 * the later `authenticated` callback attaches the owning service, sets up pinging, sends online
 * presence and flushes queued output. Closing and reconnection callbacks post a second argument of
 * 0, 1 or 2. The value 2 is used only when the error message contains a stream conflict, and in
 * that case automatic reconnection is also switched off.
 */
package com.altavel.dating.bbw.wink.chat;

import android.util.Log;

import com.altavel.dating.bbw.wink.data.ChatPageRef;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ping.PingFailedListener;

public class ChatConnectionListener implements org.jivesoftware.smack.ConnectionListener {

    /**
     * Held weakly so that this listener does not keep the service alive; `authenticated` attaches
     * it only if it has not been collected.
     */
    private WeakReference<ChatService> owner;

    /**
     * When a ping fails, the connection is torn down and reopened through the singleton, so a dead
     * link is rebuilt instead of left waiting.
     */
    private PingFailedListener pingFailedListener = () -> {
        ServerConnection.getInstance().disconnect();
        ServerConnection.getInstance().openConnection();
    };

    ChatConnectionListener(ChatService service) {
        owner = new WeakReference<>(service);
    }

    private void pingServer() {
        // Sets Smack's automatic ping interval to 10 seconds and sends one immediate ping that
        // waits up to 10000 ms. If that ping throws, the error is only logged, and the failure
        // listener is registered either way.
        org.jivesoftware.smackx.ping.PingManager pingManager = org.jivesoftware.smackx.ping.PingManager.getInstanceFor(ServerConnection.getInstance().getConnection());
        pingManager.setPingInterval(10);
        try {
            pingManager.pingMyServer(true, 10000L);
        } catch (Exception e) {
            Log.e(ChatConnectionListener.class.getSimpleName(), "XMPP server is not connected, can not ping.");
        }
        pingManager.registerPingFailedListener(pingFailedListener);
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        Log.i(ChatConnectionListener.class.getSimpleName(), "IM connection is authenticated.");
        // The chained assignment writes the shared state and keeps a local copy for the event
        // posted below.
        ServerConnection.ConnectionState state = ServerConnection.getInstance().state = ServerConnection.ConnectionState.AUTHENTICATED;

        if (owner != null && owner.get() != null) owner.get().attach();

        //ping
        pingServer();

        //presence
        ServerConnection.getInstance().sendOnlinePresence();

        // Posted after presence is sent and before any queued output is flushed.
        EventBus.getDefault().post(new ChatPageRef(state, 0));

        //check queue
        ServerConnection.getInstance().flushQueue();
    }

    @Override
    public void connected(XMPPConnection connection) {
        Log.i(ChatConnectionListener.class.getSimpleName(), "IM connection is connected.");
        ServerConnection.ConnectionState state = ServerConnection.getInstance().state = ServerConnection.ConnectionState.CONNECTED;

        EventBus.getDefault().post(new ChatPageRef(state, 0));
        // Only starts login; the rest of the setup continues in `authenticated` once the server
        // accepts it.
        ServerConnection.getInstance().login();
    }

    @Override
    public void connectionClosed() {
        Log.i(ChatConnectionListener.class.getSimpleName(), "IM connection is closed.");
        ServerConnection.ConnectionState state = ServerConnection.getInstance().state = ServerConnection.ConnectionState.DISCONNECTED;
        EventBus.getDefault().post(new ChatPageRef(state, 0));
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        Log.i(ChatConnectionListener.class.getSimpleName(), "IM connection closed on error: " + e.getMessage());
        ServerConnection.ConnectionState state = ServerConnection.getInstance().state = ServerConnection.ConnectionState.DISCONNECTED;

        boolean isLoggedOut = false;
        // `isEmptyValue` is checked first so that `contains` is never called on a missing message.
        if (!AppHelper.isEmptyValue(e.getMessage()) && e.getMessage().contains("stream:error (conflict)")) {
            isLoggedOut = true;
        }

        if (isLoggedOut) {
            //disable auto reconnect
            ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(ServerConnection.getInstance().getConnection());
            // Without this, Smack would keep reconnecting and the two sessions could keep
            // displacing each other.
            reconnectionManager.disableAutomaticReconnection();
        }

        // Gives 2 for the conflict case and 1 for any other error, such as a network drop.
        EventBus.getDefault().post(new ChatPageRef(state, isLoggedOut ? 2 : 1));
    }

    @Override
    public void reconnectingIn(int i) {

    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.i(ChatConnectionListener.class.getSimpleName(), "IM connection reconnect failed.");
        ServerConnection.ConnectionState state = ServerConnection.getInstance().state = ServerConnection.ConnectionState.DISCONNECTED;

        // Uses the same code 1 as a non-conflict error, so subscribers handle both cases alike.
        EventBus.getDefault().post(new ChatPageRef(state, 1));
    }

    @Override
    public void reconnectionSuccessful() {
        Log.i(ChatConnectionListener.class.getSimpleName(), "IM connection reconnect successfully.");
        ServerConnection.ConnectionState state = ServerConnection.getInstance().state = ServerConnection.ConnectionState.CONNECTED;

        EventBus.getDefault().post(new ChatPageRef(state, 1));
        // A restored socket is not yet authenticated, so login runs again, just as after a first
        // connect.
        ServerConnection.getInstance().login();

    }
}
