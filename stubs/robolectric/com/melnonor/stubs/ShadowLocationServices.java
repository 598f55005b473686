/*
 * Stand-in for Google Play services behind LocationServices: every geofencing client is the one
 * GeofencingStandIn of the device. fire() sends a transition to the fences' PendingIntent with the
 * extras that GeofencingEvent.fromIntent reads, as the service does.
 */
package com.melnonor.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    private static GeofencingStandIn device;

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        if (device == null) {
            device = new GeofencingStandIn(context);
        }
        return device;
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Activity activity) {
        return getGeofencingClient((Context) activity);
    }

    /** The device's fences, or null before the app asked for a client. */
    public static GeofencingStandIn device() {
        return device;
    }

    /** Sends the transition to the PendingIntent of each of the given fences that is monitored. */
    public static void fire(Context context, int transition, String... ids) throws PendingIntent.CanceledException {
        Map<PendingIntent, ArrayList<byte[]>> triggered = new LinkedHashMap<>();
        for (String id : ids) {
            if (device != null && device.fences.containsKey(id)) {
                triggered.computeIfAbsent(device.intents.get(id), k -> new ArrayList<>())
                        .add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) device.fences.get(id)));
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<byte[]>> entry : triggered.entrySet()) {
            Intent event = new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", entry.getValue());
            entry.getKey().send(context, 0, event);
        }
    }

    /** Forgets the device's fences; Robolectric runs no resetter of a custom shadow. */
    public static void reset() {
        device = null;
    }
}
