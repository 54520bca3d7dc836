/*
 * Runs the alarm settings screen. Stored values from AlarmSettings are loaded into seek bars,
 * check boxes, camera radios, a sound picker and an email field, and saveSettings writes them
 * back. Email verification runs off the UI thread: LoadVerificationTask checks it on start, and
 * sendVerificationEmail uses a worker thread whose outcome reaches the views through
 * verificationHandler. A check box toggles device admin, and its dialogs call back into onConfirm
 * and onCancel through DialogActionListener. Subscription state from PurchaseManager decides
 * whether ads and premium prompts appear, and settings must exist before initViews reads it.
 */
package br.com.telvonex.alarme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brisavio.alarm.lib.PhotosActivity;
import com.brisavio.alarm.lib.admin.AdminReceiver;
import com.brisavio.alarm.lib.dialog.AudioListActivity;

import java.io.File;

import org.json.JSONObject;

import unnamed.DialogActionListener;
import br.com.telvonex.alarme.dialog.ChangePassWordDialog;
import unnamed.ConfirmDialog;
import br.com.telvonex.alarme.dialog.CustomLoadingDialog;
import unnamed.DeviceAdminDialog;
import unnamed.DeviceAdminLoginInfoDialog;
import unnamed.PasswordDialog;
import unnamed.SmsActiveCodeDialog;
import unnamed.SavePasswordDialog;
import unnamed.WebLoginConfirmationDialog;
import unnamed.WebLoginDialog;
import unnamed.StateListener;
import br.com.telvonex.alarme.utils.ParamBean;
import unnamed.AlarmFileStore;
import unnamed.AlarmSettings;
import unnamed.AlarmApi;
import unnamed.CommonUtils;
import ly.count.android.api.Countly;
import unnamed.PurchaseManager;
import unnamed.SubscriptionDialog;

/**
 * Serves as the DialogActionListener for the device-admin and web-login dialogs, so onConfirm and
 * onCancel below are their callbacks.
 */
public class ConfigurationActivity extends Activity implements DialogActionListener {

	/**
	 * Holds at most one preview player; stopSound releases it and sets it back to null before
	 * another is created.
	 */
	private MediaPlayer soundPlayer;
	private TextView pinLabel, duressLabel, soundNameLabel, emailStatusLabel,
			volumeLabel, brightnessLabel, repeatLabel, delayLabel, helpLinkLabel;
	EditText emailField;
	SeekBar volumeSeekBar, brightnessSeekBar, delaySeekBar;
	CheckBox vibrateCheckBox, flashCheckBox, silentCheckBox, adminCheckBox;
	RadioButton frontCameraButton, backCameraButton;
	Spinner soundSpinner;
	Button testButton, okButton, helpButton, websiteButton, photosButton, verifyButton, passwordButton;
	AlarmSettings settings;
	/**
	 * Selected sound kind: 0, 1 and 2 are built-in sounds picked in showSoundDialog, and 3 is a
	 * user file whose path is in customSoundPath. Passed to settings.save and hasChanges together
	 * with that path.
	 */
	private int soundType;
	ImageView emailClearIcon, cameraHelpIcon, duressHelpIcon, recoveryHelpIcon,
			adminHelpIcon, saveIcon;
	/**
	 * Only used when soundType is 3; saveSettings and hasChanges pass null in its place for every
	 * other type.
	 */
	private String customSoundPath;
	Typeface customTypeface;
	/**
	 * Six spinner labels; IconSpinnerAdapter indexes both this array and soundIconResIds by the
	 * same position, so their lengths must match.
	 */
	String[] soundNames;
	private AdView topAdView, bottomAdView;
	private LinearLayout adminLayout;
	RelativeLayout adContainer;
	ImageView adBannerIcon;
	private ImageView premiumIcon;
	/**
	 * Row icons, parallel to soundNames by position.
	 */
	final int[] soundIconResIds = new int[] { R.drawable.gunshot_icon,
			R.drawable.siren_icon, R.drawable.female_icon, R.drawable.tornado_icon,
			R.drawable.explosion_icon, R.drawable.metal_clang_icon, };

	ImageView volumeHelpIcon, shakeHelpIcon, brightnessHelpIcon,
			soundHelpIcon, repeatHelpIcon, delayHelpIcon, emailHelpIcon,
			pinHelpIcon;

	/**
	 * Set by the camera scan in initViews; both save paths count a checked radio only when its
	 * camera was found.
	 */
	boolean hasFrontCamera = false, hasBackCamera = false;
	
	DevicePolicyManager devicePolicyManager;
	ComponentName adminComponent;
	
	private CustomLoadingDialog loadingDialog;
	/**
	 * Set true by the verification worker thread once a request starts, and cleared when the user
	 * types a new valid address. While it is true, non-resend calls to sendVerificationEmail
	 * return at once.
	 */
	private boolean emailVerificationPending;
	/**
	 * Millisecond time of the last manual verify tap, for the five-minute throttle. It starts at
	 * 0, so the first tap always passes.
	 */
	private long lastVerificationTime;

