/*
 * Runs a password recovery or reset request through AlarmApi without blocking the UI.
 * requestPasswordRecovery checks connectivity, shows a loading dialog and starts a thread for
 * sendPasswordRequest. That method posts its outcome back to the main looper through handlers.
 * Success shows RecoveryPasswordSuccessDialog and dismisses the caller's dialog when one was
 * given; every failure shows a help message.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.dialog.CustomLoadingDialog;
import br.com.telvonex.alarme.utils.ParamBean;

import org.json.JSONObject;

public class PasswordRecoveryHelper {
	static void requestPasswordRecovery(final Dialog dialog, final Context context,
			final String email, final String password, final boolean isReset) {
		if (!CommonUtils.isNetworkAvailable(context)) {
			// No connection
			CommonUtils.showHelp(context, context.getResources().getString(
					R.string.sem_conexao));
		} else {
			final CustomLoadingDialog progressDialog = new CustomLoadingDialog(context);
			progressDialog.show();

			new Thread(new Runnable() {
				public void run() {
					sendPasswordRequest(progressDialog, dialog, context, email, password, isReset);
				}
			}).start();
		}
	}

	private static void sendPasswordRequest(final CustomLoadingDialog progressDialog,
			final Dialog dialog, final Context context, final String email,
			final String password, final boolean isReset) {
		// Built on the main looper so that help text posted from this worker thread is shown on
		// the UI thread.
		Handler errorHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(final Message msg) {
				String response = (String) msg.obj;
				CommonUtils.showHelp(context, response);
			}
		};
		try {
			JSONObject details = null;
			// With isReset false it sends recoveryPassword with the email and password; with true
			// it sends resetPassword with the email alone.
			if (!isReset) {
				details = AlarmApi.postRequest("recoveryPassword", new ParamBean("email", email),
						new ParamBean("password", password));
			} else {
				details = AlarmApi.postRequest("resetPassword", new ParamBean("email", email));
			}
			if (details.optBoolean("success")) {
				new Handler(Looper.getMainLooper()) {
					public void handleMessage(final Message msg) {
						new RecoveryPasswordSuccessDialog(context, email).show();
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				}.sendMessage(new Message());
			} else {
				// INVALIDUSER maps to the invalid-email text; any other message falls back to the
				// no-connection text.
				if (details.getString("message").equals("INVALIDUSER")) {
					Message msg = new Message();
					msg.obj = context.getText(R.string.email_invalido);
					errorHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.obj = context.getText(R.string.sem_conexao);
					errorHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			// Any exception ends here with the no-connection text, including JSONObject.getString
			// throwing when the response has no message field.
			Message msg = new Message();
			msg.obj = context.getText(R.string.sem_conexao);
			errorHandler.sendMessage(msg);
		} finally {
			// Runs on every path, so the loading dialog shown before the thread started is closed.
			progressDialog.dismiss();
		}
	}
}
