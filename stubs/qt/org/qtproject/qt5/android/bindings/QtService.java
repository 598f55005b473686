/*
 * Stand-in for Qt for Android's QtService, which loads Qt's native library for a service. This
 * project keeps only the Java layer, so the stand-in is a plain Service.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Service;

public abstract class QtService extends Service {
}
