/*
 * Builds one notification for a geofence transition and posts it. The constructor draws a random
 * id, stamps it into the caller's service intent and makes sure the "geofenceTrigger" channel
 * exists on Android 8 and later. It then configures the builder: the app label as title, the
 * message as text, a tap that opens BleAdv, and a single action button that starts the service
 * with that intent. show() must be called after construction to post the built notification under
 * the random id. The builder is kept in m_builder between the two calls.
 */
package com.melnonor.thermo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

public class GeofenceNotification {
    private static final String TAG = "ThermoGeoNotification (Java Layer): ";
    private static final String MAIN_NOTIFICATION_CH = "geothermo";

    private Context ctx;
    private NotificationCompat.Builder m_builder;
    /**
     * The key under which show() posts. GeofenceService cancels by this same value when the action
     * button fires.
     */
    private int notificationId = 0;

    public GeofenceNotification (Context context, String msgtext, String btntext, boolean defaults, Intent sendIntent) {
        ctx = context;
        Random gen = new Random();
        // nextInt spans the whole int range, including negatives. A repeated value would make
        // notify replace the notification already posted under it.
        notificationId = gen.nextInt();
        Log.d(TAG, "start notification (" + notificationId + ")");
        // This changes the caller's intent in place. When one intent is shared by several
        // notifications, it keeps only the most recent id.
        sendIntent.putExtra("NotificationId", notificationId);

        // get Notification Manager and check if Android Notification channels are available
        NotificationManager  notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. Older versions use the channel-less
        // builder below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // check if notification channel is available on phone
            Log.v(TAG, "check for notification channel presence: " + notificationManager.getNotificationChannel(MAIN_NOTIFICATION_CH));
            // The channel is created only once. Later notifications reuse it, and the app cannot
            // change its lights, vibration or importance after creation.
            if(notificationManager.getNotificationChannel(MAIN_NOTIFICATION_CH) == null)
            {
                Log.v(TAG, "create notification channel "+MAIN_NOTIFICATION_CH);
                NotificationChannel channel = new NotificationChannel(MAIN_NOTIFICATION_CH,
                        ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString(), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString() + " description");
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(true);
                // The values are millisecond durations that alternate, starting with a delay
                // before the first vibration.
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(channel);
            }
            m_builder = new NotificationCompat.Builder(ctx, MAIN_NOTIFICATION_CH);
        } else {
            m_builder = new NotificationCompat.Builder(ctx);
        }

        m_builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString())
                .setContentText(msgtext)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Tapping the body of the notification opens the BleAdv activity, while the action button
        // goes to the service instead.
        Intent notificationIntent = new Intent(ctx, BleAdv.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        m_builder.setContentIntent(pendingIntent);
        // DEFAULT_ALL adds the default sound. The other branch keeps only lights and vibration.
        if (defaults) {
            m_builder.setDefaults(Notification.DEFAULT_ALL);
        } else {
            m_builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }
        m_builder.setAutoCancel(true);
        m_builder.setContentText(msgtext);

        // clear existing actions before adding the action intent
        try {
            // The private mActions list is replaced by reflection so that the builder holds only
            // the action added below. If the field is missing or inaccessible, the failure is only
            // logged and building continues.
            Field mActions = m_builder.getClass().getDeclaredField("mActions");
            mActions.setAccessible(true);
            mActions.set(m_builder, new ArrayList<NotificationCompat.Action>());
        } catch (NoSuchFieldException e) {
            Log.d(TAG, "No field found for cleanup");
        } catch (IllegalAccessException e) {
            Log.d(TAG, "Illegal Access for cleanup");
        }

        // TODO android 12 check FLAG_IMMUTABLE to receive updates

        Log.d(TAG, "Android version: " + Build.VERSION.RELEASE);
        Log.d(TAG, "EXTRAS: " + sendIntent.getStringExtra("geofenceTrigger") + " " + sendIntent.getStringArrayListExtra("geofenceId"));
        // With request code 0 and FLAG_CANCEL_CURRENT, any matching PendingIntent created earlier
        // is cancelled. A fresh one is made carrying sendIntent's current extras.
        PendingIntent actionPendingIntent = PendingIntent.getService(
                ctx, 0, sendIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(
                R.drawable.action_icon, btntext, actionPendingIntent);
        Log.d(TAG, "add action...");
        m_builder.addAction(action.build());
        Log.d(TAG, "...ok");
    }

    /**
     * Posts through NotificationManagerCompat under notificationId. The builder is built again on
     * every call.
     */
    public void show () {
        Log.d(TAG, "show notification (" + notificationId + ")");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
        notificationManager.notify(notificationId, m_builder.build());
    }
}
