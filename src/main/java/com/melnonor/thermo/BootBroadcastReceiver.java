/*
 * Logs any broadcast it receives and starts GeofenceService with the boot-sync extra set to true.
 * On API 26 and later it uses startForegroundService, because background service starts are
 * restricted there; on older versions it uses startService.
 */
package com.melnonor.thermo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ThermoBootBroadcast (Java Layer): ";

    @Override
    public void onReceive(Context context, Intent intent) {
        String message;
        Log.d(TAG, "intent receive " + intent.getAction().toString());

        message = "Action: " + intent.getAction() + "\n" + "URI: " + intent.toUri(Intent.URI_INTENT_SCHEME) + "\n";
        Log.d(TAG, message);

        //for boot sync only
        Intent serviceIntent = new Intent(context,  GeofenceService.class);
        // The extra is what marks this start as a boot sync.
        serviceIntent.putExtra(Defines.BOOT_SYNC_KEY, true);

        Log.d(TAG,"Geofence Sync start...");
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(serviceIntent);
        }
        else {
          context.startService(serviceIntent);
        }
    }
}
