/*
 * Report whether the device runs at least Marshmallow, or at least Lollipop.
 */
package com.garrelix.krish.util;

import android.os.Build;

public final class Utils {
  public static boolean hasMarshmallow() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean hasLollipop() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }
}
