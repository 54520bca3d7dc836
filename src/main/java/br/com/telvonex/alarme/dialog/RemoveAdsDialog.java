/*
 * Shows ads_en as a translucent dialog with a close image and a play button. A press on play first
 * calls isOnline. Only when a network is active does it try to open a store page for a fixed
 * package. The dialog stays open after that attempt, because only the close image dismisses it.
 */
package br.com.telvonex.alarme.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.telvonex.alarme.R;

public class RemoveAdsDialog extends Dialog{

	ImageView btnClose;
	Button btnPlay, btnPayTwitter, btnPayFacebook;
	Context ctx;
	public RemoveAdsDialog(Context context) {
		super(context, android.R.style.Theme_Translucent);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.ads_en);

		ctx = context;

		btnClose = (ImageView) findViewById(R.id.btnClose);
		btnPlay = (Button) findViewById(R.id.btnPlay);

		Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When offline, isOnline has already shown the toast, so this branch just does
				// nothing.
				if (isOnline()){
					Uri uri = Uri.parse("market://details?id=com.alarmstudio.alarm");
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					try {
						// If no store app can handle the URI, the exception is caught and the
						// press has no visible effect.
						ctx.startActivity(i);
					} catch (ActivityNotFoundException e) {}
				}

			}
		});

	}
	/**
	 * Returns true only when an active network exists and reports connected-or-connecting.
	 * Otherwise it shows the sem_conexao toast and returns false, so callers need only the
	 * boolean.
	 */
	public boolean isOnline() {

		boolean online = true;
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The || short-circuits, so isConnectedOrConnecting is called only after the null check
		// has passed.
		if (cm.getActiveNetworkInfo() == null
				|| !cm.getActiveNetworkInfo().isConnectedOrConnecting()) {

			Toast.makeText(ctx, ctx.getText(R.string.sem_conexao), Toast.LENGTH_LONG).show();

			online = false;

		}

		return online;

	}

}
