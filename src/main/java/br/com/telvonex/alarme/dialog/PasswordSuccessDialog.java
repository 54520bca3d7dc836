/*
 * Shows a full-screen, title-less message confirming the password change, opened by the
 * change-password dialog after it saves; Done or the back key closes it.
 */
package br.com.telvonex.alarme.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import br.com.telvonex.alarme.R;

public class PasswordSuccessDialog extends Dialog {

	Context ctx;
	TextView txtSuccess;
	Button btnDone;


	/**
	 * Constructor
	 *
	 * @param context
	 */
	public PasswordSuccessDialog(final Context context) {
		super(context, android.R.style.Theme_Translucent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.password_confirmation_success);
		ctx = context;

		txtSuccess = (TextView) findViewById(R.id.txtSuccess);
		btnDone = (Button) findViewById(R.id.btnDone);
		// The font comes from assets and styles both the message and the button.
		Typeface tf = Typeface.createFromAsset(context.getAssets(),
				"fonts/begas.ttf");
		txtSuccess.setTypeface(tf);
		btnDone.setTypeface(tf);
		// Done only dismisses; no result is passed back to the dialog that opened it.
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismiss();

			}
		});

	}
}
