/*
 * Asks for the verification code of a web account and checks it with the server before moving on
 * to the remote access options. Pressing OK with an empty field shows help text; otherwise the
 * loading dialog opens and verifyCode runs on a new thread. verifyCode sends the lowercased code
 * with the session's stored web email to confirmUser and reports back through two main-looper
 * handlers. On success it marks the account confirmed and swaps in RemoteAccessLoginOptionsDialog
 * with the same listener; on failure an alert is shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.dialog.CustomLoadingDialog;
import br.com.telvonex.alarme.utils.ParamBean;

import org.json.JSONObject;

public class WebLoginConfirmationDialog extends CloseableDialog {

    DialogActionListener listener;
    TextView codeLabel;
    EditText codeField;


    Button okButton;
    CustomLoadingDialog loadingDialog;

    public WebLoginConfirmationDialog(final Context context, final DialogActionListener listener) {
        super(context, R.layout.web_login_confirmation);

        this.listener = listener;
        loadingDialog = new CustomLoadingDialog(context);
        codeLabel = (TextView) findViewById(R.id.txtCode);
        codeField = (EditText) findViewById(R.id.verificationCode);
        okButton = (Button) findViewById(R.id.btnOK);

        final Typeface face  = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");

        codeField.setTypeface(face);
        okButton.setTypeface(face);

        // Botao OK
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Only emptiness is checked locally, and a blank field gets the same wrong-key
                // text as a code the server rejects.
                if (codeField.getText().toString().length() <= 0) {
                    CommonUtils.showHelp(context,  context.getResources().getString(R.string.web_wrong_key));
                    return;
                }

                loadingDialog.show();

                // inicia em background
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        verifyCode();
                    }
                }).start();
            }
        });
    }

    /**
     * Bound to the main looper, so the alert requested by the worker thread is built on the UI
     * thread; msg.obj carries the text to show.
     */
    Handler errorHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Exibe a mensagem de erro
            String message = (String) msg.obj;

            showError(message);
        }
    };

    Handler successHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(final Message message) {
            // The next dialog is shown before this one is dismissed, using the same context and
            // listener.
            new RemoteAccessLoginOptionsDialog(context, listener).show();
            dismiss();
        }
    };

    private void showError(final String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        builder.setMessage(errorMessage);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void verifyCode() {
        try {
            AlarmSettings session = new AlarmSettings(context);

            // The code is lowercased before sending, so "AbC12" goes out as "abc12".
            JSONObject response = AlarmApi.postRequest("confirmUser",
                    new ParamBean("confirmationCode", codeField.getText().toString().toLowerCase()),
                    new ParamBean("email", session.webEmail));

            // A missing or non-boolean success field counts as false and falls through to the
            // wrong-key message.
            if (response.optBoolean("success")) {
                // Saved before the success message is posted, so the flag is already stored when
                // the next dialog opens.
                session.setWebConfirmed(true);

                Message message = new Message();
                successHandler.sendMessage(message);

                return;
            }
            // erro, codigo invalido
            Message message = new Message();
            message.obj = context.getText(R.string.web_wrong_key);
            errorHandler.sendMessage(message);

        } catch (final Exception exception) {
            // Houve um erro ao postRequest
            Message message = new Message();
            // Any exception on the way, including from building the settings or the request, is
            // reported as a connection problem.
            message.obj = context.getText(R.string.sem_conexao);
            errorHandler.sendMessage(message);
        }
        finally {
            // Runs on every path, so the loading dialog closes whether the code was accepted,
            // rejected or the request failed.
            loadingDialog.dismiss();
        }
    }
}
