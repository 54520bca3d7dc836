/*
 * Main alarm screen. It starts and binds AlarmeService, and waits for the connection before wiring
 * any UI, because the buttons read and change the service's alarm state. Push extras on the launch
 * or a new intent arm, disarm or force the alarm. A device-bound key decides whether ads are
 * shown. Returning from the configuration screen reloads preferences, may swap the layout skin and
 * passes the new settings to the service.
 */
package br.com.telvonex.alarme;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import br.com.telvonex.alarme.dialog.PasswordDialog;
import br.com.telvonex.alarme.dialog.RateDialog;
import br.com.telvonex.alarme.dialog.RemoveAdsDialog;
import br.com.telvonex.alarme.utils.ParamBean;
import br.com.telvonex.alarme.utils.Preferences;
import br.com.telvonex.alarme.utils.RestClient;
import br.com.telvonex.alarme.utils.Util;
import br.com.telvonex.alarme.utils.Waldemar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tjeannin.apprate.AppRate;

import ly.count.android.api.Countly;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class Alarme extends Activity {

	/**
	 * Request code for the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static final String BRISAVIO_PAGE = "http://www.vendor.example";

	public static final String ALARM_PAGE = "http://www.vendor.example/apps/getalarm/";

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String ALARM_PLAY = "market://details?id=com.example.alarm";

	private static final String TAG = "ALARM";

	public static Waldemar wald = new Waldemar("wald");

	private AdView adView;

	/**
	 * Request code for ConfigurationActivity, matched in onActivityResult.
	 */
	int EDIT_CONFIG = 111222;

	private ImageView settings;
	private ImageButton turnOff, turnOn, configButton;

	/**
	 * Set by checkFullVersion; initialize reads it to decide whether the remove-ads buttons get
	 * listeners.
	 */
	public static boolean fullVersion = false;

	private String appId;
	public Intent alarmService;

	ComponentName srv;

	public FrameLayout adMob, banner;
	public ImageView light;
	private ImageView btnADMob, btnBanner, shareApp;

	GoogleCloudMessaging gcm;
	String regid;

	private Preferences prefs;

	/**
	 * Points at the newest instance; onDestroy clears it only if it still points at the instance
	 * being destroyed, so a newer instance's reference survives.
	 */
	public static Context ctx;

	/**
	 * Indexed by prefs.controlModel parsed as an integer, e.g. "2" selects the jelio layout; the
	 * value must be a numeric string from 0 to 5.
	 */
	public static final int[] layouts = { R.layout.bmw, R.layout.old, R.layout.jelio, R.layout.infinity,
			R.layout.lamborguini, R.layout.mercedes };

	/**
	 * Remembered so onActivityResult re-inflates only when the skin actually changed.
	 */
	int currentSkin;

	public AnimationDrawable animationLight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		appId = getString(R.string.hockeyapp_key);
		prefs = new Preferences(this);
		ctx = this;
		currentSkin = Integer.valueOf(prefs.controlModel);

		setContentView(layouts[currentSkin]);

		// Push registration runs only when Play Services is available; a cached id is reused
		// unless getRegistrationId reports it empty or stale.
		if (checkPlayServices()) {
			try {
				gcm = GoogleCloudMessaging.getInstance(this);
				regid = getRegistrationId(this);

				if (TextUtils.isEmpty(regid)) {
					registerInBackground();
				}

			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}

		try {
			Intent mIntent = new Intent(this, AlarmeService.class);

			// startService keeps the service alive on its own, and bindService with flags 0 does
			// not create it, so the start must come first.
			srv = startService(mIntent);
			// Holds the bind result until onServiceConnected sets it; onDestroy unbinds only when
			// it is true.
			mBounded = bindService(mIntent, mConnection, 0);

		} catch (Exception e) {

		}

		new AppRate(this).setMinLaunchesUntilPrompt(4).setCustomDialog(new RateDialog(this)).setShowIfAppHasCrashed(false).init();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked again on each resume so the recoverable-error dialog reappears until the problem
		// is resolved.
		checkPlayServices();
		checkForCrashes();
	}

	private void checkForCrashes() {
		CrashManager.register(this, appId);
	}

	private void checkForUpdates() {
		UpdateManager.register(this, appId);
	}

	/**
	 * Returns "" when no id is stored or it was saved under another app version, e.g. saved
	 * version 3 and current 4 gives "", which makes onCreate register again.
	 */
	private String getRegistrationId(Context context) {
		String registrationId = prefs.pushId;
		if (TextUtils.isEmpty(registrationId)) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		int registeredVersion = prefs.registeredVersion;
		int currentVersion = Preferences.getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Returns false whenever the result is not SUCCESS: a recoverable error shows the resolution
	 * dialog, any other error finishes the activity.
	 */
	private boolean checkPlayServices() {
		boolean play = true;

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			play = false;
		}
		return play;
	}

	private void registerInBackground() {
		// gcm.register does blocking network work, so it runs off the main thread. Any exception
		// before savePushId leaves the stored id unchanged, so the next onCreate tries
		// registration again.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(Alarme.this);
					}

					regid = gcm.register(SENDER_ID);

					// Send the regID to the server and persist it locally.
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					RestClient.executePostRestService("updatePushId", new ParamBean("pushId", regid), new ParamBean("imei",
							tm.getDeviceId()));
					prefs.savePushId(regid);

				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
				}
				return null;
			}

		}.execute();
	}

	AlarmeService mServer;
	boolean mBounded;

	/**
	 * UI setup is deferred to here because initialize and the listeners dereference mServer. The
	 * launch intent is applied after initialize so a push operation that arrived with the launch
	 * is not lost.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServer = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBounded = true;
			AlarmeService.LocalBinder mLocalBinder = (AlarmeService.LocalBinder) service;
			mServer = mLocalBinder.getServerInstance();
			initialize();

			triggerAlarm(getIntent());

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ctx == this)
			ctx = null;
		if (mBounded) {
			unbindService(mConnection);
			mBounded = false;
		}

	}

	/**
	 * With the alarm not fired, HOME closes the activity; with no service connected, every key
	 * gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the alarm is firing, hardware keys are swallowed
		if ((keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_CALL
				|| keyCode == KeyEvent.KEYCODE_ENDCALL || keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_POWER
				|| keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_SEARCH
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				&& mServer != null && mServer.alarmFired) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME && mServer != null && !mServer.alarmFired) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called once the service connects and again after a skin change, because setContentView
	 * replaces every view, so references and listeners must be fetched and attached again. Exactly
	 * one of the on and off buttons is enabled, mirroring alarmStarted.
	 */
	public void initialize() {
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		try {
			adView.loadAd(adRequest);
		} catch (Throwable e) {
			Log.e("Alarme", "Can't load Ad " + e);
		}

		turnOn = (ImageButton) findViewById(R.id.turnOn);
		turnOff = (ImageButton) findViewById(R.id.turnOff);
		configButton = (ImageButton) findViewById(R.id.config);
		btnADMob = (ImageView) findViewById(R.id.btnADMob);
		btnBanner = (ImageView) findViewById(R.id.btnBanner);
		adMob = (FrameLayout) findViewById(R.id.adMob);
		banner = (FrameLayout) findViewById(R.id.banner);
		light = (ImageView) findViewById(R.id.light);
		shareApp = (ImageView) findViewById(R.id.share_app);
		settings = (ImageView) findViewById(R.id.settings);

		checkFullVersion();

		turnOff.setEnabled(mServer.alarmStarted);
		turnOn.setEnabled(!mServer.alarmStarted);

		// findViewById returns null when the current layout has no light view.
		if (light != null) {
			animationLight = (AnimationDrawable) light.getBackground();

			if (mServer.alarmStarted)
				light.post(new Runnable() {
					@Override
					public void run() {
						animationLight.start();

					}
				});
		}

		turnOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With charger lock enabled, arming is refused unless the device is charging, and
				// a warning is shown instead.
				if (prefs.chargerLock && !mServer.isCharging) {
					Util.onHelpClick(Alarme.this, getString(R.string.charger_lock_warning));
				} else {
					mServer.alarmON();
					turnOff.setEnabled(true);
					turnOn.setEnabled(false);
				}
			}
		});
		turnOff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When a password is set, the password dialog is shown rather than turning the
				// alarm off directly.
				if (mServer.alarmStarted || mServer.alarmFired) {
					if (TextUtils.isEmpty(prefs.password)) {
						turnOFFAlarm();
					} else {
						PasswordDialog passwordDialog = new PasswordDialog(Alarme.this);
						passwordDialog.show();
					}
				}
			}
		});

		configButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// From the logo, configuration opens only while the alarm is not armed; the
				// settings icon below has no such check.
				if (!mServer.alarmStarted) {

					try {
						Countly.sharedInstance().recordEvent("ClickConfigOnLogo", 1);
					} catch (Throwable e) {
						Log.e("Alarme", e.toString());
					}
					Intent i = new Intent(Alarme.this, ConfigurationActivity.class);
					startActivityForResult(i, EDIT_CONFIG);
				}
			}
		});

		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Countly.sharedInstance().recordEvent("ClickConfigOnSetting", 1);
				} catch (Throwable e) {
					Log.e("Alarme", e.toString());
				}
				Intent i = new Intent(Alarme.this, ConfigurationActivity.class);
				startActivityForResult(i, EDIT_CONFIG);

			}
		});

		shareApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				String shareText = getString(R.string.share_app_text);
				// The same format string fills the subject with "" and the body with a newline
				// plus the store link for this package.
				String title = String.format(shareText, "");
				String body = String.format(shareText, "\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
				intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, ""));

				try {
					Countly.sharedInstance().recordEvent("ShareAntiTheftAlarm", 1);
				} catch (Throwable e) {
					Log.e("Alarme", e.toString());
				}
			}
		});

		if (!fullVersion) {
			btnADMob.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RemoveAdsDialog adsDialog = new RemoveAdsDialog(Alarme.this);
					adsDialog.show();

				}
			});

			btnBanner.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RemoveAdsDialog adsDialog = new RemoveAdsDialog(Alarme.this);
					adsDialog.show();
				}
			});
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		triggerAlarm(intent);
	}

	/**
	 * The pushOperation extra selects the action: 1 arms, 0 disarms, 2 forces the alarm, and the
	 * default -1 does nothing. The extra is removed so the same intent, handed in again by
	 * onServiceConnected after a rebind, does not repeat the action.
	 */
	private void triggerAlarm(Intent intent) {
		if (intent != null) {
			int operationType = intent.getIntExtra("pushOperation", -1);
			intent.removeExtra("pushOperation");
			if (operationType == 1) {
				if (mServer != null) {
					mServer.alarmON();
					turnOff.setEnabled(true);
					turnOn.setEnabled(false);
				}
			} else if (operationType == 0) {
				turnOFFAlarm();
			} else if (operationType == 2) {
				if (mServer != null)
					mServer.forceAlarm();
			}
		}
	}

	public void turnOFFAlarm() {
		// Acts only while the alarm is armed or fired, so the buttons are left unchanged
		// otherwise.
		if (mServer != null && (mServer.alarmStarted || mServer.alarmFired)) {
			mServer.alarmOFF();

			turnOff.setEnabled(false);
			turnOn.setEnabled(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			Countly.sharedInstance().onStart();
		} catch (Throwable e) {
			Log.e("Alarme", e.toString());
		}

	}

	/**
	 * The stored key must validate against the device id. A failed check is thrown so that it and
	 * any other exception reach the same branch. Full version hides both ad areas; otherwise,
	 * online shows adMob and offline shows banner instead.
	 */
	public void checkFullVersion() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			if (!Util.validateCode(tm.getDeviceId(), prefs.key))
				throw new Exception();

			fullVersion = true;
			if (adMob != null) {
				adMob.setVisibility(View.GONE);
				banner.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			fullVersion = false;
			if (Util.isOnline(this)) {
				if (adMob != null) {
					adMob.setVisibility(View.VISIBLE);
					banner.setVisibility(View.GONE);
				}

			} else if (adMob != null) {
				adMob.setVisibility(View.GONE);
				banner.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onStop() {
		try {
			Countly.sharedInstance().onStop();
		} catch (Throwable e) {
			Log.e("Alarme", e.toString());
		}
		super.onStop();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Preferences are reloaded after every return from configuration, whatever the result
		// code; the remaining steps run only on RESULT_OK.
		if (requestCode == EDIT_CONFIG) {
			prefs.load();
		}
		if (requestCode == EDIT_CONFIG && resultCode == RESULT_OK) {
			checkFullVersion();

			int skin = Integer.valueOf(prefs.controlModel);

			// Example: controlModel changed from "0" to "3" inflates the infinity layout, and
			// initialize runs again only when the service is connected, since it reads service
			// state.
			if (skin != currentSkin) {
				currentSkin = skin;
				setContentView(layouts[currentSkin]);
				if (mServer != null)
					initialize();
			}

			// Passes the reloaded settings on to the running service.
			if (mServer != null)
				mServer.updatePrefs();
		}
	}
}
