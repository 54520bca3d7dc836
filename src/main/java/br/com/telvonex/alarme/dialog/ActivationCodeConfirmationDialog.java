/*
 * Shows a full-screen dialog where the user types an activation code. The Activate button checks
 * the code against the phone's device identifier with Util.validateCode. On success it stores the
 * code through Preferences and closes; otherwise it shows the invalid-code message and stays open.
 * Two other buttons open a store listing or a web page and close the dialog, while the link text
 * opens the same web page but leaves the dialog showing.
 */
package br.com.telvonex.alarme.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.telvonex.alarme.ConfigurationActivity;
import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.utils.Preferences;
import br.com.telvonex.alarme.utils.Util;

public class ActivationCodeConfirmationDialog extends Dialog {

	Context ctx;
	EditText verificationCode;
	Button btnActive, btnPlay, btnBack, btnBrisavio;
	CustomLoadingDialog loadingDialog;
	TextView txtActivate,txtDontActivationYet,txtLink;





	/**
	 * Constructor
	 *
	 * @param context
	 */
	public ActivationCodeConfirmationDialog(final Context context) {
		super(context, android.R.style.Theme_Translucent);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.activation_code);
		// Keeps the soft keyboard hidden when the dialog window takes focus.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ctx = context;
		// The cast requires the context to be a ConfigurationActivity; any other context throws
		// ClassCastException here.
		loadingDialog = new CustomLoadingDialog((ConfigurationActivity) ctx);
		txtActivate = (TextView) findViewById(R.id.txtActivate);
		txtDontActivationYet = (TextView) findViewById(R.id.txtDontActCode);
		
		verificationCode = (EditText) findViewById(R.id.verificationCode);
		btnActive = (Button) findViewById(R.id.btnActive);
		btnPlay = (Button) findViewById(R.id.btnPlay);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBrisavio=(Button)findViewById(R.id.btnBrisavio);
		txtLink=(TextView)findViewById(R.id.txtLink);
		
		
		Typeface tf = Typeface.createFromAsset(context.getAssets(),
				"fonts/begas.ttf");
		
		btnPlay.setTypeface(tf);
		btnBrisavio.setTypeface(tf);
		btnActive.setTypeface(tf);
		btnBack.setTypeface(tf);
		btnActive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TelephonyManager tm = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
				// The length test short-circuits, so an empty field goes straight to the
				// invalid-code message without calling validateCode.
				if (verificationCode.getText().toString().length() > 0
						&& Util.validateCode(tm.getDeviceId(),verificationCode.getText().toString())) {
					// A fresh Preferences object is built on each successful click and used only
					// to save the accepted code.
					Preferences prefs = new Preferences((Context)context);
					
					prefs.saveKey(verificationCode.getText().toString());
					dismiss();

				} else {
					Util.onHelpClick(
							ctx,
							ctx.getResources().getString(
									R.string.activate_pro_invalid));
				}
			}
		});

		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri location = Uri.parse("market://details?id=com.alarmvendor.alarm");
				Intent mapCall = new Intent(Intent.ACTION_VIEW, location);
				// If no app handles the market scheme, startActivity throws
				// ActivityNotFoundException; it is caught so the dialog still closes.
				try {
					ctx.startActivity(mapCall);
				} catch (ActivityNotFoundException e) {}
				dismiss();
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		btnBrisavio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ctx.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.alarmvendor.example/apps/getalarm/")));
				dismiss();
				
			}
		});
		// Unlike the button above, this link opens the page without dismissing the dialog.
		txtLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ctx.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.alarmvendor.example/apps/getalarm/")));
				
				
			}
		});

	}

}
