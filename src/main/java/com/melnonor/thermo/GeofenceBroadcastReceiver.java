/*
 * Turns geofence events from Play services into user notifications. Events with an error are
 * logged and dropped, and only enter or exit transitions go on. For each one, the request ids of
 * the triggered fences are collected. For every id that NameMap maps to a group name, a
 * notification is built from the enter or exit message, with the group-name placeholder replaced
 * by that name. The message texts, button labels and NameMap are read from the broadcast's extras,
 * which GeofenceService.setGeofence attaches to the broadcast PendingIntent. Each notification's
 * button starts GeofenceService with the transition and the full id list.
 */
package com.melnonor.thermo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ThermoGeoBroadcast (Java Layer): ";
    private static final String MAIN_NOTIFICATION_CH = "geothermo";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Log.d(TAG, "intent receive");
        // The event is parsed from the extras that Play services put on the broadcast intent.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An errored event is only logged with its status string, and no notification or service
        // call follows.
        if (geofencingEvent.hasError()) {
            // Get the error code with a static method
            int errorCode = geofencingEvent.getErrorCode();
            String errorMessage = GeofenceStatusCodes
                    .getStatusCodeString(errorCode);
            Log.e(TAG, errorMessage);
            return;
        }

        // Get the type of transition (entry or exit)
        int transitionType = geofencingEvent.getGeofenceTransition();
        // Any other transition type, such as dwell, falls through to the else branch and is only
        // logged.
        if ((transitionType == Geofence.GEOFENCE_TRANSITION_ENTER)
                || (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT)) {

            // Manage the transition here...
            List<Geofence> triggeredFences = geofencingEvent.getTriggeringGeofences();
            // The ids keep the order returned by getTriggeringGeofences, and the same order
            // reaches the service.
            ArrayList<String> triggeredFencesId = new ArrayList<String>();
            // Collect the request ids of the triggered geofences.
            for (Geofence geofence : triggeredFences) {
                triggeredFencesId.add(geofence.getRequestId());
            }

            // send transitions in one call
            Intent sendIntent = new Intent(ctx, GeofenceService.class);
            // Every notification below shares this one intent, so the newest one's button reports
            // all triggered ids in a single call to the service.
            sendIntent.putStringArrayListExtra("geofenceId", triggeredFencesId);
            // NameMap is the HashMap of request id to group name that setGeofence serialises into
            // the broadcast intent.
            HashMap nameMap = (HashMap) intent.getSerializableExtra("NameMap");

            // if group with same geofences (many) lese handle all transitions with one intent
            for (int i = 0; i < triggeredFencesId.size(); i++) {
                Log.i(TAG, "transition for Group " +
                        nameMap.get(triggeredFencesId.get(i))  + " " +
                        nameMap.containsKey(triggeredFencesId.get(i)) + " " +
                        triggeredFencesId.size() + " " +
                        nameMap.size() + " " +
                        nameMap.toString());
                if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    Log.i(TAG, "BR transition enter!");
                    // The trigger is set again on each pass, but it is always the same value
                    // because transitionType is fixed for the whole event.
                    sendIntent.putExtra("geofenceTrigger", "Enter");

                    String msgtext = intent.getStringExtra("MsgStringEnter");
                    msgtext.replaceAll("-- %%GROUPNAME%% --", "");
                    // A fence whose id has no entry in NameMap gets no notification.
                    if (nameMap.containsKey(triggeredFencesId.get(i))) {
                        // Example: the message "Heating on -- %%GROUPNAME%% --" with the id mapped
                        // to "Kitchen" becomes "Heating on Kitchen".
                        msgtext = msgtext.replace("-- %%GROUPNAME%% --", (String) nameMap.get(triggeredFencesId.get(i)));
                        Log.i(TAG, "new message: " + msgtext);
                        // The constructor writes its random NotificationId into the shared
                        // sendIntent, so the intent ends up carrying the id of the last
                        // notification built.
                        GeofenceNotification n = new GeofenceNotification(ctx, msgtext, intent.getStringExtra("BtnStringEnter"), true, sendIntent);
                        n.show();
                    }
                } else {
                    Log.i(TAG, "BR transition exit!");
                    sendIntent.putExtra("geofenceTrigger", "Exit");

                    String msgtext = intent.getStringExtra("MsgStringExit");
                    msgtext.replaceAll("-- %%GROUPNAME%% --", "");
                    if (nameMap.containsKey(triggeredFencesId.get(i))) {
                        msgtext = msgtext.replace("-- %%GROUPNAME%% --", (String) nameMap.get(triggeredFencesId.get(i)));
                        Log.i(TAG, "new message: " + msgtext);
                        GeofenceNotification n = new GeofenceNotification(ctx, msgtext, intent.getStringExtra("BtnStringExit"), true, sendIntent);
                        n.show();
                    }
                }
            }
        } else {
            // Reached for any transition other than enter or exit, and nothing is shown.
            Log.e(TAG, "BR transition invalid!");
        }
    }
}
