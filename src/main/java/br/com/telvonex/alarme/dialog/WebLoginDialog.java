/*
 * Collects sign-up or login details for a web account and sends them to a REST service on a worker
 * thread. The constructor wires up the views and decides whether the sign-up button registers a
 * new account or changes an existing password, based on saved preferences. Each request method
 * reports back through one of three handlers, so every dialog change happens on the thread that
 * built this dialog. The loading dialog is shown before a request starts and dismissed in that
 * request's finally block.
 */
package br.com.telvonex.alarme.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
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

public class WebLoginDialog extends Dialog{

	Context ctx;
	/**
	 * Shown on the click thread before each worker thread starts, and dismissed in the finally
	 * block of whichever request method ran.
	 */
	CustomLoadingDialog loadingDialog;
	
	Preferences prefs;

	TextView txtIMEI,txtName,txtEmail,txtPassword;

	EditText name,email,password;

	Button btnSignUP;

	EditText emailLogin,passwordLogin;

	Button btnLogin;

	TelephonyManager tm;

	String PhoneModel = null;
	String AndroidVersion = null;

	/**
	 * Set in the constructor when a confirmed account is saved; it makes the sign-up button call
	 * updateUserWebLogin instead of saveUserWebLogin.
	 */
	Boolean exist = false;
	
	String gmailAccount;

	/**
	 * A Handler built without a Looper binds to the thread that constructs the dialog, so worker
	 * threads post here; msg.obj holds the message text, which is passed to Util.onHelpClick.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String message = (String)msg.obj;
			Util.onHelpClick(ctx, message);
		}
	};

	/**
	 * Used after a successful sign-up or password change: it opens WebLoginConfirmationDialog,
	 * then closes this dialog.
	 */
	Handler mHandlerDialog = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			WebLoginConfirmationDialog confirmationDialog = new WebLoginConfirmationDialog(ctx);
			confirmationDialog.show();

