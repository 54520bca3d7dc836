package br.com.telvonex.alarme.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Mirrors the default SharedPreferences in public fields. Each save commits to disk and then
 * updates the fields, so the fields reflect only this instance's last load or save.
 */
public class Preferences {

	private static final String PROPERTY_APP_VERSION = "appVersion";

	Context ctx;

	public String password;
	public String activationTime;
	public String fireTime;
	public String sensibility;
	public String controlModel;
	public String firedSound;
	public int firedSoundOption;
	public Boolean paranoic;
	public Boolean mute;
	public String email;
	public String emailRememberPassword;
	public String webName;
	public String webEmail;
	public Boolean webConfirmationAccount;
	public String webConfirmationCode;
	public String numberPhoto;
	public int registeredVersion;
	public String pushId;
	public String key;
	public Boolean chargerLock;

	SharedPreferences prefs;

	public Preferences(Context ctx) {
		super();
		this.ctx = ctx;
		load();
	}

	public void load() {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		password = prefs.getString("password", "");
		// Values are kept as strings. Note the default on load is "2", while saving an empty value
		// stores "0".
		activationTime = prefs.getString("activationTime","2");
		fireTime = prefs.getString("fireTime", "0");
		sensibility = prefs.getString("sensibility", "1");
		controlModel = prefs.getString("controlModel", "0");
		firedSound = prefs.getString("firedSound", null);
		firedSoundOption = prefs.getInt("firedSoundOption", 0);

		paranoic = prefs.getBoolean("paranoic", false);

		mute = prefs.getBoolean("mute", false);

		chargerLock = prefs.getBoolean("chargerLock", false);

		email = prefs.getString("email", null);
		emailRememberPassword = prefs.getString("emailRememberPassword", null);

		webName = prefs.getString("webName", "");
		webEmail = prefs.getString("webEmail", "");
		numberPhoto = prefs.getString("numberPhoto", "1");
		webConfirmationCode = prefs.getString("webConfirmationCode", "");
		webConfirmationAccount = prefs.getBoolean("webConfirmationAccount", false);

		// Integer.MIN_VALUE means no push id has ever been saved with an app version.
		registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		pushId = prefs.getString("pushId", "");
		key = prefs.getString("key", "");
	}

	/**
	 * timeStopAtivate and timeOffAlarm must not be null, because equals is called on them; an
	 * empty value is stored as "0". The Boolean arguments are unboxed, so null throws.
	 */
	public void saveUserData(String password, String timeStopAtivate,
			String timeOffAlarm, String sensibility, Boolean paranoic,
			String controlModel, String firedSound, String emailPictures,
			String numberPhoto, Boolean mute, Boolean chargerLock, int firedSoundOption) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("password", password);

		editor.putString("activationTime", timeStopAtivate.equals("") ? "0" : timeStopAtivate);
		editor.putString("fireTime", timeOffAlarm.equals("") ? "0" : timeOffAlarm);
		editor.putString("sensibility", sensibility);
		editor.putString("controlModel", controlModel);
		editor.putString("firedSound", firedSound);
		editor.putBoolean("paranoic", paranoic);
		editor.putString("email", emailPictures);
		editor.putString("numberPhoto", numberPhoto);
		editor.putBoolean("mute", mute);
		editor.putBoolean("chargerLock", chargerLock);

		// Only 0 to 3 are kept. For example, 5 or -1 is stored as 0.
		if(firedSoundOption < 0 || firedSoundOption > 3){
			firedSoundOption = 0;
		}
		editor.putInt("firedSoundOption", firedSoundOption);
		
		// commit writes synchronously. Its result is ignored, so the fields change even if the
		// write failed.
		editor.commit();

		this.password = password;
		this.activationTime = timeStopAtivate.equals("") ? "0" : timeStopAtivate;
		this.fireTime = timeOffAlarm.equals("") ? "0":timeOffAlarm;
		this.sensibility = sensibility;
		this.controlModel = controlModel;
		this.firedSound = firedSound;
		this.firedSoundOption = firedSoundOption;
		this.paranoic = paranoic;
		this.email = emailPictures;
		this.numberPhoto = numberPhoto;
		this.mute = mute;
		this.chargerLock = chargerLock;
	}

	public void saveUserEmailPassWord(String emailPassword, String password) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("password", password);
		editor.putString("emailRememberPassword", emailPassword);
		editor.commit();

		this.password = password;
		this.emailRememberPassword = emailPassword;
	}

	public void saveUserPassWord(String password) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("password", password);
		editor.commit();
		this.password = password;
	}

	/**
	 * Saving a key also clears the alert e-mail and resets numberPhoto to "1", both on disk and in
	 * the fields.
	 */
	public void saveKey(String key) {
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("key", key);
		editor.putString("email", null);
		editor.putString("numberPhoto", "1");
		
		editor.commit();
		
		this.key = key;
		this.email = null;
		this.numberPhoto = "1";
	}

	/**
	 * Stores the current versionCode with the push id, so registeredVersion records which build
	 * obtained it.
	 */
	public void savePushId(String pushId) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pushId", pushId);
		int appVersion = getAppVersion(ctx);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();

		this.pushId = pushId;
		this.registeredVersion = appVersion;
	}

	public void saveWebAccountInfo(String webName, String webEmail, String webConfirmationCode) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("webName", webName);
		editor.putString("webEmail", webEmail);
		editor.putString("webConfirmationCode", webConfirmationCode);
		editor.commit();

		this.webName = webName;
		this.webEmail = webEmail;
		this.webConfirmationCode = webConfirmationCode;
	}
	
	public void saveWebConfirmationAccountInfo(Boolean webConfirmationAccount) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("webConfirmationAccount", webConfirmationAccount);
		editor.commit();

		this.webConfirmationAccount = webConfirmationAccount;
	}

	public void saveFiredSound(String firedSound) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("firedSound", firedSound);
		editor.commit();

		this.firedSound = firedSound;
	}
	
    /**
     * The app's own package is always installed, so NameNotFoundException is rethrown unchecked
     * rather than handled.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
