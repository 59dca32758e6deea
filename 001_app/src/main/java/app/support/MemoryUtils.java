/*
 * Reads total device memory from ActivityManager and converts bytes to gibibytes by dividing by
 * 1073741824; e.g. 4294967296 bytes gives 4.0.
 */
package app.support;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Memory information.
 */
public class MemoryUtils {

  public static double getTotalMemoryGb(Context context) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memInfo);
    return memInfo.totalMem / 1073741824.0;
  }

}
