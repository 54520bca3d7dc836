/*
 * Checks a promotion code on a background thread by posting it, with the device identifier, to the
 * alarm API and returning the status field of the reply. Callers override onPostExecute to act on
 * that status. The identifier is cached in a static field shared by every instance and read from
 * the telephony service only while that cache is empty.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import br.com.telvonex.alarme.utils.ParamBean;

import org.json.JSONObject;

public class PromoCodeTask extends AsyncTask<String, Void, Integer> {

    private static String imei;

    public PromoCodeTask(Context context) {
        if (TextUtils.isEmpty(imei)) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = manager.getDeviceId();
        }
    }

    protected Integer verifyPromoCode(String... params) {
        JSONObject result = AlarmApi.postRequest("verifyPromotionCode", new ParamBean("imei", imei), new ParamBean("code", params[0]));
        // A reply without a status field counts as 0.
        return result.optInt("status", 0);
    }

    @Override
    protected Integer doInBackground(String... params) {
        return verifyPromoCode(params);
    }

    @Override
    protected void onPreExecute() {
    }
}
