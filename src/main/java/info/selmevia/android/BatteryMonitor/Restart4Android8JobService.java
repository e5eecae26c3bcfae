/*
 * Job that restarts the monitor service through RestartReceiver44.restartIfNeeded when
 * isServiceStartedFlag reports it is not running. Both callbacks return false: the work finishes
 * inside onStartJob, and a stopped job is not rescheduled.
 */
package info.selmevia.android.BatteryMonitor;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Restart4Android8JobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        if( !BatteryMonitorService.isServiceStartedFlag() )
        {
            Log.d("battery", "*** Restart4Android8JobService: onStartJob: restartLogic...");
            RestartReceiver44.restartIfNeeded(this);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
