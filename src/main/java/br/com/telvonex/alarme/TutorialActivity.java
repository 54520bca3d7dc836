/*
 * Shows a help screen whose three texts and Done button use a font loaded from the assets folder.
 * Done opens Alarme and finishes this screen, so Back does not return to the tutorial. Countly
 * session tracking follows onStart and onStop, and its failures are only logged.
 */
package br.com.telvonex.alarme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ly.count.android.api.Countly;

public class TutorialActivity extends Activity{
	
	Button btnDone;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_how);		
		// The typeface is loaded from assets on every onCreate and applied to each text view and
		// the button.
		Typeface tf = Typeface
				.createFromAsset(getAssets(), "fonts/begas.ttf");
		TextView txtUnlock = (TextView) findViewById(R.id.textView1);
		TextView txtLock = (TextView) findViewById(R.id.textView2);
		TextView txtConf = (TextView) findViewById(R.id.textView3);		
		txtUnlock.setTypeface(tf);
		txtLock.setTypeface(tf);
		txtConf.setTypeface(tf);		
		btnDone = (Button)findViewById(R.id.btnDone);
		btnDone.setTypeface(tf);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				   Intent mIntent = new Intent(TutorialActivity.this, Alarme.class);
	               startActivity(mIntent);
	               // Finishing removes the tutorial from the back stack once Alarme is started.
	               finish();
			}
		});
	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Any Throwable from analytics is logged rather than allowed to crash the screen.
		try {
			Countly.sharedInstance().onStart();
		} catch (Throwable e) {
			Log.e("TutorialActivity", e.toString());
		}
	}

	@Override
	protected void onStop() {
		try {
			Countly.sharedInstance().onStop();
		} catch (Throwable e) {
			Log.e("TutorialActivity", e.toString());
		}
		super.onStop();
	}
}
