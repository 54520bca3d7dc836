package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class FeedbackDialog extends CloseableDialog {
	public FeedbackDialog(final Context context) {
		super(context, AppResources.LayoutRes.feedback);
		final EditText feedbackEdit = (EditText) this.findViewById(AppResources.IdRes.editText1);
		Button btnSend = (Button) this.findViewById(AppResources.IdRes.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String message = feedbackEdit.getText().toString();
				if (TextUtils.isEmpty(message)) {
					Toast.makeText(context, AppResources.StringRes.feedback_request,
							Toast.LENGTH_SHORT).show();
				} else {
					new Thread() {
						@Override
						public void run() {
							MailSender.getInstance().sendFeedback(context,
									CommonUtils.getTokenOrAccount(context), message);
						}
					}.start();
					dismiss();
				}
			}
		});
	}
}
