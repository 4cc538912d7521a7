/*
 * Starts the real launch under Robolectric and checks that config.xml wires up both services:
 * DeviceInfo answers OK with platformType "android", and Fingerprint answers an unknown action
 * with its own message.
 */
package ru.fenlenex.mobile;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersBothServicesAndEachAnswers() throws Exception {
    RecordingActivity activity = Robolectric.setupActivity(RecordingActivity.class);

    PluginResult info = activity.result(activity.exec("DeviceInfo", "getDeviceInfo", "[]"));
    assertEquals(PluginResult.Status.OK.ordinal(), info.getStatus());
    assertEquals("android", new org.json.JSONObject(info.getMessage()).getString("platformType"));

    // An unknown action still proves registration, because an unregistered service name would get
    // Cordova's class-not-found status instead.
    PluginResult fingerprint = activity.result(activity.exec("Fingerprint", "unknown", "[]"));
    assertEquals("Not supported action", fingerprint.getStrMessage());
  }
}
