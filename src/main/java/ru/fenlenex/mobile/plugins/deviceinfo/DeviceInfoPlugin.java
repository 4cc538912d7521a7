/*
 * Answers the Cordova action getDeviceInfo with one JSON object that describes the handset: build
 * fields, NFC support, SIM and telephony identifiers read from TelephonyManager, and the secure
 * Android ID. execute sends the action to buildDeviceInfo, which calls one small getter for each
 * telephony value. Each getter looks up the telephony service itself. If the service is missing or
 * the call throws, the getter logs the exception and returns null, so one unreadable value does
 * not stop the others from being collected.
 */
package ru.fenlenex.mobile.plugins.deviceinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoPlugin extends CordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Any other action returns false, which Cordova treats as an unknown action. The result is
        // sent on the calling thread before execute returns.
        if(action.equals("getDeviceInfo")) {
            callbackContext.success(buildDeviceInfo(cordova.getActivity().getApplicationContext()));
            return true;
        }

        return false;
    }

    /**
     * A getter that returns null leaves its key out of the object, because JSONObject.put with a
     * null value removes the name. The JavaScript side must therefore expect missing keys, not
     * null ones.
     */
    private JSONObject buildDeviceInfo(Context context) {
        JSONObject result = new JSONObject();

        try {
            result.put("platformType", "android");
            result.put("platformVersion", Build.VERSION.RELEASE);
            result.put("manufacturer", Build.MANUFACTURER);
            result.put("model", Build.MODEL);
            // Build.SERIAL is a constant string that depends on platform version and permissions,
            // so it is not always a real serial number.
            result.put("id", Build.SERIAL);

            // This reports whether the NFC feature exists on the device, not whether NFC is
            // switched on.
            result.put("nfc", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC));

            result.put("iccid", getIccid(context));
            result.put("msisdn", getMsisdn(context));
            result.put("imsi", getImsi(context));
            result.put("imei", getImei(context));
            result.put("imeisv", getImeisv(context));
            result.put("spn", getSpn(context));

            // This reads through the activity's content resolver, not through the context passed
            // in. The value is a string kept by the platform for each device, user and signing
            // key.
            result.put("androidId", Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));

            return result;
        } catch (JSONException e) {
            Log.e("device-info-plugin", e.getMessage());
        }

        return new JSONObject();
    }

    /**
     * Every getter below uses the same pattern. The broad catch also covers a SecurityException,
     * which TelephonyManager raises when the phone-state permissions are not granted.
     */
    private static String getMsisdn(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                return manager.getLine1Number();
            }
        } catch (Exception e) {
            Log.e("device-info-plugin", e.getMessage());
        }

        return null;
    }

    private static String getIccid(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                return manager.getSimSerialNumber();
            }
        } catch (Exception e) {
            Log.e("device-info-plugin", e.getMessage());
        }

        return null;
    }

    /**
     * getSubscriberId returns the IMSI of the active SIM, or null when no SIM is present.
     */
    private static String getImsi(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                return manager.getSubscriberId();
            }
        } catch (Exception e) {
            Log.e("device-info-plugin", e.getMessage());
        }

        return null;
    }

    private static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                return manager.getDeviceId();
            }
        } catch (Exception e) {
            Log.e("device-info-plugin", e.getMessage());
        }

        return null;
    }

    /**
     * getDeviceSoftwareVersion returns the software version number, for example the IMEI/SV on GSM
     * phones, or null if it is not available.
     */
    private static String getImeisv(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                return manager.getDeviceSoftwareVersion();
            }
        } catch (Exception e) {
            Log.e("device-info-plugin", e.getMessage());
        }

        return null;
    }

    /**
     * getSimOperatorName returns the service provider name stored on the SIM; it may be an empty
     * string when the SIM has none.
     */
    private static String getSpn(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                return manager.getSimOperatorName();
            }
        } catch (Exception e) {
            Log.e("device-info-plugin", e.getMessage());
        }

        return null;
    }
}
