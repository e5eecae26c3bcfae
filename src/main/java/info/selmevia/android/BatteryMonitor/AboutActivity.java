package info.selmevia.android.BatteryMonitor;

import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class AboutActivity extends AppCompatActivity {

	private TextView appNameView;
	private TextView versionView;
	private TextView copyrightView;
	private TextView privacyPolicyView;
	private TextView licenseView;
	private String versionName;

	private void setupViews() {
		setContentView(R.layout.activity_about);

		// This local value feeds the version text; the versionName field is not touched here.
		String versionName = AppUtils.getVersionName(this);

		appNameView = findViewById(R.id.tvAppname);
		appNameView.setText(getString(R.string.app_name));
		String deviceInfo = AppUtils.getDeviceInfo(this);
		versionView = findViewById(R.id.tvVersionName);
		versionView.setText(versionName + "\n" + deviceInfo);

		privacyPolicyView = findViewById(R.id.tvPrivacyPolicy);
		licenseView = findViewById(R.id.tvLicense);

		copyrightView = findViewById(R.id.tvBy);
		copyrightView.setText(getString(R.string.copyright, Calendar.getInstance().get(Calendar.YEAR)));

		// The license is read synchronously before the click handler is wired. The dialog gets an
		// empty string if the asset cannot be opened.
		String strLicenseTerms = readLicenseText();

		AppUtils.setClickShowDialog(licenseView, getString(R.string.component_license), strLicenseTerms, this, 13);
		AppUtils.setUnderlineLinkClick(privacyPolicyView, getString(R.string.privacy_policy_url), this);
	}

	private void setupActionBar() {
		AppUtils.setActionBarAmber(this);
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme has no action bar, so the up arrow is
		// only configured when one exists.
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void loadVersionName() {
		try {
			PackageInfo pInfo =
					getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			versionName = "";
		}
	}

	/**
	 * Copies the asset into memory one byte at a time and decodes it with the default charset. It
	 * returns an empty string if the asset cannot be opened, and the bytes read so far if a read
	 * fails partway.
	 */
	private String readLicenseText() {

		String licenseTerms = "";

		try {
			InputStream inputStream = getAssets().open("license.txt");

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {
				int i = inputStream.read();
				while (i != -1) {
					outputStream.write(i);
					i = inputStream.read();
				}
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			licenseTerms = outputStream.toString();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return licenseTerms;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.setNavigationBarBlack(this);

		setupViews();
		setupActionBar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		switch (menuId) {
		// This id comes from the up arrow enabled in setupActionBar.
		case android.R.id.home:

			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
