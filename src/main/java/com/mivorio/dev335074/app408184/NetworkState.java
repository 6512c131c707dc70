package com.mivorio.dev335074.app408184;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read from the system's ConnectivityManager.
 */
public final class NetworkState {
    /** True when there is an active network and it is connected. */
    public static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) MivorioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
