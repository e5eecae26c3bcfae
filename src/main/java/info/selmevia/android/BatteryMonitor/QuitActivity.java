/*
 * Has no layout of its own and shows an exit confirmation as soon as it is created. OK runs
 * exitApp. It sets the static exit flags and commits "exit" as true, then disables monitoring,
 * clears the notification and stops the service. After finishing, it ends the process. Cancel does
 * nothing itself, but any dismissal finishes the activity.
 */
package info.selmevia.android.BatteryMonitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class QuitActivity extends AppCompatActivity {
    private void showExitConfirmDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.exit));
        builder.setMessage(getString(R.string.confirm_exit));

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which){

                exitApp();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        // Back and outside touches do not close the dialog, so only OK or Cancel end it.
        builder.setCancelable(false);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Both buttons dismiss the dialog, so Cancel also closes this activity.
                finish();
            }
        });

        builder.show();
    }

    private void exitApp(){
        BatteryMonitorActivity.isExiting = true;
        BatteryMonitorActivity.isKillingProcess = true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("exit", true);
        // commit writes synchronously, so "exit" is saved before System.exit ends the process; the
        // restart and screen receivers check that flag.
        editor.commit();

        BatteryMonitorService.setMonitoringEnabled(false, this);
        BatteryMonitorService.clearMonitorNotification(this);
        stopMonitorService();

        finish();

        forceExit();
    }

    private void forceExit()
    {
        try
        {
            // Any exception thrown by System.exit is ignored, leaving only the finish() requested
            // before.
            System.exit(-1);
        }
        catch (Exception ex)
        {}
    }

    private void setActivityReference()
    {
        App application = (App)getApplicationContext();
        application.setQuitActivity(this);
    }

    private void stopMonitorService()
    {
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, BatteryMonitorService.class);
        stopService(serviceIntent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Other screens are closed before this one registers with the App object and shows the
        // dialog.
        AppUtils.finishMainActivities(this);
        AppUtils.finishSecondaryActivity(this);

        setActivityReference();

        this.showExitConfirmDialog();
    }
}
