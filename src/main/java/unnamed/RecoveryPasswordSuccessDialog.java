package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class RecoveryPasswordSuccessDialog extends Dialog {

	TextView messageText;
	Button doneButton;

	public RecoveryPasswordSuccessDialog(final Context context,
			final String email) {
		super(context, android.R.style.Theme_Translucent);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);

		super.setContentView(AppResources.LayoutRes.recovery_password_success);

		messageText = (TextView) this
				.findViewById(AppResources.IdRes.txtSuccess);
		doneButton = (Button) this.findViewById(AppResources.IdRes.btnDone);

		Typeface typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/begas.ttf");
		messageText.setTypeface(typeface);
		doneButton.setTypeface(typeface);

		new AlarmSettings(context);
		String message = context.getText(AppResources.StringRes.recovery_password) + " " + email;
		messageText.setText(message);

		this.doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

}
