/*
 * Binds the app process's network traffic to a connected Wi-Fi network, or removes that binding.
 * bindToWifi looks through all known networks and binds to the first one that is Wi-Fi and
 * connected, logging its SSID. unbindToWifi clears the binding. Both methods return true in every
 * case.
 */
package com.melnonor.thermo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Collection of utilities to bind the app process to the Wifi network
 **/
public final class WifiUtils {

    private static final String TAG = "WifiUtils";

    /**
     * Find the Wifi network and bind the system to it
     * All app traffic will be routed through this network
     **/
    public static boolean bindToWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The loop ends at the first connected Wi-Fi match, so only that network gets bound.
        Network networks[] = connectivityManager.getAllNetworks();
        for (Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if(networkInfo != null &&
               networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
               networkInfo.getState() == NetworkInfo.State.CONNECTED) {

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // If getConnectionInfo returns null, an empty SSID is logged instead.
                Log.w(TAG, "bindToWifi bindProcessToNetwork network " + (wifiInfo != null ? wifiInfo.getSSID() : ""));
                connectivityManager.bindProcessToNetwork(network);
                break;
            }
        }
        // Returns true even when no connected Wi-Fi network was found and nothing was bound.
        return true;
    }

    public static boolean unbindToWifi(Context context) {
        ConnectivityManager connectivityManager;
        Log.w(TAG, "unbindToWifi bindProcessToNetwork");
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null removes the process binding, so traffic goes back to the system's default
        // network.
        connectivityManager.bindProcessToNetwork(null);
        return true;
    }
}
