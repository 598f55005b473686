/*
 * Stand-in for Qt's native library behind BleAdv's native methods: each one only logs its name
 * and arguments under the tag QtNative.
 */
package com.melnonor.stubs;

import android.util.Log;

import com.melnonor.thermo.BleAdv;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Prints array arguments with Arrays.toString ("[g1, g2]"), as the tests compare. It shares the
 * QtNative tag with ShadowGeofenceService, so both classes' calls appear in one ordered log.
 */
@Implements(BleAdv.class)
public class ShadowBleAdv extends ShadowActivity {
    private static final String TAG = "QtNative";

    @Implementation
    protected static void rangeNotify(Object[] msg) {
        Log.i(TAG, "rangeNotify " + Arrays.toString(msg));
    }

    @Implementation
    protected static void callNetworkChanged(String message) {
        Log.i(TAG, "callNetworkChanged " + message);
    }

    @Implementation
    protected static void callAddedList(boolean result, Object[] msg) {
        Log.i(TAG, "callAddedList " + result + " " + Arrays.toString(msg));
    }

    @Implementation
    protected static void callRemoved(boolean result, Object[] msg) {
        Log.i(TAG, "callRemoved " + result + " " + Arrays.toString(msg));
    }

    @Implementation
    protected static void callNativeEnter() {
        Log.i(TAG, "callNativeEnter");
    }

    @Implementation
    protected static void callNativeExit() {
        Log.i(TAG, "callNativeExit");
    }

    @Implementation
    protected static void callNativeDwell() {
        Log.i(TAG, "callNativeDwell");
    }

    @Implementation
    protected static void downloadNewApp() {
        Log.i(TAG, "downloadNewApp");
    }

    @Implementation
    protected static void cancelNewAppMessage() {
        Log.i(TAG, "cancelNewAppMessage");
    }

    @Implementation
    protected static void rememberFlagChange(boolean mode) {
        Log.i(TAG, "rememberFlagChange " + mode);
    }
}
