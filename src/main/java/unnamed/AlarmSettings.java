package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * The settings screen's values, kept in the same default SharedPreferences as
 * br.com.telvonex.alarme.utils.Preferences, under its keys and types wherever both hold a value.
 * The values the alarm reads go to the keys AlarmeService reads (delay: activationTime, soundType:
 * firedSoundOption, soundPath: firedSound, silent: mute). Every write commits and reloads the
 * fields.
 */
public class AlarmSettings {

	private SharedPreferences prefs;

	public String password;
	public String pin;
	/** The password, or null when none is saved. */
	public String savedPassword;
	public String emailRememberPassword;
	public String smsActiveCode;
	public String duressCode;
	public String email;
	public boolean emailVerified;
	public String webName;
	public String webEmail;
	public boolean webConfirmationAccount;
	public boolean webAccountConfirmed;
	public String clientId;
	public String key;
	public boolean chargerLock;
	public int controlModel;

	public int volume;
	public int brightness;
	public int delay;
	public boolean vibrate;
	public int soundIndex;
	public String soundPath;
	public int repeatCount;
	public boolean flash;
	public boolean silent;
	public int soundType;
	public int cameraType;
	public int useFrontCamera;

	public AlarmSettings(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		reload();
	}

	public void reload() {
		password = prefs.getString("password", "");
		pin = password;
		savedPassword = TextUtils.isEmpty(password) ? null : password;
		emailRememberPassword = prefs.getString("emailRememberPassword", null);
		smsActiveCode = prefs.getString("smsActiveCode", "");
		duressCode = smsActiveCode;
		email = prefs.getString("email", null);
		emailVerified = prefs.getBoolean("emailVerified", false);
		webName = prefs.getString("webName", "");
		webEmail = prefs.getString("webEmail", "");
		webConfirmationAccount = prefs.getBoolean("webConfirmationAccount", false);
		webAccountConfirmed = webConfirmationAccount;
		clientId = prefs.getString("clientId", "");
		key = prefs.getString("key", "");
		chargerLock = prefs.getBoolean("chargerLock", false);
		controlModel = Integer.valueOf(prefs.getString("controlModel", "0"));

		volume = prefs.getInt("volume", 0);
		brightness = prefs.getInt("brightness", 0);
		delay = Integer.valueOf(prefs.getString("activationTime", "2"));
		vibrate = prefs.getBoolean("vibrate", false);
		soundIndex = prefs.getInt("soundIndex", 0);
		soundPath = prefs.getString("firedSound", null);
		repeatCount = prefs.getInt("repeatCount", 0);
		flash = prefs.getBoolean("flash", false);
		silent = prefs.getBoolean("mute", false);
		soundType = prefs.getInt("firedSoundOption", 0);
		cameraType = prefs.getInt("cameraType", -1);
		useFrontCamera = cameraType;
	}

	private void commit(SharedPreferences.Editor editor) {
		editor.commit();
		reload();
	}

	public void save(int volume, int brightness, int delay, boolean vibrate, int soundIndex,
			String soundPath, String email, int repeatCount, boolean flash, boolean silent,
			int soundType, int cameraType) {
		commit(prefs.edit().putInt("volume", volume).putInt("brightness", brightness)
				.putString("activationTime", String.valueOf(delay)).putBoolean("vibrate", vibrate)
				.putInt("soundIndex", soundIndex).putString("firedSound", soundPath)
				.putString("email", email).putInt("repeatCount", repeatCount)
				.putBoolean("flash", flash).putBoolean("mute", silent)
				.putInt("firedSoundOption", soundType).putInt("cameraType", cameraType));
	}

	/**
	 * True when any value differs from the saved one. The e-mail is compared with what the screen
	 * shows for it: the saved one, else the confirmed web e-mail, else the device account.
	 */
	public boolean hasChanges(Context context, int volume, int brightness, int delay,
			boolean vibrate, int soundIndex, String soundPath, String email, int repeatCount,
			boolean flash, boolean silent, int soundType, int cameraType) {
		String shownEmail = !TextUtils.isEmpty(this.email) ? this.email
				: (!TextUtils.isEmpty(webEmail) && webAccountConfirmed ? webEmail
						: CommonUtils.getAccountEmail(context));
		return volume != this.volume || brightness != this.brightness || delay != this.delay
				|| vibrate != this.vibrate || soundIndex != this.soundIndex
				|| !TextUtils.equals(soundPath, this.soundPath) || !TextUtils.equals(email, shownEmail)
				|| repeatCount != this.repeatCount || flash != this.flash || silent != this.silent
				|| soundType != this.soundType || cameraType != this.cameraType;
	}

	/**
	 * 1 when the saved e-mail still needs verifying: it is set, not verified, and neither the
	 * device account nor the confirmed web e-mail. Otherwise 0.
	 */
	public int computeControlState(Context context) {
		if (TextUtils.isEmpty(email) || emailVerified || email.equals(CommonUtils.getAccountEmail(context))
				|| (webAccountConfirmed && email.equals(webEmail))) {
			return 0;
		}
		return 1;
	}

	public boolean hasWebAccount() {
		return webAccountConfirmed && !TextUtils.isEmpty(webEmail);
	}

	public void setEmail(String email) {
		commit(prefs.edit().putString("email", email));
	}

	public void setEmailVerified(boolean verified) {
		commit(prefs.edit().putBoolean("emailVerified", verified));
	}

	public void setPasswordAndRemember(String emailRememberPassword, String password) {
		commit(prefs.edit().putString("password", password)
				.putString("emailRememberPassword", emailRememberPassword));
	}

	public void setSmsActiveCode(String smsActiveCode) {
		commit(prefs.edit().putString("smsActiveCode", smsActiveCode));
	}

	public void setWebConfirmed(boolean confirmed) {
		commit(prefs.edit().putBoolean("webConfirmationAccount", confirmed));
	}

	public void setWebAccount(String name, String email, boolean confirmed, Long phoneId, String password) {
		SharedPreferences.Editor editor = prefs.edit().putString("webName", name)
				.putString("webEmail", email).putBoolean("webConfirmationAccount", confirmed)
				.putString("webPassword", password);
		commit(phoneId == null ? editor.remove("phoneId") : editor.putLong("phoneId", phoneId));
	}

	public void setClientId(String clientId) {
		commit(prefs.edit().putString("clientId", clientId));
	}

	/**
	 * A promotion key makes the purchase type 2, so PurchaseManager re-checks it; clearing it
	 * makes the type -1.
	 */
	public void setKey(String key) {
		commit(prefs.edit().putString("key", key).putInt("purchaseType", TextUtils.isEmpty(key) ? -1 : 2));
	}

	/** 0 and 1 are subscriptions, 2 a promotion code, -1 none. */
	public int getPurchaseType() {
		return prefs.getInt("purchaseType", -1);
	}

	public void setPurchaseType(int purchaseType) {
		commit(prefs.edit().putInt("purchaseType", purchaseType));
	}
}
