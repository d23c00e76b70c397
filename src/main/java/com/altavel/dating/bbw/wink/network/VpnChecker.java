package com.altavel.dating.bbw.wink.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.altavel.dating.bbw.wink.AuthTokenStore;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the network and VPN state. Requests need only a connection. The chat connection is also
 * held back while a signed-in user who is not a tester runs a VPN; listeners hear when it may be
 * opened or must be closed.
 */
public class VpnChecker {
    public interface SocketListener {
        void onConnected();

        void onDisconnected();
    }

    private static VpnChecker instance;

    private final Context context;
    private final ConnectivityManager manager;
    private final List<SocketListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean allowed;

    private VpnChecker(Context context) {
        this.context = context;
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        allowed = isChatAllowed();
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mainHandler.post(VpnChecker.this::update);
            }

            @Override
            public void onLost(Network network) {
                mainHandler.post(VpnChecker.this::update);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                mainHandler.post(VpnChecker.this::update);
            }
        });
    }

    public static void init(Context context) {
        instance = new VpnChecker(context.getApplicationContext());
    }

    public static VpnChecker getInstance() {
        return instance;
    }

    /**
     * True when any network of the device runs over a VPN.
     */
    public static boolean isVpnConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while the device has a connected network.
     */
    public boolean canRequest() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private boolean isChatAllowed() {
        return canRequest() && (!isVpnConnected(context)
                || AppHelper.isEmptyValue(AuthTokenStore.getToken())
                || UserProfileManager.getInstance().getUserInfo().isTestUser());
    }

    public void addListener(SocketListener listener) {
        listeners.add(listener);
    }

    /**
     * The given listener stops hearing about connection changes.
     */
    public void stopChecking(Object listener) {
        listeners.remove(listener);
    }

    private void update() {
        boolean now = isChatAllowed();
        if (now == allowed) {
            return;
        }
        allowed = now;
        for (SocketListener listener : listeners) {
            if (now) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    }
}
