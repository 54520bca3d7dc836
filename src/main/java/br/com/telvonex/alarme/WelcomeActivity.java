/*
 * Splash screen that checks Google Play services and then, after a 3-second delay, runs
 * splashHandler on the main thread. splashHandler wipes the app's data directory once, starts a
 * background thread that may register the user with a server and send a welcome email, and opens
 * either the tutorial or the main alarm screen before finishing. If Play services are unavailable,
 * an error dialog is shown with request code 1, and onActivityResult either retries the splash or
 * closes. Shared-preference flags (cacheReloaded, mailSent, AppName, AppVersion, alreadyLaunched)
 * carry state between launches.
 */
package br.com.telvonex.alarme;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import br.com.telvonex.alarme.common.AppProperties;
import br.com.telvonex.alarme.common.AppSharedPreference;
import br.com.telvonex.alarme.utils.MandrillMailSender;
import br.com.telvonex.alarme.utils.ParamBean;
import br.com.telvonex.alarme.utils.Preferences;
import br.com.telvonex.alarme.utils.RestClient;
import br.com.telvonex.alarme.utils.UTCTimeUtil;
import br.com.telvonex.alarme.utils.Util;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import ly.count.android.api.Countly;

public class WelcomeActivity extends Activity {

	/**
	 * Created when the activity is constructed, which happens on the main thread, so runnables
	 * posted here run on the UI thread.
	 */
	final Handler ibHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		try {
			// Any Throwable from analytics setup is only logged, so a failure there never blocks
			// the splash.
			Countly.sharedInstance().init(this, getString(R.string.countly_server), getString(R.string.countly_key));
		} catch (Throwable e) {
		        Log.e("WelcomeActivity", e.toString());
		}
		int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if (isAvailable != ConnectionResult.SUCCESS) {
		    // Request code 1 is the value onActivityResult checks before retrying.
		    Dialog errord = GooglePlayServicesUtil.getErrorDialog(isAvailable, this, 1);
		    errord.show();
		} else {
			ibHandler.postDelayed(splashHandler, 3000);
		}
	}

	/**
	 * Order matters: the one-time wipe, then the background registration start, then navigation,
	 * which does not wait for the thread.
	 */
	final Runnable splashHandler = new Runnable() {
		public void run() {
			// The wipe runs only while cacheReloaded is unset in shared preferences.
			if (!AppSharedPreference.getBoolean(
					WelcomeActivity.this, "cacheReloaded")) {
				AppSharedPreference.putBoolean(
						WelcomeActivity.this, "cacheReloaded", true);
				clearApplicationData();
			}
			
			// Send Info To Server
			Thread thread= new Thread(){
				 
				@Override
				public void run() {
					String email = Util.getAlertTargetEmail(WelcomeActivity.this);
			
					// With no target email, nothing is sent and no flag changes.
					if (!TextUtils.isEmpty(email)) {
						PackageManager packageManager = getPackageManager();
						try {
							PackageInfo packageInfo = packageManager.getPackageInfo(
									getPackageName(), 0);
							long firstInstallTime =  packageInfo.firstInstallTime;
							Date installTime =  new Date(firstInstallTime);
							// The first-install time is converted to UTC and formatted for the
							// server.
							Date zeroTimeInstallDate = UTCTimeUtil.toUTCDate(installTime);
							String  strInstallDate = UTCTimeUtil.formatDate(zeroTimeInstallDate);

							String countryCode = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
							// An empty network country, for example on a device without a SIM,
							// falls back to the locale's country.
							if (TextUtils.isEmpty(countryCode)) {
								Locale current = getResources().getConfiguration().locale;
								countryCode = current.getCountry();
							}
							
							String appName = "Anti Theft Alarm";
			                String appVersion = packageInfo.versionName;

			                boolean isMailSent = AppSharedPreference.getBoolean(
									WelcomeActivity.this, "mailSent");
			                // Registers when nothing was sent yet or when the stored name or
			                // version differs. The stored value defaults to the current one, so a
			                // missing key counts as equal. For example, stored AppVersion "1.0"
			                // against current "1.1" posts again.
			                if (!isMailSent ||  !appName.equals(AppSharedPreference.getData(
									WelcomeActivity.this, "AppName", appName))
									||  !appVersion.equals(AppSharedPreference.getData(
											WelcomeActivity.this, "AppVersion", appVersion))) {
			                	Preferences preferences = new Preferences(WelcomeActivity.this);
			                	
								String status = RestClient.executePostRestService("saveUserInfo", 
						        		new ParamBean("email", email)
						        		, new ParamBean("countryCode", countryCode)
						        		, new ParamBean("firstInstalledDate", strInstallDate)
						        		, new ParamBean("appName", appName)
						        		, new ParamBean("appVersion", appVersion)
						        		, new ParamBean("emailDate", UTCTimeUtil.formatDate(UTCTimeUtil.toUTCDate(new Date())))
						        		, new ParamBean("name", preferences.webName)
						        		);
								// On SUCCESS, the welcome email goes out only on first
								// registration. On EXIST, the state is recorded without an email.
								// Any other status stores nothing, so the next launch tries again.
								if ("SUCCESS".equals(status)) {
									if (!isMailSent) {
										sendWelcomEmail();
									}
									AppSharedPreference.putBoolean(
											WelcomeActivity.this, "mailSent", true);
									AppSharedPreference.putData(
											WelcomeActivity.this, "AppName", appName);
									AppSharedPreference.putData(
											WelcomeActivity.this, "AppVersion", appVersion);
								} else if ("EXIST".equals(status)) {
									AppSharedPreference.putBoolean(
											WelcomeActivity.this, "mailSent", true);
									AppSharedPreference.putData(
											WelcomeActivity.this, "AppName", appName);
									AppSharedPreference.putData(
											WelcomeActivity.this, "AppVersion", appVersion);
								}
			                }
						} catch (Exception e) {
							// Failures are printed and swallowed, leaving the flags unchanged for
							// a retry on a later launch.
							e.printStackTrace();
						}
					} 
				}
			 };
			  thread.start();
			
			// The tutorial opens only on the very first launch, and the main screen opens after
			// that. finish() keeps the splash out of the back stack.
			if (!AppSharedPreference.getBoolean(
					WelcomeActivity.this, "alreadyLaunched")) {
				AppSharedPreference.putBoolean(
						WelcomeActivity.this, "alreadyLaunched", true);
				Intent i = new Intent(WelcomeActivity.this, TutorialActivity.class);
				startActivity(i);
				finish();
			} else {
				Intent i = new Intent(WelcomeActivity.this, Alarme.class);
				startActivity(i);
				finish();
			} 
		}
	};

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Continues only when returning from the Play services dialog with services now available,
    // using a shorter 500 ms delay. Any other result closes the activity.
    if (requestCode == 1
        && GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
      ibHandler.postDelayed(splashHandler, 500);
    } else {
      finish();
    }
  }

	@Override
	protected void onDestroy() {
		// A splash left by Back starts no screen afterwards.
		ibHandler.removeCallbacks(splashHandler);
		super.onDestroy();
	}
	  
	/**
	 * Recursively deletes the given file or directory.
	 */
	private static boolean deleteDir(File dir) {
		if (dir!= null && dir.isDirectory()) {
			String[] children = dir.list();
			// Depth-first: children go before their parent, and the walk stops at the first child
			// that cannot be deleted, returning false.
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Deletes everything in the application's data directory except "lib".
	 */
	private void clearApplicationData() {
		File cacheDirectory = getCacheDir();
		if (cacheDirectory != null) {
			// The parent of the cache directory is the app's private data directory.
			File appDir = new File(cacheDirectory.getParent());
			if (appDir.exists()) {
				String[] fileNames = appDir.list();
				for (String fileName : fileNames) {
					// Every entry except lib is deleted, whether file or directory.
					if (!fileName.equals("lib")) {
						deleteDir(new File(appDir, fileName));
					}
				}
			}
		}
	}
	
	/**
	 * Sends a welcome email to the device's Google account on its own thread, returning early when
	 * AppProperties.isNull rejects the address.
	 */
	private void sendWelcomEmail() {
		//Get accounts
		final String email = Util.getUserGoogleAccount(this);
		if (AppProperties.isNull(email)) {
			return;
		}
		Thread t = new Thread() {
			public void run() {
				// The key, sender name, address, body and subject all come from string resources.
				MandrillMailSender.getSender(getString(R.string.mandrill_key))
				.sendWelcomeEmailBackground(email, 
						getString(R.string.email_from_name),
						getString(R.string.email_from_address),
						getString(R.string.email_body),
						getString(R.string.email_subject));										
			}};
			t.start();
		}
}
