/*
 * Shows a translucent, title-less, cancelable warning about leaving the email empty;
 * SavePasswordDialog opens it on the first save without an email. Only the title and the back
 * button get the bundled font. The back button just dismisses the dialog and returns no choice to
 * the caller.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import br.com.telvonex.alarme.R;

public class WarningNoEmailDialog extends Dialog {

    Context context;

    TextView  titleLabel;
    TextView  messageLabel;
    Button backButton;


    public WarningNoEmailDialog(final Context context) {

        super(context, android.R.style.Theme_Translucent);
        // Must be called before setContentView, because the platform rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.warning_no_email);

        this.context = context;
        titleLabel = (TextView) findViewById(R.id.txtwarn);
        messageLabel = (TextView) findViewById(R.id.txttext);
        backButton = (Button) findViewById(R.id.btnBack);

        final Typeface face  = Typeface.createFromAsset(context.getAssets(),
                "fonts/begas.ttf");

        titleLabel.setTypeface(face);
        backButton.setTypeface(face);

        // Botao voltar
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
    }
}
