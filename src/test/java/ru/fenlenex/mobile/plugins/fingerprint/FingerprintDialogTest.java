/*
 * Checks what the dialog shows and how it reacts to the sensor, opening it through the plugin's
 * savePIN action on the ready device from FingerprintTestCase. Texts are read from the live
 * Dialog's title and from its message and hint views. Sensor events come from the shadow sensor or
 * from calling the callback that the shadow keeps, which lets a test send help and error codes the
 * shadow has no method for.
 */
package ru.fenlenex.mobile.plugins.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import ru.fenlenex.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class FingerprintDialogTest extends FingerprintTestCase {
  private String text(int id) {
    return ((TextView) dialog().getDialog().findViewById(id)).getText().toString();
  }

  private void assertTexts(String title, String message, String hint) {
    assertEquals(title, shadowOf(dialog().getDialog()).getTitle().toString());
    assertEquals(message, text(R.id.fingerprint_message));
    assertEquals(hint, text(R.id.fingerprint_hint));
  }

  private FingerprintManager.AuthenticationCallback sensorCallback() {
    // Robolectric's shadow keeps the callback of the pending authenticate call in this static
    // field.
    return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
  }

  @Test
  public void showsTheCallersTexts() {
    call("savePIN", "{\"pin\": \"1\", \"dialogTitle\": \"T\", \"dialogMessage\": \"M\", \"dialogHint\": \"H\"}");

    assertTexts("T", "M", "H");
  }

  @Test
  public void showsTheAppsTextsInTheCallersLocale() {
    call("savePIN", "{\"pin\": \"1\"}");
    assertTexts("Вход по отпечатку", "Подтвердите отпечаток пальца", "Приложите палец к сканеру");
    // Close comes first so that the next savePIN opens a new dialog, whose texts are looked up
    // again under the new locale.
    call("close", "");

    call("savePIN", "{\"pin\": \"1\", \"locale\": \"EN\"}");
    assertTexts("Fingerprint sign-in", "Confirm your fingerprint", "Touch the sensor");
  }

  @Test
  public void hintShowsFailedTouchAndSensorHelp() {
    call("savePIN", "{\"pin\": \"1\"}");

    sensor.authenticationFails();
    // A rejected touch changes only the hint, and the dialog stays open for another try.
    assertEquals("Отпечаток не распознан, попробуйте ещё раз", text(R.id.fingerprint_hint));

    sensorCallback().onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL, "Press harder");
    assertEquals("Press harder", text(R.id.fingerprint_hint));
  }

  @Test
  public void sensorErrorsReachTheCaller() {
    String locked = call("savePIN", "{\"pin\": \"1\"}");
    sensorCallback().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Locked");
    // dismiss commits a fragment transaction that runs later on the main looper, so the looper
    // must run before dialog() can return null.
    idle();
    assertEquals("ERROR_LOCKOUT", result(locked).getStrMessage());
    assertNull(dialog());

    String cancelled = call("savePIN", "{\"pin\": \"1\"}");
    sensorCallback().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Cancelled");
    // No idle is needed here: the error reaches the caller straight from the callback, and only
    // the removal of the dialog waits for the looper.
    assertEquals("CANCELLED", result(cancelled).getStrMessage());
  }
}