	/**
	 * Registered with PurchaseManager in initViews; each subscription change re-runs
	 * refreshAdState so ads and premium prompts follow the new state.
	 */
	StateListener verificationCallback = new StateListener() {
		@Override
		public void onChanged(boolean value) {
			refreshAdState();
		}
	};
	/**
	 * Receives the verification outcome: what 0 means the code was sent, and any other value means
	 * an error. sendVerificationEmail calls dispatchMessage straight from its worker thread, which
	 * runs handleMessage on that thread, so the body is posted with runOnUiThread before it
	 * touches views.
	 */
	Handler verificationHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(final Message message) {
			runOnUiThread(new Runnable() {
				public void run() {
					int msgResId;
					
					if (message.what == 0) {
						msgResId = R.string.verification_code_sent;
						// Re-reads the control state so the label reflects the verified flag the
						// worker just stored.
						updateEmailStatus(settings.computeControlState(ConfigurationActivity.this));
					} else {
						msgResId = R.string.verification_error;
					}
					
					// Only resend requests dispatch a message, and those are the requests that
					// opened the loading dialog.
					loadingDialog.dismiss();
					CommonUtils.showHelp(ConfigurationActivity.this, getString(msgResId));
				}
			});
		}
	};
	
	/**
	 * Status 1 shows the unverified state with the verify button and clear icon. Any other value,
	 * including the -1 passed by the email watcher, shows the recovery-supported text in silver
	 * and hides both controls.
	 */
	private void updateEmailStatus(int status) {
		if (status == 1) {
			verifyButton.setVisibility(View.VISIBLE);
			emailStatusLabel.setVisibility(View.VISIBLE);
			emailClearIcon.setVisibility(View.VISIBLE);
			
			emailStatusLabel.setTextColor(Color.RED);
			emailStatusLabel.setText(R.string.email_not_verified);
		} else {
			emailStatusLabel.setVisibility(View.VISIBLE);
			verifyButton.setVisibility(View.GONE);
			emailClearIcon.setVisibility(View.GONE);
			
			emailStatusLabel.setTextColor(getResources().getColor(R.color.silver));
			emailStatusLabel.setText(R.string.supports_recovery);
		}
	}
	
	/**
	 * Plays a preview of built-in sound 0, 1 or 2. Any other type creates no player, so nothing
	 * plays and filePath is never read. The previous preview is stopped first so that only one
	 * player exists.
	 */
	private void playAlarmSound(int soundType, String filePath) {
		stopSound();

		switch (soundType) {
		case 0:
			soundPlayer = MediaPlayer.create(this, R.raw.gun);
			break;

		case 1:
			soundPlayer = MediaPlayer.create(this, R.raw.siren);
			break;

		case 2:
			soundPlayer = MediaPlayer.create(this, R.raw.tornado);
			break;
		}

		if (soundPlayer != null) {
			// Releases the player when the preview ends, so soundPlayer is null again while idle.
			soundPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopSound();
				}
			});

			soundPlayer.start();
		}
	}

	/**
	 * Asks the server to send a verification code for the typed email. With resend false (from
	 * saveSettings) it only updates the verified flag in the background, and it skips the request
	 * when one is pending or the address is unchanged. With resend true (verify button) it shows
	 * the loading dialog, also stores the address and reports through verificationHandler.
	 */
	private void sendVerificationEmail(boolean resend) {
		if (emailVerificationPending && !resend) {
			return;
		}
		
		try {
			if (resend) {
				loadingDialog.show();
			}
			
			String newEmail = emailField.getText().toString();
			
			// An address equal to the device account email, or to a confirmed web-account email,
			// is sent as an empty string. Example: the typed address equals settings.webEmail with
			// webAccountConfirmed true, so newEmail becomes "" and that webEmail goes out as
			// defaultEmail.
			if (!TextUtils.isEmpty(newEmail) && (newEmail.equals(CommonUtils.getAccountEmail(ConfigurationActivity.this))
					|| (settings.webAccountConfirmed && !TextUtils.isEmpty(settings.webEmail) && newEmail.equals(settings.webEmail)))) {
				newEmail = "";
			}
			
			// On save, nothing is sent when the address matches the stored one.
			if (newEmail.equals(settings.email) && !resend) {
				loadingDialog.dismiss();
				return;
			}
			String defaultEmail;
			
			// The default address is the confirmed web email if there is one, otherwise the device
			// account email.
			if (settings.webAccountConfirmed && !TextUtils.isEmpty(settings.webEmail)) {
				defaultEmail = settings.webEmail;
			} else {
				defaultEmail = CommonUtils.getAccountEmail(ConfigurationActivity.this);
			}
			
			// When both newEmail and defaultEmail are empty there is no address to verify, so no
			// request is made.
			if (!TextUtils.isEmpty(newEmail) || !TextUtils.isEmpty(defaultEmail)) {
				final String finalNewEmail = newEmail;
				final boolean finalResend = resend;
				final String finalDefaultEmail = defaultEmail;
				
				// The network call runs on a plain thread, and its results are written into
				// settings from that thread.
				Thread t = new Thread() {
					public void run() {
						emailVerificationPending = true;
						JSONObject jo = AlarmApi.postRequest("sendVerificationCode",
								new ParamBean("email", finalNewEmail),
								new ParamBean("deviceId", CommonUtils.getDeviceId(ConfigurationActivity.this)),
								new ParamBean("defaultEmail", finalDefaultEmail));
						Message msg;
						
						if (jo.optBoolean("success")) {
							settings.setEmailVerified(jo.optBoolean("verified"));
							
							// The save path stops here: only the verified flag is stored and no
							// message is sent. saveSettings persists the email itself, and no
							// loading dialog is open.
							if (!finalResend) {
								return;
							}
							
							settings.setEmail(finalNewEmail);
							msg = Message.obtain();
							msg.what = 0;
						} else {
							// A failed request marks the email as unverified.
							settings.setEmailVerified(false);
							
							if (!finalResend) {
								return;
							}
							
							settings.setEmail(finalNewEmail);
							msg = Message.obtain();
							msg.what = 1;
						}
						
						// Runs handleMessage synchronously on this worker thread; the handler body
						// then moves the work to the UI thread.
						verificationHandler.dispatchMessage(msg);
					}
				};
				t.start();
			} else {
				loadingDialog.dismiss();
			}
		} catch (Throwable error) {
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * For users without a subscription, the help button, premium icon and ad banner icon all open
	 * SubscriptionDialog, and either the ad view (online) or the banner icon (offline) is shown.
	 * Subscribed users lose the premium icon, the whole ad container and the help button. Only
	 * helpButton is null-checked.
	 */
	private void refreshAdState() {
		if (!PurchaseManager.getInstance(this)
				.isSubscribed()) {
			if (helpButton != null) {
				helpButton.setVisibility(View.VISIBLE);
				helpButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new SubscriptionDialog(
								ConfigurationActivity.this).show();
					}
				});
			}

			premiumIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					new SubscriptionDialog(
							ConfigurationActivity.this).show();
				}
			});
			adBannerIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					new SubscriptionDialog(
							ConfigurationActivity.this).show();
				}
			});

			// A failure in the network check is swallowed, which leaves both ad views as they
			// were.
			try {
				if (!CommonUtils
						.isNetworkAvailable(ConfigurationActivity.this)) {
					topAdView.setVisibility(View.GONE);
					adBannerIcon.setVisibility(View.VISIBLE);
				} else {
					topAdView.setVisibility(View.VISIBLE);
					adBannerIcon.setVisibility(View.GONE);
				}
			} catch (Exception e) {

			}

		} else {
			premiumIcon.setVisibility(View.INVISIBLE);
			adContainer.setVisibility(View.GONE);

			if (helpButton != null) {
				helpButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Validates the repeat count and the email, starts a background verification update, saves
	 * every value and closes the screen with RESULT_OK. If either check fails, it shows a help
	 * message and returns without saving or finishing.
	 */
	private void saveSettings() {
		int repeatCount = 0;
		
		try {
			// The repeat label must parse to a number from 0 to 5. Non-numeric text throws
			// NumberFormatException and an out-of-range value throws on purpose, so both reach the
			// same catch. Example: "7" parses but fails the range test.
			repeatCount = Integer.valueOf(repeatLabel.getText().toString());

			if (repeatCount > 5 || repeatCount < 0) {
				throw new Exception();
			}
		} catch (Exception e) {
			CommonUtils.showHelp(ConfigurationActivity.this,
					getString(R.string.invalid_repetition_count));

			return;
		}

		// -1 means no camera; 1 is front and 0 is back. Front takes priority when both radios read
		// as checked.
		int cameraType = -1;

		if (hasFrontCamera && frontCameraButton.isChecked()) {
			cameraType = 1;
		} else {
			if (hasBackCamera && backCameraButton.isChecked()) {
				cameraType = 0;
			}
		}

		String email = emailField.getText().toString();

		// An empty email is accepted; only a non-empty invalid one blocks saving.
		if (!TextUtils.isEmpty(email) && !CommonUtils.isValidEmail(email)) {
			CommonUtils.showHelp(ConfigurationActivity.this,
					getString(R.string.invalid_email_address));
			return;
		}
		
		// Runs before settings.save, so inside it settings.email still holds the previous address
		// and the unchanged-address check compares against that value.
		sendVerificationEmail(false);
		
		// The custom path is saved only for sound type 3; every other type stores null.
		settings.save(volumeSeekBar.getProgress(),
				brightnessSeekBar.getProgress(), delaySeekBar.getProgress(),
				vibrateCheckBox.isChecked(), soundSpinner
						.getSelectedItemPosition(),
				soundType == 3 ? customSoundPath : null,
				email, repeatCount, flashCheckBox.isChecked(),
				silentCheckBox.isChecked(), soundType, cameraType);

		Toast.makeText(ConfigurationActivity.this,
				getResources().getString(R.string.settings_saved),
				Toast.LENGTH_LONG).show();
		
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Lists the default sound, two named sounds and a user file. Items 0 to 2 set soundType and
	 * play a preview. Item 3 opens AudioListActivity with request code 9000, and soundType becomes
	 * 3 only later in onActivityResult, if a filename comes back.
	 */
	private void showSoundDialog() {
		String[] items = new String[] {
				getResources().getString(R.string.default_sound),
				"Sirene", "Tornado", getResources().getString(R.string.my_sound), };

		AlertDialog.Builder builder = new AlertDialog.Builder(
				ConfigurationActivity.this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				ConfigurationActivity.this,
				android.R.layout.select_dialog_item, items);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				int newSoundType = 0;
				
				if (item == 0) {
					soundNameLabel.setText(getString(R.string.default_string));
					
					newSoundType = 0;
				} else {
					if (item == 1) {
						soundNameLabel.setText("Sirene");
					
						newSoundType = 1;
					} else {
						if (item == 2) {
							soundNameLabel.setText("Tornado");
							
							newSoundType = 2;
						} else {
							if (item == 3) {
								stopSound();
								
								Intent intent = new Intent(
										ConfigurationActivity.this,
										AudioListActivity.class);
								
								// Pre-selects the current custom file only when one is already in
								// use.
								if (soundType == 3) {
									intent.putExtra("selectedPath", customSoundPath);
								}
	
								startActivityForResult(intent, 9000);
								
								return;
							}
							return;
						}
					}
				}

				soundType = newSoundType;
				
				playAlarmSound(newSoundType, null);
			}
		});

		builder.show();
	}

	/**
	 * Does nothing when no preview exists. Otherwise it stops and releases the player, then nulls
	 * it so the released instance is not used again.
	 */
	private void stopSound() {
		if (soundPlayer != null) {
			soundPlayer.stop();
			soundPlayer.release();
			soundPlayer = null;
		}
	}

	/**
	 * Masks the PIN: shows four asterisks when one is set and an empty label otherwise, never the
	 * value itself.
	 */
	private void updatePinLabel() {
		pinLabel.setText(TextUtils.isEmpty(settings.pin) ? "" : "****");
	}

	private void updateDuressLabel() {
		duressLabel.setText(!TextUtils.isEmpty(settings.duressCode) 
				? "****" : "");
	}
	
	/**
	 * Returns the text after the last slash, or the whole string when there is no slash, because
	 * lastIndexOf gives -1 and the start becomes 0. Example: "/a/b.mp3" gives "b.mp3". A null path
	 * gives the default label.
	 */
	public String getFileName(String path) {
		if (path == null) {
			return getString(R.string.default_string);
		}

		return path.substring(path.lastIndexOf("/") + 1, path.length());
	}

	/**
	 * Binds the views and fills them from settings, so settings must be loaded first. It also
	 * detects the cameras and the device-admin state, then refreshes the ad state and starts the
	 * background email check.
	 */
	public void initViews() {
		PurchaseManager.getInstance(this)
				.addListener(verificationCallback);
		
		loadingDialog = new CustomLoadingDialog(this);
		premiumIcon = (ImageView) findViewById(R.id.premiumIcon);
		adBannerIcon = (ImageView) findViewById(R.id.adBannerIcon);
		topAdView = (AdView) findViewById(R.id.adViewBottom);
		adContainer = (RelativeLayout) findViewById(R.id.adContainer);
		
		soundNames = new String[] {
				getResources().getString(R.string.sound_string) + " 1 ",
				getResources().getString(R.string.sound_string) + " 2 ",
				getResources().getString(R.string.sound_string) + " 3 ",
				getResources().getString(R.string.sound_string) + " 4 ",
				getResources().getString(R.string.sound_string) + " 5 ",
				getResources().getString(R.string.sound_string) + " 6 ", };

		customTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/begas.ttf");
		pinLabel = (TextView) findViewById(R.id.pinTxt);
		duressLabel = (TextView) findViewById(R.id.duressTxt);
		volumeSeekBar = (SeekBar) findViewById(R.id.seekBarVolume);
		brightnessSeekBar = (SeekBar) findViewById(R.id.seekBarBrightness);
		delaySeekBar = (SeekBar) findViewById(R.id.seekBarDelay);
		volumeLabel = (TextView) findViewById(R.id.volumeTxt);
		brightnessLabel = (TextView) findViewById(R.id.brightnessTxt);
		repeatLabel = (TextView) findViewById(R.id.repeatTxt);
		helpLinkLabel = (TextView) findViewById(R.id.helpTxt);
		delayLabel = (TextView) findViewById(R.id.delayTxt);
		soundSpinner = (Spinner) findViewById(R.id.spinnerSongList);
		soundNameLabel = (TextView) findViewById(R.id.soundTxt);
		emailField = (EditText) findViewById(R.id.email);
		vibrateCheckBox = (CheckBox) findViewById(R.id.vibrateCheckBox);
		flashCheckBox = (CheckBox) findViewById(R.id.flashCheckBox);
		silentCheckBox = (CheckBox) findViewById(R.id.silentCheckBox);
		testButton = (Button) findViewById(R.id.testButton);
		okButton = (Button) findViewById(R.id.okButton);
		helpButton = (Button) findViewById(R.id.helpButton);
		websiteButton = (Button) findViewById(R.id.websiteButton);
		photosButton = (Button) findViewById(R.id.photosButton);
		passwordButton = (Button) findViewById(R.id.passwordButton);
		frontCameraButton = (RadioButton) findViewById(R.id.cameraRadio0);
		backCameraButton = (RadioButton) findViewById(R.id.cameraRadio1);
		emailStatusLabel = (TextView) findViewById(R.id.emailStatusTxt);
		verifyButton = (Button) findViewById(R.id.verifyButton);
		
		adminCheckBox = (CheckBox) findViewById(R.id.adminCheckBox);
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(this, AdminReceiver.class);
		
		// When admin is already active, the enable layout is hidden and the password button is
		// offered; otherwise it is the reverse.
		boolean hasDeviceAdmin = devicePolicyManager.isAdminActive(adminComponent);
		
		adminCheckBox.setChecked(hasDeviceAdmin);
		adminLayout = (LinearLayout) findViewById(R.id.deviceAdminLayout);
		
		if (!hasDeviceAdmin) {
			passwordButton.setVisibility(View.GONE);
		} else {
			adminLayout.setVisibility(View.GONE);
		}

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();

		// Any camera that is not front-facing counts as back. The radios are preselected from
		// settings.cameraType, but a missing camera hides its radio and forces the other one
		// checked.
		if (numberOfCameras > 0) {
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					hasFrontCamera = true;
				} else {
					hasBackCamera = true;
				}
			}

			if (!hasFrontCamera) {
				frontCameraButton.setVisibility(View.GONE);
				backCameraButton.setChecked(true);
			} else {
				if (settings.cameraType == 1) {
					frontCameraButton.setChecked(true);
				}
			}

			if (!hasBackCamera) {
				backCameraButton.setVisibility(View.GONE);
				frontCameraButton.setChecked(true);
			} else {
				if (settings.cameraType == 0) {
					backCameraButton.setChecked(true);
				}
			}
		} else {
			// With no cameras, the whole camera section is hidden; both flags stay false, so saves
			// record -1.
			findViewById(R.id.cameraLayout).setVisibility(View.GONE);
		}

		volumeHelpIcon = (ImageView) findViewById(R.id.volumeHelpIcon);
		shakeHelpIcon = (ImageView) findViewById(R.id.shakeHelpIcon);
		brightnessHelpIcon = (ImageView) findViewById(R.id.brightnessHelpIcon);
		soundHelpIcon = (ImageView) findViewById(R.id.soundHelpIcon);
		repeatHelpIcon = (ImageView) findViewById(R.id.repeatHelpIcon);
		delayHelpIcon = (ImageView) findViewById(R.id.delayHelpIcon);
		emailHelpIcon = (ImageView) findViewById(R.id.emailHelpIcon);
		cameraHelpIcon = (ImageView) findViewById(R.id.cameraHelpIcon);
		pinHelpIcon = (ImageView) findViewById(R.id.pinHelpIcon);
		duressHelpIcon = (ImageView) findViewById(R.id.duressHelpIcon);
		recoveryHelpIcon = (ImageView) findViewById(R.id.recoveryHelpIcon);
		adminHelpIcon = (ImageView) findViewById(R.id.adminHelpIcon);
		emailClearIcon = (ImageView) findViewById(R.id.emailClearIcon);
		saveIcon = (ImageView) findViewById(R.id.saveIcon);

		updatePinLabel();
		updateDuressLabel();
		
		volumeSeekBar.setProgress(settings.volume);
		brightnessSeekBar.setProgress(settings.brightness);
		delaySeekBar.setProgress(settings.delay);

		vibrateCheckBox.setChecked(settings.vibrate);
		repeatLabel.setText(settings.repeatCount + "");
		flashCheckBox.setChecked(settings.flash);
		silentCheckBox.setChecked(settings.silent);
		delayLabel.setText(settings.delay + "");
		// Appends the count to the label text from the layout; the seek bar listener later
		// rebuilds the label from a string resource.
		volumeLabel.setText(volumeLabel.getText() + " (" + settings.volume
				+ " " + getString(R.string.times) + ")");
		brightnessLabel.setText(brightnessLabel.getText() + " ("
				+ settings.brightness + " " + getString(R.string.times) + ")");

		soundSpinner.setAdapter(new IconSpinnerAdapter(this,
				R.layout.row_sound_chooser, soundNames));
		soundSpinner.setSelection(settings.soundIndex);

		// Order of preference for the email field: stored email, then confirmed web email, then
		// device account email.
		emailField
				.setText(!TextUtils.isEmpty(settings.email) 
						? settings.email 
						: (!TextUtils.isEmpty(settings.webEmail) 
								&& settings.webAccountConfirmed ? settings.webEmail 
										: CommonUtils.getAccountEmail(this)));
		// Types 1 to 3 get their own label; type 0 and any unknown value fall back to the default
		// label.
		soundType = settings.soundType;

		switch (soundType) {
		case 1:
			soundNameLabel.setText("Sirene");
			break;

		case 2:
			soundNameLabel.setText("Tornado");
			break;

		case 3:
			// Restores the custom path so that saving again with type 3 keeps the file.
			customSoundPath = settings.soundPath;
			soundNameLabel.setText(getFileName(settings.soundPath));
			break;

		default:
			soundNameLabel.setText(getString(R.string.default_string));
			break;
		}

		soundNameLabel.setTypeface(customTypeface);
		emailField.setTypeface(customTypeface);
		okButton.setTypeface(customTypeface);
		helpButton.setTypeface(customTypeface);
		repeatLabel.setTypeface(customTypeface);
		testButton.setTypeface(customTypeface);
		photosButton.setTypeface(customTypeface);
		flashCheckBox.setTypeface(customTypeface);
		vibrateCheckBox.setTypeface(customTypeface);
		silentCheckBox.setTypeface(customTypeface);
		emailStatusLabel.setTypeface(customTypeface);
		verifyButton.setTypeface(customTypeface);
		passwordButton.setTypeface(customTypeface);

		soundSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				soundSpinner.setSelection(position);
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// Ad state and the verification load run last, after every view they touch has been bound.
		refreshAdState();
		new LoadVerificationTask().execute();
	}

	/**
	 * Called back from the admin dialogs. Launches the system request to activate AdminReceiver as
	 * device admin, using request code 9001 so that onActivityResult resyncs the UI afterwards.
	 */
	@Override
	public void onConfirm() {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_description_ex));
		startActivityForResult(intent, 9001);
	}

	/**
	 * Brings the admin UI in line with the real policy state, after a cancelled dialog or any 9001
	 * result. Settings are reloaded so hasWebAccount reads the stored value. An active admin
	 * without a web account is removed, so admin stays on only together with a web account.
	 */
	@Override
	public void onCancel() {
		settings = new AlarmSettings(this);
		boolean hasDeviceAdmin = devicePolicyManager.isAdminActive(adminComponent);
		
		if (hasDeviceAdmin && !settings.hasWebAccount()) {
			devicePolicyManager.removeActiveAdmin(adminComponent);
			hasDeviceAdmin = false;
		}
		
		if (hasDeviceAdmin) {
			adminLayout.setVisibility(View.GONE);
			passwordButton.setVisibility(View.VISIBLE);
			
			// A change here fires the check box listener, which finds the admin state already
			// matching and does nothing.
			if (!adminCheckBox.isChecked()) {
				adminCheckBox.setChecked(true);
			}
		} else {
			if (adminCheckBox.isChecked()) {
				adminCheckBox.setChecked(false);
			}
			
			adminLayout.setVisibility(View.VISIBLE);
			passwordButton.setVisibility(View.GONE);
		}
	}

	@Override
	public ComponentName getComponentName() {
		return super.getComponentName();
	}
	
	/**
	 * Request 9000 with RESULT_OK carries the chosen sound's path and filename. customSoundPath is
	 * overwritten in any case, but type 3 is adopted only when a filename came back. Request 9001
	 * is the device-admin request and is handled for any result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((requestCode == 9000)
				&& (resultCode == RESULT_OK)) {
			customSoundPath = data.getStringExtra("firedSoundPath");
			String filename = data.getStringExtra("filename");

			if (!TextUtils.isEmpty(filename)) {
				soundNameLabel.setText(filename);
				soundType = 3;
			}
		} else if (requestCode == 9001) {
			onCancel();
		}
	}

	/**
	 * Loads settings before initViews, which depends on them, then wires every listener.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configuration_layout);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		bottomAdView = (AdView) findViewById(R.id.adViewBottom);
		AdRequest adRequest = new AdRequest.Builder().build();
		bottomAdView.loadAd(adRequest);

		settings = new AlarmSettings(this);
		initViews();

		// With no saved password the dialog sets one; otherwise the existing one is changed. On
		// dismiss, settings are reloaded so the label matches what the dialog stored.
		pinLabel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (settings.savedPassword == null) {
					SavePasswordDialog passwordDialog = new SavePasswordDialog(
							ConfigurationActivity.this);
					passwordDialog.setOnDismissListener(new OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							settings.reload();
							updatePinLabel();
						}
					});
					passwordDialog.show();
				} else {
					ChangePassWordDialog passwordDialog = new ChangePassWordDialog(
							ConfigurationActivity.this);
					passwordDialog.setOnDismissListener(new OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							settings.reload();
							updatePinLabel();
						}
					});
					passwordDialog.show();
				}
			}
		});
		
		// A duress code needs an existing password. Without one, a help message shows; with one,
		// the password must be unlocked before SmsActiveCodeDialog opens.
		duressLabel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (settings.savedPassword == null) {
					CommonUtils.showHelp(ConfigurationActivity.this, getString(R.string.smsHelpMsg));
				} else {
					final PasswordDialog passwordDialog = new PasswordDialog(ConfigurationActivity.this, false);
					passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (passwordDialog.isUnlocked()) {
								SmsActiveCodeDialog activeCodeDialog = new SmsActiveCodeDialog(ConfigurationActivity.this, settings);
								activeCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									public void onDismiss(DialogInterface dialog) {
										settings.reload();
										updateDuressLabel();
									}
								});
								activeCodeDialog.show();
							}
						}
					});
					passwordDialog.show();
				}
			}
		});

		soundNameLabel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showSoundDialog();
			}
		});

		// The delay label updates only when the drag ends, not on each progress step.
		delaySeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						TextView delayLabel = (TextView) findViewById(R.id.delayTxt);

						delayLabel.setText(getText(R.string.seconds_to_start)
								+ " " + seekBar.getProgress());
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});

		volumeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						volumeLabel.setText(getText(R.string.screenCount_txt)
								+ " (" + seekBar.getProgress() + " "
								+ getString(R.string.times) + ")");
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});

		brightnessSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						brightnessLabel
								.setText(getText(R.string.brightness_repetitions)
										+ " (" + seekBar.getProgress() + " "
										+ getString(R.string.times) + ")");
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});

		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveSettings();
			}
		});

		volumeHelpIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommonUtils
						.showHelp(
								ConfigurationActivity.this,
								getResources().getString(
										R.string.password_help_string));
			}
		});

		shakeHelpIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommonUtils
						.showHelp(
								ConfigurationActivity.this,
								getResources().getString(
										R.string.active_time_string));
			}
		});

		brightnessHelpIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommonUtils
						.showHelp(
								ConfigurationActivity.this,
								getResources().getString(
										R.string.max_brightness_string));
			}
		});

		soundHelpIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommonUtils.showHelp(ConfigurationActivity.this,
						getResources().getString(R.string.choose_sound));
			}
		});

		repeatHelpIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommonUtils
						.showHelp(
								ConfigurationActivity.this,
								getResources().getString(
										R.string.set_repeat_count));
			}
		});

		delayHelpIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommonUtils.showHelp(ConfigurationActivity.this,
						getResources().getString(R.string.set_delay));
			}
		});

		emailHelpIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommonUtils.showHelp(ConfigurationActivity.this,
						getResources().getString(R.string.set_email));
			}
		});

		cameraHelpIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommonUtils.showHelp(ConfigurationActivity.this,
						getResources().getString(R.string.set_cameraType));
			}
		});

		pinHelpIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommonUtils
						.showHelp(
								ConfigurationActivity.this,
								getResources().getString(
										R.string.set_password));
			}
		});

		duressHelpIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommonUtils
						.showHelp(
								ConfigurationActivity.this,
								getResources().getString(
										R.string.duress_password_string));
			}
		});

		recoveryHelpIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommonUtils.showHelp(ConfigurationActivity.this,
						getResources().getString(R.string.app_recovery_help));
			}
		});

		adminHelpIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommonUtils.showHelp(ConfigurationActivity.this,
						getResources().getString(R.string.app_admin_help));
			}
		});

		emailClearIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String message = getResources().getString(
						R.string.verify_email_address_and_resend);
				CommonUtils.showHelp(ConfigurationActivity.this, String.format(
						message, emailField.getText().toString()));
			}
		});

		helpLinkLabel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://alarm.example/")));
			}
		});

		// Needs a network connection. Reloads settings, then asks to confirm the web account if a
		// web email exists but is unconfirmed, and otherwise opens the web login.
		testButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!CommonUtils.isNetworkAvailable(ConfigurationActivity.this)) {
					CommonUtils.showHelp(ConfigurationActivity.this,
							getText(R.string.test_offline_error).toString());

					return;
				}
				
				settings = new AlarmSettings(ConfigurationActivity.this);

				if (settings.webEmail.length() > 0 && !settings.webAccountConfirmed) {
					new WebLoginConfirmationDialog(ConfigurationActivity.this,
							ConfigurationActivity.this).show();
				} else {
					new WebLoginDialog(ConfigurationActivity.this,
							ConfigurationActivity.this).show();
				}
			}
		});

		websiteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://alarm.example/")));
			}
		});

		// Photos may be in a legacy path or in the app's own directory. The gallery opens only if
		// at least one of them holds a file, and a null from listFiles counts as empty.
		photosButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final File legacyDir = new File(AlarmFileStore.getAlarmPath());
				final File dir = AlarmFileStore
						.getAlarmDir(ConfigurationActivity.this);
				
				if (!legacyDir.exists() && !dir.exists()) {
					Toast.makeText(ConfigurationActivity.this,
							R.string.no_photos_found, Toast.LENGTH_SHORT)
							.show();
				} else {
					File[] legacyFiles = (!legacyDir.exists() 
							? null : legacyDir.listFiles());
					File[] files = (!dir.exists() 
							? null : dir.listFiles());

					if ((legacyFiles == null || legacyFiles.length == 0)
							&& (files == null || files.length == 0)) {
						Toast.makeText(ConfigurationActivity.this,
								R.string.no_photos_found, Toast.LENGTH_SHORT)
								.show();

						return;
					}

					Intent intent = new Intent(ConfigurationActivity.this,
							PhotosActivity.class);
					startActivity(intent);
				}
			}
		});

		// A valid address equal to the saved, confirmed web or account email shows the real status
		// for the saved one and the recovery-supported state (via -1) for the others. Any other
		// valid address shows as unverified and clears emailVerificationPending, so the next save
		// can send a request again. An invalid address hides all the status controls.
		emailField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (CommonUtils.isValidEmail(s.toString())) {
					boolean compareToSaved = s.toString().equals(settings.email);
					
					if (compareToSaved || ((settings.webAccountConfirmed && !TextUtils.isEmpty(settings.webEmail)
								&& s.toString().equals(settings.webEmail)) || s.toString().equals(CommonUtils.getAccountEmail(ConfigurationActivity.this)))) {
						updateEmailStatus(compareToSaved 
								? settings.computeControlState(ConfigurationActivity.this) : -1);
						
						return;
					}
					
					emailStatusLabel.setTextColor(Color.RED);
					emailStatusLabel
							.setText(R.string.email_not_verified);
					verifyButton.setVisibility(View.VISIBLE);
					emailStatusLabel.setVisibility(View.VISIBLE);
					emailClearIcon.setVisibility(View.VISIBLE);
					emailVerificationPending = false;
				} else {
					verifyButton.setVisibility(View.GONE);
					emailStatusLabel.setVisibility(View.GONE);
					emailClearIcon.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		verifyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String email = emailField.getText().toString();
				
				if (!TextUtils.isEmpty(email) && !CommonUtils.isValidEmail(email)) {
					CommonUtils.showHelp(ConfigurationActivity.this,
							getString(R.string.invalid_email_address));
					return;
				}
				
				// Allows one manual verification per five minutes (300000 ms). Example: a second
				// tap 120000 ms after the first is refused with a warning.
				if (System.currentTimeMillis() - lastVerificationTime < 5 * 60 * 1000) {
					CommonUtils.showHelp(ConfigurationActivity.this,
							getString(R.string.verification_delay_warning));
					return;
				}
				
				lastVerificationTime = System.currentTimeMillis();
				
				sendVerificationEmail(true);
			}
		});

		// Checking the box opens an admin dialog only when admin is inactive: one dialog for users
		// with a web account, the login-info dialog otherwise. Those dialogs answer through
		// onConfirm or onCancel. Unchecking the box removes an active admin and shows the enable
		// layout again.
		adminCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings = new AlarmSettings(ConfigurationActivity.this);
				
				if (isChecked) {
						if (!devicePolicyManager.isAdminActive(adminComponent)) {
							if (settings.hasWebAccount()) {
								new DeviceAdminDialog(ConfigurationActivity.this,
										ConfigurationActivity.this).show();
							} else {
								new DeviceAdminLoginInfoDialog(ConfigurationActivity.this,
										ConfigurationActivity.this).show();
							}
						}
				} else {
						if (devicePolicyManager.isAdminActive(adminComponent)) {
							devicePolicyManager.removeActiveAdmin(adminComponent);
							adminLayout.setVisibility(View.VISIBLE);
							passwordButton.setVisibility(View.GONE);
						}
					}
			}
		});
		
		// Opens the system screen for setting a new lock-screen password.
		passwordButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
				startActivity(intent);
			}
		});
		
		// Exits the screen. It gathers the same values as saveSettings and asks
		// settings.hasChanges; if anything changed, a ConfirmDialog offers save or discard,
		// otherwise the screen simply closes. A repeat count that cannot be parsed closes the
		// screen without asking.
		saveIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int cameraType = -1;

				if (hasFrontCamera && frontCameraButton.isChecked()) {
					cameraType = 1;
				} else {
					if (hasBackCamera && backCameraButton.isChecked()) {
						cameraType = 0;
					}
				}

				String email = emailField.getText().toString();
				int repeatCount = 0;
				
				try {
					repeatCount = Integer.valueOf(repeatLabel.getText().toString());
				} catch(Exception error) {
					finish();
					return;
				}
				
				boolean hasChanges = settings.hasChanges(ConfigurationActivity.this,
						volumeSeekBar.getProgress(),
						brightnessSeekBar.getProgress(),
						delaySeekBar.getProgress(), vibrateCheckBox.isChecked(),
						soundSpinner.getSelectedItemPosition(),
						soundType == 3 ? customSoundPath
								: null, email, repeatCount,
						flashCheckBox.isChecked(), silentCheckBox.isChecked(),
						soundType, cameraType);

				if (hasChanges) {
					new ConfirmDialog(ConfigurationActivity.this,
							new OnClickListener() {
								public void onClick(View v) {
									saveSettings();
								}
							}, new OnClickListener() {
								public void onClick(View v) {
									finish();
								}
							}).show();
				} else {
					finish();
				}
			}
		});
	}

	/**
	 * Releases any preview and removes the purchase listener added in initViews, so the manager
	 * stops calling refreshAdState on this activity.
	 */
	@Override
	protected void onDestroy() {
		stopSound();
		
		PurchaseManager.getInstance(this)
				.removeListener(verificationCallback);
		super.onDestroy();
	}

	/**
	 * Starts the analytics session; any failure is logged and ignored so the screen still opens.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		try {
			Countly.sharedInstance().onStart();
		} catch (Throwable error) {
			Log.e("ConfigurationActivity", error.toString());
		}
	}

	/**
	 * Stops the analytics session before super.onStop, again logging any failure and ignoring it.
	 */
	@Override
	protected void onStop() {
		try {
			Countly.sharedInstance().onStop();
		} catch (Throwable error) {
			Log.e("ConfigurationActivity", error.toString());
		}
		
		super.onStop();
	}

	/**
	 * On start, asks the server whether the stored email is verified, but only when settings says
	 * it is not, and shows the loading dialog meanwhile. Only a positive answer changes settings;
	 * onPostExecute then refreshes the email status on the UI thread.
	 */
	class LoadVerificationTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			loadingDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (!settings.emailVerified) {
				JSONObject info = AlarmApi.postRequest("checkEmailVerification", new ParamBean("email", settings.email), new ParamBean("deviceId", CommonUtils.getDeviceId(ConfigurationActivity.this)));
				
				if (info.optBoolean("verified")) {
					settings.setEmailVerified(true);
				}
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			loadingDialog.dismiss();
			updateEmailStatus(settings.computeControlState(ConfigurationActivity.this));
		}
	}

	/**
	 * Builds every spinner row, closed and dropped down alike, from row_sound_chooser, with the
	 * title from soundNames and the icon from soundIconResIds at the same position.
	 */
	class IconSpinnerAdapter extends ArrayAdapter<String> {
		public IconSpinnerAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return createItemView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createItemView(position, convertView, parent);
		}

		public View createItemView(final int position, final View convertView,
				final ViewGroup parent) {
			// A new view is inflated on every call; convertView is not reused.
			View view = getLayoutInflater().inflate(R.layout.row_sound_chooser,
					parent, false);
			TextView txtTitle = (TextView) view.findViewById(R.id.rowSoundTxt);

			txtTitle.setText(soundNames[position]);
			txtTitle.setTypeface(customTypeface);

			ImageView imgIcon = (ImageView) view.findViewById(R.id.soundIcon);

			imgIcon.setImageResource(soundIconResIds[position]);

			return view;
		}
	}
}
