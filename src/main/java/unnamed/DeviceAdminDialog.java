/*
 * Shows the device admin layout in a CloseableDialog, with the activate button set in a font
 * loaded from the assets folder, and passes the user's choice to the DialogActionListener.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import br.com.telvonex.alarme.R;

/**
 * Explains device admin to a user with a web account. Activate reports onConfirm; closing or
 * cancelling reports onCancel.
 */
public class DeviceAdminDialog extends CloseableDialog {
	/**
	 * Field initialisers run after super(...) returns, so the layout is already set and
	 * findViewById finds the button.
	 */
	Button activateButton = (Button) findViewById(R.id.btnActivate);
	DialogActionListener listener;

	public DeviceAdminDialog(final Context context, final DialogActionListener listener) {
		super(context, R.layout.device_admin_dialog);
		this.listener = listener;
		activateButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf"));

		activateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dismiss() does not fire the cancel listener, so activating reports only
				// onConfirm.
				dismiss();
				listener.onConfirm();
			}
		});

		setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
	}

	@Override
	protected void onCloseClicked() {
		// The close button dismisses rather than cancels, so this override, not the cancel
		// listener, is what reports it.
		listener.onCancel();
	}
}
