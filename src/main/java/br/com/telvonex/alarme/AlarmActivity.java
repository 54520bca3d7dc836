/*
 * Main screen of an anti-theft alarm. It starts and binds AlarmeService, and once connected wires
 * the arm and disarm buttons to the service and mirrors its armed state in the buttons. onCreate
 * picks one of six layouts from the saved control model, registers the device and fetches an SMS
 * code on background threads, and requests runtime permissions. One receiver handles force-alarm,
 * turn-off and light-update broadcasts. initViews must run only after the service connects,
 * because it reads alarmService fields directly. PurchaseManager status changes show or hide the
 * ad frames and may request contact permissions.
 */
package br.com.telvonex.alarme;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brisavio.alarm.lib.admin.AdminReceiver;
import com.brisavio.alarm.lib.service.LocationService;
import com.tjeannin.apprate.AppRate;

import br.com.telvonex.alarme.utils.ParamBean;

import ly.count.android.api.Countly;

import org.json.JSONObject;

import unnamed.AlarmCallback;
import unnamed.AlarmSettings;
import unnamed.BroadcastActions;
import unnamed.CommonUtils;
import unnamed.AlarmApi;
import unnamed.LocationFinder;
import unnamed.PasswordDialog;
import unnamed.PurchaseManager;
import unnamed.RateAppDialog;
import unnamed.StateListener;
import unnamed.SubscriptionDialog;

/**
 * Holds no alarm state of its own; arming and firing flags are read from the bound AlarmeService
 * each time they are needed.
 */
public class AlarmActivity extends Activity {

    private AdView adView;
    private ImageButton startButton;
    private ImageButton stopButton;
    private ImageButton logoButton;
    private ImageView infoIconTop;
    private ImageView infoIconBottom;
    private ImageView shareButton;
    private ImageView settingButton;
    private ImageView hiddenView;
    private AlarmSettings prefs;

    /**
     * Set from bindService's return value and again on connection; onDestroy unbinds only while it
     * is true.
     */
    boolean bound;
    /**
     * Request code for ConfigurationActivity; onActivityResult matches it to reload settings and,
     * if needed, swap the layout.
     */
    int configRequestCode = 111222;
    /**
     * Null until onServiceConnected and again after a disconnect; the click handlers set up in
     * initViews dereference it without a null check.
     */
    AlarmeService alarmService;
    /**
     * Index into layoutIds of the layout on screen, compared with prefs.controlModel when
     * configuration returns.
     */
    int layoutIndex;

    public FrameLayout primaryFrame;
    public FrameLayout secondaryFrame;
    public ImageView lightView;
    public AnimationDrawable lightAnimation;

    ComponentName serviceName;
    /**
     * Assigned in onCreate and read by registerDevice's background task to get the device id.
     */
    public static Context appContext;

    /*      CallBacks          */
    AlarmStateReceiver stateReceiver = new AlarmStateReceiver();

