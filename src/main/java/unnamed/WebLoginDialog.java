/*
 * Manages a web account in one dialog with two modes taken from the stored session. When signed
 * out, the user can sign up with name, email and password, or reveal a separate login form. When
 * signed in, the sign-up button changes the password and the login button signs out. The signedIn
 * flag decides what both buttons do and which checks validateInput applies. signUp, changePassword
 * and signIn each run on a new thread behind the loading dialog and hand their results to
 * main-looper handlers, which show help text or open the next dialog with the same listener.
 */
package unnamed;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.dialog.CustomLoadingDialog;
import br.com.telvonex.alarme.utils.ParamBean;

import java.util.Date;

import org.json.JSONObject;

public class WebLoginDialog extends CloseableDialog {

    /**
     * Read for the initial mode and the stored email, and written by sign-up, sign-in and
     * sign-out.
     */
    AlarmSettings session;
    TextView imeiLabel;
    TextView nameLabel;
    TextView emailLabel;
    TextView passwordLabel;
    TextView loginLabel;
    TextView orLabel;

    EditText nameField;
    EditText emailField;
    EditText passwordField;
    Button signUpButton;

    //Reset password
    LinearLayout resetPasswordLayout;

    EditText oldPasswordField;
    EditText newPasswordField;
    EditText repeatNewPasswordField;

    EditText emailLoginField;
    EditText passwordLoginField;
    TextView recoveryLink;

    Button loginButton;

    TelephonyManager telephonyManager;

    CustomLoadingDialog loadingDialog;

    /**
     * Holds the first matching device account name found by findAccountEmail, or null.
     */
    String googleAccount;

    /**
     * True from the start only when the session reports a confirmed web account; set back to false
     * on sign-out.
     */
    Boolean signedIn = false;

    DialogActionListener listener;

    public WebLoginDialog(final Context context, final DialogActionListener listener) {
        super(context, R.layout.web_login);

        this.listener = listener;
        session = new AlarmSettings(context);
        loadingDialog = new CustomLoadingDialog(this.context);

        imeiLabel = (TextView) findViewById(R.id.txtIMEI);

        nameLabel = (TextView) findViewById(R.id.txtName);
        emailLabel = (TextView) findViewById(R.id.txtEmail);
        passwordLabel = (TextView) findViewById(R.id.txtPassword);
        loginLabel = (TextView) findViewById(R.id.txtLogin);
        orLabel = (TextView) findViewById(R.id.txtOr);
        nameField = (EditText) findViewById(R.id.name);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);

        //sign up
        signUpButton = (Button) findViewById(R.id.btnSignUP);

        resetPasswordLayout = (LinearLayout) findViewById(R.id.resetPasswordLayout);
        oldPasswordField = (EditText) findViewById(R.id.oldPassword);
        newPasswordField = (EditText) findViewById(R.id.newPassword);
        repeatNewPasswordField = (EditText) findViewById(R.id.repeatNewPassword);

        emailLoginField = (EditText) findViewById(R.id.emailLogin);
        passwordLoginField = (EditText) findViewById(R.id.passwordLogin);
        recoveryLink = (TextView) findViewById(R.id.txtRecoveryPassword);

        recoveryLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Recovery uses whatever is currently in the login email field, which may be
                // empty.
                PasswordRecoveryHelper.requestPasswordRecovery(null, context, emailLoginField.getText().toString(), null, true);
            }
        });

        loginButton = (Button) findViewById(R.id.btnLogin);

        final Typeface face  = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");

        imeiLabel.setTypeface(face);
        nameField.setTypeface(face);
        emailField.setTypeface(face);
        signUpButton.setTypeface(face);
        passwordLoginField.setTypeface(face);
        emailLoginField.setTypeface(face);
        loginButton.setTypeface(face);

        // A stored confirmed account locks name and email, hides the sign-up password and login
        // prompts, and shows the old, new and repeat password fields instead.
        if (session.webConfirmationAccount) {
            nameField.setText(session.webName);
            emailField.setText(session.webEmail);
            emailField.setEnabled(false);
            nameField.setEnabled(false);
            signUpButton.setText(R.string.change_password);

            loginButton.setText(R.string.web_user_signout);
            loginLabel.setVisibility(View.GONE);
            orLabel.setVisibility(View.GONE);
            passwordLabel.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);

            resetPasswordLayout.setVisibility(View.VISIBLE);

            signedIn = true;
        }
        else {
            resetPasswordLayout.setVisibility(View.GONE);
        }

        telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

        // getDeviceId needs READ_PHONE_STATE, so without that permission the label shows fixed
        // UNKNOWN text and the call is never made.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            imeiLabel.setText("IMEI: UNKNOWN");
        } else {
            imeiLabel.setText("IMEI: " + telephonyManager.getDeviceId());
        }

        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (!validateInput())
                    return;

                // Shown only after validation passes; each worker method closes it in its finally
                // block.
                loadingDialog.show();

                // inicia em background
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // signedIn is read when the thread runs, so the mode at that moment picks
                        // between changing the password and creating an account.
                        if (signedIn) {
                            changePassword();
                        }
                        else {
                            signUp();
                        }
                    }
                }).start();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (!signedIn) {
                    // While signed out, the first press only reveals the login email, password and
                    // recovery link if they are hidden; the next press validates and signs in.
                    if (emailLoginField.getVisibility() == View.GONE) {
                        emailLoginField.setVisibility(View.VISIBLE);
                        passwordLoginField.setVisibility(View.VISIBLE);
                        recoveryLink.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Requires a non-empty password and an email that passes isValidEmail;
                    // anything else shows the combined email and password help.
                    if (passwordLoginField.getText() == null ||
                        passwordLoginField.getText().length() <= 0 ||
                        !isValidEmail(emailLoginField.getText().toString())) {
                        CommonUtils.showHelp(context, context.getText(R.string.web_email_password).toString());
                        return;
                    }

                    loadingDialog.show();

                    // inicia em background
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            signIn();
                        }
                    }).start();
                }
                else {
                    // log off

                    signedIn = false;

                    // Clears the stored web account with null values and a false flag before the
                    // form is reset to the sign-up layout.
                    session.setWebAccount(null, null, false, null,  null);

                    // The login fields keep their current visibility; only the sign-up area and
                    // the button texts are restored.
                    loginButton.setText(R.string.web_user_signin);
                    signUpButton.setText(R.string.web_login);
                    emailField.setEnabled(true);
                    nameField.setEnabled(true);
                    nameField.setText("");
                    emailField.setText("");
                    passwordField.setText("");
                    loginLabel.setVisibility(View.VISIBLE);
                    orLabel.setVisibility(View.VISIBLE);
                    passwordLabel.setVisibility(View.VISIBLE);
                    passwordField.setVisibility(View.VISIBLE);

                    resetPasswordLayout.setVisibility(View.GONE);
                }
            }
        });


        // The device account list is searched to prefill the email fields only when no web email
        // is stored.
        if (TextUtils.isEmpty(session.webEmail))
            findAccountEmail();

        this.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                // Cancelling the dialog is reported to the listener; a plain dismiss() does not
                // trigger this.
                listener.onCancel();
            }
        });
    }


    private void findAccountEmail() {

        // Any exception while reading accounts is swallowed, leaving the email fields as they
        // were.
        try {
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = accountManager.getAccounts();
            googleAccount = null;
            for (Account account : accounts) {
                // Takes the first account whose type equals com.google, ignoring case, and copies
                // its name into both the sign-up and the login email fields.
                if (account.type.equalsIgnoreCase("com.google")) {
                    googleAccount = account.name;
                    emailField.setText(googleAccount);
                    emailLoginField.setText(googleAccount);
                    break;
                }
            }
        } catch (Exception ex) {
            // ok se deu erro, vai entrar sem a conta Google.
        }
    }

    boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private boolean validateInput()
    {
        // When signed out, the name and password must not be empty and the email must pass
        // isValidEmail.
        if (!signedIn) {

            if (nameField.getText() == null || nameField.getText().length() <= 0 ||
                passwordField.getText() == null || passwordField.getText().length() <= 0 ||
                !isValidEmail(emailField.getText().toString())) {

                CommonUtils.showHelp(context, context.getText(R.string.web_email_password));
                return false;
            }
            return true;
        }

        // When signed in, all three password fields must be filled and the new password must equal
        // its repeat; the old password is only sent, not checked here.
        if (TextUtils.isEmpty(oldPasswordField.getText()) ||
            TextUtils.isEmpty(newPasswordField.getText()) ||
            TextUtils.isEmpty(repeatNewPasswordField.getText())) {

            CommonUtils.showHelp(context, context.getText(R.string.password_empty));
            return false;
        }

        // Example: new "abc1" with repeat "abc2" shows the mismatch help and blocks the request.
        if (!newPasswordField.getText().toString().equals(repeatNewPasswordField.getText().toString())) {

            CommonUtils.showHelp(context, context.getText(R.string.password_dif));
            return false;
        }
        return true;
    }


    /**
     * Runs on the main looper and shows msg.obj as help text; the worker threads put a resource
     * text there.
     */
    Handler errorHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Exibe a mensagem de erro
            String message = (String) msg.obj;

            CommonUtils.showHelp(context, message);
        }
    };

    Handler confirmationHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(final Message message) {
            hideKeyboard();

            // After sign-up the account is stored as unconfirmed, so the code-entry dialog
            // replaces this one.
            new WebLoginConfirmationDialog(context, listener).show();
            dismiss();
        }
    };

    // Unconfirmed accounts get the confirmation dialog, confirmed ones the remote access options.
    Handler loginHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(final Message message) {

            hideKeyboard();

            // An unconfirmed login opens the code dialog but leaves this one showing underneath;
            // only the confirmed path dismisses it.
            if (message.obj == Boolean.FALSE) {
                new WebLoginConfirmationDialog(context, listener).show();
            }
            else {
                new RemoteAccessLoginOptionsDialog(context, listener).show();
                dismiss();
            }
        }
    };

    /**
     * Runs on the worker thread. On success it broadcasts the password-changed action, then clears
     * the password fields on the main thread. Any failure other than INVALIDUSER is reported as no
     * connection, as is a response without a message key (it throws).
     */
    private void changePassword() {
        try {
            JSONObject response = AlarmApi.postRequest("changePassword",
                    new ParamBean("email", emailField.getText().toString()),
                    new ParamBean("oldPassword", oldPasswordField.getText().toString()),
                    new ParamBean("newPassword", newPasswordField.getText().toString()));


            if (response.optBoolean("success")) {
                // dispara evento
                Intent intent = new Intent(BroadcastActions.getPasswordChangedAction(context));
                // Limiting the intent to this app's package keeps the broadcast within the app.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);

                // A one-off main-looper handler, because the password fields and the success
                // dialog must be touched on the UI thread while this method runs on the worker.
                new Handler(Looper.getMainLooper()) {

                    @Override
                    public void handleMessage(Message msg) {
                        oldPasswordField.setText("");
                        newPasswordField.setText("");
                        repeatNewPasswordField.setText("");

                        new PasswordConfirmationSuccessDialog(context).show();
                    }
                }.sendMessage(new Message());

                return;
            }

            if ("INVALIDUSER".equals(response.getString("message"))) {
                // Invalid user
                Message message = new Message();
                message.obj = context.getText(R.string.web_user_notfound);
                errorHandler.sendMessage(message);
                return;
            }

            Message message = new Message();
            message.obj = context.getText(R.string.sem_conexao);
            errorHandler.sendMessage(message);
        } catch (final Exception exception) {
            // Houve um erro ao postRequest
            Message message = new Message();
            message.obj = context.getText(R.string.sem_conexao);
            errorHandler.sendMessage(message);

        }
        finally {
            loadingDialog.dismiss();
        }
    }

    private void signUp() {
        try {
            // antes de criar a conta, obtem dados do telefone
            PackageInfo packageInfo = null;
            // getPackageInfo throws if the package is not found, and that ends up in the catch as
            // a connection error.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            Date d = new Date(firstInstallTime);
            // The install time, in epoch milliseconds, is adjusted and formatted by DateUtils
            // before sending.
            String firstInstalledDate = DateUtils.format(DateUtils.adjustForTimeZone(d));

            // obtem codigo do pais
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Uses the network country first and falls back to the country of the current locale
            // configuration when that is empty.
            String countryCode = tm.getNetworkCountryIso();//primeiro tenta obter da rede
            if (TextUtils.isEmpty(countryCode)) {
                //Se nao houver, tenta obter o codigo do pais do Locale
                countryCode = context.getResources().getConfiguration().locale.getCountry();
            }

            boolean isPhone = false;


            // isPhone is true whenever CommonUtils returns a non-empty device id.
            if (!TextUtils.isEmpty(CommonUtils.getDeviceId(context))) {
                isPhone = true;
            }

            JSONObject response = AlarmApi.postRequest("newaccount",
                    new ParamBean("imei", CommonUtils.getDeviceId(context)),
                    new ParamBean("name", nameField.getText().toString()),
                    new ParamBean("email", emailField.getText().toString()),
                    new ParamBean("password", passwordField.getText().toString()),
                    new ParamBean("device", CommonUtils.getDeviceModel(context)),
                    new ParamBean("countryCode", countryCode),
                    new ParamBean("firstInstalledDate", firstInstalledDate),
                    new ParamBean("isPhone", Boolean.toString(isPhone)));

            // On success the account is stored as not yet confirmed, with the returned phoneId and
            // clientId, before moving on to code entry.
            if (response.optBoolean("success")) {
                session.setWebAccount(nameField.getText().toString(), emailField.getText().toString(), false, response.optLong("phoneId"), passwordField.getText().toString());
                session.setClientId(response.optString("clientId"));

                Message message = new Message();
                confirmationHandler.sendMessage(message);
                return;
            }

            // Every unsuccessful response is shown as an already existing user, whatever reason
            // the server gives.
            Message message = new Message();
            message.obj = context.getText(R.string.web_user_already_exist);
            errorHandler.sendMessage(message);
        } catch (final Exception exception) {
            // Houve um erro ao postRequest
            Message message = new Message();
            message.obj = context.getText(R.string.sem_conexao);
            errorHandler.sendMessage(message);

        }
        finally {
            loadingDialog.dismiss();
        }
    }

    private void signIn() {
        try {
            boolean isPhone = false;

            if (!TextUtils.isEmpty(CommonUtils.getDeviceId(context))) {
                isPhone = true;
            }

            JSONObject response = AlarmApi.postRequest("authLogin",
                    new ParamBean("email", emailLoginField.getText().toString()),
                    new ParamBean("password", passwordLoginField.getText().toString()),
                    new ParamBean("imei", CommonUtils.getDeviceId(context)),
                    new ParamBean("device", CommonUtils.getDeviceModel(context)),
                    new ParamBean("isPhone", Boolean.toString(isPhone)));

            // On success the name and active flag come from the response, while the email and
            // password are the ones typed.
            if (response.optBoolean("success")) {

                // Login efetuado!
                session.setWebAccount(response.optString("name"), emailLoginField.getText().toString(), response.optBoolean("active"), response.optLong("phoneId"), passwordLoginField.getText().toString());
                session.setClientId(response.optString("clientId"));

                Message message = Message.obtain();
                // The handler gets the session's confirmation flag as read after setWebAccount,
                // and that flag decides which dialog follows.
                message.obj = session.webConfirmationAccount;
                loginHandler.sendMessage(message);
                return;
            }

            // Invalid user
            Message message = new Message();
            // Any unsuccessful login is shown as user not found.
            message.obj = context.getText(R.string.web_user_notfound);
            errorHandler.sendMessage(message);

        }
        catch (Exception exception) {
            // Houve um erro ao postRequest ou JSON em retorno invalido

            Message message = new Message();
            message.obj = context.getText(R.string.sem_conexao);
            errorHandler.sendMessage(message);
        }
        finally {
            // Always closes the loading dialog, including after a handler message has already been
            // posted.
            loadingDialog.dismiss();
        }
    }

    private void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        View view = getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
