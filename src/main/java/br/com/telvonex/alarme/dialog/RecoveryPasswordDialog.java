/*
 * Shows a translucent, title-less confirmation from recovery_password_success. Its text is the
 * recovery_password string, a space, and the e-mail read from Preferences.emailRememberPassword.
 * btnDone only dismisses it.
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
import br.com.telvonex.alarme.utils.Preferences;

public class RecoveryPasswordDialog extends Dialog{

	TextView txtSuccess;
	Button btnDone;

	public RecoveryPasswordDialog(Context context) {
		super(context, android.R.style.Theme_Translucent);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.recovery_password_success);

		txtSuccess = (TextView) findViewById(R.id.txtSuccess);

		btnDone = (Button) findViewById(R.id.btnDone);

		// The font is loaded from assets again on each construction and applied to both the text
		// and the button.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");

		txtSuccess.setTypeface(tf);
		btnDone.setTypeface(tf);
		
		Preferences prefs = new Preferences(context);
		// Java string concatenation turns a null emailRememberPassword into the text "null".
		txtSuccess.setText(context.getText(R.string.recovery_password) +" "+ prefs.emailRememberPassword);

		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

			}
		});
	}

}
