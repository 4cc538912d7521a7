/*
 * Drives the DeviceInfo service through the real Cordova plugin manager on a Robolectric device.
 * setUp presets the telephony IDs, the NFC feature, ANDROID_ID and Build.SERIAL, and then the test
 * reads the JSON that the service returns. Each test body creates its own RecordingActivity after
 * setUp, so every activity sees those values and any changes the test makes before the call. The
 * tests cover the full answer, the answer when READ_PHONE_STATE is refused, and an action the
 * service does not handle.
 */
package ru.fenlenex.mobile.plugins.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import ru.fenlenex.mobile.RecordingActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPluginTest {
  private ShadowTelephonyManager telephony;

  @Before
  public void setUp() {
    Context context = RuntimeEnvironment.getApplication();
    telephony = shadowOf(context.getSystemService(TelephonyManager.class));
    // These come back as imsi and imei in the answer.
    telephony.setSubscriberId("250011234567890");
    telephony.setDeviceId("356938035643809");
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    // SERIAL is static final, so it can only be replaced by reflection; the service returns it
    // under "id".
    ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN42");
  }

  /**
   * Fails the test at once unless the status is OK, so callers only check keys.
   */
  private JSONObject getDeviceInfo() throws Exception {
    RecordingActivity activity = Robolectric.setupActivity(RecordingActivity.class);
    PluginResult result = activity.result(activity.exec("DeviceInfo", "getDeviceInfo", "[]"));
    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    return new JSONObject(result.getMessage());
  }

  @Test
  public void answersDeviceAndTelephonyValues() throws Exception {
    JSONObject info = getDeviceInfo();

    assertEquals("250011234567890", info.getString("imsi"));
    assertEquals("356938035643809", info.getString("imei"));
    assertTrue(info.getBoolean("nfc"));
    assertEquals("a1b2c3", info.getString("androidId"));
    assertEquals("SN42", info.getString("id"));
    assertEquals(Build.VERSION.RELEASE, info.getString("platformVersion"));
  }

  @Test
  public void leavesOutTelephonyKeysThatCannotBeRead() throws Exception {
    // With the permission refused, the shadow's telephony getters throw SecurityException; the
    // test expects only the telephony keys to be missing, while the other values are still
    // answered.
    telephony.setReadPhoneStatePermission(false);

    JSONObject info = getDeviceInfo();

    assertFalse(info.has("imsi"));
    assertFalse(info.has("imei"));
    assertFalse(info.has("iccid"));
    assertEquals("a1b2c3", info.getString("androidId"));
  }

  @Test
  public void otherActionIsInvalid() {
    RecordingActivity activity = Robolectric.setupActivity(RecordingActivity.class);
    // When a plugin reports an action as unhandled, the manager sends INVALID_ACTION, whose
    // default Cordova message is the text checked below.
    PluginResult result = activity.result(activity.exec("DeviceInfo", "getBattery", "[]"));

    assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
    assertEquals("Invalid action", result.getStrMessage());
  }
}
