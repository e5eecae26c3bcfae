/*
 * Debug screen that lists every stored battery record. On create it loads all rows from
 * BatteryDbHelper into batteryRecords. It then binds a ListView to an ArrayAdapter over that same
 * list, with an empty-state view shown when there are no rows. Each row caches a RowHolder in its
 * tag, so recycled rows skip the view lookups, and each record field is written out as text.
 */
package info.selmevia.android.BatteryMonitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BatteryDebugActivity extends Activity {

	private ListView listView;

	private Context context = this;
	/**
	 * loadBatteryRecords replaces this list with the database result. The adapter is built after
	 * that, so the list it receives is the one getView reads.
	 */
	private List<BatteryRecord> batteryRecords = new ArrayList<>();
	private DebugListAdapter adapter;
	private TextView emptyView;
	private View headerView;

	private void initLayout() {
		setContentView(R.layout.activity_battery_debug);

		loadBatteryRecords();
	}

	private void loadBatteryRecords() {
		BatteryDbHelper dbHelper = new BatteryDbHelper(context);
		batteryRecords = dbHelper.getAllRecords();

		emptyView = findViewById(R.id.emptyView);
		listView = findViewById(R.id.lvBattery);
		listView.setEmptyView(emptyView);

		// Created only after batteryRecords has been reassigned. Built earlier, the adapter would
		// hold the old empty list.
		adapter = new DebugListAdapter(context, R.layout.battery_debug_list_row);

		listView.setAdapter(adapter);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout();
	}

	/**
	 * Caches the six text views of one row so that findViewById runs once per inflated row, not on
	 * every bind.
	 */
	static class RowHolder {
		public TextView levelView;
		public TextView voltageView;
		public TextView statusView;
		public TextView tempView;
		public TextView createDateView;
		public TextView dateSigView;

		public RowHolder(View view) {
			levelView = view.findViewById(R.id.tvLevel);
			voltageView = view.findViewById(R.id.tvVoltage);
			statusView = view.findViewById(R.id.tvStatus);
			tempView = view.findViewById(R.id.tvTemp);
			createDateView = view.findViewById(R.id.tvCreateDate);
			dateSigView = view.findViewById(R.id.tvDatesig);
		}
	}

	class DebugListAdapter extends ArrayAdapter<BatteryRecord> {
		Context context;
		int layoutResId;

		public DebugListAdapter(Context context, int layoutResId) {
			super(context, layoutResId, batteryRecords);
			this.context = context;
			this.layoutResId = layoutResId;
		}

		@Override
		public int getCount() {
			// Reads the outer list directly and treats null as zero rows, so the list shows the
			// empty view rather than failing.
			int size = 0;
			if (batteryRecords == null) {
				size = 0;
			} else {
				size = batteryRecords.size();
			}

			return size;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			RowHolder holder = null;

			// A null convertView means no recycled row is available. The row is then inflated and
			// its holder stored in the tag; otherwise the stored holder is reused.
			if (row == null) {
				row = View.inflate(getContext(), layoutResId, null);

				holder = new RowHolder(row);
				row.setTag(holder);
			} else {
				holder = (RowHolder) row.getTag();
			}

			BatteryRecord batteryRecord = batteryRecords.get(position);
			// Numbers are joined to an empty string so setText gets a String; the int overload of
			// setText would treat a number as a resource id.
			holder.levelView.setText("" + batteryRecord.level);
			holder.voltageView.setText("" + batteryRecord.voltage);
			holder.tempView.setText("" + batteryRecord.temp);
			holder.createDateView.setText(batteryRecord.createDate);
			holder.dateSigView.setText(batteryRecord.daysig);
			holder.statusView.setText("" + batteryRecord.status);

			return row;
		}
	}
}
