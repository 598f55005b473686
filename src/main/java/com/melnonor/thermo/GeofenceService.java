/*
 * A Qt-based service that connects geofencing in Play services with native code, with three entry
 * paths. A start that carries geofenceTrigger and geofenceId comes from a notification button: it
 * forwards the transition and ids to native geofenceTransition and cancels that notification. A
 * start with bootSync set goes to the foreground on Android 8 and later and calls native
 * geofenceSync. Registration takes two steps. addGeofenceListAppend is called once per group and
 * gathers fences and id-to-name entries in instance fields. setGeofence then registers all of them
 * with one broadcast PendingIntent to GeofenceBroadcastReceiver and reports the outcome to native
 * geofenceResult.
 */
package com.melnonor.thermo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class GeofenceService extends org.qtproject.qt5.android.bindings.QtService {

    private static final String TAG = "GeoNotificationActions(Java Layer): ";

    /**
     * The intent carries no extras, so onStartCommand matches neither branch and simply returns
     * START_NOT_STICKY.
     */
    public static void startGeofenceService(Context ctx) {
        Log.i(TAG, "GeofenceReceiver service called");
        Intent service = new Intent(ctx, GeofenceService.class);
        ctx.startService(service);
    }

    public GeofenceService() {
        Log.i(TAG, "GeofenceReceiver service instance");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind. The service is only reached through
        // startService.
        return null;
    }

    /**
     * Holds the fences gathered by addGeofenceListAppend until setGeofence registers them.
     */
    private ArrayList<Geofence> mGeofenceListAdd = new ArrayList<Geofence>();
    /**
     * Maps a request id to a group name. A key that appears again in a later JSON call overwrites
     * the earlier name.
     */
    private HashMap<String, String> mGeofenceNameMap = new HashMap<String, String>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Start Service " + flags + " " + startId);
        // call native methods if transition received by service
        if(intent.hasExtra("geofenceTrigger") && intent.hasExtra("geofenceId")) {
            Log.d(TAG, "EXTRA SRV: " +
                    intent.getStringExtra("geofenceTrigger") + " " +
                    intent.getStringArrayListExtra("geofenceId"));
            // dont echo the transition to UI only the first one here and call for every platform
            geofenceTransition(intent.getStringExtra("geofenceTrigger"), intent.getStringArrayListExtra("geofenceId").toArray());

            // remove the notification
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Cancels by the NotificationId that GeofenceNotification stamped into the intent. If
            // that extra is missing, id 0 is cancelled.
            notificationManager.cancel(intent.getIntExtra("NotificationId", 0));

        } else if(intent.hasExtra("bootSync") && intent.getBooleanExtra("bootSync", false)) {
            // From Android 11 the foreground service is started with an explicit data-sync type.
            // On Android 8 to 10 the two-argument form is used, and below 8 the service does not
            // go to the foreground. Both foreground calls use notification id 1.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Log.d(TAG, "Android version -> " + Build.VERSION.SDK_INT + " [>=30]");
                // for background service on boot needs foreground service type constant
                startForeground(1,foregroundServiceNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "Android version -> " + Build.VERSION.SDK_INT + " [>=26]");
                // for background service on boot needs foreground service since Android 8
                startForeground(1,foregroundServiceNotification());
            }
            Log.d(TAG, "Geofence Sync start...");
            geofenceSync();
        }
        // START_NOT_STICKY = 2, not recreated after being killed unless intents are pending
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "GeofenceReceiver service created");
        super.onCreate();
    }

    /**
     * These native methods are bound through JNI. Being static, they need no service instance,
     * which lets the task listeners below call geofenceResult.
     */
    private native static void geofenceTransition(String transition, Object idlist[]);
    private native static void geofenceSync();
    private native static void geofenceResult(boolean result);

    // foreground service notification
    private Notification foregroundServiceNotification() {
        // "bootthermo" is a separate channel from the "geothermo" channel used for transition
        // notifications, so each can have its own importance.
        final String MAIN_NOTIFICATION_CH = "bootthermo";
        NotificationCompat.Builder builder;
        Intent notificationIntent = new Intent(this, BleAdv.class);

        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there. Older versions keep the plain update flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // get Notification Manager and check if Android Notification channels are available
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // check if notification channel is available on phone
            Log.v(TAG, "check for notification channel presence: " + notificationManager.getNotificationChannel(MAIN_NOTIFICATION_CH));
            if (notificationManager.getNotificationChannel(MAIN_NOTIFICATION_CH) == null) {
                Log.v(TAG, "create notification channel " + MAIN_NOTIFICATION_CH);
                // Minimum importance with no lights, vibration or sound, and hidden on the lock
                // screen, keeps the required foreground notice as quiet as possible.
                NotificationChannel channel = new NotificationChannel(MAIN_NOTIFICATION_CH,
                        getApplicationInfo().loadLabel(getPackageManager()).toString(), NotificationManager.IMPORTANCE_MIN);
                channel.setDescription(getApplicationInfo().loadLabel(getPackageManager()).toString() + " description");
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(channel);
            }
            builder = new NotificationCompat.Builder(this, MAIN_NOTIFICATION_CH);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()).toString())
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(pendingIntent);

        return builder.build();
    }

    public void addGeofenceListAppend(String group, String namesJson, double latitude, double longitude, float radius, boolean enter, boolean exit) {
        // Example: with enter and exit both true, ENTER (1) is combined with EXIT (2) to give 3.
        // With only exit true, the value starts at 0 and becomes 2.
        int transitionTypes = enter ? Geofence.GEOFENCE_TRANSITION_ENTER : 0;
        Log.d(TAG, "Set Geofence @ " + group + " " + latitude + " " + longitude + " " + radius + " " + enter + " " + exit + " " + namesJson.toString());
        // With neither flag set, no fence is added and namesJson is not parsed.
        if(!enter && !exit) {
            return;
        }
        if(exit) {
            // also add pending exit, not only enter transition to new geofence
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        // The group becomes the request id that the receiver looks up in NameMap. namesJson
        // therefore needs this group as a key, or its transitions produce no notification.
        mGeofenceListAdd.add(new Geofence.Builder().setRequestId(group)
                .setCircularRegion(latitude , longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionTypes).build());
        try {
            // Example: {"g1":"Kitchen"} adds g1 → Kitchen. If the JSON fails to parse, the error
            // is only logged, and the fence added above stays in the list without a name.
            JSONObject jObject = new JSONObject(namesJson);
            Iterator<String> keys = jObject.keys();
            while( keys.hasNext()){
                String key = keys.next();
                String value = jObject.getString(key);
                mGeofenceNameMap.put(key, value);
            }
        } catch (Exception e) {
            Log.e(TAG, "names map creation error " + e);
        }
        Log.d(TAG, "HashMap: " + mGeofenceNameMap.toString());
    }

    public void setGeofence(String msgenter, String msgexit, String btntext) {
        Log.d(TAG, "Geofence creating...");
        // With nothing gathered, it returns early, so geofenceResult is not called at all.
        if(mGeofenceListAdd.size() <= 0) {
            return;
        }
        // Create the geofencing request.
        GeofencingRequest request = new GeofencingRequest.Builder()
                // no initial trigger for geofences the device is already inside
                .setInitialTrigger(0)
                .addGeofences(mGeofenceListAdd)
                .build();
        Log.d(TAG, "request: " + request.toString());

        // The explicit component sends the broadcast straight to GeofenceBroadcastReceiver, which
        // reads these extras.
        Intent notificationIntent = new Intent("com.melnonor.thermo.ACTION_RECEIVE")
                .setComponent(new ComponentName("com.melnonor.thermo", "com.melnonor.thermo.GeofenceBroadcastReceiver"))
                .putExtra("MsgStringEnter", msgenter)
                .putExtra("MsgStringExit", msgexit)
                .putExtra("BtnStringEnter", btntext)
                .putExtra("BtnStringExit", btntext)
                .putExtra("NameMap", mGeofenceNameMap);
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent has its
        // extras replaced. Events from fences registered earlier then also carry the latest texts
        // and name map.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Add the geofences to GeofencingClient to monitor.
        LocationServices.getGeofencingClient(this)
            .addGeofences(request, pendingIntent)
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "...added successfully");
                    // call native to set UI text
                    geofenceResult(true);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "...adding error -> " + e.toString());
                    // call native to set UI text
                    geofenceResult(false);
                }
            });
    }
}
