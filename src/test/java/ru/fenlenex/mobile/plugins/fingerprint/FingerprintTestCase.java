/*
 * Gives the fingerprint tests one fixture and shared helpers. setUp installs the in-memory
 * keystore provider, makes every availability check pass and starts the activity. The helpers send
 * actions, simulate a finger and run the looper, and read results, the open dialog and the
 * plugin's preferences.
 */
package ru.fenlenex.mobile.plugins.fingerprint;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import java.security.Security;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import ru.fenlenex.mobile.RecordingActivity;
import ru.fenlenex.mobile.stubs.AndroidKeyStoreProvider;

/** A ready device (sensor, enrolled finger, screen lock, permission) running MainActivity. */
abstract class FingerprintTestCase {
  Application app;
  ShadowFingerprintManager sensor;
  RecordingActivity activity;

  @Before
  public void setUpDevice() {
    // The provider is removed first so that each test gets a new, empty key map, because
    // addProvider ignores a name that is already installed.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
    app = RuntimeEnvironment.getApplication();
    sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
    sensor.setIsHardwareDetected(true);
    // One enrolled fingerprint, so the check for enrolled fingerprints passes.
    sensor.setDefaultFingerprints(1);
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    activity = Robolectric.setupActivity(RecordingActivity.class);
  }

  String call(String action, String options) {
    // Options are wrapped in a one-element JSON array, the form in which Cordova passes arguments;
    // an empty options string gives [].
    String callbackId = activity.exec("Fingerprint", action, "[" + options + "]");
    // Runs the queued main-thread work, such as showing the dialog, before the caller inspects
    // anything.
    idle();
    return callbackId;
  }

  /** A matching finger, and the main looper runs on as it would between two touches. */
  void matchingFinger() {
    sensor.authenticationSucceeds();
    idle();
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  PluginResult result(String callbackId) {
    return activity.result(callbackId);
  }

  FingerprintDialog dialog() {
    // Null when no dialog is showing, for example after a dismissal once the looper has run.
    return (FingerprintDialog) activity.getFragmentManager().findFragmentByTag("myFragment");
  }

  SharedPreferences prefs() {
    // Mode 0 is MODE_PRIVATE.
    return app.getSharedPreferences("16718f0a-0797-4e33-bda7-af0072e7be55", 0);
  }
}
