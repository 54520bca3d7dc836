/*
 * Shows web_login_confirmation_success as a translucent, title-less dialog. The custom font is
 * applied to its text and button, and btnDone only dismisses it.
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

public class WebLoginConfirmationSuccessDialog extends Dialog{
	
	Context ctx;
	
	TextView txtSuccess;
	Button btnDone;

	public WebLoginConfirmationSuccessDialog(Context context) {
		super(context, android.R.style.Theme_Translucent);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.web_login_confirmation_success);

		ctx = context;
		
		txtSuccess = (TextView) findViewById(R.id.txtSuccess);

		btnDone = (Button) findViewById(R.id.btnDone);

		// The font is loaded from assets again each time this dialog is constructed.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");

		txtSuccess.setTypeface(tf);
		btnDone.setTypeface(tf);

		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

			}
		});
	}

}
