/*
 * Collects a password entered twice plus an optional recovery email, checks them, stores them
 * through AlarmSettings, and then replaces itself with a success dialog. The done button runs
 * three checks in order. First, a non-empty email must pass CommonUtils.isValidEmail. Next, an
 * empty email is warned about once per dialog with WarningNoEmailDialog. Last, savePassword
 * requires the two password fields to match and not be empty. The email field is prefilled with
 * the account email from CommonUtils, and the help icon shows the same no-email text as the
 * warning.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.dialog.CustomLoadingDialog;

public class SavePasswordDialog extends CloseableDialog {

    /**
     * Read once in the constructor to prefill the email field; the save step uses the field's
     * current text instead.
     */
    String savedEmail;

    TextView passwordLabel;
    TextView repeatPasswordLabel;
    TextView emailLabel;

    EditText passwordField;
    EditText repeatPasswordField;
    EditText emailField;

    ImageView helpEmailIcon;

    Button doneButton;

    CustomLoadingDialog loadingDialog;
    /**
     * Starts false and is set by the first confirm with an empty email. Example: the first press
     * with "" shows the warning and stops, and a second press with "" goes on to savePassword and
     * saves an empty email.
     */
    boolean warningShown;

    public SavePasswordDialog(final Context context) {
        super(context, R.layout.save_password_dialog);

        loadingDialog = new CustomLoadingDialog(context);
        passwordLabel = (TextView) findViewById(R.id.txtPassword);
        repeatPasswordLabel = (TextView) findViewById(R.id.txtRepeatPassword);
        emailLabel = (TextView) findViewById(R.id.txtEmail);

        passwordField = (EditText) findViewById(R.id.password);
        repeatPasswordField = (EditText) findViewById(R.id.repeatPassword);
        emailField = (EditText) findViewById(R.id.email);
        helpEmailIcon = (ImageView) findViewById(R.id.helpEmail);

        doneButton = (Button) findViewById(R.id.btnDone);

        final Typeface face  = Typeface.createFromAsset(context.getAssets(),
                "fonts/begas.ttf");

        passwordLabel.setTypeface(face);
        repeatPasswordLabel.setTypeface(face);
        emailLabel.setTypeface(face);
        emailField.setTypeface(face);

        // When this is null the email field is left with its layout content.
        savedEmail = CommonUtils.getAccountEmail(context);

        if (savedEmail != null)
            emailField.setText(savedEmail);

        // Botao OK
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Runs first, so a malformed non-empty email stops the click before the
                // empty-email warning or any password check.
                if (!validateEmail())
                    return;

                if (!warningShown) {
                    // The text is trimmed, so the warning decision treats leading or trailing
                    // spaces as absent.
                    if (emailField.getText().toString().trim().length() <= 0) {
                        warningShown = true;
                        new WarningNoEmailDialog(context).show();
                        return;
                    }
                }

                savePassword();
            }
        });

        helpEmailIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonUtils.showHelp(context,  context.getResources().getString(R.string.warning_no_email));
            }
        });
    }

    /**
     * The mismatch message appears when the fields differ, and the empty message when both are
     * empty. Only a confirmed, non-empty password is saved.
     */
    private void savePassword() {

        if (!passwordField.getText().toString().equals(repeatPasswordField.getText().toString())) {
            CommonUtils.showHelp(context, context.getResources().getString(R.string.password_dif));
            return;
        }
        if (passwordField.getText().toString().equals("")) {
            CommonUtils.showHelp(context, context.getResources().getString(R.string.password_empty));
            return;
        }

        // The email is stored exactly as typed, untrimmed and possibly empty, together with the
        // confirmed password.
        new AlarmSettings(context).setPasswordAndRemember(emailField.getText().toString(), passwordField.getText().toString());

        // Dismissed before the success dialog opens, so only the confirmation remains on screen.
        this.dismiss();

        new PasswordConfirmationSuccessDialog(context).show();
    }

    private boolean validateEmail() {
        // An empty field passes here; only non-empty text is matched, leaving the empty case to
        // the click handler's one-time warning.
        if (emailField.getText().length() > 0) {
            if (!CommonUtils.isValidEmail(emailField.getText())) {
                CommonUtils.showHelp(context, context.getResources().getString(R.string.email_invalido));
                return false;
            }
        }
        return true;
    }
}
