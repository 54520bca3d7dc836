/*
 * Shows a numeric keypad that stops the alarm once the stored password is entered. Each digit key
 * appends to the password field while the display gains one asterisk. OK compares the buffer with
 * prefs.password; on a match it calls turnOFFAlarm on the Alarme activity and closes, otherwise it
 * shakes the display, vibrates and clears. A recovery link, visible only when a recovery email is
 * saved, posts to the recoveryPassword service on a worker thread and returns through the two
 * Handlers to the thread that built the dialog.
 */
package br.com.telvonex.alarme.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telvonex.alarme.Alarme;
import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.utils.ParamBean;
import br.com.telvonex.alarme.utils.Preferences;
import br.com.telvonex.alarme.utils.RestClient;
import br.com.telvonex.alarme.utils.Util;

public class PasswordDialog extends Dialog{

	Context ctx;
	Preferences prefs;
	Button one, two,three,four,five,six,seven,eight,nine,zero,btnOk;
	ImageView btnClear;
	TextView txtRecoveryPassword,txtPassword;
	/**
	 * Digits typed so far; the screen only ever shows asterisks for them.
	 */
	String password;
	Vibrator mVibrator;
	CustomLoadingDialog loadingDialog;


	/**
	 * Shows error text from the worker thread on the handler's thread.
	 */
	Handler AlertHandler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			String text = (String) msg.obj;
			Util.onHelpClick(ctx,text);
		}
	};

	/**
	 * Opens the recovery dialog and closes this keypad; message contents are unused.
	 */
	Handler newHandlerDialog = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			RecoveryPasswordDialog recoveryPassWordDialog=new RecoveryPasswordDialog(ctx);
			recoveryPassWordDialog.show();
			dismiss();
		}
	};

	public PasswordDialog(final Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.password_dialog);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ctx = context;
		prefs = new Preferences(context);
		mVibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		// Context must be an Alarme activity; this cast and the one in the OK handler throw
		// otherwise.
		loadingDialog = new CustomLoadingDialog((Alarme) ctx);

		txtRecoveryPassword = (TextView) findViewById(R.id.txtRecoveryPassword);
		txtPassword = (TextView) findViewById(R.id.password);
		one = (Button) findViewById(R.id.one);
		two = (Button) findViewById(R.id.two);
		three = (Button) findViewById(R.id.three);
		four = (Button) findViewById(R.id.four);
		five = (Button) findViewById(R.id.five);
		six = (Button) findViewById(R.id.six);
		seven = (Button) findViewById(R.id.seven);
		eight = (Button) findViewById(R.id.eight);
		nine = (Button) findViewById(R.id.nine);
		zero = (Button) findViewById(R.id.zero);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnClear = (ImageView)findViewById(R.id.btnClear);
		Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/begas.ttf");
		txtPassword.setTypeface(tf);
		btnOk.setTypeface(tf);
		txtPassword.setText("");
		// Starting from an empty string keeps the first digit from being appended to null, which
		// would yield the text null1.
		password="";
		if(prefs.emailRememberPassword==null
				||prefs.emailRememberPassword.length()==0){
			txtRecoveryPassword.setVisibility(View.GONE);
		}

		one.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Java string concatenation turns the int into its digit: "" + 1 gives "1", then
				// pressing two gives "12".
				password = password + 1;
				txtPassword.setText(txtPassword.getText()+"*");
			}
		});
		two.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				password = password + 2;
				txtPassword.setText(txtPassword.getText()+"*");
			}
		});
		three.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				password = password + 3;
				txtPassword.setText(txtPassword.getText()+"*");
			}
		});
		four.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				password = password + 4;
				txtPassword.setText(txtPassword.getText()+"*");
			}
		});
		five.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				password = password + 5;
				txtPassword.setText(txtPassword.getText()+"*");
			}
		});
		six.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				password = password + 6;
				txtPassword.setText(txtPassword.getText()+"*");
			}
		});
		seven.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				password = password + 7;
				txtPassword.setText(txtPassword.getText()+"*");
			}
		});
		eight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				password = password + 8;
				txtPassword.setText(txtPassword.getText()+"*");
			}
		});
		nine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				password = password + 9;
				txtPassword.setText(txtPassword.getText()+"*");
			}
		});
		zero.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Zero is kept like any digit, so keys 0 then 4 give "04", which does not equal a
				// stored "4".
				password = password + 0;
				txtPassword.setText(txtPassword.getText()+"*");
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exact string comparison; a null stored password never matches, since
				// equals(null) is false.
				if(password.equals(prefs.password)){
					// Clearing before turning the alarm off means the buffer and display start
					// empty if this dialog is shown again.
					password="";
					txtPassword.setText("");
					((Alarme) ctx).turnOFFAlarm();
					dismiss();
				}else{
					// Wrong entry: shake the asterisks, vibrate for 400 milliseconds (this needs
					// the VIBRATE permission), then clear so the next attempt starts fresh.
					txtPassword.startAnimation(AnimationUtils.loadAnimation(ctx,R.drawable.shaking));
					mVibrator.vibrate(400);
					password="";
					txtPassword.setText("");
				}

			}
		});
		
		// Clears the whole entry at once; there is no single-digit delete.
		btnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				password="";
				txtPassword.setText("");
			}
		});
		txtRecoveryPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Util.isOnline(ctx)){
					Util.onHelpClick(ctx, ctx.getResources().getString(R.string.sem_conexao));
					return;
				}
				// Shown on the UI thread before the worker starts; sendEmailToUser dismisses it
				// when the request ends.
				loadingDialog.show();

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
			// Sends the saved recovery email together with the currently stored password.
			String response = RestClient.executePostRestService(
					"recoveryPassword", new ParamBean("email",
							prefs.emailRememberPassword),
					new ParamBean("password",prefs.password));
			// Any reply other than SUCCESS, a null reply or a thrown exception all show the
			// no-connection text.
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
			loadingDialog.dismiss();
		}
	}
}
