/*
 * Stand-in for Google Play services' geofencing on the device, which is not here. It keeps the
 * fences that the app adds with their PendingIntent, removes them by id, and refuses to add any
 * while the app lacks ACCESS_FINE_LOCATION, as the service does. ShadowLocationServices hands it
 * out and fires its transitions.
 */
package com.melnonor.stubs;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingStandIn implements GeofencingClient {
    private final Context context;
    final Map<String, Geofence> fences = new LinkedHashMap<>();
    final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    GeofencingStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The fences being monitored, by request id. */
    public Map<String, Geofence> getFences() {
        return fences;
    }

    @Override
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
        }
        for (Geofence fence : request.getGeofences()) {
            fences.put(fence.getRequestId(), fence);
            intents.put(fence.getRequestId(), pendingIntent);
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> removeGeofences(List<String> requestIds) {
        for (String id : requestIds) {
            fences.remove(id);
            intents.remove(id);
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        fences.keySet().removeIf(id -> pendingIntent.equals(intents.get(id)));
        intents.values().removeIf(pendingIntent::equals);
        return Tasks.forResult(null);
    }

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        throw new UnsupportedOperationException("the app does not use API keys");
    }
}
