/*
 * Holds constants shared across the app: the manufacturer ID matched in BLE scan records, the two
 * SSID prefixes that trigger Wi-Fi binding, and a settings request code. It also holds the
 * intent-extra keys and default strings that carry geofence notification text into the pending
 * intent.
 */
package com.melnonor.thermo;

public class Defines {

  /**
   * Compared with bytes 5 and 6 of a scan record after they are read little-endian.
   */
  public static final short CAME_MAN_ID = 0x6C0;
  public static final String CAME_TH5XX_PREFIX = "TH5";
  public static final String CAME_TH7XX_PREFIX = "TH7";
	public static final int GEOFENCE_DELAY_IN_MILLISECONDS = 10000;

  /**
   * Request code used when opening the location settings screen.
   */
  public static final int GPS_ENABLE_REQUEST = 0x1001;

  public static final String BOOT_SYNC_KEY = "bootSync";
  public static final String NOTIFICATION_ID_KEY = "NotificationId";
  public static final String NOTIFICATION_GROUPID_KEY = "geofenceId";
  public static final String NOTIFICATION_TRIGGER_KEY = "geofenceTrigger";
  public static final String NOTIFICATION_TRIGGER_ENTER_TYPE = "Enter";
  public static final String NOTIFICATION_TRIGGER_EXIT_TYPE = "Exit";

  public static final String NOTIFICATION_ENTER_MSG_DEFAULT = "Enter";
  public static final String NOTIFICATION_EXIT_MSG_DEFAULT = "Exit";
  public static final String NOTIFICATION_ENTER_BUTTON_DEFAULT = "Apply Scenario";
  public static final String NOTIFICATION_EXIT_BUTTON_DEFAULT = "Apply Scenario";

  /**
   * Both sender and receiver must use these exact keys for the extras to be found.
   */
  public static final String NOTIFICATION_ENTER_MSG_INTENT_KEY = "MsgStringEnter";
  public static final String NOTIFICATION_EXIT_MSG_INTENT_KEY = "MsgStringExit";
  public static final String NOTIFICATION_ENTER_BUTTON_INTENT_KEY = "BtnStringEnter";
  public static final String NOTIFICATION_EXIT_BUTTON_INTENT_KEY = "BtnStringExit";
  public static final String NOTIFICATION_NAMES_INTENT_KEY = "NameMap";
  public static final String NOTIFICATION_NAMES_PATTERN_MATCHING = "-- %%GROUPNAME%% --";

  public Defines() {

  }
}
