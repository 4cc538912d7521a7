/*
 * While the fragment is resumed it runs one FingerprintManager authentication with the
 * CryptoObject set beforehand, and cancels it on pause, so each return to the foreground starts a
 * fresh attempt. onCreateView finds its layout, views and fallback strings by name in the package
 * that FingerprintPlugin names, rather than through R. A success or an error dismisses the dialog
 * after the plugin is given the result or the error code. A rejected finger or a sensor help
 * message only rewrites the hint line.
 */
package ru.fenlenex.mobile.plugins.fingerprint;

import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Asks for a fingerprint while it shows and hands the outcome to FingerprintPlugin. Its texts are
 * the caller's, else the app's own strings in the locale that the plugin applied. It has no
 * buttons: only the plugin's "close" action dismisses it.
 */
public class FingerprintDialog extends DialogFragment {
  /**
   * Must be set through setCryptoObject before the dialog resumes; it goes to authenticate
   * unchanged.
   */
  private FingerprintManager.CryptoObject cryptoObject;
  /**
   * Replaced on every onResume; cancelling it in onPause may deliver FINGERPRINT_ERROR_CANCELED,
   * which the callback below also reports and follows with dismiss.
   */
  private CancellationSignal cancellationSignal;
  private TextView hintView;

  public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
    this.cryptoObject = cryptoObject;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // getIdentifier gives 0 for a name it cannot find, and inflating 0 throws.
    View view = inflater.inflate(resource("fingerprint_dialog", "layout"), container, false);
    getDialog().setTitle(text(FingerprintPlugin.dialogTitle, "fingerprint_dialog_title"));
    ((TextView) view.findViewById(resource("fingerprint_message", "id"))).setText(text(FingerprintPlugin.dialogMessage, "fingerprint_dialog_message"));
    // Kept in a field because the callback rewrites this line after failed touches and help
    // messages.
    hintView = (TextView) view.findViewById(resource("fingerprint_hint", "id"));
    hintView.setText(text(FingerprintPlugin.dialogHint, "fingerprint_dialog_hint"));
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // A new signal each time, since a cancelled CancellationSignal stays cancelled and would stop
    // the next authenticate at once.
    cancellationSignal = new CancellationSignal();
    // A null Handler makes the callback run on the main looper, where the views may be changed.
    getActivity().getSystemService(FingerprintManager.class).authenticate(cryptoObject, cancellationSignal, 0, callback, null);
  }

  @Override
  public void onPause() {
    super.onPause();
    cancellationSignal.cancel();
  }

  private int resource(String name, String type) {
    return getResources().getIdentifier(name, type, FingerprintPlugin.packageName);
  }

  private String text(String given, String name) {
    // Only null selects the app's string; any other caller value is shown as given.
    return given != null ? given : getString(resource(name, "string"));
  }

  private final FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
      // The plugin is told before dismiss, which pauses the fragment and cancels the signal.
      FingerprintPlugin.handleAuthResult(result);
      dismiss();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
      FingerprintPlugin.handleAuthError(errMsgId);
      dismiss();
    }

    @Override
    public void onAuthenticationFailed() {
      // The finger was read but not matched; authentication goes on, so only the hint changes and
      // the plugin is not told.
      hintView.setText(getString(resource("fingerprint_not_recognized", "string")));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
      hintView.setText(helpString);
    }
  };
}
