/*
 * Wraps the three PendingIntent factory calls so that callers pass their flags once. From Android
 * 12 (API 31, VERSION_CODES.S) the system requires every PendingIntent to declare its mutability,
 * so FLAG_MUTABLE is OR-ed into the caller's flags there. Older versions get the flags unchanged.
 */
package info.selmevia.android.BatteryMonitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntents {
    public static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // For example, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_MUTABLE. The
            // trailing null is the options Bundle, which means no launch options.
            return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_MUTABLE, null);
        } else {
            return PendingIntent.getActivity(context, requestCode, intent, flags, null);
        }
    }
    public static PendingIntent getBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags);
        }
    }
    public static PendingIntent getServicePendingIntent(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(context, requestCode, intent, flags | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getService(context, requestCode, intent, flags);
        }
    }
}
