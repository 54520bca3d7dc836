/*
 * Shows an introductory screen for the web login feature; its Done button closes it and opens
 * WebLoginDialog.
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

public class WebLoginStartInfoDialog extends Dialog{

	Context ctx;
	TextView txtEmail;

	Button btnDone;


	public WebLoginStartInfoDialog(Context context) {
		super(context,android.R.style.Theme_Translucent);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setContentView(R.layout.web_login_start_info);

		this.ctx = context;

		btnDone = (Button)findViewById(R.id.btnDone);

		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");
		btnDone.setTypeface(tf);

		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This dialog closes first and the login dialog opens second, so only one is on
				// screen. WebLoginDialog's constructor then needs ctx to be a
				// ConfigurationActivity.
				dismiss();
				
				WebLoginDialog webLoginDialog = new WebLoginDialog(ctx);
				webLoginDialog.show();
			}
		});

	}
}
