package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import br.com.telvonex.alarme.R;

/**
 * Translucent, title-less dialog on the given layout. Its close button (btnClose) calls
 * onCloseClicked() and then dismisses the dialog.
 */
public class CloseableDialog extends Dialog {
	protected Context context;

	public CloseableDialog(Context context, int layoutResId) {
		super(context, android.R.style.Theme_Translucent);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(layoutResId);

		View closeButton = findViewById(R.id.btnClose);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onCloseClicked();
					dismiss();
				}
			});
		}
	}

	protected void onCloseClicked() {
	}
}
