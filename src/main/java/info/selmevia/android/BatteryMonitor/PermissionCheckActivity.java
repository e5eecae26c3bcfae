package info.selmevia.android.BatteryMonitor;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import info.selmevia.android.BatteryMonitor.u.SpecialPermissionDialog;

/**
 * Lists what StartActivity needs before it starts the monitor, each with its state and a button
 * that grants it. The states are read again in onResume; once all that StartActivity requires is
 * granted, the screen goes on to StartActivity and finishes.
 */
public class PermissionCheckActivity extends AppCompatActivity {
	private static final int NOTIFICATION_PERMISSION_REQUEST = 1;

	private TextView overlayState;
	private TextView usageState;
	private TextView listenerState;
	private TextView notificationState;
	private Button overlayButton;
	private Button usageButton;
	private Button listenerButton;
	private Button notificationButton;

	private boolean overlayGranted;
	private boolean usageGranted;
	private boolean listenerGranted;

	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refreshStates();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission_check);

		overlayState = findViewById(R.id.tvOverlayState);
		usageState = findViewById(R.id.tvUsageState);
		listenerState = findViewById(R.id.tvListenerState);
		notificationState = findViewById(R.id.tvNotificationState);
		overlayButton = findViewById(R.id.btnOverlay);
		usageButton = findViewById(R.id.btnUsage);
		listenerButton = findViewById(R.id.btnListener);
		notificationButton = findViewById(R.id.btnNotification);
		Button specialButton = findViewById(R.id.btnSpecial);

		// Notification access is needed from Oreo, and the notification permission exists from
		// Android 13.
		if (!AppUtils.isOreoOrLater()) {
			listenerState.setVisibility(View.GONE);
			listenerButton.setVisibility(View.GONE);
		}
		if (!AppUtils.isAndroid13OrLater()) {
			notificationState.setVisibility(View.GONE);
			notificationButton.setVisibility(View.GONE);
		}
		if (!AppUtils.isRestrictedDevice()) {
			specialButton.setVisibility(View.GONE);
		}

		overlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName())));
				BatteryMonitorService.startReturnOverlayCheckLogic(PermissionCheckActivity.this);
			}
		});

		usageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
				if (overlayGranted && listenerGranted) {
					BatteryMonitorService.startReturnMainActivityLogic();
				}
				else {
					BatteryMonitorService.startReturnPermissionCheckLogic(PermissionCheckActivity.this);
				}
			}
		});

		listenerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NLService.openNotificationListenerSettings(PermissionCheckActivity.this);
				if (overlayGranted && usageGranted) {
					NLService.waitForListenerThenOpenMain(PermissionCheckActivity.this);
				}
				else {
					NLService.waitForListenerThenOpenPermissions(PermissionCheckActivity.this);
				}
			}
		});

		notificationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PermissionUtils.requestPermissions(PermissionCheckActivity.this, refreshTask,
						getString(R.string.permission_notification_rationale),
						NOTIFICATION_PERMISSION_REQUEST, Manifest.permission.POST_NOTIFICATIONS);
			}
		});

		specialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SpecialPermissionDialog.showSpecialPermissionDialog(PermissionCheckActivity.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshStates();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Declined for good, the system no longer asks: the user is pointed to app settings.
		if (requestCode == NOTIFICATION_PERMISSION_REQUEST && !AppUtils.hasNotificationPermission(this)
				&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
			PermissionUtils.showSettingsDialog(this, getString(R.string.permission_notification_rationale));
		}
	}

	private void refreshStates() {
		overlayGranted = BatteryMonitorService.isPermissionGranted(this);
		usageGranted = AppUtils.hasUsageStatsPermission(this);
		listenerGranted = !AppUtils.isOreoOrLater() || NLService.isListenerEnabled(this);

		showState(overlayState, overlayButton, R.string.permission_overlay, overlayGranted);
		showState(usageState, usageButton, R.string.permission_usage, usageGranted);
		showState(listenerState, listenerButton, R.string.permission_listener, listenerGranted);
		showState(notificationState, notificationButton, R.string.permission_notification,
				AppUtils.hasNotificationPermission(this));

		if (overlayGranted && usageGranted && listenerGranted) {
			startActivity(new Intent(this, StartActivity.class));
			finish();
		}
	}

	private void showState(TextView stateView, Button grantButton, int nameId, boolean granted) {
		stateView.setText(getString(nameId) + ": "
				+ getString(granted ? R.string.permission_granted : R.string.permission_missing));
		grantButton.setEnabled(!granted);
	}
}
