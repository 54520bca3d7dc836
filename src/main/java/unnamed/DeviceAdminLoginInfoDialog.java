/*
 * Shows an information dialog that leads into the web login. Its done button closes it and opens
 * WebLoginDialog with the same listener, while cancelling it reports listener.onCancel() instead.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import br.com.telvonex.alarme.R;

public class DeviceAdminLoginInfoDialog extends CloseableDialog {
	/**
	 * Field initializers run after super(...) returns, so this lookup happens once the
	 * CloseableDialog constructor has been given the layout.
	 */
	Button doneButton = (Button) findViewById(R.id.btnDone);

	public DeviceAdminLoginInfoDialog(final Context context, final DialogActionListener listener) {
		super(context, R.layout.device_admin_login_info);
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");
		doneButton.setTypeface(typeface);

		this.doneButton
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// dismiss() does not fire the cancel listener, so moving on to the web
						// login never reports onCancel from here.
						DeviceAdminLoginInfoDialog.this.dismiss();
						new WebLoginDialog(DeviceAdminLoginInfoDialog.this.context, listener).show();
					}
				});

		this.setOnCancelListener(new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
	}
}
