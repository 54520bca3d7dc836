/*
 * Shows a numeric keypad that guards the alarm with the stored password. Digit buttons append to
 * enteredPassword while the display shows one asterisk per digit. OK compares the entry with
 * settings.password; on a match it can broadcast the turn-off action, then marks the dialog
 * unlocked and dismisses it. Wrong entries are counted, and the third one can broadcast the
 * force-alarm action. Callers read isUnlocked() once the dialog closes, and a recovery link hands
 * the stored email and password to PasswordRecoveryHelper.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.dialog.CustomLoadingDialog;

public class PasswordDialog extends CloseableDialog {
	AlarmSettings settings;
	Vibrator vibrator;
	boolean unlocked;
	CustomLoadingDialog progressDialog;
	/**
	 * Counts wrong OK presses for the life of this dialog and is never reset, not even by the
	 * clear button.
	 */
	int failedAttempts = 0;

	TextView recoveryPasswordView;

	TextView passwordView;
	Button oneButton;
	Button twoButton;
	Button threeButton;
	Button fourButton;
	Button fiveButton;
	Button sixButton;
	Button sevenButton;
	Button eightButton;
	Button nineButton;
	Button zeroButton;
	Button okButton;
	ImageView clearImage;
	/**
	 * Holds the real digits typed so far; passwordView only ever shows asterisks, so this string
	 * is what gets compared.
	 */
	String enteredPassword;

	public PasswordDialog(final Context context, final boolean sendBroadcasts) {
		super(context, R.layout.password_dialog);

		settings = new AlarmSettings(context);
		vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		progressDialog = new CustomLoadingDialog(this.context);

		recoveryPasswordView = (TextView) findViewById(R.id.txtRecoveryPassword);

		passwordView = (TextView) findViewById(R.id.password);
		oneButton = (Button) findViewById(R.id.one);
		twoButton = (Button) findViewById(R.id.two);
		threeButton = (Button) findViewById(R.id.three);
		fourButton = (Button) findViewById(R.id.four);
		fiveButton = (Button) findViewById(R.id.five);
		sixButton = (Button) findViewById(R.id.six);
		sevenButton = (Button) findViewById(R.id.seven);
		eightButton = (Button) findViewById(R.id.eight);
		nineButton = (Button) findViewById(R.id.nine);
		zeroButton = (Button) findViewById(R.id.zero);
		okButton = (Button) findViewById(R.id.btnOk);
		clearImage = (ImageView) findViewById(R.id.btnClear);
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/begas.ttf");
		passwordView.setTypeface(typeface);
		okButton.setTypeface(typeface);

		passwordView.setText("");
		this.enteredPassword = "";

		// The recovery link needs a stored email, so it is hidden when the email is null or empty.
		if (settings.emailRememberPassword == null || settings.emailRememberPassword.length() == 0) {
			recoveryPasswordView.setVisibility(View.GONE);
		}

		oneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each digit button follows the same pattern of appending its digit and one
				// asterisk: typing 4, 2, 7 gives enteredPassword 427 and displays ***.
				enteredPassword += "1";
				passwordView.setText(passwordView.getText() + "*");
			}
		});
		twoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enteredPassword += "2";
				passwordView.setText(passwordView.getText() + "*");
			}
		});
		threeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enteredPassword += "3";
				passwordView.setText(passwordView.getText() + "*");
			}
		});
		fourButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enteredPassword += "4";
				passwordView.setText(passwordView.getText() + "*");
			}
		});
		fiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enteredPassword += "5";
				passwordView.setText(passwordView.getText() + "*");
			}
		});
		sixButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enteredPassword += "6";
				passwordView.setText(passwordView.getText() + "*");
			}
		});
		sevenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enteredPassword += "7";
				passwordView.setText(passwordView.getText() + "*");
			}
		});
		eightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enteredPassword += "8";
				passwordView.setText(passwordView.getText() + "*");
			}
		});
		nineButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enteredPassword += "9";
				passwordView.setText(passwordView.getText() + "*");
			}
		});
		zeroButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enteredPassword += "0";
				passwordView.setText(passwordView.getText() + "*");
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// String.equals is false when settings.password is null, so with no stored
				// password every OK press counts as a failure. An empty entry matches only an
				// empty stored password.
				if (enteredPassword.equals(settings.password)) {
					enteredPassword = "";
					passwordView.setText("");
					// With sendBroadcasts false, the password is checked without sending either
					// alarm broadcast.
					if (sendBroadcasts == true) {
						Intent intent = new Intent(BroadcastActions.getTurnoffAlarmAction(PasswordDialog.this.context));
						PasswordDialog.this.context.sendBroadcast(intent);
					}
					unlocked = true;
					dismiss();
				} else {
					failedAttempts++;
					// Only the third wrong press sends the force-alarm broadcast. With
					// failedAttempts at 2, the next wrong press makes it 3 and fires; the fourth
					// and later presses make it 4, 5 and so on, and send nothing.
					if (failedAttempts == 3) {
						if (sendBroadcasts == true) {
							Intent intent = new Intent(BroadcastActions.getForceAlarmAction(PasswordDialog.this.context));
							PasswordDialog.this.context.sendBroadcast(intent);
						}
						enteredPassword = "";
						passwordView.setText("");
					} else {
						enteredPassword = "";
						passwordView.setText("");
					}
				}
			}
		});
		clearImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enteredPassword = "";
				passwordView.setText("");
			}
		});
		recoveryPasswordView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes this dialog so the helper can dismiss it after a successful request. The
				// false argument selects the recovery request that carries the stored password,
				// not a reset.
				PasswordRecoveryHelper
						.requestPasswordRecovery(PasswordDialog.this, context,
								settings.emailRememberPassword, settings.password, false);
			}
		});
	}

	public boolean isUnlocked() {
		return unlocked;
	}
}
