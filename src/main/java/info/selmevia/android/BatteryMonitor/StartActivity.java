/*
 * Activity with no UI that runs once per launch. It marks the launch as user-initiated and clears
 * the "exit" preference. If canStartMonitor passes, it starts the monitor service; otherwise it
 * opens PermissionCheckActivity. It then finishes at once.
 */
package info.selmevia.android.BatteryMonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class StartActivity extends Activity {
    public static boolean launchedByUser = false;

    private SharedPreferences prefs;

    /**
     * Below Marshmallow this returns true. On Marshmallow and later, it needs
     * BatteryMonitorService's permission and usage-stats access; from Oreo it also needs the
     * notification listener enabled. Any exception counts as false, which sends the user to the
     * permission screen.
     */
    private boolean canStartMonitor()
    {
        boolean result = true;
        boolean permissionOk;
        boolean listenerEnabled;

        try
        {
            if(AppUtils.isMarshmallowOrLater())
            {
                permissionOk = BatteryMonitorService.isPermissionGranted(this);
                // Queried on every Marshmallow-or-later device but used only from Oreo on.
                listenerEnabled = NLService.isListenerEnabled(this);
                boolean hasUsageAccessPermission = AppUtils.hasUsageStatsPermission(this);

                if ( !permissionOk )
                {
                    result = false;
                }
                else if (!hasUsageAccessPermission)
                {
                    result = false;
                }

                // no need check notification listener for Android SDK Level < O (API 26)
                else if ( AppUtils.isOreoOrLater() &&  !listenerEnabled )
                {
                    result = false;
                }
            }
        }
        catch (Exception ex)
        {
            result = false;
        }

        return result;
    }

    private void startMonitorOrRequestPermission()
    {
        launchedByUser = true;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing "exit" undoes an earlier quit, so RestartReceiver44 and ScreenReceiver act
        // again.
        editor.putBoolean("exit", false);
        editor.commit();


        boolean canStart = this.canStartMonitor();
        if ( canStart == true )
        {
            Intent intent = new Intent();
            // Tells the service this start came from the user rather than from a restart.
            intent.putExtra("startbyuser", true);
            intent.setClass(this, BatteryMonitorService.class);
            BatteryMonitorService.startServiceCompat(this, intent);
        }
        else
        {
            Intent intent = new Intent();
            intent.setClass(this, PermissionCheckActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.startMonitorOrRequestPermission();

        // Finishes right away whichever branch ran, so this activity never stays on screen.
        finish();
    }
}
