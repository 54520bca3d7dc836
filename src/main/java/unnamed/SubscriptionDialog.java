/*
 * Shows the subscription choices as a full-window dialog: two store subscription options, or a
 * promotion code typed by the user. Confirm either starts a store purchase through the shared
 * PurchaseManager or checks the code with PromoCodeTask, showing a loading dialog and then a help
 * message for rejected codes. On success the choice is saved in AlarmSettings, the dialog closes,
 * and PurchaseManager is marked subscribed. The dialog must be built from an Activity, because its
 * context is cast to one for assets and purchases.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.dialog.CustomLoadingDialog;

public class SubscriptionDialog extends Dialog {

    Context context;
    Button confirmButton, cancelButton, learnMoreButton;
    EditText promoCodeInput;
    CustomLoadingDialog loadingDialog;
    RadioGroup optionGroup;

    public SubscriptionDialog(final Activity activity) {
        super(activity, android.R.style.Theme_Translucent);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(true);
        setContentView(R.layout.subscription_layout);

        // Keeps the keyboard hidden when the dialog opens, even though it contains a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        context = activity;
        this.loadingDialog = new CustomLoadingDialog(context);
        initView();
    }

    private void initView() {
        promoCodeInput = (EditText) findViewById(R.id.promotion_code);

        optionGroup = (RadioGroup) findViewById(R.id.options);


        optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The code field is visible only while the promotion option is checked.
                promoCodeInput.setVisibility(checkedId == R.id.mpromotion ? View.VISIBLE : View.GONE);
            }
        });


        confirmButton = (Button) findViewById(R.id.confirm_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        learnMoreButton = (Button) findViewById(R.id.learn_more_button);

        final Activity activity = (Activity) context;

        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/begas.ttf");
        learnMoreButton.setTypeface(tf);
        confirmButton.setTypeface(tf);
        cancelButton.setTypeface(tf);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checkIndex = optionGroup.getCheckedRadioButtonId();
                // With no option checked the id is -1, matching no case, so nothing happens.
                switch (checkIndex) {
                    case R.id.a_month:
                        startPurchase(activity, 1);
                        break;
                    case R.id.a_quarter:
                        startPurchase(activity, 0);
                        break;
                    case R.id.mpromotion:
                        final String promoCode = promoCodeInput.getText().toString();
                        if (!TextUtils.isEmpty(promoCode)) {

                            // onPreExecute shows the loading dialog and onPostExecute dismisses it
                            // before handling the status.
                            new PromoCodeTask(context) {
                                @Override
                                protected void onPostExecute(Integer result) {
                                    loadingDialog.dismiss();
                                    int status = result;
                                    // 1 = accepted, 0 / 2 / 3 = rejected for different reasons
                                    if (status == 1) {
                                        // The accepted code is stored as the settings key; the
                                        // purchase type is not changed here.
                                        new AlarmSettings(activity).setKey(promoCode);
                                        dismiss();
                                        showThankYou();
                                    } else if (status == 0) {
                                        CommonUtils.showHelp(context, context.getString(R.string.unavailable_promotion));
                                    } else if (status == 2) {
                                        CommonUtils.showHelp(context, context.getString(R.string.invalid_promotion));
                                    } else if (status == 3) {
                                        CommonUtils.showHelp(context, context.getString(R.string.invalid_device));
                                    }
                                }

                                @Override
                                protected void onPreExecute() {
                                    loadingDialog.show();
                                }
                            }.execute(promoCode);
                        } else {
                            // An empty code gets the same message as an unavailable one, without
                            // contacting the API.
                            CommonUtils.showHelp(context, context.getResources().getString(R.string.unavailable_promotion));
                        }
                }
            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the information page with whatever app handles web links, then closes the
                // dialog.
                context.startActivity(new Intent(
                        Intent.ACTION_VIEW, Uri.parse("http://alarm-app.example/")));
                dismiss();
            }
        });
    }

    /**
     * Marking the shared manager subscribed notifies every registered listener.
     */
    private void showThankYou() {
        Toast.makeText(context, context.getText(R.string.subscription_thank_you), Toast.LENGTH_SHORT).show();
        PurchaseManager.getInstance(context).setSubscribed(true);
    }


    /**
     * Sets up billing first and starts the purchase only if setup succeeds; otherwise it shows a
     * not-supported message.
     */
    private void startPurchase(final Activity activity, final int type) {
        PurchaseManager manager = PurchaseManager.getInstance(activity);
        manager.setupBilling(activity, new SetupCallback() {
            @Override
            public void onSetupResult(boolean success) {
                loadingDialog.dismiss();

                if (success) {
                    // Type 0 selects the monthly SKU and any other value the annual one. On
                    // success the same type is saved as the purchase type, which refreshStatus
                    // treats as a subscription.
                    final String skuId = type == 0 ? "alarm_month_subscription" : "alarm_annual_subscription";
                    PurchaseManager.getInstance(activity).purchase(activity, skuId, new PurchaseListener() {
                        @Override
                        public void onPurchaseResult(BillingResult result) {
                            Toast toast;
                            switch (result.getResponse()) {
                                // -1005 is shown as a cancelled purchase and -1009 as unsupported
                                // subscriptions; any other failure shows its message with the
                                // response code.
                                case -1005:
                                    toast = Toast.makeText(activity, "cancel purchase", Toast.LENGTH_LONG);
                                    break;
                                case 0:
                                    // Response 0 is success: the purchase type is stored, the
                                    // dialog closes, and the return skips the toast below.
                                    new AlarmSettings(activity).setPurchaseType(type);
                                    dismiss();
                                    showThankYou();
                                    return;
                                case -1009:
                                    toast = Toast.makeText(activity, "subscription not supported", Toast.LENGTH_LONG);
                                    break;
                                default:
                                    toast = Toast.makeText(activity, result.getMessage() + "  " + result.getResponse(), Toast.LENGTH_LONG);
                                    break;
                            }
                            toast.show();
                        }
                    });
                } else {
                    Toast.makeText(activity, "subscription not supported on your device", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


}