			dismiss();
		}
	};


	/**
	 * Used only after authLogin succeeds; it opens the success dialog in place of this one.
	 */
	Handler mHandlerDialogSuccess = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			WebLoginConfirmationSuccessDialog confirmationSuccessDialog = new WebLoginConfirmationSuccessDialog(ctx);
			confirmationSuccessDialog.show();

			dismiss();
		}
	};

	public WebLoginDialog(Context context) {
		super(context,android.R.style.Theme_Translucent);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setContentView(R.layout.web_login);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		this.ctx = context;
		prefs = new Preferences(context);

		// The cast means the context passed in must be a ConfigurationActivity, or construction
		// throws ClassCastException.
		loadingDialog = new CustomLoadingDialog((ConfigurationActivity)ctx);

		txtIMEI = (TextView)findViewById(R.id.txtIMEI);
		txtName = (TextView)findViewById(R.id.txtName);
		txtEmail = (TextView)findViewById(R.id.txtEmail);
		txtPassword = (TextView)findViewById(R.id.txtPassword);
		name = (EditText)findViewById(R.id.name);
		email = (EditText)findViewById(R.id.email);
		password = (EditText)findViewById(R.id.password);
		btnSignUP = (Button)findViewById(R.id.btnSignUP);

		emailLogin = (EditText)findViewById(R.id.emailLogin);
		passwordLogin = (EditText)findViewById(R.id.passwordLogin);

		btnLogin = (Button)findViewById(R.id.btnLogin);

		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");
		txtIMEI.setTypeface(tf);
		name.setTypeface(tf);
		email.setTypeface(tf);
		btnSignUP.setTypeface(tf);
		emailLogin.setTypeface(tf);

		btnLogin.setTypeface(tf);

		
		// Both a non-empty confirmation code and the confirmation flag are needed; the saved name
		// and email are then locked so that only the password can change.
		if(prefs.webConfirmationCode.length() > 0 && prefs.webConfirmationAccount){
			name.setText(prefs.webName);
			email.setText(prefs.webEmail);
			
			email.setEnabled(false);
			name.setEnabled(false);
			
			btnSignUP.setText(ctx.getString(R.string.change_password));
			
			exist = true;
		}
		
		tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// The same device id is sent again as "imei" by saveUserWebLogin and authLogin.
		txtIMEI.setText("IMEI: " + tm.getDeviceId());

		btnSignUP.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// validate shows its own message when it fails, so a failed check needs no further
				// action here.
				if(validate()){
					loadingDialog.show();
					new Thread(new Runnable() {
						public void run() {
							if (exist){
								updateUserWebLogin();
							} else {
								saveUserWebLogin();
							}
						}
					}).start();
				}				
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While the login fields are GONE, the first tap only reveals them; a later tap
				// checks the password and email, then logs in.
				if(emailLogin.getVisibility() == View.GONE){
					emailLogin.setVisibility(View.VISIBLE);
					passwordLogin.setVisibility(View.VISIBLE);
				} else {
					if(passwordLogin.getText() != null && passwordLogin.getText().length() > 0 && isEmailValid(emailLogin.getText().toString())){
						loadingDialog.show();
						new Thread(new Runnable() {
							public void run() {
								authLogin();
							}
						}).start();
					} else {
						Util.onHelpClick(ctx, ctx.getText(R.string.web_email_password).toString());
					}
					
				}				
				
			}
		});
		
		// Runs last because it writes into email and emailLogin, which must already be found.
		getUserPhoneInfo();
		
	}
	
	/**
	 * Stores the device model and Android release, which are later sent as "device" joined by a
	 * space. It fills both email fields from the first account of type "com.google". Any exception
	 * leaves the fields unchanged.
	 */
	private void getUserPhoneInfo() {
		try{
			PhoneModel = android.os.Build.MODEL;
			AndroidVersion = android.os.Build.VERSION.RELEASE;		
	
	
		
			AccountManager manager = (AccountManager) ctx.getSystemService(Context.ACCOUNT_SERVICE); 
		    Account[] list = manager.getAccounts();
	
		    gmailAccount = null;
	
	
		    for(Account account: list)
		    {
		        if(account.type.equalsIgnoreCase("com.google"))
		        {
		            gmailAccount= account.name;    
		            
		            email.setText(gmailAccount);
					emailLogin.setText(gmailAccount);
		            
		            break;
		        }
		    }
		}catch (Exception e) {}
	}

	/**
	 * Posts "newPassword" with the email and the new password. The reply
	 * "USERDOESNTEXISTSORWRONGPASSWORD" shows an error; any other reply opens the confirmation
	 * dialog.
	 */
	private void updateUserWebLogin() {
		try{
			String restReturn = RestClient.executePostRestService("newPassword", new ParamBean("email", email.getText().toString()), new ParamBean("password", password.getText().toString()));
			
			if(restReturn.equals("USERDOESNTEXISTSORWRONGPASSWORD")){
				
				Message msg = new Message();
				msg.obj = ctx.getText(R.string.web_user_already_exist);
				mHandler.sendMessage(msg);

			} else {
				mHandlerDialog.sendMessage(new Message());
			}
			
			
		}catch (Exception e) {
			Message msg = new Message();
			msg.obj = ctx.getText(R.string.sem_conexao);
			mHandler.sendMessage(msg);
		} finally{
			loadingDialog.dismiss();
		}
	}

	/**
	 * Registers a new account with the push id, IMEI, name, email, password and device text.
	 */
	private void saveUserWebLogin() {
		try{
			String restReturn = RestClient.executePostRestService("newaccount", new ParamBean("pushId", prefs.pushId), new ParamBean("imei", tm.getDeviceId()), new ParamBean("name", name.getText().toString()), new ParamBean("email", email.getText().toString()), new ParamBean("password", password.getText().toString()), new ParamBean("device", PhoneModel + " " + AndroidVersion));
			
			
			// A reply of exactly five characters counts as success and is saved as the third value
			// of saveWebAccountInfo. Only the two named error replies show a message; any other
			// reply just closes the loading dialog.
			if(restReturn.length() == 5){

				prefs.saveWebAccountInfo(name.getText().toString(), email.getText().toString(), restReturn);
				mHandlerDialog.sendMessage(new Message());

			} else if (restReturn.equals("WRONGPASSWORD")){

				Message msg = new Message();
				msg.obj = ctx.getText(R.string.web_user_already_exist);
				mHandler.sendMessage(msg);

			} else if (restReturn.equals("IMEIREGISTEREDANOTHERUSER")){

				Message msg = new Message();
				msg.obj = ctx.getText(R.string.web_imei_already_exist);
				mHandler.sendMessage(msg);

			}
			
			
		}catch (Exception e) {
			Message msg = new Message();
			msg.obj = ctx.getText(R.string.sem_conexao);
			mHandler.sendMessage(msg);
		} finally{
			loadingDialog.dismiss();
		}
	}

	private void authLogin() {
		try{
			String restReturn = RestClient.executePostRestService("authLogin", new ParamBean("email", emailLogin.getText().toString()), new ParamBean("password", passwordLogin.getText().toString()), new ParamBean("pushId", prefs.pushId), new ParamBean("imei", tm.getDeviceId()), new ParamBean("device", PhoneModel + " " + AndroidVersion));
			
			
			if(restReturn.equals("USERDOESNTEXISTSORWRONGPASSWORD")){
				Message msg = new Message();
				msg.obj = ctx.getText(R.string.web_user_notfound);
				mHandler.sendMessage(msg);

			} else {
				
				// The reply is split on ';', with the first part saved as the name and the second
				// as the third value. For example, "X;Y" gives {"X", "Y"}.
				String [] vals = restReturn.split(";");
				
				prefs.saveWebAccountInfo(vals[0], emailLogin.getText().toString(), vals[1]);
				prefs.saveWebConfirmationAccountInfo(true);
				mHandlerDialogSuccess.sendMessage(new Message());
			}
			
		}catch (Exception e) {
			Message msg = new Message();
			msg.obj = ctx.getText(R.string.sem_conexao);
			mHandler.sendMessage(msg);
		} finally{
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * All three checks must pass: a non-empty name, a non-empty password, and an email matching
	 * Patterns.EMAIL_ADDRESS. Otherwise the shared email/password help text is shown.
	 */
	private boolean validate(){
		if(name.getText() != null && name.getText().length() > 0 && password.getText() != null && password.getText().length() > 0 && isEmailValid(email.getText().toString())){
			return true;
		} else {
			Util.onHelpClick(ctx, ctx.getText(R.string.web_email_password).toString());
			return false;
		}
	}
	
	/**
	 * This matches the whole text against Android's EMAIL_ADDRESS pattern, so an empty string does
	 * not match.
	 */
	boolean isEmailValid(CharSequence email) {
		return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

}
