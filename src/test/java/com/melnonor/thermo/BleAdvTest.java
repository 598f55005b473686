package com.melnonor.thermo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BleAdvTest {
    private ActivityController<BleAdv> controller;
    private BleAdv activity;

    @Before
    public void launch() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("thermo://open?id=1"));
        controller = Robolectric.buildActivity(BleAdv.class, launch).setup();
        activity = controller.get();
    }

    @Test
    public void launchKeepsDataAndConnectsBeaconService() {
        assertEquals("thermo://open?id=1", activity.launchData);
        assertEquals(4000, activity.beaconManager.getBackgroundBetweenScanPeriod());
        assertEquals(2000, activity.beaconManager.getBackgroundScanPeriod());
        assertEquals("org.altbeacon.beacon 2.19.4", activity.getversion());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("thermo://open?id=2")));
        assertEquals("thermo://open?id=2", activity.launchData);
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("thermo://open?id=2", activity.launchData);
    }
}
