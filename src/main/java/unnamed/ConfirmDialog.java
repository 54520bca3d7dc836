package unnamed;

import android.content.Context;
import android.view.View;

import br.com.telvonex.alarme.R;

/**
 * Asks whether to save the changed settings: save and discard each dismiss the dialog and then
 * run their listener.
 */
public class ConfirmDialog extends CloseableDialog {

	public ConfirmDialog(Context context, final View.OnClickListener saveListener,
			final View.OnClickListener discardListener) {
		super(context, R.layout.confirm_dialog);

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				saveListener.onClick(v);
			}
		});
		findViewById(R.id.btnDiscard).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				discardListener.onClick(v);
			}
		});
	}
}
