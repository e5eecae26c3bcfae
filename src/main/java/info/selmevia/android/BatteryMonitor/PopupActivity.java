/*
 * Shows a popup with the battery chart, the current voltage, temperature, level and remaining
 * charge, a list of stored battery records, and buttons to open the status screen, quit or close.
 * onCreate asks AppUtils to finish the main and secondary activities and registers this popup with
 * the App object. It then calls initViews, which binds the layout and fills the chart, the
 * readings, the history list and the buttons, in that order. Readings come from the sticky
 * ACTION_BATTERY_CHANGED intent and from static settings on BatteryMonitorService. Quitting
 * persists the "exit" preference, stops monitoring and the service, and ends the process;
 * onDestroy removes the App reference.
 */
package info.selmevia.android.BatteryMonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PopupActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ListView historyList;
    private HistoryAdapter historyAdapter;
    private TextView emptyView;
    /**
     * setupHistoryList replaces this with the database list. HistoryAdapter passes this field to
     * its super constructor and reads it again in getCount and getView, so it must be assigned
     * before the adapter is built.
     */
    private List<BatteryRecord> historyItems = new ArrayList<BatteryRecord>();
    private ImageView image;
    private TextView chartMessage;
    private TextView leftTimeMessage;
    private TextView rightTimeMessage;
    private TextView middleTimeMessage;
    private TextView voltageText;
    private TextView tempText;
    private TextView batteryLevelText;
    private TextView remainText;
    private TextView lastUpdateText;

    private Button configButton;
    private Button exitButton;
    private Button okButton;


    /**
     * Called from onDestroy so the App object no longer points at a destroyed popup.
     */
    private void clearActivityReference()
    {
        App application = (App)getApplicationContext();
        application.setPopupActivity(null);
    }

    /**
     * commit writes synchronously, so "exit" is stored before System.exit ends the process.
     * RestartReceiver44 and ScreenReceiver read that flag and do nothing while it is true, so the
     * service is not brought back after a quit.
     */
    private void quitApp()
    {
        BatteryMonitorActivity.isExiting = true;
        BatteryMonitorActivity.isKillingProcess = true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("exit", true);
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
            // Ends the whole process, including the monitor service running in it; an exception
            // from System.exit is swallowed, leaving only the finish() already requested.
            System.exit(-1);
        }
        catch (Exception ex)
        {}
    }

    private void updateBatteryInfo()
    {
        try
        {
            // Two or fewer chart points show the come-back-later text over the chart; three or
            // more clear it.
            if ( BatteryMonitorService.chartPointCount <=2 )
            {
                // less than 3 points, come back later
                this.chartMessage.setText(getString(R.string.come_back_later));
            }
            else
            {
                this.chartMessage.setText("");
            }

            if (BatteryMonitorService.timeFormat == null)
                BatteryMonitorService.timeFormat = new SimpleDateFormat(BatteryMonitorService.TIME_PATTERN, Locale.US);

            Calendar startDt = Calendar.getInstance();
            startDt.setTimeInMillis(BatteryMonitorService.chartStartTime);
            this.leftTimeMessage.setText(BatteryMonitorService.timeFormat.format(startDt.getTime()));

            // Equal start and end times mean the chart spans no time, so there is no middle label.
            if ( BatteryMonitorService.chartStartTime == BatteryMonitorService.chartEndTime )
            {
                this.middleTimeMessage.setText("");
            }
            else
            {
                // endDt is the current time, not chartEndTime, so the middle label marks the
                // halfway point between the chart start and now, matching the "now" label on the
                // right.
                Calendar endDt = Calendar.getInstance();

                Calendar c = Calendar.getInstance();
                c.setTime(startDt.getTime());

                int minutesDiff = AppUtils.minutesBetween(startDt.getTime(), endDt.getTime());
                // Example: start 10:00 and now 10:40 give 40 minutes, halved to 20, so the label
                // reads the time at 10:20; a -1 result or a gap under 5 minutes leaves the label
                // blank.
                if ( minutesDiff == -1 || minutesDiff < 5 ) // less than 5 minutes
                {
                    this.middleTimeMessage.setText("");
                }
                else
                {
                    // mid point time
                    minutesDiff = minutesDiff/2;
                    c.add(Calendar.MINUTE, minutesDiff);
                    this.middleTimeMessage.setText(BatteryMonitorService.timeFormat.format(c.getTime()));
                }

            }

            this.rightTimeMessage.setText(getString(R.string.now));

            // A null receiver returns the current sticky battery intent without registering
            // anything; if it is null, the getIntExtra calls throw and the catch below runs.
            Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int temp = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            int volt = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

            // EXTRA_TEMPERATURE is in tenths of a degree Celsius: 305 gives 30.5°C and 30.5 × 9 /
            // 5 + 32 = 86.9°F.
            double temperature = ((temp / 10.0D) * 9.0D / 5.0D) + 32.0D;
            String tempFStr = String.format("%.1f", temperature) + BatteryMonitorService.degreeSymbol + "F";
            String tempCStr = String.format("%.1f", (temp / 10.0f)) + BatteryMonitorService.degreeSymbol + "C";

            String voltStr;
            // EXTRA_VOLTAGE is in millivolts: 4123 shows as "4123mV", or as 4.123 passed through
            // voltFormatter with a "V" suffix.
            if ( BatteryMonitorService.voltageInMillivolts)
            {
                voltStr = String.format("%.0f", (double)volt )+"mV";
            }
            else
            {
                double voltage = volt/1000.0;
                voltStr = BatteryMonitorService.voltFormatter.format(voltage)+"V";
            }

            // Fraction of full charge: a level of 45 on a scale of 100 gives 0.45, shown as "45"
            // on the next lines.
            float level = rawlevel / (float) scale;


            this.voltageText.setText(getString(R.string.volt_short)+" "+voltStr);
            if(BatteryMonitorService.isTempCelsius){
                this.tempText.setText(getString(R.string.temp_short)+" "+tempCStr);
            }
            else{
                this.tempText.setText(getString(R.string.temp_short)+" "+tempFStr);
            }

            String batteryLevelTextStr = String.format("%.0f", (level * 100));
            this.batteryLevelText.setText( batteryLevelTextStr);

            // A capacity of 0 is treated as unset, so the remain label repeats the percentage;
            // with 3000 mAh, 0.45 gives "1350mAh".
            if (BatteryMonitorService.batteryCapacityMah == 0)
            {
                String batteryRemainStr = String.format("%.0f", (level * 100));
                this.remainText.setText(getString(R.string.battery_short)+" "+batteryRemainStr);
            }
            else
            {
                String batteryRemainStr = String.format("%.0f", (level * BatteryMonitorService.batteryCapacityMah)) + "mAh";
                this.remainText.setText(getString(R.string.battery_short)+" "+batteryRemainStr);
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
            // A failure anywhere above blanks the chart image; labels not reached keep their
            // previous text.
            image.setImageResource(R.drawable.blank);
        }

        // Placed after the catch so the last-update time is refreshed even when reading the
        // battery failed.
        Calendar calendar = Calendar.getInstance();
        this.lastUpdateText.setText( BatteryMonitorService.timeFormat.format(calendar.getTime()));
    }

    private void setupButtons()
    {
        // Define and register Button for the click event.
        if(AppUtils.getDaysSinceInstall(this)>1){
            configButton.setVisibility(View.VISIBLE);
        }
        else{
            configButton.setVisibility(View.GONE);
        }

        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PopupActivity.this, StatusActivity.class);
                startActivity(intent);
                // The popup closes itself after opening the status screen, so it is not left
                // behind it.
                finish();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupBatteryImage()
    {
        Bitmap b = BatteryMonitorService.buildChartBitmap(this);
        image.setImageBitmap(b);
    }

    /**
     * Records are reversed in place, so the list shows them in the opposite order to the one
     * getAllRecords returns. The helper is closed right after the read because the list is already
     * in memory.
     */
    private void setupHistoryList()
    {
        this.historyList = findViewById(R.id.lvHistory);
        this.emptyView = findViewById(R.id.emptyView);
        this.historyList.setEmptyView(emptyView);

        BatteryDbHelper dbHelper = new BatteryDbHelper(this);
        List<BatteryRecord> list = dbHelper.getAllRecords();
        historyItems = list;
        Collections.reverse(historyItems);
        dbHelper.close();

        // Built after historyItems is reassigned, so the adapter wraps the database list rather
        // than the initial empty one.
        this.historyAdapter = new HistoryAdapter(this, R.layout.battery_history_list_row);
        this.historyList.setAdapter(this.historyAdapter);
    }

    /**
     * setContentView must run before any findViewById. Chart and readings are filled only after
     * their views are bound. The history views are looked up inside setupHistoryList itself.
     */
    private void initViews()
    {
        setContentView(R.layout.activity_notification_popup);
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbar.setTitle(getString(R.string.app_name));

        this.image = findViewById(R.id.image);
        this.chartMessage = findViewById(R.id.chartMessage);
        this.leftTimeMessage = findViewById(R.id.leftTimeMessage);
        this.middleTimeMessage = findViewById(R.id.middleTimeMessage);
        this.rightTimeMessage = findViewById(R.id.rightTimeMessage);
        this.voltageText = findViewById(R.id.tvVoltage);
        this.batteryLevelText = findViewById(R.id.tvBatteryLevel);
        this.remainText = findViewById(R.id.tvRemain);
        this.lastUpdateText = findViewById(R.id.tvLastUpdate);
        this.tempText = findViewById(R.id.tvTemp);



        this.configButton = findViewById(R.id.btnConfig);
        this.exitButton = findViewById(R.id.btnExit);
        this.okButton = findViewById(R.id.btnOK);

        this.setupBatteryImage();
        this.updateBatteryInfo();

        this.setupHistoryList();

        this.setupButtons();
    }

    private void setActivityReference()
    {
        App application = (App)getApplicationContext();
        application.setPopupActivity(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Other screens are finished before this popup registers itself with the App object.
        AppUtils.finishMainActivities(this);
        AppUtils.finishSecondaryActivity(this);

        setActivityReference();

        this.initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu from R.menu.optionmenu; returning true makes it shown.
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.optionmenu, menu);
        return true;
    }

    /**
     * Caches a row's two text views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder
    {
        public TextView dateView;
        public TextView valueView;

        public ViewHolder(View row)
        {
            this.dateView = row.findViewById(R.id.tvDate);
            this.valueView = row.findViewById(R.id.tvValue);
        }
    }

    /**
     * Reads the enclosing activity's historyItems field directly, so each row follows the list
     * that field holds.
     */
    class HistoryAdapter extends ArrayAdapter<BatteryRecord>
    {
        Context context;
        int layoutResId;

        public HistoryAdapter(Context context, int layoutResourceId)
        {
            super(context, layoutResourceId, historyItems);

            this.context = context;
            this.layoutResId = layoutResourceId;
        }

        @Override
        public int getCount()
        {
            // Reports zero rows when the field is null instead of throwing.
            if(historyItems == null)
            {
                return 0;
            }
            return historyItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ViewHolder holder;
            // A null convertView means no row can be recycled, so one is inflated and given a new
            // holder; otherwise the holder saved in its tag is reused.
            if (row == null)
            {
                row = View.inflate(getContext(), layoutResId, null);
                holder = new ViewHolder(row);
                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)row.getTag();
            }

            BatteryRecord item = historyItems.get(position);
            Date dt = AppUtils.parseDateTime(item.createDate);
            // createDate is parsed by AppUtils, then shown with both date and time in the device's
            // locale style.
            CharSequence formattedTime = DateUtils.formatDateTime(context, dt.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);

            holder.dateView.setText(formattedTime);
            holder.valueView.setText(item.level+"%");

            return row;
        }
    }

    private void showExitDialog()
    {
        // Yes runs quitApp; No has an empty handler, so the dialog just closes and the popup stays
        // open.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.quit_app_exit))
                .setMessage(getString(R.string.confirm_exit))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        quitApp();
                    }

                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }

                }).show();
    }

    private void stopMonitorService()
    {
        // An explicit intent naming BatteryMonitorService stops that service.
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, BatteryMonitorService.class);
        stopService(serviceIntent);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Runs after super.onDestroy so the App object drops its reference to this popup.
        clearActivityReference();
    }
}
