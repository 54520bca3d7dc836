/*
 * Shows the saved web account email from Preferences in a translucent, untitled, cancelable
 * dialog, with a Done button that only closes it.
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

public class WebLoginShowInfoDialog extends Dialog{

	Context ctx;
	TextView txtEmail;

	Button btnDone;


	public WebLoginShowInfoDialog(Context context) {
		super(context,android.R.style.Theme_Translucent);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setContentView(R.layout.web_login_show_info);

		this.ctx = context;

		txtEmail = (TextView)findViewById(R.id.txtEmail);
		btnDone = (Button)findViewById(R.id.btnDone);

		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");
		btnDone.setTypeface(tf);
		
		// The email is read once when the dialog is built, so it does not change while the dialog
		// stays open.
		Preferences prefs = new Preferences(context);
		txtEmail.setText(prefs.webEmail);

		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

	}
}
