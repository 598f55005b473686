package com.melnonor.thermo;

import static com.melnonor.thermo.BleAdvTest.idle;
import static com.melnonor.thermo.BleAdvTest.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.melnonor.stubs.ShadowLocationServices;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * The fence's name replaces "-- %%GROUPNAME%% --": entering g2, named "Office", gives "Welcome
     * to Office".
     */
    private static final String ENTER = "Welcome to -- %%GROUPNAME%% --";
    private static final String EXIT = "Goodbye -- %%GROUPNAME%% --";
    private Application app;
    private BleAdv activity;

    @Before
    public void launch() {
        ShadowLocationServices.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted by default so fences can be added. The permission test revokes it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(BleAdv.class).setup().get();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void addActivityFences() {
        // The arguments are the id, a JSON object mapping the id to a name, latitude, longitude,
        // radius and two booleans. g1 (true, false) monitors ENTER, g2 (true, true) monitors ENTER
        // and EXIT, and g3 (false, false) is not registered.
        activity.addGeofenceListAppend("g1", "{}", 45.0, 12.0, 100f, true, false);
        activity.addGeofenceListAppend("g2", "{\"g2\":\"Office\"}", 45.1, 12.1, 200f, true, true);
        activity.addGeofenceListAppend("g3", "{\"g3\":\"Never\"}", 45.2, 12.2, 300f, false, false);
        activity.setGeofence(ENTER, EXIT, "Apply");
        idle();
    }

    @Test
    public void activityAddsAndRemovesFences() {
        // With nothing appended, setGeofence makes no native call.
        activity.setGeofence(ENTER, EXIT, "Apply");
        idle();
        assertTrue(nativeCalls().isEmpty());

        addActivityFences();
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, ShadowLocationServices.device().getFences().get("g1").getTransitionTypes());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT,
                ShadowLocationServices.device().getFences().get("g2").getTransitionTypes());
        assertEquals(2, ShadowLocationServices.device().getFences().size());
        // setGeofence consumes the pending list, so it is empty afterwards.
        assertTrue(activity.getGeoList().isEmpty());

        // Removals are also queued by id and applied by GeofenceingClean. callRemoved then reports
        // the removed ids.
        activity.remGeofenceListAppend("g1");
        activity.remGeofenceListAppend("g2");
        activity.GeofenceingClean();
        idle();
        assertTrue(ShadowLocationServices.device().getFences().isEmpty());
        // callAddedList lists only g1 and g2, since g3 was never registered.
        assertEquals(List.of("callAddedList true [g1, g2]", "callRemoved true [g1, g2]"), nativeCalls());
    }

    @Test
    public void addingWithoutLocationPermissionFails() {
        // Without the permission nothing is registered, yet the pending list is still emptied. The
        // activity reports callAddedList false [g1], and the service reports geofenceResult false.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.addGeofenceListAppend("g1", "{}", 45.0, 12.0, 100f, true, false);
        activity.setGeofence(ENTER, EXIT, "Apply");
        idle();
        assertTrue(ShadowLocationServices.device().getFences().isEmpty());
        assertTrue(activity.getGeoList().isEmpty());

        GeofenceService service = Robolectric.buildService(GeofenceService.class).create().get();
        service.addGeofenceListAppend("g1", "{}", 45.0, 12.0, 100f, true, false);
        service.setGeofence(ENTER, EXIT, "Apply");
        idle();
        assertEquals(List.of("callAddedList false [g1]", "geofenceResult false"), nativeCalls());
    }

    @Test
    public void transitionPostsNotificationThatOpensAppAndStartsService() throws Exception {
        addActivityFences();
        // Entering g2 posts the ENTER text with g2's name on the "geothermo" channel. Tapping the
        // notification opens BleAdv, and its first action is titled "Apply".
        ShadowLocationServices.fire(app, Geofence.GEOFENCE_TRANSITION_ENTER, "g2");
        idle();
        Notification posted = notifications().getAllNotifications().get(0);
        assertEquals("Welcome to Office", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("geothermo", posted.getChannelId());
        assertEquals(BleAdv.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Apply", posted.actions[0].title.toString());

        // Sending the action starts GeofenceService. Starting it logs geofenceTransition Enter
        // [g2] and cancels the notification.
        posted.actions[0].actionIntent.send();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(GeofenceService.class, start).create().startCommand(0, 1);
        assertEquals(List.of("callAddedList true [g1, g2]", "geofenceTransition Enter [g2]"), nativeCalls());
        assertEquals(0, notifications().size());

        // An EXIT transition uses the EXIT text.
        ShadowLocationServices.fire(app, Geofence.GEOFENCE_TRANSITION_EXIT, "g2");
        idle();
        assertEquals("Goodbye Office", notifications().getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void unnamedFenceOrErrorEventPostsNothing() throws Exception {
        addActivityFences();
        // g1's JSON gives it no name, so its ENTER posts nothing. An intent carrying a
        // gms_error_code posts nothing either.
        ShadowLocationServices.fire(app, Geofence.GEOFENCE_TRANSITION_ENTER, "g1");
        idle();
        new GeofenceBroadcastReceiver().onReceive(app, new Intent().putExtra("gms_error_code", 1000));
        assertEquals(0, notifications().size());
    }

    @Test
    public void bootStartsServiceInForegroundToSync() {
        // The boot broadcast starts the service with BOOT_SYNC_KEY true. The service then goes to
        // the foreground on the "bootthermo" channel and logs geofenceSync.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra(Defines.BOOT_SYNC_KEY, false));
        GeofenceService service = Robolectric.buildService(GeofenceService.class, start).create().startCommand(0, 1).get();
        assertEquals("bootthermo", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals(List.of("geofenceSync"), nativeCalls());
    }

    @Test
    public void serviceAddsFencesWithAccumulatedNames() throws Exception {
        GeofenceService.startGeofenceService(app);
        GeofenceService service = Robolectric.buildService(GeofenceService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        service.setGeofence(ENTER, EXIT, "Apply");
        idle();
        // With no fences appended, the service's setGeofence makes no native call.
        assertTrue(nativeCalls().isEmpty());

        // A "$1" in a name reaches the notification unchanged ("Goodbye Home $1"), so the name is
        // inserted literally and not read as a group reference.
        service.addGeofenceListAppend("g1", "{\"g1\":\"Home $1\"}", 45.0, 12.0, 100f, true, true);
        service.addGeofenceListAppend("g2", "{\"g2\":\"Office\"}", 45.1, 12.1, 200f, true, false);
        service.setGeofence(ENTER, EXIT, "Apply");
        idle();
        // The service reports one geofenceResult true for the whole batch, not one call per fence.
        assertEquals(List.of("geofenceResult true"), nativeCalls());
        assertEquals(2, ShadowLocationServices.device().getFences().size());

        ShadowLocationServices.fire(app, Geofence.GEOFENCE_TRANSITION_EXIT, "g1");
        idle();
        assertEquals("Goodbye Home $1", notifications().getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
