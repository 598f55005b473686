/*
 * Robolectric tests that drive the BleAdv activity through its lifecycle controller, Android
 * system-service shadows and broadcasts, then check the activity's fields, the shadows' state and
 * the native calls it made. ShadowBleAdv turns each native call into a log line under the tag
 * QtNative. nativeCalls() reads those lines back in the order they were made. idle() must run
 * after any broadcast or click, or the receivers and listeners have not yet run when the
 * assertions check. GeofenceTest reuses both static helpers.
 */
package com.melnonor.thermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class BleAdvTest {
    /**
     * Kept so tests can move the same activity through pause, stop and new intents after launch.
     */
    private ActivityController<BleAdv> controller;
    private BleAdv activity;

    @Before
    public void launch() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Set before setup(), which runs onCreate through onResume, so the feature is already
        // present when the activity is created.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("thermo://open?id=1"));
        // The launch intent carries a data URI so the first test can check that launchData holds
        // it.
        controller = Robolectric.buildActivity(BleAdv.class, launch).setup();
        activity = controller.get();
    }

    /** What the activity handed to Qt's native library, in order. */
    static List<String> nativeCalls() {
        // ShadowLog returns only this tag's entries, oldest first, so the list is the call order.
        // Each entry is the method name followed by its arguments.
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QtNative")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Runs what is posted to the main looper: broadcasts, dialog clicks, task listeners. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchKeepsDataAndConnectsBeaconService() {
        // The beacon manager is expected to come up with a 2000 ms background scan and a 4000 ms
        // pause between background scans.
        assertEquals("thermo://open?id=1", activity.launchData);
        assertEquals(4000, activity.beaconManager.getBackgroundBetweenScanPeriod());
        assertEquals(2000, activity.beaconManager.getBackgroundScanPeriod());
        assertEquals("org.altbeacon.beacon 2.19.4", activity.getversion());

        // A new intent with data replaces launchData ("id=1" becomes "id=2"). An intent with no
        // data, such as ACTION_MAIN, leaves the previous value in place.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("thermo://open?id=2")));
        assertEquals("thermo://open?id=2", activity.launchData);
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("thermo://open?id=2", activity.launchData);
    }

    @Test
    public void rangingStartsPausesOnStopAndResumes() {
        activity.startRanging();
        assertEquals("myRangingUniqueId", activity.beaconManager.getRangedRegions().iterator().next().getUniqueId());
        // After stop, no regions are ranged and the beacon manager is unbound. resumeRanging binds
        // it again.
        controller.pause().stop();
        assertTrue(activity.beaconManager.getRangedRegions().isEmpty());
        assertFalse(activity.beaconManager.isBound(activity));
        activity.resumeRanging();
        assertTrue(activity.beaconManager.isBound(activity));
    }

    @Test
    public void thermostatAdvertisementReachesRangeNotifyOthersDoNot() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(device).setName("TH512");
        // A 31-byte record with C0 06 at indexes 5 and 6 is forwarded. The same record with 4C 00
        // there logs nothing.
        byte[] record = new byte[31];
        record[5] = (byte) 0xC0;
        record[6] = 0x06;
        record[7] = (byte) 0xAB;
        // Index 22 holds 55 so the test can show that it is cut off: the forwarded hex runs from
        // index 5 to index 21.
        record[21] = 0x7F;
        record[22] = 0x55;
        activity.beaconManager.getNonBeaconLeScanCallback().onNonBeaconLeScan(device, -60, record);
        record[5] = 0x4C;
        record[6] = 0x00;
        activity.beaconManager.getNonBeaconLeScanCallback().onNonBeaconLeScan(device, -61, record);

        // Traced: C0 06 AB is indexes 5 to 7, 13 zero bytes are indexes 8 to 20, and 7F is index
        // 21, which is 17 bytes in uppercase hex. The address, the name and the RSSI -60 sit
        // around it. Only the first scan appears.
        assertEquals(List.of("rangeNotify [AA:BB:CC:DD:EE:FF, TH512, C006AB"
                + "00".repeat(13) + "7F, -60]"), nativeCalls());
    }

    /**
     * Sets the SSID the activity reads from WifiManager, then broadcasts a wifi NetworkInfo in the
     * given state and idles so the receiver runs before the caller asserts.
     */
    private void wifiState(String ssid, boolean connected) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo network = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        idle();
    }

    private static Network connectedWifi(ConnectivityManager cm) {
        // Registers a connected wifi Network (id 42) with the ConnectivityManager shadow, giving
        // the activity a network to bind the process to. The caller compares against the returned
        // network.
        Network wifi = ShadowNetwork.newInstance(42);
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return wifi;
    }

    @Test
    public void thermostatWifiBindsOtherWifiUnbinds() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = connectedWifi(cm);

        wifiState("TH512-abc", true);
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        // Reporting the same SSID again changes nothing and logs nothing, which is why only three
        // native calls are expected.
        wifiState("TH512-abc", true);
        // "TH512-abc" and "TH7x" bind the process to wifi, while "HomeNet" unbinds it.
        wifiState("HomeNet", true);
        assertNull(cm.getBoundNetworkForProcess());
        wifiState("TH7x", true);
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        assertEquals(List.of("callNetworkChanged Binding to TH512-abc", "callNetworkChanged Unbinding...",
                "callNetworkChanged Binding to TH7x"), nativeCalls());
    }

    @Test
    public void wifiDisconnectOrMobileNetworkUnbinds() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = connectedWifi(cm);
        wifiState("TH512-abc", true);
        // A disconnected wifi state also clears the process binding.
        wifiState("TH512-abc", false);
        assertNull(cm.getBoundNetworkForProcess());

        wifiState("TH512-abc", true);
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        // A connectivity broadcast for a mobile network unbinds as well, even while wifi stays
        // registered.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        idle();
        assertNull(cm.getBoundNetworkForProcess());
        // The four binding changes in this test log only two native calls, so not every bind or
        // unbind is reported.
        assertEquals(2, nativeCalls().size());
    }

    @Test
    public void locationFollowsProvidersAndOpensSettings() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as enabled when either the GPS or the network provider is on, and as
        // disabled only when both are off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(activity.isLocationEnabled());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(activity.isLocationEnabled());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(activity.isLocationEnabled());
        assertTrue(BleAdv.locationNeededForWifiInfo());

        // locationStart opens the location source settings for a result, under
        // Defines.GPS_ENABLE_REQUEST.
        activity.locationStart();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(Defines.GPS_ENABLE_REQUEST, started.requestCode);
    }

    @Test
    public void newAppDialogShowsTextsAndReportsChoices() {
        // The title and description are rendered as HTML, so the tags drop out of the text
        // ("<b>New</b> app" shows "New app"). The last argument sets the checkbox's initial state.
        activity.showNewAppPromoDialog("<b>New</b> app", "Get <i>it</i>", "OK", "Cancel", "Don't show again", false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New app", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Get it", ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        CheckBox noShow = dialog.findViewById(R.id.noshowagain);
        assertEquals("Don't show again", noShow.getText().toString());
        assertFalse(noShow.isChecked());
        // Toggling the box logs rememberFlagChange true. The positive button then logs
        // downloadNewApp.
        noShow.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // This box starts checked and is never toggled, so the negative button logs only
        // cancelNewAppMessage and no rememberFlagChange.
        activity.showNewAppPromoDialog("t", "d", "OK", "Cancel", "x", true);
        assertTrue(((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.noshowagain)).isChecked());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("rememberFlagChange true", "downloadNewApp", "cancelNewAppMessage"), nativeCalls());
    }

    @Test
    public void idleTimerSetsAndClearsKeepScreenOn() {
        // disableIdleTimer sets FLAG_KEEP_SCREEN_ON on the window, and enableIdleTimer clears it.
        activity.disableIdleTimer();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.enableIdleTimer();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
