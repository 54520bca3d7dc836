/*
 * Provides a full-screen, title-less translucent dialog holding a progress bar, which other
 * dialogs show before starting a background request and dismiss when it finishes.
 */
package br.com.telvonex.alarme.dialog;

import android.content.Context;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;

import br.com.telvonex.alarme.R;

public class CustomLoadingDialog extends Dialog {

	private ProgressBar mAnimation;

	public CustomLoadingDialog(Context parent) {
		super(parent, android.R.style.Theme_Translucent);
		getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog_loading);
		mAnimation = (ProgressBar) findViewById(R.id.progressBar);
		
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

}
