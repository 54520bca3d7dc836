/*
 * Tracks whether the user holds an active subscription or promotion code and tells registered
 * listeners when that changes. refreshStatus picks a path from the stored purchase type.
 * Subscription types set up billing and schedule a repeating half-day alarm whose broadcast
 * queries the store inventory, while a promotion code is rechecked through PromoCodeTask. Both
 * paths end in setSubscribed, which clears the stored purchase and cancels the alarm on a negative
 * result. A single instance is shared through getInstance, and stop releases billing, the alarm
 * and the receiver and resets the cached state.
 */
package unnamed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import br.com.telvonex.alarme.common.AlarmDBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PurchaseManager implements StateMonitor {

    /**
     * Kept free of duplicates by addListener; each one is notified in registration order on every
     * setSubscribed call.
     */
    private List<StateListener> listeners = new ArrayList<StateListener>();

    private StatusReceiver statusReceiver;

    /**
     * Non-null means a receiver is registered and a repeating alarm is set; scheduleAlarm does
     * nothing while it is set, and cancelAlarm clears it.
     */
    PendingIntent alarmIntent;

    private static PurchaseManager instance;

    /**
     * Becomes true only after billing setup reports success; stop resets it so the next
     * setupBilling runs setup again.
     */
    private boolean setupDone;

    /**
     * Once true, queryInventory returns without starting another query.
     */
    private boolean inventoryQueried;

    BillingHelper billingHelper;

    private boolean subscribed;

    private String deviceId;

    private Context context;

    /**
     * Set when an inventory query fails, which makes isStale report true until a later query
     * succeeds.
     */
    private boolean inventoryFailed;

    /**
     * Wall-clock time at which the last inventory query started; stop resets it to 0, so the next
     * isStale check is true.
     */
    private long lastQueryTime;


    /**
     * Non-null while a promotion check is running, so refreshStatus never starts a second one at
     * the same time.
     */
    private PromoCodeTask promoTask;

    /**
     * Registers itself as the shared instance without a context, so start must supply one before
     * refreshStatus or the alarm methods run.
     */
    public PurchaseManager() {
        instance = this;
    }

    private PurchaseManager(Context context) {
        this.context = context;

    }

    /**
     * The context is used only when the instance is first created; later calls return the existing
     * instance and ignore their argument.
     */
    public static PurchaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new PurchaseManager(context);
        }
        return instance;
    }

    /**
     * Registers StatusReceiver for broadcasts named after its class and sets a repeating
     * elapsed-time alarm every half day. With immediate the first broadcast comes about one second
     * later, otherwise half a day later.
     */
    private void scheduleAlarm(boolean immediate) {

        if (alarmIntent == null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            statusReceiver = new StatusReceiver();
            context.registerReceiver(statusReceiver, new IntentFilter(StatusReceiver.class.getName()), null, null);

            Intent i = new Intent(StatusReceiver.class.getName());
            alarmIntent = PendingIntent.getBroadcast(context, 0, i, 0);
            if (immediate)
                am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, AlarmManager.INTERVAL_HALF_DAY, alarmIntent);
            else
                am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY, alarmIntent);

        }

    }

    /**
     * Example: with lastQueryTime 0, from a fresh instance or after stop, the difference is far
     * above half a day, so the check is stale and a billing check starts.
     */
    private boolean isStale(Context context) {

        long curr = System.currentTimeMillis();
        return (curr - lastQueryTime) > AlarmManager.INTERVAL_HALF_DAY || inventoryFailed;
    }

    /**
     * Does nothing before setup has succeeded. The result arrives in inventoryListener.
     */
    private void queryInventory(Context context) {
        if (inventoryQueried || !setupDone) {
            return;
        }
        inventoryQueried = true;
        lastQueryTime = System.currentTimeMillis();
        billingHelper.queryInventoryAsync(inventoryListener);
    }

    /**
     * Builds the identifier once and caches it; purchase sends it as the developer payload, and
     * verifyPurchase compares against it.
     */
    private String getDeviceId(Context context) {
        if (deviceId == null) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            final String tmDevice, tmSerial, androidId;
            // Prefixing with an empty string turns a null value into the text "null", so hashCode
            // below never fails on null.
            tmDevice = "" + CommonUtils.getDeviceId(context);
            tmSerial = "" + tm.getSimSerialNumber();

            androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

            // The high half of the UUID comes from the Android ID hash; the low half combines the
            // device id hash, shifted up 32 bits, with the SIM serial hash.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            deviceId = deviceUuid.toString();
        }
        return deviceId;
    }


    public void refreshStatus() {

        AlarmSettings settings = new AlarmSettings(context);

        int type = settings.getPurchaseType();

        // 0 and 1 are subscription purchases, 2 is a promotion code
        switch (type) {

            case 0:
            case 1:
                if (isStale(context)) {
                    startBillingCheck(true);
                } else {
                    // Re-announces the cached value without querying; when that value is false
                    // this also clears the stored purchase.
                    setSubscribed(subscribed);
                }
                break;
            case 2:
                if (!TextUtils.isEmpty(settings.key)) {

                    if (promoTask == null) {
                        promoTask = new PromoCodeTask(context) {
                            @Override
                            protected void onPostExecute(Integer result) {
                                promoTask = null;
                                int status = result != null ? result : 0;
                                // A missing result counts as 0. Status 2 clears the stored code at
                                // once, and any status other than 1 then unsubscribes, which also
                                // resets the purchase type to -1.
                                if (status == 2) {
                                    settings.setKey(null);
                                }
                                setSubscribed(status == 1);
                            }
                        };
                        promoTask.execute(settings.key);
                    }
                } else {
                    setSubscribed(false);
                }
                break;
            // Covers -1, the value setSubscribed stores when no purchase is active.
            default:
                setSubscribed(false);
                break;
        }
    }


    @Override
    public void addListener(StateListener listener) {
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);

    }

    /**
     * setupBilling must have created billingHelper first. Unsupported subscriptions are reported
     * as response -1009 without launching anything.
     */
    public void purchase(Activity activity, String skuId, PurchaseListener listener) {
        if (!billingHelper.subscriptionsSupported()) {
            // subscriptions are not available on this device
            listener.onPurchaseResult(new BillingResult(-1009, ""));
            return;
        }
        BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
            // Callback for when a purchase is finished
            @Override
            public void onPurchaseFinished(final BillingResult result, final Purchase purchase) {
                Log.d("PurchaseManager", "Purchase finished: " + result + ", purchase: " + purchase);

                // if we were disposed of in the meantime, quit.
                if (billingHelper == null) return;

                if (result.isFailure()) {
                    listener.onPurchaseResult(result);
                    return;
                }
                // Rejects purchases whose developer payload differs from this device's identifier,
                // reported as -1003.
                if (!verifyPurchase(purchase)) {
                    // developer payload does not match this device
                    listener.onPurchaseResult(new BillingResult(-1003, ""));
                    return;
                }

                // Purchases that do not renew automatically are recorded in the history table with
                // their order id and time.
                if (!purchase.isAutoRenewing()) {
                    AlarmDBHelper db = new AlarmDBHelper(context);
                    db.insertSubHistory(purchase.getOrderId(), purchase.getPurchaseTime());
                }

                Log.d("PurchaseManager", "Purchase successful.");
                // Only the two known subscription SKUs reach the listener; for them the first
                // inventory check is scheduled half a day later.
                if ("alarm_month_subscription".equals(purchase.getSku()) || "alarm_annual_subscription".equals(purchase.getSku())) {
                    listener.onPurchaseResult(result);
                    startBillingCheck(false);
                }
            }
        };

        // The device identifier is computed here before the flow starts, so verifyPurchase has it
        // to compare. Request code 99999 identifies this flow when the activity result is passed
        // on through handleActivityResult.
        billingHelper.launchPurchaseFlow(activity, skuId, "subs",
                99999, purchaseFinishedListener, getDeviceId(context));
    }

    /**
     * Reports true at once if setup already succeeded; otherwise creates the helper once and
     * starts setup. The callback gets false on failure and is not called at all if stop disposed
     * the helper in the meantime.
     */
    public void setupBilling(Context context, final SetupCallback callback) {

        if (setupDone) {
            callback.onSetupResult(setupDone);
            return;
        }

        if (billingHelper == null) {
            billingHelper = new BillingHelper(context);
            billingHelper.enableDebugLogging(true);
        }

        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d("PurchaseManager", "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e("PurchaseManager", "Problem setting up in-app billing: " + result);
                    callback.onSetupResult(false);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;

                Log.d("PurchaseManager", "Setup successful. Querying inventory.");
                setupDone = true;
                callback.onSetupResult(true);
            }
        });
    }

    /**
     * The alarm is scheduled whatever the setup result, since the callback ignores success.
     */
    public void startBillingCheck(final boolean immediate) {

        setupBilling(context, new SetupCallback() {
            @Override
            public void onSetupResult(boolean success) {
                scheduleAlarm(immediate);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the payload equals the cached identifier; if no identifier was ever built,
     * only a null payload matches.
     */
    boolean verifyPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        return deviceId != null ? deviceId.equals(payload) : deviceId == payload;
    }


    @Override
    public void removeListener(StateListener listener) {
        listeners.remove(listener);

    }

    @Override
    public void start(Context context) {
        this.context = context;
    }

    /**
     * A false value clears the stored key and resets the purchase type to -1 unless it is already
     * -1, then cancels the alarm. Listeners are notified for both values.
     */
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;

        if (!this.subscribed) {
            AlarmSettings settings = new AlarmSettings(context);
            if (settings.getPurchaseType() != -1) {
                settings.setKey(null);
                settings.setPurchaseType(-1);
            }
            cancelAlarm(context);
        }


        for (StateListener listener : listeners) {
            listener.onChanged(subscribed);
        }
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Leaves the receiver registered; stop unregisters it.
     */
    public void cancelAlarm(Context context) {
        if (alarmIntent != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(alarmIntent);
            alarmIntent = null;
        }
    }

    @Override
    public void stop(Context context) {
        cancelAlarm(context);
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
        setupDone = false;
        inventoryFailed = false;
        lastQueryTime = 0;
        subscribed = false;

        // Unregistering throws if the receiver was never registered or was already removed; that
        // failure is ignored so stop always completes.
        try {
            context.unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            //unregister fail
        }
    }

    /**
     * Each alarm broadcast triggers an inventory query through the enclosing manager.
     */
    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d("PurchaseManager", "check purchase status");
            queryInventory(context);
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d("PurchaseManager", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e("PurchaseManager", "Failed to query inventory: " + result);
                // A failed query leaves the subscribed flag unchanged and marks the state stale.
                inventoryFailed = true;
                return;
            }

            Log.d("PurchaseManager", "Query inventory was successful.");
            inventoryFailed = false;

            Purchase monthly = inventory.getPurchase("alarm_month_subscription");
            Purchase annual = inventory.getPurchase("alarm_annual_subscription");
            // Holding either subscription SKU counts as subscribed; holding neither unsubscribes
            // and clears the stored purchase.
            if (monthly == null && annual == null) {
               setSubscribed(false);
            } else {
                setSubscribed(true);
            }
        }
    };


}
