/*
 * Lets the user edit the SMS activation code, prefilled from AlarmSettings, and sends a changed
 * code to the server. The done button validates the text and closes without a request when nothing
 * changed. Otherwise it posts updateSMSActiveCode from a worker thread. The worker updates
 * settings only on success and signals the outcome to resultHandler through msg.what.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.dialog.CustomLoadingDialog;
import br.com.telvonex.alarme.utils.ParamBean;

import org.json.JSONObject;

public class SmsActiveCodeDialog extends CloseableDialog {
	private EditText smsCodeInput = (EditText) findViewById(R.id.smsActiveCode);
	private Button doneButton;
	CustomLoadingDialog progressDialog;

	/**
	 * Runs on the main looper so the worker thread's result can show dialogs. A what of 0 means
	 * the response had no true success flag; 1 means the code was saved.
	 */
	Handler resultHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Case fails
				CommonUtils.showHelp(getContext(), getContext().getString(R.string.fail_save_sms_code));
			} else if (msg.what == 1) {
				// Case success: show the message and dismiss once it is closed
				CommonUtils.showHelpDialog(getContext(), getContext()
						.getString(R.string.sms_updated), new OnDismissListener() {

					public void onDismiss(DialogInterface dialog) {
						SmsActiveCodeDialog.this.dismiss();
					}
				});
			}
		}
	};

	public SmsActiveCodeDialog(final Context context, final AlarmSettings settings) {
		super(context, R.layout.sms_active_code_dialog);
		smsCodeInput.setText(settings.smsActiveCode);
		this.doneButton = (Button) this.findViewById(R.id.btnDone);
		this.progressDialog = new CustomLoadingDialog(context);

		this.doneButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final String smsCode = smsCodeInput.getText().toString();
				// A non-empty code needs at least one space. abc splits into 1 part and is
				// rejected as too short, while abc def gives 2 parts and goes on. An empty code
				// skips this check.
				if (!TextUtils.isEmpty(smsCode) && smsCode.split(" ").length < 2) {
					CommonUtils.showHelp(context, context.getString(R.string.sms_too_short));
				} else {
					if (!smsCode.equals(settings.smsActiveCode)) {
						if (CommonUtils.isNetworkAvailable(context)) {
							progressDialog.show();
							
							new Thread() {
								@Override
								public void run() {
									JSONObject response = AlarmApi.postRequest(
											"updateSMSActiveCode",
											new ParamBean("imei", CommonUtils.getDeviceId(context)),
											new ParamBean("smsActiveCode", smsCode));

									Message msg = Message.obtain();

									// If anything in this try throws, no message is sent and the
									// user sees neither result, but finally still hides the
									// loading dialog.
									try {
										if (response.optBoolean("success") == false) {
											msg.what = 0;
										} else {
											settings.setSmsActiveCode(smsCode);
											msg.what = 1;
										}
										resultHandler.sendMessage(msg);
									} catch (Exception e) {
									} finally {
										progressDialog.dismiss();
									}
								}
							}.start();
						} else {
							CommonUtils.showHelp(context, context.getString(R.string.fail_save_sms_code));
						}
					} else {
						dismiss();
					}
				}
			}
		});
	}
}
