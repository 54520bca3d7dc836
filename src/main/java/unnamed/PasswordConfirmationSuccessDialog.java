/*
 * Shows a cancellable, untitled, translucent confirmation with a success text and a done button
 * that just dismisses it, both drawn in the begas font from the app's assets.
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

public class PasswordConfirmationSuccessDialog extends Dialog {
	Context context;

	TextView successText;
	Button doneButton;

	public PasswordConfirmationSuccessDialog(Context context) {
		super(context, android.R.style.Theme_Translucent);

		// Window features must be requested before content is set, so this call has to stay ahead
		// of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);

		super.setContentView(R.layout.password_confirmation_success);

		this.context = context;

		successText = (TextView) this.findViewById(R.id.txtSuccess);
		doneButton = (Button) this.findViewById(R.id.btnDone);

		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");
		successText.setTypeface(typeface);
		doneButton.setTypeface(typeface);

		this.doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

}
