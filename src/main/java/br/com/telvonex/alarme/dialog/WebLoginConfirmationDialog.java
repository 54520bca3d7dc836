/*
 * Asks for a verification code and compares it, ignoring case, with
 * Preferences.webConfirmationCode. On a match it shows the loading dialog and runs confirmUser on
 * a new thread. confirmUser posts the lowercased code. A SUCCESS reply stores the confirmed flag
 * and messages mHandlerDialog. A TROUBLE reply or any exception messages mHandler with the
 * sem_conexao text. The two handlers carry these results back to the thread that built the dialog,
 * where the follow-up dialogs are shown.
 */
package br.com.telvonex.alarme.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class WebLoginConfirmationDialog extends Dialog{

	Context ctx;
	EditText verificationCode;
	Button btnOK;
	TextView txtCode;
	CustomLoadingDialog loadingDialog;

	public WebLoginConfirmationDialog(Context context) {
		super(context, android.R.style.Theme_Translucent);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.web_login_confirmation);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ctx = context;

		// Throws ClassCastException unless the context is a ConfigurationActivity.
		loadingDialog = new CustomLoadingDialog((ConfigurationActivity)ctx);

		txtCode = (TextView) findViewById(R.id.txtCode);
		verificationCode = (EditText) findViewById(R.id.verificationCode);

		btnOK = (Button) findViewById(R.id.btnOK);

		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");

		verificationCode.setTypeface(tf);
		btnOK.setTypeface(tf);

		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty code shows web_wrong_key without reading preferences or touching the
				// network.
				if(verificationCode.getText().toString().length() <=0){
					Util.onHelpClick(ctx, ctx.getResources().getString(R.string.web_wrong_key));

				}else{
					Preferences prefs = new Preferences(ctx);

					// The comparison ignores case, so a stored "Ab12" matches a typed "aB12".
					if(prefs.webConfirmationCode.equalsIgnoreCase(verificationCode.getText().toString())){
						loadingDialog.show();

						// The server call runs off the UI thread, because Android disallows
						// network access on the main thread.
						new Thread(new Runnable() {

							@Override
							public void run() {
								confirmUser();
							}
						}).start();

					}else{
						Util.onHelpClick(ctx, ctx.getResources().getString(R.string.web_wrong_key));

					}

				}

			}
		});

	}

	/**
	 * Metodo para confirmar o usuario no Servidor.
	 */
	private void confirmUser(){

		String restReturn;
		try {

			// Reads the field from the worker thread. The code is lowercased before sending, so
			// "aB12" is posted as "ab12".
			restReturn = RestClient.executePostRestService("confirmUser",
					new ParamBean("confirmationCode", verificationCode.getText().toString().toLowerCase()));

			// A reply other than SUCCESS or TROUBLE sends no message, so only the finally block
			// runs.
			if(restReturn.equals("SUCCESS")){

				Preferences prefs = new Preferences(ctx);
				prefs.saveWebConfirmationAccountInfo(true);

				mHandlerDialog.sendMessage(new Message());

			}else if (restReturn.equals("TROUBLE")){

				// Throwing here sends TROUBLE through the catch, giving the same alert as a
				// network failure.
				throw new Exception();
			}

		} catch (Exception e) {

			Message msg = new Message();
			// The handler casts obj to String before showing it.
			msg.obj = ctx.getText(R.string.sem_conexao);
			mHandler.sendMessage(msg);

		} finally {

			// Runs on every outcome, including exceptions, so the loading dialog never stays up.
			loadingDialog.dismiss();
		}
	}

	/**
	 * Para exibir uma mensagem alerta
	 * @param msg - A mensagem a ser exibida
	 */
	private void AlertDialog(String msg){

		// Builds a cancelable alert with a single OK button that cancels it.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(true);
		builder.setMessage(msg);
		builder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alerta = builder.create();
		alerta.show();
	}

	/**
	 * Created during field initialization, so it is bound to the looper of the thread that
	 * constructs the dialog. The message content is ignored.
	 */
	Handler mHandlerDialog = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			WebLoginConfirmationSuccessDialog confirmationSuccessDialog = new WebLoginConfirmationSuccessDialog(ctx);
			confirmationSuccessDialog.show();

			// Closes this dialog after the success dialog has been shown.
			dismiss();

		}
	};

	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			String message = (String) msg.obj;

			AlertDialog(message);

		}
	};

}
