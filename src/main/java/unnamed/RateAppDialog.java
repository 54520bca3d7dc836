/*
 * Asks the user to rate the app. All five buttons go to one onClick, which picks a branch by
 * comparing the clicked view with each button field. Most branches tell AppRate that the rate
 * dialog was closed, but the already-rated button calls AppRate.stopShowAgain instead. The dialog
 * is dismissed after the branch runs.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import br.com.telvonex.alarme.R;

import com.tjeannin.apprate.AppRate;

public class RateAppDialog extends CloseableDialog implements View.OnClickListener {
	Button rateButton = (Button) this.findViewById(R.id.btnRate);
	Button feedbackButton = (Button) this.findViewById(R.id.btnFeedback);
	Button closeButton2 = (Button) this.findViewById(R.id.btnClose2);
	Button alreadyRatedButton = (Button) this.findViewById(R.id.btnAlreadyRated);
	Button otherAppsButton = (Button) this.findViewById(R.id.btnCheckoutOtherApps);

	public RateAppDialog(final Context context) {
		super(context, R.layout.rate_view);

		rateButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		closeButton2.setOnClickListener(this);
		alreadyRatedButton.setOnClickListener(this);
		otherAppsButton.setOnClickListener(this);
	}

	/**
	 * Overrides CloseableDialog's close hook so that this path also reports closing to AppRate.
	 */
	@Override
	protected void onCloseClicked() {
		AppRate.closeRateDialog(context);
	}

	public void onClick(View v) {
		if (v == rateButton) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
						+ context.getPackageName())));
			} catch (ActivityNotFoundException e) {
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://market.android.com/details?id=" + context.getPackageName())));
				} catch (Exception e1) {
					Toast.makeText(context, "No Play Store installed on device", Toast.LENGTH_SHORT)
							.show();
				}
			}
			AppRate.closeRateDialog(context);
		} else if (v == feedbackButton) {
			new FeedbackDialog(context).show();
			AppRate.closeRateDialog(context);
		} else if (v == alreadyRatedButton) {
			AppRate.stopShowAgain(context);
		} else if (v == otherAppsButton) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-developer.example")));
			AppRate.closeRateDialog(context);
		} else if (v == closeButton2) {
			AppRate.closeRateDialog(context);
		}
		this.dismiss();
	}
}
