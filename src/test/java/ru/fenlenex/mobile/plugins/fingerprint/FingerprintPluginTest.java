/*
 * Runs the Fingerprint service's actions end to end on the prepared device: the availability
 * checks and their order, the runtime permission request, and secrets kept in shared preferences
 * under keystore keys and read back with a finger. Actions that open the dialog answer only after
 * the shadow sensor reports success and the looper runs, so the tests pair call with
 * matchingFinger before they read a result. Stored entries are checked in the prefs file directly:
 * the saved PIN must not be plain text, and deleting one secret must leave the other's entries
 * alone.
 */
package ru.fenlenex.mobile.plugins.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FingerprintPluginTest extends FingerprintTestCase {
  /**
   * getStatus returns an int, so the expected status is compared as its ordinal.
   */
  private static final int OK = PluginResult.Status.OK.ordinal();

  @Test
  public void isAvailableOnReadyDevice() {
    assertEquals(OK, result(call("isAvailable", "")).getStatus());
  }

  @Test
  public void isAvailableReportsFirstMissingPrecondition() {
    // All three preconditions fail at once; restoring them one at a time shows the order the
    // plugin checks them in: hardware, then screen lock, then enrolled fingers.
    sensor.setIsHardwareDetected(false);
    sensor.setHasEnrolledFingerprints(false);
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
    assertEquals("ERROR_NOT_AVAILABLE", result(call("isAvailable", "")).getStrMessage());

    sensor.setIsHardwareDetected(true);
    assertEquals("ERROR_PASSCODE_NOT_SET", result(call("isAvailable", "")).getStrMessage());

    shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    assertEquals("ERROR_NOT_ENROLLED", result(call("isAvailable", "")).getStrMessage());
  }

  private String isAvailableAfterPermissionReply(int grant) {
    shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
    String callbackId = call("isAvailable", "");
    // Nothing is answered yet, because the plugin must wait for the user's reply to the permission
    // request.
    assertNull(result(callbackId));

    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.USE_FINGERPRINT, request.requestedPermissions[0]);
    // Replays the reply through the activity, which passes it on to the plugin under the same
    // request code.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
    return callbackId;
  }

  @Test
  public void permissionDenialAnswersAfterTheReply() {
    String callbackId = isAvailableAfterPermissionReply(PackageManager.PERMISSION_DENIED);
    assertEquals("ERROR_FINGERPRINT_PERMISSION_DENIED", result(callbackId).getStrMessage());
  }

  @Test
  public void permissionGrantChecksAvailabilityAfterTheReply() {
    String callbackId = isAvailableAfterPermissionReply(PackageManager.PERMISSION_GRANTED);
    assertEquals(OK, result(callbackId).getStatus());
  }

  @Test
  public void pinIsSavedEncryptedCheckedAndDeleted() {
    String save = call("savePIN", "{\"pin\": \"1234\"}");
    assertNotNull(dialog());
    matchingFinger();
    assertEquals(OK, result(save).getStatus());
    assertNull(dialog());
    // The value stored under "pin" must be cipher text, not the PIN itself.
    assertNotEquals("1234", prefs().getString("pin", null));

    String check = call("checkFingerprint", "{}");
    matchingFinger();
    // The decrypted PIN comes back as the result's message.
    assertEquals("1234", result(check).getStrMessage());

    assertEquals(OK, result(call("deletePIN", "")).getStatus());
    assertFalse(prefs().contains("pin"));

    String afterDelete = call("checkFingerprint", "{}");
    matchingFinger();
    // After deletePIN there is nothing to decrypt, so even a matching finger gets ERROR_SECURITY.
    assertEquals("ERROR_SECURITY", result(afterDelete).getStrMessage());
  }

  @Test
  public void pinErrors() throws Exception {
    // With no PIN stored, the error comes without waiting for a finger.
    assertEquals("ERROR_SECURITY", result(call("checkFingerprint", "{}")).getStrMessage());

    String save = call("savePIN", "{\"pin\": \"1234\"}");
    // A cipher whose doFinal fails with IllegalBlockSizeException, as an invalidated key's does.
    Cipher failing = Cipher.getInstance("AES/CBC/NoPadding");
    failing.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
    // Replaces the CryptoObject that the shadow hands back on success, so the plugin encrypts with
    // a cipher whose doFinal fails.
    ReflectionHelpers.setStaticField(ShadowFingerprintManager.class, "pendingCryptoObject", new FingerprintManager.CryptoObject(failing));
    matchingFinger();
    assertEquals("ERROR_SECURITY", result(save).getStrMessage());
    // A failed encryption must leave no PIN behind.
    assertFalse(prefs().contains("pin"));

    sensor.setIsHardwareDetected(false);
    assertEquals("ERROR_NOT_AVAILABLE", result(call("savePIN", "{\"pin\": \"1234\"}")).getStrMessage());
    // A missing sensor is reported before any dialog opens.
    assertNull(dialog());
  }

  @Test
  public void confirmationCodeRoundTripsUnderItsOwnKeyAndLeavesThePin() {
    call("savePIN", "{\"pin\": \"1234\"}");
    matchingFinger();
    String pin = prefs().getString("pin", null);
    // The PIN and its IV are kept so the test can prove the code is stored separately and leaves
    // them unchanged.
    String pinIv = prefs().getString("aes_iv", null);

    call("saveConfirmFingerprintCode", "{\"code\": \"777\"}");
    matchingFinger();
    String get = call("getConfirmFingerprintCode", "{}");
    matchingFinger();

    assertEquals("777", result(get).getStrMessage());
    // The code's IV has its own entry beside the PIN's aes_iv.
    assertTrue(prefs().contains("aes_iv_key_for_code"));
    assertEquals(pin, prefs().getString("pin", null));
    assertEquals(pinIv, prefs().getString("aes_iv", null));

    assertEquals(OK, result(call("deleteConfirmFingerprintCode", "")).getStatus());
    // Deleting the code removes its entry and keeps the PIN.
    assertFalse(prefs().contains("code"));
    assertEquals(pin, prefs().getString("pin", null));
  }

  @Test
  public void closeDismissesTheOpenDialog() {
    call("savePIN", "{\"pin\": \"1234\"}");
    assertNotNull(dialog());

    // No finger event is needed; call runs the looper, so the dismissal has already taken effect.
    call("close", "");
    assertNull(dialog());
  }
}
