/*
 * Shows a translucent, title-less confirmation screen after a web login confirmation, with the
 * message and the done button set in the bundled font. It is cancelable, and the done button only
 * dismisses it, so nothing is returned to the caller.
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

public class WebLoginConfirmationSuccessDialog extends Dialog {

    Context context;

    TextView successLabel;

    Button doneButton;

    public WebLoginConfirmationSuccessDialog(final Context context) {
        super(context, android.R.style.Theme_Translucent);

        // requestWindowFeature has to be called before setContentView, which is why the title is
        // removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.web_login_confirmation_success);

        this.context = context;

        successLabel = (TextView) findViewById(R.id.txtSuccess);
        doneButton = (Button) findViewById(R.id.btnDone);

        final Typeface face  = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");

        successLabel.setTypeface(face);
        doneButton.setTypeface(face);

        // Botao OK
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
    }

}
