/*
 * Offers two remote-access login paths. Activate dismisses the dialog and calls
 * listener.onConfirm(). Login without admin dismisses it and shows
 * WebLoginConfirmationSuccessDialog without telling the listener anything. Cancelling the dialog
 * reports listener.onCancel().
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import br.com.telvonex.alarme.R;

public class RemoteAccessLoginOptionsDialog extends CloseableDialog {
	Button activateButton = (Button) findViewById(R.id.btnActivate);
	Button loginWithoutAdminButton = (Button) findViewById(R.id.btnLoginWithoutAdmin);

	public RemoteAccessLoginOptionsDialog(final Context context, final DialogActionListener listener) {
		super(context, R.layout.remote_access_login_options);

		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");

		this.activateButton.setTypeface(typeface);
		this.loginWithoutAdminButton.setTypeface(typeface);

		this.activateButton
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Dismissing first keeps this dialog from staying behind whatever the
						// listener opens. dismiss() does not trigger the cancel listener, so only
						// onConfirm is reported.
						RemoteAccessLoginOptionsDialog.this.dismiss();
						listener.onConfirm();
					}
				});

		this.loginWithoutAdminButton
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// This path reports neither onConfirm nor onCancel to the listener.
						RemoteAccessLoginOptionsDialog.this.dismiss();
						new WebLoginConfirmationSuccessDialog(RemoteAccessLoginOptionsDialog.this.context)
								.show();
					}
				});

		this.setOnCancelListener(new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
	}
}
