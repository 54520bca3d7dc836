/*
 * Collects free-text feedback and mails it on a background thread, together with the value from
 * CommonUtils.getTokenOrAccount. An empty message shows a toast and leaves the dialog open.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.utils.MandrillMailSender;

public class FeedbackDialog extends CloseableDialog {
	public FeedbackDialog(final Context context) {
		super(context, R.layout.feedback);
		final EditText feedbackEdit = (EditText) this.findViewById(R.id.editText1);
		Button btnSend = (Button) this.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String message = feedbackEdit.getText().toString();
				if (TextUtils.isEmpty(message)) {
					Toast.makeText(context, R.string.feedback_request,
							Toast.LENGTH_SHORT).show();
				} else {
					// The send runs off the UI thread and the dialog is dismissed at once, so
					// nothing here waits for or reports the outcome of the send.
					new Thread() {
						@Override
						public void run() {
							MandrillMailSender.getSender(context.getString(R.string.mandrill_key)).sendFeedback(context,
									CommonUtils.getTokenOrAccount(context), message);
						}
					}.start();
					dismiss();
				}
			}
		});
	}
}
