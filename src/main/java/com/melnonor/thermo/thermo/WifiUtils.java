/*
 * Pins this app process's network traffic to a connected Wi-Fi network and later releases that
 * pin, picking the platform call by API level. bindToWifi scans all networks and binds to the
 * first connected Wi-Fi one, while unbindToWifi clears any binding by passing null. Both do
 * nothing before Lollipop and return true whenever they return, so the result never tells a caller
 * whether a binding happened. Call unbindToWifi after bindToWifi to restore default routing.
 */
package com.melnonor.thermo.thermo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

public final class WifiUtils {

    private static final String TAG = "WifiUtils";

    public static boolean bindToWifi(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final Network networks[] = connectivityManager.getAllNetworks();
        // The break below stops at the first match, so with several connected Wi-Fi networks the
        // earliest in getAllNetworks order wins; with none, nothing is bound.
        for (final Network network : networks) {
            final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            // Networks whose info is null are skipped.
            if (networkInfo == null) {
                continue;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                    networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                final WifiManager wifiManager =
                        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // The SSID is only logged; it falls back to an empty string when there is no
                // connection info.
                final String ssid = (wifiInfo != null) ? wifiInfo.getSSID() : "";
                // Below M the static setProcessDefaultNetwork is used; M and above use the
                // instance method bindProcessToNetwork.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    try {
                        Log.w(TAG, "bindToWifi setProcessDefaultNetwork network " + ssid);
                        // An IllegalStateException is swallowed, so a failed bind still returns
                        // true.
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    } catch (IllegalStateException e) {
                        // Do nothing
                    }
                } else {
                    Log.w(TAG, "bindToWifi bindProcessToNetwork network " + ssid);
                    connectivityManager.bindProcessToNetwork(network);
                }
                break;
            }
        }
        return true;
    }

    public static boolean unbindToWifi(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                Log.w(TAG, "unbindToWifi setProcessDefaultNetwork");
                // Null clears the process binding, so traffic goes back to the system default
                // network.
                ConnectivityManager.setProcessDefaultNetwork(null);
            } catch (IllegalStateException e) {
                // Do nothing
            }
        } else {
            Log.w(TAG, "unbindToWifi bindProcessToNetwork");
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .bindProcessToNetwork(null);
        }
        return true;
    }
}
