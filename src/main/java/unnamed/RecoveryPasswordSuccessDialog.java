/*
 * Confirms that a password recovery request succeeded. It shows the recovery_password text
 * followed by the email the request was for, with a done button that dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import br.com.telvonex.alarme.R;

public class RecoveryPasswordSuccessDialog extends Dialog {

	TextView messageText;
	Button doneButton;

	public RecoveryPasswordSuccessDialog(final Context context,
			final String email) {
		super(context, android.R.style.Theme_Translucent);

		// The title feature has to be requested before setContentView adds the layout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);

		super.setContentView(R.layout.recovery_password_success);

		messageText = (TextView) this
				.findViewById(R.id.txtSuccess);
		doneButton = (Button) this.findViewById(R.id.btnDone);

		Typeface typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/begas.ttf");
		messageText.setTypeface(typeface);
		doneButton.setTypeface(typeface);

		new AlarmSettings(context);
		// getText returns a CharSequence, and string concatenation turns it into plain text, so
		// any styling in the resource is dropped.
		String message = context.getText(R.string.recovery_password) + " " + email;
		messageText.setText(message);

		this.doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

}
