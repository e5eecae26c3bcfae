/*
 * Helpers for runtime permissions and for this app's system settings page. requestPermissions is
 * the entry point: it runs the action when hasPermissions reports everything granted, and
 * otherwise shows a rationale or asks the system. showDialog builds the two-button dialog that
 * showRationaleDialog and showSettingsDialog both reuse, each supplying the grant-button action.
 * No state is kept between calls.
 */
package info.selmevia.android.BatteryMonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.safedk.android.utils.Logger;


public class PermissionUtils {
    /**
     * Targets this app's own details page through a package-scheme URI built from the context's
     * package name. Any exception from starting it, such as no activity handling the action, is
     * printed and swallowed.
     */
    public static void openAppSettings(Context context) {
        if (context != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                safeStartActivity(context, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false at the first permission that is not granted. It returns true without checking
     * below API 23, where permissions are granted at install, and for a null context, a null array
     * or an empty array. For example, with two permissions where only the second is denied, the
     * loop checks both and returns false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    // 請求權限請用此動能
    public static void requestPermissions(Activity activity, Runnable runnable, String rationaleMessage, int requestCode, String... permissions) {
        // permissions[0] is reached only after hasPermissions returned false, which needs a
        // non-null, non-empty array, so the index stays in bounds.
        if (activity != null) {
            // When not all permissions are granted, only the first one decides whether a rationale
            // is due. If none is due, the system is asked at once; it answers "denied" without
            // asking when the user has declined for good.
            if (hasPermissions(activity, permissions)) {
                // Already have permission, do the thing
                if (runnable != null) {
                    // The action runs only on this already-granted path; after a rationale or a
                    // system request, this method does not run it.
                    runnable.run();
                }
            } else if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                // Show an explanation; the permission is requested once the user accepts it.
                showRationaleDialog(activity, rationaleMessage, permissions, requestCode);
            } else {
                // No rationale to show: the result goes to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }
    }

    /**
     * The Cancel listener is empty, so Cancel only closes the dialog; AlertDialog buttons dismiss
     * the dialog on click. Button labels come from the grant and cancel string resources.
     */
    public static void showDialog(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            AlertDialog dialog = builder.setMessage(message)
                    .setPositiveButton(context.getString(R.string.grant), onClickListener)
                    .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                            int i) {
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    public static void showSettingsDialog(final Context context, String message) {
        if (context != null) {
            showDialog(context, message,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                openAppSettings(context);
                            }
                        }
                    });
        }
    }

    /**
     * The system request is made only when the user presses the grant button; Cancel leaves the
     * permissions unrequested. Failures while building the dialog are printed and swallowed.
     */
    public static void showRationaleDialog(Activity activity, String message, String[] permissions, int requestCode) {
        if (activity != null) {
            try {
                showDialog(activity, message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Logs the call, then starts the activity if an intent is given.
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored after logging. A null context with a non-null intent would
        // throw, and openAppSettings checks for that before calling.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
