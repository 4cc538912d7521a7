package ru.fenlenex.mobile;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;

/**
 * MainActivity whose web view keeps the PluginResult that Cordova sends back for each callback id,
 * since no JavaScript runs under Robolectric to receive it.
 */
public class RecordingActivity extends MainActivity {
  private final Map<String, PluginResult> results = new HashMap<>();
  private int calls;

  @Override
  protected CordovaWebView makeWebView() {
    return new CordovaWebViewImpl(makeWebViewEngine()) {
      @Override
      public void sendPluginResult(PluginResult result, String callbackId) {
        results.put(callbackId, result);
      }
    };
  }

  /** Calls a service as the JavaScript bridge does; returns the callback id. */
  public String exec(String service, String action, String argsJson) {
    String callbackId = service + ++calls;
    appView.getPluginManager().exec(service, action, callbackId, argsJson);
    return callbackId;
  }

  public PluginResult result(String callbackId) {
    return results.get(callbackId);
  }
}