    /**
     * Registered with PurchaseManager in initViews and removed in onDestroy. The contacts request
     * uses code 2, which onRequestPermissionsResult has no case for, so its outcome is ignored.
     */
    StateListener permissionListener = new StateListener() {

        @Override
        public void onChanged(boolean isPro) {
            updateLayout(isPro);

            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            boolean admin = dpm.isAdminActive(new ComponentName(AlarmActivity.this, AdminReceiver.class));

            // Contacts permissions are requested only when both the pro status and an active
            // device admin hold; either one alone only updates the layout.
            if (isPro && admin) {
                if (ContextCompat.checkSelfPermission(AlarmActivity.this, Manifest.permission.WRITE_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(AlarmActivity.this, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AlarmActivity.this,
                            new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                            2);
                }
            }
        }
    };

    /**
     * The service may report from a non-UI thread, so the button updates are posted with
     * runOnUiThread; start and stop are always enabled opposite to each other.
     */
    AlarmCallback alarmStateListener = new AlarmCallback() {
        @Override
        public void onStateChanged(final boolean active) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (active) {
                        stopButton.setEnabled(true);
                        startButton.setEnabled(false);
                    } else {
                        stopButton.setEnabled(false);
                        startButton.setEnabled(true);
                    }
                }
            });
        }
    };

    /**
     * Bridges the asynchronous bind: nothing that needs the service runs until onServiceConnected
     * fires.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bound = true;
            AlarmeService.LocalBinder binder = (AlarmeService.LocalBinder) iBinder;
            alarmService = binder.getServerInstance();
            // initViews runs here rather than in onCreate because it reads
            // alarmService.alarmStarted, which would throw while alarmService is still null.
            initViews();
            alarmService.setAlarmCallback(alarmStateListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // bound is left unchanged, so onDestroy still calls unbindService after a disconnect.
            alarmService = null;
        }
    };

    /**
     * Called from onNewIntent; with an empty body a new intent changes nothing on screen.
     */
    private void handleIntent(Intent startIntent) {
    }

    /**
     * Order matters: prefs.controlModel is used directly as an index, so it must be 0 to 5 or
     * setContentView's lookup throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] layoutIds = {
            R.layout.activity_main_matt_style,
            R.layout.activity_main_streaks,
            R.layout.activity_main,
            R.layout.activity_main_democrazy,
            R.layout.activity_main_rect,
            R.layout.activity_main_egyptian
    };

    /**
     * Pro hides both frames. Otherwise the primary frame shows when the network is up and the
     * secondary one when it is down, so exactly one is visible. Each frame and icon is
     * null-checked because not every layout has them.
     */
    private void updateLayout(boolean isPro) {
        if (isPro) {
            if (primaryFrame != null) primaryFrame.setVisibility(View.GONE);
            if (secondaryFrame != null) {
                secondaryFrame.setVisibility(View.GONE);
            }
        } else {
            if (CommonUtils.isNetworkAvailable(this)) {
                if (primaryFrame != null) primaryFrame.setVisibility(View.VISIBLE);
                if (secondaryFrame != null) secondaryFrame.setVisibility(View.GONE);
            } else {
                if (primaryFrame != null) primaryFrame.setVisibility(View.GONE);
                if (secondaryFrame != null) secondaryFrame.setVisibility(View.VISIBLE);
            }
            if (infoIconTop != null) {
                infoIconTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SubscriptionDialog(AlarmActivity.this).show();
                    }
                });
            }
            if (infoIconBottom != null) {
                infoIconBottom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SubscriptionDialog(AlarmActivity.this).show();
                    }
                });
            }
        }
    }

    /**
     * Runs only while no code is stored, so a stored code is never refreshed. The request runs on
     * a plain thread; if postRequest returns null, the NullPointerException lands in the catch and
     * nothing is saved, leaving the next call to retry.
     */
    private void fetchSmsActiveCode() {
        if (TextUtils.isEmpty(prefs.smsActiveCode)) {
            new Thread() {
                public void run() {
                    JSONObject returnedMessage = AlarmApi.postRequest("getSMSActiveCode",
                            new ParamBean[]{new ParamBean("imei", CommonUtils.getDeviceId(AlarmActivity.this))});
                    try {
                        boolean success = returnedMessage.optBoolean("success");
                        if (success) {
                            prefs.setSmsActiveCode(returnedMessage.optString("smsActiveCode"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    private boolean isReady() {
        return true;
    }

    /**
     * Posts the device id and stores whatever clientId comes back; optString yields an empty
     * string when the key is missing. If the service is already bound, it is told to reload prefs
     * so it sees the new id.
     */
    private void registerDevice() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                try {
                    JSONObject json = AlarmApi.postRequest("registerDevice",
                            new ParamBean[]{new ParamBean("imei", CommonUtils.getDeviceId(appContext))});
                    prefs.setClientId(json.optString("clientId"));

                    if (alarmService != null) {
                        alarmService.updatePrefs();
                    }
                } catch (Exception ex) {
                    Log.e("ALARM", ex.toString());
                }
                return null;
            }
        }.execute();
    }

    /**
     * Runs on service connection and again after a layout change. Every view is looked up anew
     * because setContentView replaces the whole hierarchy, which also drops the old click
     * listeners.
     */
    public void initViews() {
        PurchaseManager.getInstance(this).addListener(permissionListener);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // Ad loading is wrapped in a Throwable catch so an ad failure cannot stop the buttons from
        // being wired below.
        try {
            adView.loadAd(adRequest);
        } catch (Throwable t) {
            Log.e("Alarme", "Can't load Ad " + t);
        }

        startButton = (ImageButton) findViewById(R.id.start_button);
        stopButton = (ImageButton) findViewById(R.id.stop_button);
        logoButton = (ImageButton) findViewById(R.id.config_button);
        infoIconTop = (ImageView) findViewById(R.id.info_icon_top);
        infoIconBottom = (ImageView) findViewById(R.id.info_icon_bottom);
        primaryFrame = (FrameLayout) findViewById(R.id.primary_frame);
        secondaryFrame = (FrameLayout) findViewById(R.id.secondary_frame);
        lightView = (ImageView) findViewById(R.id.light);
        shareButton = (ImageView) findViewById(R.id.share_button);
        settingButton = (ImageView) findViewById(R.id.setting_button);
        hiddenView = (ImageView) findViewById(R.id.hidden_view);
        hiddenView.setVisibility(View.GONE);

        // Called after every view is looked up, so if it notifies permissionListener, updateLayout
        // finds the frames and icons assigned.
        PurchaseManager.getInstance(this).refreshStatus();

        // Initial button state mirrors the service: armed means only stop is enabled, disarmed
        // means only start.
        stopButton.setEnabled(alarmService.alarmStarted);
        startButton.setEnabled(!alarmService.alarmStarted);

        if (lightView != null) {
            // The light view's background must be an AnimationDrawable or this cast throws. The
            // start is posted so it runs once the view is attached and laid out.
            lightAnimation = (AnimationDrawable) lightView.getBackground();
            if (alarmService.alarmStarted) {
                lightView.post(new Runnable() {
                    @Override
                    public void run() {
                        lightAnimation.start();
                    }
                });
            }
        }

        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the charger lock on, arming is refused while the service reports the phone
                // is not charging, and a help message is shown instead.
                if (prefs.chargerLock && !alarmService.isCharging) {
                    CommonUtils.showHelp(AlarmActivity.this, getString(R.string.charger_warning));
                } else {
                    alarmService.alarmON();
                    stopButton.setEnabled(true);
                    startButton.setEnabled(false);
                }
            }
        });

        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop does nothing unless the alarm is armed or already firing.
                if (!alarmService.alarmStarted && !alarmService.alarmFired) {
                    return;
                }

                // Ask for the password unless the device admin is active.
                DevicePolicyManager dpm = (DevicePolicyManager)
                        getSystemService(Context.DEVICE_POLICY_SERVICE);

                ComponentName adminComponent = new ComponentName(AlarmActivity.this, AdminReceiver.class);

                // An empty password also skips the dialog and stops the alarm at once.
                if (!TextUtils.isEmpty(prefs.password) && !dpm.isAdminActive(adminComponent)) {
                    PasswordDialog dialog = new PasswordDialog(AlarmActivity.this, true);
                    dialog.show();
                } else {
                    stopAlarm();
                }
            }
        });

        logoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Configuration opens only while disarmed, so settings cannot change under an
                // armed alarm; the settings button below applies the same rule.
                if (!alarmService.alarmStarted) {
                    try {
                        Countly.sharedInstance().recordEvent("ClickConfigOnLogo", 1);
                    } catch (Throwable t) {
                        Log.e("Alarme", t.toString());
                    }
                    Intent intent = new Intent(AlarmActivity.this, ConfigurationActivity.class);
                    startActivityForResult(intent, configRequestCode);
                }
            }
        });

        settingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!alarmService.alarmStarted) {
                    try {
                        Countly.sharedInstance().recordEvent("ClickConfigOnSetting", 1);
                    } catch (Throwable t) {
                        Log.e("Alarme", t.toString());
                    }
                    Intent intent = new Intent(AlarmActivity.this, ConfigurationActivity.class);
                    startActivityForResult(intent, configRequestCode);
                }
            }
        });

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!alarmService.alarmStarted) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    String messageFormat = getString(R.string.share_app_msg);
                    // The same message format fills both fields: an empty argument for the subject
                    // and the store link for the body.
                    String subject = String.format(messageFormat, "");
                    String text = String.format(messageFormat,
                            "\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    // FLAG_ACTIVITY_NEW_TASK makes the chooser start as a new task.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(shareIntent, ""));

                    try {
                        Countly.sharedInstance().recordEvent("ShareAntiTheftAlarm", 1);
                    } catch (Throwable t) {
                        Log.e("Alarme", t.toString());
                    }
                }
            }
        });
    }

    /**
     * Reached from the force-alarm broadcast; a no-op until the service is bound.
     */
    public void forceAlarm() {
        if (alarmService != null) {
            alarmService.forceAlarm();
        }
    }

    /**
     * Guarded like the stop button so a broadcast or caller cannot disarm an idle or unbound
     * service; the buttons are reset to the disarmed state afterwards.
     */
    public void stopAlarm() {
        if (alarmService == null || (!alarmService.alarmStarted && !alarmService.alarmFired)) {
            return;
        }
        alarmService.alarmOFF();
        stopButton.setEnabled(false);
        startButton.setEnabled(true);
    }

    public int checkCallingPermission(String permission) {
        return super.checkCallingPermission(permission);
    }

    /**
     * After configuration returns, prefs are reloaded only on RESULT_OK, and the layout is rebuilt
     * only when the model changed; for example, a model of 2 over layoutIndex 0 loads
     * activity_main and reruns initViews. The service's prefs are refreshed even on cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == configRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                prefs.reload();
                int model = prefs.controlModel;
                if (model != layoutIndex) {
                    layoutIndex = model;
                    setContentView(layoutIds[layoutIndex]);
                    initViews();
                }
            }

            if (alarmService != null)
                alarmService.updatePrefs();
        } else if (requestCode == 99999
                && !PurchaseManager.getInstance(this).handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        prefs = new AlarmSettings(this);
        appContext = this;
        // The saved control model selects the starting layout from layoutIds.
        layoutIndex = prefs.controlModel;
        setContentView(layoutIds[layoutIndex]);

        // Registration runs only while no clientId is stored, so a successful run happens once.
        if (TextUtils.isEmpty(prefs.clientId))
            registerDevice();

        try {
            Intent intent = new Intent(this, AlarmeService.class);
            // startService creates the service, and binding with flags 0 attaches to it without
            // auto-creating. If either call throws, the exception is swallowed and bound stays
            // false.
            serviceName = startService(intent);
            bound = bindService(intent, serviceConnection, 0);
        } catch (Exception e) {
        }

        try {
            startService(new Intent(this, LocationService.class));
        } catch (Exception e) {
        }

        // The rating prompt appears only after four launches and cannot be dismissed by
        // cancelling.
        new AppRate(this).setMinLaunchesUntilPrompt(4L).setCustomDialog(new RateAppDialog(this)).setCancelable(false).init();


        // One receiver is registered under three filters; the single unregisterReceiver in
        // onDestroy removes all three registrations.
        IntentFilter forceAlarmFilter = new IntentFilter(BroadcastActions.getForceAlarmAction(this));
        registerReceiver(stateReceiver, forceAlarmFilter);
        IntentFilter disarmFilter = new IntentFilter(BroadcastActions.getTurnoffAlarmAction(this));
        registerReceiver(stateReceiver, disarmFilter);
        IntentFilter updateLightFilter = new IntentFilter(BroadcastActions.getUpdateLightAction(this));
        registerReceiver(stateReceiver, updateLightFilter);

        // Request code 1 makes onRequestPermissionsResult fetch the SMS code later; when the
        // permission is already held, the fetch happens now.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        } else {
            fetchSmsActiveCode();
        }

        // Request code 0 is answered by an empty case, so nothing is retried on grant or denial.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    0);
        }

        // init location past data
        LocationFinder.primeLastKnownLocation(this);
    }

    /**
     * Unbinds, unregisters the receiver and drops the purchase listener; the unregister exception
     * is swallowed in case registration never took place.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }

        try {
            unregisterReceiver(stateReceiver);
        } catch (Exception e) {
        }

        PurchaseManager.getInstance(this).removeListener(permissionListener);
    }

    /**
     * While the alarm is firing, the listed keys, including back and volume down but not volume
     * up, are consumed so they cannot dismiss the screen. When idle, HOME finishes the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_ENDCALL
                || keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS
                || keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_SEARCH
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (alarmService != null) && alarmService.alarmFired) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_HOME && alarmService != null && !alarmService.alarmFired) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        handleIntent(newIntent);
    }

    /**
     * Case 1 fetches the code whatever grantResults hold; code 2 from the contacts request matches
     * no case and is ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                break;
            }
            case 1: {
                fetchSmsActiveCode();
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // The result is discarded and isReady always returns true, so resuming has no further
        // effect.
        isReady();
    }

    /**
     * Countly start and stop calls are paired in onStart and onStop; a failure is only logged so
     * the lifecycle continues.
     */
    protected void onStart() {
        super.onStart();
        try {
            Countly.sharedInstance().onStart();
        } catch (Throwable t) {
            Log.e("Alarme", t.toString());
        }
    }

    protected void onStop() {
        try {
            Countly.sharedInstance().onStop();
        } catch (Throwable t) {
            Log.e("Alarme", t.toString());
        }
        super.onStop();
    }

    /**
     * Dispatches on the intent action. The light update reads the boolean extra "on", defaulting
     * to false, so an intent without it turns the light off.
     */
    class AlarmStateReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, Intent intent) {
            if (BroadcastActions.getTurnoffAlarmAction(context).equals(intent.getAction())) {
                stopAlarm();
            } else if (BroadcastActions.getForceAlarmAction(context).equals(intent.getAction())) {
                forceAlarm();
            } else if (BroadcastActions.getUpdateLightAction(context).equals(intent.getAction())) {
                if (intent.getBooleanExtra("on", false)) {
                    if (lightAnimation != null) {
                        lightAnimation.setVisible(true, true);
                    }
                    if (lightView != null) {
                        lightView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The animation is hidden only when it is currently visible; the view is made
                    // INVISIBLE, not GONE, so the layout keeps its space.
                    if (lightAnimation != null && lightAnimation.isVisible()) {
                        lightAnimation.setVisible(false, true);
                    }
                    if (lightView != null) {
                        lightView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }
}
