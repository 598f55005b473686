/*
 * Stand-in for Qt's native library behind GeofenceService's native methods: each one only logs
 * its name and arguments under the tag QtNative.
 */
package com.melnonor.stubs;

import android.util.Log;

import com.melnonor.thermo.GeofenceService;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(GeofenceService.class)
public class ShadowGeofenceService extends ShadowService {
    private static final String TAG = "QtNative";

    @Implementation
    protected static void geofenceTransition(String transition, Object[] idlist) {
        Log.i(TAG, "geofenceTransition " + transition + " " + Arrays.toString(idlist));
    }

    @Implementation
    protected static void geofenceSync() {
        Log.i(TAG, "geofenceSync");
    }

    @Implementation
    protected static void geofenceResult(boolean result) {
        Log.i(TAG, "geofenceResult " + result);
    }
}
