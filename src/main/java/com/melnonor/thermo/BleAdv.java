/*
 * Connects a Qt activity to Android services and passes results to the native layer through the
 * static native methods. BLE advertisements that no beacon parser recognises are forwarded only
 * when their manufacturer ID matches a set value. A broadcast receiver binds or unbinds the
 * process to Wi-Fi as the joined SSID changes. Geofences are queued with the append methods and
 * sent only when setGeofence or GeofenceingClean runs, and each queue is cleared in the result
 * callback. Ranging needs the beacon service connection, which is tracked by scanReady.
 */
package com.melnonor.thermo;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.melnonor.thermo.thermo.WifiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;
import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtActivity;

public class BleAdv extends QtActivity implements BeaconConsumer {
    /**
     * Registered by wifiSetUp. onDestroy unregisters it and sets it to null, so a later destroy
     * skips the unregister.
     */
    private BroadcastReceiver receiver;
    public BeaconManager beaconManager = null;
    /**
     * Set to true once the beacon service connects, and nothing in this class sets it back. Until
     * then startRanging and resumeRanging return without doing anything.
     */
    private boolean scanReady = false;
    private static final String TAG = "THermo (Java Layer)";
    private static final int MY_LOCATION_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

        // The URI of the launching intent is kept in launchData. onNewIntent overwrites it when a
        // later intent carries data.
        Intent launchIntent = getIntent();
        Log.v(TAG,"Intent " + launchIntent);
        if (launchIntent != null){
            Log.v(TAG,"Action " + launchIntent.getAction());
            Uri data = launchIntent.getData();
            if (data != null) {
                launchData = data.toString();
                Log.v(TAG,"Data " + launchData);
            }
        }
        
        // setGeofence and GeofenceingClean use this client without a null check, so it must exist
        // before either is called.
        mGeofencingClient = LocationServices.getGeofencingClient(this);
        
        Log.v(TAG, "BLE Advertisement java class creating...");
        beaconManager = BeaconManager.getInstanceForApplication(this);
        Iterator<BeaconParser> it = beaconManager.getBeaconParsers().iterator();
        while (it.hasNext())  {
          Log.i(TAG, "BLE layout: " + it.next().getLayout());
        }
        
        wifiSetUp();
        // bind starts the service connection asynchronously, and onBeaconServiceConnect fires
        // later. The Wi-Fi receiver above works whether or not that ever happens.
        beaconManager.bind(this);

