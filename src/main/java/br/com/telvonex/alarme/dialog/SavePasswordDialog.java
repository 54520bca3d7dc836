/*
 * Collects a password, its repeat, and an optional e-mail, which is prefilled with the device
 * Google account when Util finds one. btnDone calls validate first. On the first press with a
 * blank e-mail it shows Warning_no_emailDialog and sets warning, so the next press goes on to
 * savePasssWord. savePasssWord checks the passwords, stores them through Preferences, dismisses
 * this dialog and opens PasswordSuccessDialog. The constructor casts its context to
 * ConfigurationActivity, so it must be created from that activity.
 */
package br.com.telvonex.alarme.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telvonex.alarme.ConfigurationActivity;
import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.utils.Preferences;
import br.com.telvonex.alarme.utils.Util;

public class SavePasswordDialog extends Dialog {

	TextView txtPassword ,txtRepeatPassword, txtEmail;

	EditText password, repeatPassword, email;
	ImageView helpEmail;
	Context ctx;
	Button btnDone;
	String gmailAccount;
	/**
	 * Starts false and is set to true only at the warning branch and never cleared, so the
	 * no-email warning appears at most once per instance.
	 */
	boolean warning;
	
	CustomLoadingDialog loadingDialog;

	
	public SavePasswordDialog(Context context) {
		super(context, android.R.style.Theme_Translucent);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.save_password_dialog);
		
		// Keeps the soft keyboard hidden when the dialog first appears.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		ctx = context;
		
		// Throws ClassCastException if the context is not a ConfigurationActivity.
		loadingDialog = new CustomLoadingDialog((ConfigurationActivity)ctx);

		txtPassword = (TextView) findViewById(R.id.txtPassword);
		txtRepeatPassword = (TextView) findViewById(R.id.txtRepeatPassword);
		txtEmail = (TextView) findViewById(R.id.txtEmail);

		password = (EditText) findViewById(R.id.password);
		repeatPassword = (EditText) findViewById(R.id.repeatPassword);
		email = (EditText) findViewById(R.id.email);

		helpEmail= (ImageView) findViewById(R.id.helpEmail);

		btnDone = (Button) findViewById(R.id.btnDone);

		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");

		txtPassword.setTypeface(tf);
		txtRepeatPassword.setTypeface(tf);
		txtEmail.setTypeface(tf);

		email.setTypeface(tf);

		//If there's a google account
		gmailAccount = Util.getUserGoogleAccount(context);

		// When no account is found, the e-mail field keeps whatever text the layout gives it.
		if(gmailAccount != null){
			email.setText(gmailAccount);
		}

		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(validate()){
					// Trimming makes a whitespace-only e-mail count as blank. For example, "  "
					// trims to length 0, so the first press warns, and the second press, with
					// warning true, goes to save.
					if(warning == false && email.getText().toString().trim().length() <=0){

						warning = true;
						Warning_no_emailDialog warning_no_emailDialog = new Warning_no_emailDialog(ctx);
						warning_no_emailDialog.show();

					}else{						
						// Also reached directly whenever the e-mail is non-blank.
						savePasssWord();
					}

				}

			}
		});

		helpEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.onHelpClick(ctx, ctx.getResources().getString(R.string.warning_no_email));
			}
		});

	}

	/**
	 * Metodo para salvar o e-mail e senha cadastrada e acionar um dialog de sucesso.
	 */
	private void savePasssWord(){
		//Verifica se ha senhas com valores diferentes
		if(!password.getText().toString().equals(repeatPassword.getText().toString())){

			//Mensagem de senha diferentes.
			Util.onHelpClick(ctx, ctx.getResources().getString(R.string.password_dif));

		}else if(password.getText().toString().equals("")){
			// The mismatch check runs first, so "" against "a" reports password_dif.
			// password_empty appears only when both fields are empty.
			Util.onHelpClick(ctx, ctx.getResources().getString(R.string.password_empty));
		}else{

			// Reached when both passwords match and are not empty.
			Preferences prefs = new Preferences(ctx);
			// The e-mail is stored exactly as typed, untrimmed, and may be empty.
			prefs.saveUserEmailPassWord(email.getText().toString(), password.getText().toString());

			// This dialog closes before the success dialog opens.
			dismiss();

			PasswordSuccessDialog passWordSuccessDialog = new PasswordSuccessDialog(ctx);
			passWordSuccessDialog.show();

		}

	}

	/**
	 * An empty e-mail always passes. Only non-empty text is checked with Util.isEmailValid, and a
	 * failure shows email_invalido and returns false, so btnDone stops there.
	 */
	private boolean validate(){

		boolean isValidate = true;

		//Verifica se o formato do email esta valido.
		if(email.getText().length() > 0 && (!Util.isEmailValid(email.getText()))){
			isValidate = false;

			Util.onHelpClick(ctx, ctx.getResources().getString(R.string.email_invalido));

		}

		return isValidate;
	}
}
