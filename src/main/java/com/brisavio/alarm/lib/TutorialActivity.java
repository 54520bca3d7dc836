package com.brisavio.alarm.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.telvonex.alarme.R;
import ly.count.android.api.Countly;
import unnamed.CommonUtils;

public class TutorialActivity extends Activity {

    Button doneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_how);

        // createFromAsset throws if the font asset is missing, which would fail onCreate.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/begas.ttf");
        TextView tv1 = (TextView) findViewById(R.id.textView1);
        TextView tv2 = (TextView) findViewById(R.id.textView2);
        TextView tv3 = (TextView) findViewById(R.id.textView3);
        tv1.setTypeface(tf);
        tv2.setTypeface(tf);
        tv3.setTypeface(tf);

        doneButton = (Button) findViewById(R.id.btnDone);
        doneButton.setTypeface(tf);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alarm activity class comes from CommonUtils. Finishing afterwards keeps the
                // tutorial off the back stack.
                Intent intent = new Intent(TutorialActivity.this, CommonUtils.getAlarmActivityClass(
                        TutorialActivity.this));
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics errors are only logged so they cannot break start or stop. onStop reports
        // before calling super.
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
