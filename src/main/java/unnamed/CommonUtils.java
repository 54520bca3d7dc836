/*
 * Static Android helpers for device identity, MD5 hex digests, a help overlay dialog, account
 * email lookup, a connectivity check, and choosing the user token. The token helpers read
 * AlarmSettings and fall back to the web confirmation email or the device's account email.
 */
package unnamed;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings.Secure;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.telvonex.alarme.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CommonUtils {
	/**
	 * Model and release joined by a space, for example "MODEL 9".
	 */
	public static String getDeviceModel(Context c) {
		try {
			return android.os.Build.MODEL+" "+android.os.Build.VERSION.RELEASE;
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Hashes the UTF-8 bytes of s and returns 32 lowercase hex characters.
	 */
	public static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			byte[] messageDigest = digest.digest(s.getBytes("UTF-8"));
			
			// Create Hex String
			StringBuilder hexString = new StringBuilder(2*messageDigest.length);
			for (byte byt : messageDigest) {
				int aByte = 0xFF & byt;
				// Pads single-digit bytes, so 0x0a becomes "0a" rather than "a", which keeps the
				// output length fixed.
				if (aByte < 0x10) {
					hexString.append("0");
				}
				hexString.append(Integer.toHexString(aByte));
			}
			return hexString.toString();
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}
	
	public static void showHelp(Context c,CharSequence text){
		showHelpDialog(c, text, null);

	}
	/**
	 * Shows the help layout as a translucent dialog with no title bar. Text is right-aligned for
	 * Arabic. A tap anywhere on the frame dismisses the dialog and then calls onDismiss if one is
	 * given. Any failure is ignored silently.
	 */
	public static void showHelpDialog(final Context c,CharSequence text,final DialogInterface.OnDismissListener onDismiss){
		try
		{
			final Dialog dialog = new Dialog(c,android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.help);
			TextView view = (TextView) dialog.findViewById(R.id.help);
			if(c.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("ar")){
				view.setGravity(Gravity.RIGHT);
			}
			view.setText(text);
			FrameLayout dialogLayout = (FrameLayout) dialog
					.findViewById(R.id.frameHelp);
			dialogLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if(onDismiss!=null)
						onDismiss.onDismiss(dialog);
				}

			});
			dialog.show();
		}
		catch(Throwable e){
			
		}
	}
	public static void scanMediaFiles(Context context,String[] files){
		MediaScannerConnection.scanFile(context,files,null,null);
	}
	public static boolean isValidEmail(CharSequence target) {
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	/**
	 * Returns the first account of type "com.google" when its name is a valid email. If an earlier
	 * account with a valid email name was seen before that match, that earlier name is returned
	 * instead. Returns "" otherwise.
	 */
	public static String getAccountEmail(Context context){
		String ret="";
		try{
			AccountManager am=(AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
			List<String> possibleMails=new ArrayList<>();
			for(Account ac:am.getAccounts()){
				if(ac.type.equalsIgnoreCase("com.google")){
					ret=ac.name;
					break;
				}
				if(ac.name!=null && isValidEmail(ac.name))
					possibleMails.add(ac.name);
			}
			if(!isValidEmail(ret))
				return "";
			if(possibleMails.size()>0)
				ret=possibleMails.get(0);
				
				
		}
		catch(Exception e){
			return "";
		}
		return ret;
	}
	/**
	 * True only when a Wi-Fi or mobile network reports a connected state.
	 */
	public static boolean isNetworkAvailable(Context c){
		ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] cs= cm.getAllNetworkInfo();
		boolean n=false;
		for(NetworkInfo ni:cs){
			if(ni.getType()==ConnectivityManager.TYPE_WIFI || ni.getType()==ConnectivityManager.TYPE_MOBILE)
				if(ni.isConnected())
					n=true;
		}
		return n;
	}
	/**
	 * Prefers the stored email, then the web email when web confirmation is on, then the account
	 * email. A control state of 1 yields null before any fallback.
	 */
	public static String getTokenOrNull(Context context){
		String token=null;

		AlarmSettings alarmSettings = new AlarmSettings(context);
		token=alarmSettings.email;
		int state=alarmSettings.computeControlState(context);
		if (state == 1) {
			return null;
		}
		if(TextUtils.isEmpty(token)){
			if(alarmSettings.webConfirmationAccount && !TextUtils.isEmpty(alarmSettings.webEmail))
				token = alarmSettings.webEmail;
			else
				token=getAccountEmail(context);
		}
		return token;
	}
	/**
	 * Same fallback as getTokenOrNull, except that control state 1 only clears the stored email,
	 * so the web or account email can still be returned.
	 */
	public static String getTokenOrAccount(Context context){
		String token=null;

		AlarmSettings alarmSettings = new AlarmSettings(context);
		token=alarmSettings.email;
		int state=alarmSettings.computeControlState(context);
		if (state == 1) {
			token =null;
		}
		if(TextUtils.isEmpty(token)){
			if(alarmSettings.webConfirmationAccount && !TextUtils.isEmpty(alarmSettings.webEmail))
				token = alarmSettings.webEmail;
			else
				token=getAccountEmail(context);
		}
		return token;
	}
	/**
	 * Loads the class whose fully qualified name is stored in the activity_alarm string resource.
	 * Returns null if no such class is found.
	 */
	public static Class getAlarmActivityClass(Context c){
		try{
			return Class.forName(c.getString(R.string.activity_alarm));
		}
		catch(Exception e){
			return null;
		}
	}
	/**
	 * Returns "" without READ_PHONE_STATE. Otherwise it returns the telephony device id, falling
	 * back to the build serial or the secure Android id.
	 */
	public static String getDeviceId(Context context) {
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		String ANDROID_DEVICE="9774d56d682e549c";
	    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
	        return "";
	    }
	    String imei=tManager.getDeviceId();
		if(TextUtils.isEmpty(imei)){
			String devIDShort = Build.SERIAL != Build.UNKNOWN ? Build.SERIAL : Secure.getString(context.getContentResolver(), Secure.ANDROID_ID); 
			// When the fallback equals the fixed constant, a UUID is built from its hash and the
			// SIM serial's hash. Its dashes are removed, which leaves 32 hex characters.
			if(ANDROID_DEVICE.equals(devIDShort)){
			    String serial = "" + devIDShort; 
		    	String tmPhone=""+tManager.getSimSerialNumber();
		    	long n1=(""+devIDShort).hashCode();
			    long n2=((long)(""+devIDShort).hashCode())<<32 | tmPhone.hashCode();
			    UUID deviceUuid=new UUID(n1,n2);
			    serial= deviceUuid.toString();
	    			imei =serial.replace("-","");
			}
			else
				imei=devIDShort;
		}
		return imei;

	}

}
