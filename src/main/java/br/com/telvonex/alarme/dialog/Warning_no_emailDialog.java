/*
 * Shows the warning_no_email layout as a translucent, title-less notice whose back button only
 * dismisses it, leaving any dialog underneath in place.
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

public class Warning_no_emailDialog extends Dialog{

	Context ctx;

	TextView txtwarn, txttext;
	Button btnClose;

	public Warning_no_emailDialog(Context context) {
		super(context, android.R.style.Theme_Translucent);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.warning_no_email);

		ctx = context;

		txtwarn = (TextView) findViewById(R.id.txtwarn);
		txttext = (TextView) findViewById(R.id.txttext);

		// The field is named btnClose but is bound to R.id.btnBack.
		btnClose = (Button) findViewById(R.id.btnBack);

		// The font is applied to txtwarn and the button only, so txttext keeps its layout font.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");

		txtwarn.setTypeface(tf);
		btnClose.setTypeface(tf);

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismiss();

			}
		});
	}



}
