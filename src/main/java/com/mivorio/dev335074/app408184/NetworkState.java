package com.mivorio.dev335074.app408184;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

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

    /** True when Wi-Fi is switched on. */
    public static boolean isWifiEnabled() {
        WifiManager manager = (WifiManager) MivorioApplication.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager != null && manager.isWifiEnabled();
    }

    /** True when the device has a mobile data network it can use. */
    public static boolean isMobileEnabled() {
        ConnectivityManager manager =
                (ConnectivityManager) MivorioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isAvailable();
    }
}
