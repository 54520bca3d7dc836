/*
 * Shows a full-screen, translucent, title-less rating prompt built from rate_view. All six
 * controls share one onClick handler, which picks an action by comparing the clicked view with the
 * stored fields: open this package's store page, open FeedbackDialog, or open a web page. It then
 * calls AppRate with the context kept from the constructor. Every click ends by dismissing this
 * dialog.
 */
package br.com.telvonex.alarme.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import br.com.telvonex.alarme.R;

import com.tjeannin.apprate.AppRate;

import unnamed.FeedbackDialog;

public class RateDialog extends Dialog implements View.OnClickListener {

	Context context;
	ImageView btnClose;

	Button btnRate, btnFeedback, btnClose2, btnAlreadyRated, btnCheckoutOthers;

	public RateDialog(Context context) {
		super(context, android.R.style.Theme_Translucent);

		// The window feature must be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.rate_view);

		this.context = context;

		btnRate = (Button) findViewById(R.id.btnRate);
		btnFeedback = (Button) findViewById(R.id.btnFeedback);
		btnClose = (ImageView) findViewById(R.id.btnClose);
		btnClose2 = (Button) findViewById(R.id.btnClose2);
		btnAlreadyRated = (Button) findViewById(R.id.btnAlreadyRated);
		btnCheckoutOthers = (Button) findViewById(R.id.btnCheckoutOtherApps);

		// Registering this one listener on every control is what lets onClick tell the controls
		// apart by reference.
		btnRate.setOnClickListener(this);
		btnFeedback.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		btnClose2.setOnClickListener(this);
		btnAlreadyRated.setOnClickListener(this);
		btnCheckoutOthers.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnRate) {
			try {
				// The store URI is built from the running package name, so it follows whatever
				// package this build has. If no app can handle it, the exception is caught and the
				// flow still reaches closeRateDialog and dismiss.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
			} catch (ActivityNotFoundException e) {}

			AppRate.closeRateDialog(context);
		} else if (v == btnFeedback) {
			FeedbackDialog dialog = new FeedbackDialog(context);
			dialog.show();

			AppRate.closeRateDialog(context);
		}
		else if (v == btnAlreadyRated) {
			// This is the only branch that calls stopShowAgain instead of closeRateDialog.
			AppRate.stopShowAgain(context);
		}
		else if (v == btnCheckoutOthers) {
			// This call is not wrapped in a try, so an exception thrown here leaves onClick before
			// closeRateDialog and dismiss run.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.alarmstudio.example")));

			AppRate.closeRateDialog(context);
		}
		else if (v == btnClose || v == btnClose2) {
			AppRate.closeRateDialog(context);
		}

		// Runs after every branch, and also for any view that matches none of the branches.
		dismiss();
	}
}
