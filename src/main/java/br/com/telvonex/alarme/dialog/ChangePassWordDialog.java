/*
 * Lets the user change the stored password. Done checks the old password against Preferences,
 * requires the new entry to match its repeat and be non-empty, then saves it and swaps this dialog
 * for a success dialog. A recovery link, shown only when a recovery email is stored, posts to the
 * recoveryPassword REST service on a worker thread. The worker reports back through the two
 * Handlers, which run on the thread that built the dialog, so construction must happen on the UI
 * thread.
 */
package br.com.telvonex.alarme.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.telvonex.alarme.ConfigurationActivity;
import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.utils.ParamBean;
import br.com.telvonex.alarme.utils.Preferences;
import br.com.telvonex.alarme.utils.RestClient;
import br.com.telvonex.alarme.utils.Util;

public class ChangePassWordDialog extends Dialog{

	Context ctx;
	Button btnDone;
	TextView txtOldPassword, txtNewPassword, txtRepeatNewPassword,txtRecoveryPassword;
	EditText oldPassword,newPassword,repeatNewPassword;
	CustomLoadingDialog loadingDialog;
	Preferences prefs;


	/**
	 * Receives error text in msg.obj from the worker thread and shows it on the handler's thread.
	 */
	Handler AlertHandler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			String text = (String) msg.obj;
			Util.onHelpClick(ctx,text);
		}
	};

	/**
	 * Any message sent here opens the recovery dialog and closes this one; the message contents
	 * are ignored.
	 */
	Handler newHandlerDialog = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			RecoveryPasswordDialog recoveryPassWordDialog=new RecoveryPasswordDialog(ctx);
			recoveryPassWordDialog.show();
			dismiss();
		}
	};

	public ChangePassWordDialog(final Context context) {
		super(context, android.R.style.Theme_Translucent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.change_password_dialog);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ctx = context;
		prefs = new Preferences(context);
		// The cast requires a ConfigurationActivity context.
		loadingDialog = new CustomLoadingDialog((ConfigurationActivity) ctx);

		txtOldPassword = (TextView) findViewById(R.id.txtOldPassword);
		txtNewPassword = (TextView) findViewById(R.id.txtNewPassword);
		txtRepeatNewPassword = (TextView) findViewById(R.id.txtRepeatNewPassword);
		txtRecoveryPassword = (TextView) findViewById(R.id.txtRecoveryPassword);
		oldPassword = (EditText) findViewById(R.id.oldPassword);
		newPassword = (EditText) findViewById(R.id.newPassword);
		repeatNewPassword = (EditText) findViewById(R.id.repeatNewPassword);
		btnDone = (Button) findViewById(R.id.btnDone);
		Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/begas.ttf");
		txtOldPassword.setTypeface(tf);
		txtNewPassword.setTypeface(tf);
		txtRepeatNewPassword.setTypeface(tf);
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				savePasssWord();

			}
		});
		
		// Hides the recovery link when no recovery email is saved, whether the value is null or
		// empty.
		if(prefs.emailRememberPassword==null
				||prefs.emailRememberPassword.length()==0){
			txtRecoveryPassword.setVisibility(View.GONE);
		}
		
		txtRecoveryPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Util.isOnline(ctx)){
					Util.onHelpClick(ctx, ctx.getResources().getString(R.string.sem_conexao));
					return;
				}
				loadingDialog.show();

				// The REST call runs off the UI thread, where Android forbids network access.
				new Thread(new Runnable() {
					public void run() {
						sendEmailToUser();
					};
				}).start();
			}

		});








	}
	private void sendEmailToUser() {

		try {
			String response = RestClient.executePostRestService(
					"recoveryPassword", new ParamBean("email",
							prefs.emailRememberPassword),
					new ParamBean("password",prefs.password));
			// Only the exact reply SUCCESS counts; any other reply, or an exception such as a null
			// response, shows the no-connection text.
			if (response.equals("SUCCESS")) {
				newHandlerDialog.sendMessage(new Message());
			} else {
				Message msg = new Message();
				msg.obj = ctx.getText(R.string.sem_conexao);
				AlertHandler.sendMessage(msg);
			}

		} catch (Exception e) {
			Message msg = new Message();
			msg.obj = ctx.getText(R.string.sem_conexao);
			AlertHandler.sendMessage(msg);
		} finally {
			// Runs on the worker thread after either outcome, so the spinner shown before the
			// thread started is taken down.
			loadingDialog.dismiss();
		}
	}

	private void savePasssWord(){
		 // Checks run in order: wrong old password, then mismatch, then empty. For example, a new
		 // value of "" with a repeat of "12" reports a mismatch, while both empty reaches the
		 // empty-password message.
		 if(!oldPassword.getText().toString().equals(prefs.password)){
			Util.onHelpClick(ctx, ctx.getResources().getString(R.string.wrong_old_password));
		}else if(!newPassword.getText().toString().equals(repeatNewPassword.getText().toString())) {
			 Util.onHelpClick(ctx, ctx.getResources().getString(R.string.password_dif));
		 }else if(newPassword.getText().toString().equals("")){
			 Util.onHelpClick(ctx, ctx.getResources().getString(R.string.password_empty));
		 }else{
			 // Updates the in-memory field as well as the saved value, so this Preferences
			 // instance agrees with storage.
			 prefs.password = newPassword.getText().toString();
			 prefs.saveUserPassWord(newPassword.getText().toString());
			 dismiss();
			 PasswordSuccessDialog passWordSuccessDialog = new PasswordSuccessDialog(ctx);
			 passWordSuccessDialog.show();
		 }
	}
}
