/*
 * Warns that another app, named by the caller, is needed, and offers to open its store listing by
 * package name; the close image or the back key dismisses the warning.
 */
package br.com.telvonex.alarme.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telvonex.alarme.R;

public class DownloadWarningDialog extends Dialog {

	Context ctx;
	Button btnDownload;
	ImageView btnClose;


	/**
	 * Constructor
	 *
	 * @param context
	 */
	public DownloadWarningDialog(final Context context,final String packageName,String name) {
		super(context, android.R.style.Theme_Translucent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.download_app_warning);
		ctx = context;

		btnClose = (ImageView) findViewById(R.id.btnClose);
		btnDownload = (Button) findViewById(R.id.btnDownload);
		TextView textView = (TextView)findViewById(R.id.textview);
		Typeface tf = Typeface.createFromAsset(context.getAssets(),
				"fonts/begas.ttf");		
		// The download_warning string is a format template, and name fills its first placeholder.
		textView.setText(String.format(context.getString(R.string.download_warning), name));
		btnDownload.setTypeface(tf);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dismiss();
			}
		});
		btnDownload.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The package name is appended unencoded as the id of the market URI, so it must
				// be a plain package identifier.
				Uri location = Uri.parse("market://details?id=" + packageName);
				Intent mapCall = new Intent(Intent.ACTION_VIEW, location);
				// A missing store app raises ActivityNotFoundException, which is ignored so the
				// dialog closes either way.
				try {
					ctx.startActivity(mapCall);
				} catch (ActivityNotFoundException e) {}
				dismiss();

			}
		});









	}
}