        // Receives advertisements that no registered beacon parser matched. Only those whose
        // manufacturer ID equals the value in Defines reach native code.
        beaconManager.setNonBeaconLeScanCallback(new NonBeaconLeScanCallback(){
          @Override
          public void onNonBeaconLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            List<Object> params = new ArrayList<>();
            // Bytes 5 and 6 are read big-endian and then swapped, which amounts to a little-endian
            // read: bytes 0x34,0x12 give 0x3412, reversed to 0x1234. copyOfRange throws if the
            // record is shorter than 5 bytes and pads any missing bytes with zeros.
            short manufacturerId = byteArrayToShort(Arrays.copyOfRange(scanRecord, 5, 7));
            manufacturerId = Short.reverseBytes(manufacturerId);
            if (manufacturerId == Defines.CAME_MAN_ID){
              // Bytes 5 to 21 (17 bytes) become a 34-character uppercase hex string.
              String hexScanRecord = new String(getHexValue(Arrays.copyOfRange(scanRecord, 5, 22)));
              Log.i(TAG, "SCAN DEV: " + manufacturerId + " " + bluetoothDevice.getAddress() + " " + bluetoothDevice.getName() + " " + rssi + " "+ Arrays.copyOfRange(scanRecord, 5, 22).toString());
              // Native code receives four values in this order: address, name (null when the
              // device name is unknown), hex record, and RSSI as a decimal string.
              params.add(bluetoothDevice.getAddress());
              params.add(bluetoothDevice.getName());
              params.add(hexScanRecord);
              params.add(Integer.toString(rssi));
              rangeNotify(params.toArray());
            }
          }
        });
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "App Destroyed!");
        if (null != receiver) {
          unregisterReceiver(receiver);
          receiver = null;
        }
        // Drops this consumer's connection to the beacon service. Ranging also stops on onStop
        // through pauseRanging.
        beaconManager.unbind(this);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "App stopping... ");
        super.onStop();
        // After this, ranging is stopped and the service is unbound. resumeRanging must be called
        // to bind again.
        pauseRanging();
    }

    @Override
    protected void onPause() {
      super.onPause();

    }

    public String getversion(){
      Log.d(TAG, beaconManager.getRangingNotifiers().size() + " ranging activates");
      Log.v(TAG, "Check library version...");
      return "org.altbeacon.beacon 2.19.4";
    }

    public boolean isLocationEnabled(){
        Log.d(TAG, "check location request");
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        Log.v(TAG,"Providers: " + manager.getProviders(true));
        // True when either the GPS provider or the network provider is enabled. The passive
        // provider is not considered.
        return (manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ));
    }

    public void locationStart(){
        Log.d(TAG, "location enable request");
        try{
            // Opens the system location settings, tagged with request code GPS_ENABLE_REQUEST. Any
            // exception is logged and swallowed, so callers get no failure signal.
            startActivityForResult(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ),Defines.GPS_ENABLE_REQUEST);
        }
        catch (Exception e) {
            Log.e(TAG, "request error " + e);
        }
    }

    public static boolean locationNeededForWifiInfo(){
        // True on API 27 (O_MR1) and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    @Override
    public void onNewIntent(Intent intent) {
      Log.v(TAG,"App new intent... ");
      Log.v(TAG,"Intent " + intent);
      if (intent != null){
          Log.v(TAG,"Action " + intent.getAction());
          Uri data = intent.getData();
          if (data != null) {
              // An intent without data leaves the previous launchData in place.
              launchData = data.toString();
              Log.v(TAG,"Data " + launchData);
          }
      }
    }

    /**
     * This no-argument overload is not a lifecycle override, so the framework never calls it. It
     * only logs.
     */
    public void onNewIntent() {
      Log.v(TAG,"App new resuming...");
    }

    @Override
    public void onBeaconServiceConnect() {
        Log.i(TAG, "Beacon Service Ready");
        // From here on startRanging can run. The 4000 ms value below gives background scans of
        // 2000 ms with 4000 ms pauses between them.
        scanReady = true;
        long time_out = 4000;
        setScanTiming(time_out);
        setAvgFilter();
    }

    public void setAvgFilter() {
        // A static setting that applies process-wide, so RSSI values reported by the library
        // become running averages.
        BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
    }

    /**
     * time_out is the background pause between scans, and the scan itself lasts half of it: 4000
     * gives 2000 ms scans. updateScanPeriods pushes both values to the running service. A
     * RemoteException is only logged, and the early return has the same effect as falling through.
     */
    public void setScanTiming(long time_out) {
        Log.d(TAG,"update scan period");
        beaconManager.setBackgroundBetweenScanPeriod(time_out);
        beaconManager.setBackgroundScanPeriod(time_out/2);

        try {
          beaconManager.updateScanPeriods();
        }
        catch (RemoteException e) {
          Log.d(TAG,"update scan period exception"+e);
          e.printStackTrace();
          Log.d(TAG,"go ahed anyway");
           return;
        }
    }

    public void startRanging() {
        Log.i(TAG, "Ranging start...");
        if (!scanReady) {
          return;
        }
        // Null identifiers match every beacon. pauseRanging builds a region with the same unique
        // ID, so its stop call refers to this region.
        Region region = new Region("myRangingUniqueId", null, null, null);
        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e(TAG, "Could not start ranging", e);
          }
    }

    public void resumeRanging() {
        Log.i(TAG, "Ranging resume");
        if (!scanReady) {
          return;
        }
        // Only rebinds the service. Ranging has to be started again with startRanging once it is
        // bound.
        beaconManager.bind(this);
    }

    public void pauseRanging() {
      Log.i(TAG, "Ranging pause");
        // Runs without checking scanReady. A failed stop is logged, and the unbind still happens.
        Region region = new Region("myRangingUniqueId", null, null, null);
        try {
            beaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e(TAG, "Could not stop ranging", e);
          }
        beaconManager.unbind(this);
    }

    public class deviceRangeData
    {
      public int rssi = 0;
      public String address;
      public String ID;
    }

    /**
     * Receives the four-value array built in the non-beacon scan callback. It is implemented in
     * the loaded native library.
     */
    private static native void rangeNotify(Object []msg);

    /**
     * Reads four bytes big-endian: {0x12,0x34,0x56,0x78} gives 0x12345678. The array needs at
     * least 4 bytes, and masking each byte with 0xFF prevents negative bytes from sign-extending
     * into the higher bits.
     */
    private int byteArrayToInt(byte[] b){
      return   b[3] & 0xFF |
              (b[2] & 0xFF) << 8 |
              (b[1] & 0xFF) << 16 |
              (b[0] & 0xFF) << 24;
     }


    /**
     * Reads a big-endian pair: b[0] is the high byte and b[1] the low byte. For example,
     * {0x34,0x12} gives 0x3412.
     */
    private short byteArrayToShort(byte[] b){
       return (short) (b[1] & 0xFF |
                       (b[0] & 0xFF) << 8);
       }



    /**
     * Inverse of byteArrayToShort, high byte first: 0x1234 gives {0x12, 0x34}.
     */
    private byte[] shortToByteArray(short value) {

      return new byte[] { (byte)(value >> 8 & 0xFF), (byte)(value & 0xFF )};

    }

    /**
     * Inverse of byteArrayToInt, high byte first: 0x12345678 gives {0x12,0x34,0x56,0x78}.
     */
    private byte[] intToByteArray(int value) {

      return new byte[] { (byte)(value >> 24 & 0xFF), (byte)(value >> 16 & 0xFF),
                          (byte)(value >> 8 & 0xFF), (byte)(value & 0xFF )};

    }

    /**
     * Produces two characters per byte, high nibble first. The byte -91 (0xA5) masks to 165 and
     * yields 'A','5'. An empty array gives an empty result.
     */
    private char[] getHexValue(byte[] b){
       char hexScanRecord[] = new char[b.length * 2];
       String hexString = "0123456789ABCDEF";
       char[] hex = hexString.toCharArray();
       for(int j=0; j < b.length; j++) {
         int n = b[j] & 0xFF;
         hexScanRecord[j*2+1] = hex[n & 0x0F];
         hexScanRecord[j*2] = hex[n >> 4];
       }
       return hexScanRecord;
    }

  //-----------------------< WIFI >-------------------------------------------------
    private String currSSID = "";

    public void wifiSetUp() {
      IntentFilter filter = new IntentFilter();
      filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      // Handles both Wi-Fi state changes and general connectivity changes. Both paths share
      // currSSID, the last SSID acted on.
      receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            //android.net.wifi.STATE_CHANGE
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
              // The same network can be reported several times. The comparison with currSSID makes
              // bind or unbind run once per SSID change.
              NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
              if (networkInfo.isConnected()) {
                Log.w(TAG, "NETWORK_STATE_CHANGED_ACTION: Wifi is connected: " + networkInfo);
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // getSSID wraps the name in double quotes, and stripping them lets the prefix test
                // compare plain text.
                String ssid = wifiInfo.getSSID().replace("\"", "");
                Log.w(TAG, "ssid = " + ssid + ", currSSID = " + currSSID);
                if (!ssid.equals(currSSID)) {
                  currSSID = ssid;
                  // An SSID starting with either prefix binds the process to Wi-Fi and tells
                  // native code. Any other SSID unbinds instead.
                  if (ssid.startsWith(Defines.CAME_TH5XX_PREFIX) || ssid.startsWith(Defines.CAME_TH7XX_PREFIX)) {
                    WifiUtils.bindToWifi(context);
                    callNetworkChanged("Binding to " + ssid);
                  } else {
                    WifiUtils.unbindToWifi(context);
                    callNetworkChanged("Unbinding...");
                  }
                }
              } else {
                // Intermediate states such as connecting are ignored. Only DISCONNECTED clears
                // currSSID, so rejoining the same network binds again.
                if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                  Log.w(TAG, "NETWORK_STATE_CHANGED_ACTION: Wifi is disconnected: " + networkInfo);
                  currSSID = "";
                  WifiUtils.unbindToWifi(context);
                }
              }
            }
            //ConnectivityManager.CONNECTIVITY_ACTION
            else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
              NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
              // Unbinds when a non-Wi-Fi network connects or when Wi-Fi loses its connection; a
              // Wi-Fi connect is left to the branch above. Because && binds tighter than ||, this
              // reads as two separate cases.
              if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.isConnected() || networkInfo.getType() == ConnectivityManager.TYPE_WIFI && !networkInfo.isConnected()) {
                Log.w(TAG, "CONNECTIVITY_ACTION: Wifi is not connected: " + networkInfo);
                currSSID = "";
                WifiUtils.unbindToWifi(context);
              }
            }
        }
      };
      registerReceiver(receiver, filter);
    }

    private static native void callNetworkChanged(String message);

  //-----------------------< Geofencing >-------------------------------------------------
    public String launchData;

    private GeofencingClient mGeofencingClient;
    private GeofencingRequest mGeofencingRequest;
    boolean coarseLoc = false;
    boolean fineLoc = false;
    boolean bgLoc = false;
    boolean bckGndLocRequestDelay = false;

    /**
     * Geofences waiting for setGeofence, which sends them in one request. The list is cleared when
     * the add result arrives.
     */
    private ArrayList<Geofence> mGeofenceListAdd = new ArrayList<Geofence>();
    /**
     * Request IDs waiting for GeofenceingClean.
     */
    private ArrayList<String> mGeofenceListRem = new ArrayList<String>();
    /**
     * Key/value pairs from the most recent nameMap JSON, sent as a pending-intent extra.
     */
    private HashMap<String,String> mGeofenceNameMap = new HashMap<String,String>();
    /**
     * These four texts go into the pending intent. They keep their defaults until setGeofence
     * replaces them.
     */
    private String messageStringEnter = Defines.NOTIFICATION_ENTER_MSG_DEFAULT;
    private String messageStringExit = Defines.NOTIFICATION_EXIT_MSG_DEFAULT;
    private String buttonStringEnter = Defines.NOTIFICATION_ENTER_BUTTON_DEFAULT;
    private String buttonStringExit = Defines.NOTIFICATION_EXIT_BUTTON_DEFAULT;

