/*
 * Stand-in for Qt for Android's QtActivity, which loads Qt's native library and runs the app's
 * Qt main loop. This project keeps only the Java layer, so the stand-in is a plain Activity.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
