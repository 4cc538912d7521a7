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
  private String title() {
    return shadowOf(dialog().getDialog()).getTitle().toString();
  }

  private String text(int id) {
    return ((TextView) dialog().getDialog().findViewById(id)).getText().toString();
  }

  private FingerprintManager.AuthenticationCallback sensorCallback() {
    return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
  }

  @Test
  public void showsTheCallersTexts() {
    call("savePIN", "{\"pin\": \"1\", \"dialogTitle\": \"T\", \"dialogMessage\": \"M\", \"dialogHint\": \"H\"}");

    assertEquals("T", title());
    assertEquals("M", text(R.id.fingerprint_message));
    assertEquals("H", text(R.id.fingerprint_hint));
  }

  @Test
  public void showsTheAppsTextsInTheCallersLocale() {
    call("savePIN", "{\"pin\": \"1\"}");
    assertEquals("Вход по отпечатку", title());
    assertEquals("Подтвердите отпечаток пальца", text(R.id.fingerprint_message));
    assertEquals("Приложите палец к сканеру", text(R.id.fingerprint_hint));
    call("close", "");

    call("savePIN", "{\"pin\": \"1\", \"locale\": \"EN\"}");
    assertEquals("Fingerprint sign-in", title());
    assertEquals("Confirm your fingerprint", text(R.id.fingerprint_message));
    assertEquals("Touch the sensor", text(R.id.fingerprint_hint));
  }

  @Test
  public void hintShowsFailedTouchAndSensorHelp() {
    call("savePIN", "{\"pin\": \"1\"}");

    sensor.authenticationFails();
    assertEquals("Отпечаток не распознан, попробуйте ещё раз", text(R.id.fingerprint_hint));

    sensorCallback().onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL, "Press harder");
    assertEquals("Press harder", text(R.id.fingerprint_hint));
  }

  @Test
  public void sensorErrorsReachTheCaller() {
    String locked = call("savePIN", "{\"pin\": \"1\"}");
    sensorCallback().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Locked");
    idle();
    assertEquals("ERROR_LOCKOUT", result(locked).getStrMessage());
    assertNull(dialog());

    String cancelled = call("savePIN", "{\"pin\": \"1\"}");
    sensorCallback().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Cancelled");
    assertEquals("CANCELLED", result(cancelled).getStrMessage());
  }
}