//-------------------< GEOFENCE UTILITY >-----------------------------------

    public ArrayList <String> getGeoList() {
        // Returns the request IDs of queued geofences in the order they were appended.
        ArrayList<String> geoStrIds = new ArrayList<String>();
        for (Geofence geofence: mGeofenceListAdd) {
          geoStrIds.add(geofence.getRequestId());
        }
        return geoStrIds;
    }

    public void addGeofenceListAppend(String geoName, String nameMap, double latitude, double longitude, float radius, boolean enterFlag, boolean exitFlag) {
        int transitionTypes = 0;

        Log.d(TAG,"Set Geofence @ "+geoName+" "+latitude+" "+longitude+" "+radius+" "+enterFlag+" "+exitFlag+" "+ nameMap.toString());

        // With neither flag set, nothing is queued and the name map is left as it was.
        if (!enterFlag && !exitFlag)
            return;

        // Builds the transition mask: enter only gives ENTER, exit only gives EXIT, and both give
        // ENTER|EXIT.
        transitionTypes = enterFlag ? Geofence.GEOFENCE_TRANSITION_ENTER : transitionTypes;
        transitionTypes = exitFlag ? (Geofence.GEOFENCE_TRANSITION_EXIT | transitionTypes) : transitionTypes;

        // geoName becomes the request ID, so a later remGeofenceListAppend must pass the same
        // string to remove this fence.
        mGeofenceListAdd.add(new Geofence.Builder()
                           .setRequestId(geoName)
                           .setCircularRegion(latitude, longitude, radius)
                           .setExpirationDuration(Geofence.NEVER_EXPIRE)
                           .setTransitionTypes(transitionTypes)
                           .build());

        //nameMap decoding for Notification
        mGeofenceNameMap.clear();
        // The map is cleared just above, so only this call's JSON survives. On a parse error it
        // stays empty or holds the keys read before the failure.
        try {
          JSONObject obj = new JSONObject(nameMap);
          Iterator<String> keys = obj.keys();
          while (keys.hasNext()) {
              String key = keys.next();
              String value = obj.getString(key);
              mGeofenceNameMap.put(key, value);
          }
        } catch (Exception e) {
          Log.e(TAG, "names map creation error "+e);
        }
        Log.d(TAG, "HashMap: "+mGeofenceNameMap.toString());
    }

    public void remGeofenceListAppend(String geoName) {
        mGeofenceListRem.add(geoName);
    }

    public void setGeofence(String msgEnter, String msgExit, String buttonText) {
        Log.d(TAG,"Geofence creating...");

       // With nothing queued, the method returns before storing the new texts, so the old ones
       // stay in effect.
       if (mGeofenceListAdd.size() <= 0)
            return;

        messageStringEnter = msgEnter;
        messageStringExit = msgExit;
        // One button label is used for both enter and exit notifications.
        buttonStringEnter = buttonText;
        buttonStringExit = buttonText;

        Log.d(TAG,"request: "+getGeofencingRequest().toString());
        // The request and pending intent are built from the queue and texts as they stand now.
        // Both callbacks report the IDs and then clear the queue, so geofences appended before the
        // result arrives are reported and dropped too. Activity-scoped listeners are removed when
        // the activity stops; if that happens first, neither callback runs and the queue is kept.
        mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
            .addOnSuccessListener(this, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "...added successfully");
                    callAddedList(true, getGeoList().toArray());
                    mGeofenceListAdd.clear();
                }
            })
            .addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "...adding error -> " + e.toString());
                    callAddedList(false, getGeoList().toArray());
                    mGeofenceListAdd.clear();
                }
            });
    }

    public void GeofenceingClean() {
      Log.i(TAG,"remove geofence ("+mGeofenceListRem.size()+")");
        // Removes geofences by request ID, and an empty list still makes the call. Both outcomes
        // report the IDs and then clear the list.
        mGeofencingClient.removeGeofences(mGeofenceListRem)
            .addOnSuccessListener(this, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "...removed successfully");
                    callRemoved(true, mGeofenceListRem.toArray());
                    mGeofenceListRem.clear();
                }
            })
            .addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "...removing error -> " + e.toString());
                    callRemoved(false, mGeofenceListRem.toArray());
                    mGeofenceListRem.clear();
                }
            });
    }

    public GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // no initial trigger
        builder.setInitialTrigger(0);
        builder.addGeofences(mGeofenceListAdd);
        return builder.build();
    }

    public PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent("com.melnonor.thermo.ACTION_RECEIVE");
        // An explicit component delivers the broadcast only to the named receiver class.
        intent.setComponent(new ComponentName("com.melnonor.thermo", "com.melnonor.thermo.GeofenceBroadcastReceiver"));
        intent.putExtra(Defines.NOTIFICATION_ENTER_MSG_INTENT_KEY, messageStringEnter);
        intent.putExtra(Defines.NOTIFICATION_EXIT_MSG_INTENT_KEY, messageStringExit);
        intent.putExtra(Defines.NOTIFICATION_ENTER_BUTTON_INTENT_KEY, buttonStringEnter);
        intent.putExtra(Defines.NOTIFICATION_EXIT_BUTTON_INTENT_KEY, buttonStringExit);
        intent.putExtra(Defines.NOTIFICATION_NAMES_INTENT_KEY, mGeofenceNameMap);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras. Every registered geofence therefore delivers the most recently set texts and
        // name map.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Turns a geofence broadcast into one native call for an enter, exit or dwell transition.
     */
    public class GeofenceBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = "AppReceiver(Java Layer): ";

        @Override
        public void onReceive(Context context, Intent intent) {
            String message;
            Log.i(TAG, "GeofenceReceiver called");
            message = "Action: " + intent.getAction() + "\n" + "URI: " + intent.toUri(Intent.URI_INTENT_SCHEME) + "\n";
            Log.d(TAG, message);

            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            // On an error, the status code is logged as text and no native call is made.
            if (geofencingEvent.hasError()) {
                String errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
                Log.e(TAG, errorMessage);
                return;
            }

            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Only ENTER, DWELL and EXIT reach the switch; any other value is only logged.
            if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER && geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
                Log.e(TAG," transition invalid!");
            }
            else {
                geofencingEvent.getTriggeringGeofences();
                switch (geofenceTransition) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        Log.i(TAG," transition enter!");
                        callNativeEnter();
                        break;
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        Log.i(TAG," transition exit!");
                         callNativeExit();


                        break;
                    case Geofence.GEOFENCE_TRANSITION_DWELL:
                        Log.i(TAG," transition dwell!");

                        callNativeDwell();

                        break;
                    default:
                        Log.i(TAG,"transition unknown");
                        break;
                }
            }
        }
    }

    /**
     * Report the outcome of an add or removal, together with the request IDs involved.
     */
    private static native void callAddedList(boolean result, Object []msg);
    private static native void callRemoved(boolean result, Object []msg);

    private static native void callNativeEnter();
    private static native void callNativeExit();
    private static native void callNativeDwell();

    public void showNewAppPromoDialog(String title, String description, String buttonOk, String buttonCancel, String noShowText, boolean noShowStatus) {
      // runOnUiThread runs the block at once when already on the UI thread and posts it otherwise,
      // because the dialog must be built there.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.v(TAG,"Create new native dialog to promote new app...");

          LayoutInflater inflater = getLayoutInflater();
          AlertDialog.Builder builder = new AlertDialog.Builder(BleAdv.this);
          Log.v(TAG,"Configure...");
          // The custom layout supplies the title, description and checkbox views that are looked
          // up below.
          builder.setView(inflater.inflate(R.layout.dialog_promonewapp, null));

          builder.setPositiveButton(buttonOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              Log.v(TAG,"Ok pressed");
              downloadNewApp();
            }
          });

          builder.setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              Log.v(TAG,"Cancel pressed");
              cancelNewAppMessage();
            }
          });
          final AlertDialog dialog = builder.create();
          Log.v(TAG,"Dialog created");
          // The views are looked up after show(), which installs the dialog content holding them.
          // Title and description are parsed as HTML, so they may contain markup.
          dialog.show();
          ((TextView)dialog.findViewById(R.id.title)).setText(Html.fromHtml(title));
          ((TextView)dialog.findViewById(R.id.description)).setText(Html.fromHtml(description));
          CheckBox noShowCheckBox = ((CheckBox)dialog.findViewById(R.id.noshowagain));
          // The state is set before the listener is attached, so the initial value does not reach
          // rememberFlagChange.
          noShowCheckBox.setChecked(noShowStatus);
          noShowCheckBox.setText(noShowText);
          noShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.v(TAG, "Checkbox pressed");
                rememberFlagChange(isChecked);
              }
            });
        }
      });
    }
    private static native void downloadNewApp();
    private static native void cancelNewAppMessage();

    private static native void rememberFlagChange(boolean mode);

    public void disableIdleTimer() {
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Log.i(TAG, "standby timer disabled");
            // Window flags are changed on the UI thread, and the screen stays on while this window
            // is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          }
      });
    }

    public void enableIdleTimer() {
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Log.i(TAG, "standby timer enabled");
            // Clearing the flag restores the normal screen timeout.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          }
      });
    }
}
