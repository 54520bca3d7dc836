/*
 * Warns that another app is needed and names it through the download_warning format string. Its
 * download button opens that app's store page by package id.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.telvonex.alarme.R;

public class DownloadAppDialog extends CloseableDialog {
	Button downloadButton = (Button) findViewById(R.id.btnDownload);

	public DownloadAppDialog(Context context, final String packageId, String appName) {
		super(context, R.layout.download_app_warning);

		TextView textView = (TextView) this.findViewById(R.id.textview);

		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");
		// String.format puts appName into the placeholder of the download_warning resource.
		textView.setText(String.format(context.getString(R.string.download_warning),
				appName));
		downloadButton.setTypeface(typeface);

		downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Market
				Uri uri = Uri.parse("market://details?id=" + packageId);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					DownloadAppDialog.this.context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no app store on the device
				}
				// Runs after the try whether or not the store opened, so the dialog closes even
				// when no store is found.
				dismiss();
			}
		});
	}
}
