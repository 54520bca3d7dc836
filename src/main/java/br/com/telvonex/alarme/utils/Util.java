package br.com.telvonex.alarme.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.common.AppProperties;

import java.util.List;

public class Util {

	public static String getUserPhoneInfo(Context ctx){

		try {
			// Model and release are joined with no separator.
			String result = android.os.Build.MODEL;
			result += android.os.Build.VERSION.RELEASE;
			return result;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getUserGoogleAccount(Context ctx){
		try {

			String gmailAccount = ""; 
			AccountManager manager = (AccountManager) ctx.getSystemService(Context.ACCOUNT_SERVICE); 
			Account[] list = manager.getAccounts(); 

			for (Account account : list) 
			{ 
				// Takes the first Google account only. Returns "" if there is none or on any
				// exception.
				if(account.type.equalsIgnoreCase("com.google")) 
				{ 
					gmailAccount = account.name; 
					break;
				} 
			}
			return gmailAccount;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();

	}

	/**
	 * Returns the index of the first size whose height or width lies in 640 to 1080. For example,
	 * [2048x1536, 1280x720] gives 1. It also returns 0 when nothing matches or the list is empty.
	 */
	public static int getResoluction800600(List<Camera.Size> voSupportSize){
		int index = 0;
		for (Camera.Size s : voSupportSize) {
			if( (s.height >= 640  && s.height <= 1080) || (s.width >= 640 && s.width <= 1080)){
				return index;
			}
			index ++;
		}
		return 0;
	}

	public static void onHelpClick(Context ctx, String helpMessage) {
		onHelpClick(ctx, helpMessage, null);
	}

	public static void onHelpClick(Context ctx, String helpMessage,
			final DialogInterface.OnDismissListener dismissListener) {
		try {
			final Dialog dialog = new Dialog(ctx,
					android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.help);
			TextView help = (TextView) dialog.findViewById(R.id.help);
			// Arabic help text is right-aligned.
			if (ctx.getResources().getConfiguration().locale.getLanguage()
					.equalsIgnoreCase("ar")) {
				help.setGravity(Gravity.RIGHT);
			}
			help.setText(helpMessage);
			FrameLayout frameHelp = (FrameLayout) dialog.findViewById(R.id.frameHelp);
			frameHelp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is called only from this click. It is never set on the dialog,
					// so closing the dialog any other way skips it.
					dialog.dismiss();
					if (dismissListener != null) {
						dismissListener.onDismiss(dialog);
					}
				}
			});
			dialog.show();
		} catch (Throwable e) {
		}
	}

	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);    
		// Also true while still connecting, so a following send can fail.
		return cm.getActiveNetworkInfo() == null ? false : cm.getActiveNetworkInfo().isConnectedOrConnecting();	    
	}

	/**
	 * Falls back to the Google account when no alert e-mail is set. The result may be "".
	 */
	public static String getAlertTargetEmail(Context ctx) {

		Preferences p = new Preferences(ctx);
		String targetEmail = p.email;
		if (TextUtils.isEmpty(targetEmail)) {
			targetEmail = Util.getUserGoogleAccount(ctx);
		}
		return targetEmail;
	}


	public static String getDeviceId(Context context){

		// "35" followed by 13 digits, one per Build field, each its length mod 10, 15 characters
		// in all. For example, a BOARD of length 7 contributes "7".
		String m_szDevIDShort = "35" + 
				(Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + 
				(Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + 
				(Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + 
				(Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + 
				(Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + 
				(Build.TAGS.length()%10) + (Build.TYPE.length()%10) + 
				(Build.USER.length()%10) ;


		return m_szDevIDShort;
	}

	public static boolean validateCode(String imei, String code){
		try {
			
			// The paid build accepts any code. Otherwise the first six hex characters must equal
			// code, and any exception means the code is rejected.
			if(AppProperties.IS_PAID_VERSION){
				return true;
			}else{
				return Waldemar.bytesToHex(Waldemar.encrypt(imei)).toString().subSequence(0, 6).equals(code); 
			}
		} catch (Exception ex) {
			return false;
		}
	}
}
