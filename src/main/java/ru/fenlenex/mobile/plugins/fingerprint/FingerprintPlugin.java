/*
 * Stores a PIN or a confirmation code encrypted under an AES key in the Android Keystore that
 * requires fingerprint authentication, and reads it back after a fingerprint scan. For each
 * request, execute loads the options and the secret, checks readiness, and sets the mode, key
 * alias and preference name in static fields. It then prepares and initialises a Cipher and shows
 * FingerprintDialog with that cipher wrapped in a CryptoObject. handleAuthResult and
 * handleAuthError complete the request using the same static mode, alias, secret and callback, so
 * each new action overwrites the previous request's state. The IV and ciphertext are kept
 * Base64-encoded in private SharedPreferences.
 */
package ru.fenlenex.mobile.plugins.fingerprint;

import android.Manifest;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintPlugin extends CordovaPlugin {
  static String packageName;
  private FingerprintManager fingerprintManager;
  private KeyguardManager keyguardManager;
  /**
   * Kept so the close action can dismiss the dialog. It is replaced each time showDialog runs.
   */
  private FingerprintDialog dialogFragment;

  /**
   * These are set for each request. keyAlias is "key_for_pin" or "key_for_code", valueKey is the
   * preference name for the ciphertext ("pin" or "code"), and ivKey is derived from keyAlias in
   * initCipher.
   */
  private static String keyAlias;
  private static String valueKey;
  private static String ivKey;
  private static SharedPreferences prefs;

  /**
   * This crypto state is shared across all calls. prepareCipher and initCipher fill it in before
   * the dialog opens, and the completion handlers use it afterwards.
   */
  private static KeyGenerator keyGenerator;
  private static KeyStore keyStore;
  private static Cipher cipher;
  private static byte[] iv;

  /**
   * An arbitrary request code. onRequestPermissionResult uses it to recognise its own fingerprint
   * permission request.
   */
  private static final int FINGERPRINT_REQUEST = 346437;
  /**
   * The dialog texts and locale are package-visible statics. resetOptions restores them to null
   * and "ru" before each request's options are read.
   */
  static String dialogTitle;
  static String dialogMessage;
  static String dialogHint;
  static String locale = "ru";
  /**
   * The plaintext to encrypt in ENCRYPT_MODE. handleAuthResult sets it back to null after every
   * encryption attempt, whether or not it succeeded.
   */
  private static String pendingSecret;
  /**
   * Holds Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE. It selects the branch in initCipher and in
   * handleAuthResult.
   */
  private static int mode;
  /**
   * Static so that the static auth handlers can reach it. Every execute call replaces it,
   * including deletePIN and close.
   */
  private static CallbackContext callbackContext;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    packageName = cordova.getActivity().getApplicationContext().getPackageName();
    prefs = cordova.getActivity().getApplicationContext().getSharedPreferences("16718f0a-0797-4e33-bda7-af0072e7be55", Context.MODE_PRIVATE);
    // FingerprintManager and the typed getSystemService lookup exist only from API 23, so below
    // that both managers stay null.
    if (isMarshmallow()) {
      fingerprintManager = cordova.getActivity().getSystemService(FingerprintManager.class);
      keyguardManager = cordova.getActivity().getSystemService(KeyguardManager.class);
    }
  }

  private static boolean isMarshmallow() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    // Stored first so that a deferred permission result or a later fingerprint result reports to
    // the most recent caller.
    this.callbackContext = callbackContext;

    if ("isAvailable".equals(action)) {
      if (isMarshmallow()) {
        if (!cordova.hasPermission(Manifest.permission.USE_FINGERPRINT)) {
          // No answer is sent here. onRequestPermissionResult calls checkAvailability or reports
          // the denial once the user responds.
          cordova.requestPermission(this, FINGERPRINT_REQUEST, Manifest.permission.USE_FINGERPRINT);
        } else {
          checkAvailability();
        }
      } else {
        this.callbackContext.error(ErrorCode.ERROR_NOT_AVAILABLE.name());
      }
    } else if ("savePIN".equals(action)) {
      // args[0] must be an object. getJSONObject sits outside the try, so a missing or wrong
      // argument makes execute itself throw JSONException.
      JSONObject jsonObject = args.getJSONObject(0);
      try {
        loadOptions(jsonObject);

        if (isFingerprintReady()) {
          mode = Cipher.ENCRYPT_MODE;
          keyAlias = "key_for_pin";
          valueKey = "pin";

          // prepareCipher loads the keystore, creates the cipher and ensures the key exists;
          // initCipher then binds the key. The result arrives asynchronously through the dialog,
          // so this branch returns true without answering yet.
          if (prepareCipher() && initCipher()) {
            showDialog();
          } else {
            this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
          }
        } else {
          this.callbackContext.error(ErrorCode.ERROR_NOT_AVAILABLE.name());
        }
      } catch (KeyPermanentlyInvalidatedException initException) {
        Log.e("FingerprintPlugin", "savePIN", initException);
        try {
          keyStore.deleteEntry(keyAlias);
          generateNewKey();

          if (initCipher()) {
            showDialog();
          } else {
            this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
          }
        } catch (KeyStoreException ksException) {
          Log.e("FingerprintPlugin", "savePIN", initException);
          this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
        } catch (InvalidKeyException ikException) {
          Log.e("FingerprintPlugin", "savePIN", initException);
          this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
        }
      } catch (Exception exception) {
        Log.e("FingerprintPlugin", "savePIN", exception);
        this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
      }
    } else if ("deletePIN".equals(action)) {
      // Only the ciphertext is removed. The key and the "aes_iv" entry remain, and the next save
      // overwrites the IV.
      prefs.edit().remove("pin").apply();
      this.callbackContext.success();
    } else if ("checkFingerprint".equals(action)) {
      JSONObject jsonObject = args.getJSONObject(0);
      try {
        loadOptions(jsonObject);

        if (isFingerprintReady()) {
          mode = Cipher.DECRYPT_MODE;
          keyAlias = "key_for_pin";
          valueKey = "pin";

          if (prepareCipher() && initCipher()) {
            showDialog();
          } else {
            this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
          }
        } else {
          // Instead of a generic error, the caller gets the specific reason from
          // checkAvailability: no hardware, no secure lock or no enrolled fingerprints.
          checkAvailability();
        }
      } catch (KeyPermanentlyInvalidatedException initException) {
        Log.e("FingerprintPlugin", "checkFingerprint", initException);
        this.callbackContext.error(ErrorCode.ERROR_CHANGED_FINGERPRINTS.name());
      } catch (Exception exception) {
        Log.e("FingerprintPlugin", "checkFingerprint", exception);
        this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
      }
    } else if ("close".equals(action)) {
      if (dialogFragment != null) {
        // close sends no result to the callback.
        dialogFragment.dismiss();
      }
    } else if ("saveConfirmFingerprintCode".equals(action)) {
      JSONObject jsonObject = args.getJSONObject(0);
      try {
        loadOptions(jsonObject);

        if (isFingerprintReady()) {
          mode = Cipher.ENCRYPT_MODE;
          // The code uses a separate key alias and preference name, so saving or deleting the code
          // leaves the PIN untouched.
          keyAlias = "key_for_code";
          valueKey = "code";

          if (prepareCipher() && initCipher()) {
            showDialog();
          } else {
            this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
          }
        } else {
          this.callbackContext.error(ErrorCode.ERROR_NOT_AVAILABLE.name());
        }
      } catch (KeyPermanentlyInvalidatedException initException) {
        Log.e("FingerprintPlugin", "saveConfirmFingerprintCode", initException);
        try {
          keyStore.deleteEntry(keyAlias);
          generateNewKey();

          if (initCipher()) {
            showDialog();
          } else {
            this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
          }
        } catch (KeyStoreException ksException) {
          Log.e("FingerprintPlugin", "saveConfirmFingerprintCode", initException);
          this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
        } catch (InvalidKeyException ikException) {
          Log.e("FingerprintPlugin", "saveConfirmFingerprintCode", initException);
          this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
        }
      } catch (Exception exception) {
        Log.e("FingerprintPlugin", "saveConfirmFingerprintCode", exception);
        this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
      }
    } else if ("getConfirmFingerprintCode".equals(action)) {
      JSONObject jsonObject = args.getJSONObject(0);
      try {
        loadOptions(jsonObject);

        if (isFingerprintReady()) {
          mode = Cipher.DECRYPT_MODE;
          keyAlias = "key_for_code";
          valueKey = "code";

          if (prepareCipher() && initCipher()) {
            showDialog();
          } else {
            this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
          }
        } else {
          this.callbackContext.error(ErrorCode.ERROR_NOT_AVAILABLE.name());
        }
      } catch (KeyPermanentlyInvalidatedException initException) {
        Log.e("FingerprintPlugin", "getConfirmFingerprintCode", initException);
        this.callbackContext.error(ErrorCode.ERROR_CHANGED_FINGERPRINTS.name());
      } catch (Exception exception) {
        Log.e("FingerprintPlugin", "getConfirmFingerprintCode", exception);
        this.callbackContext.error(ErrorCode.ERROR_SECURITY.name());
      }
    } else if ("deleteConfirmFingerprintCode".equals(action)) {
      prefs.edit().remove("code").apply();
      this.callbackContext.success();
    } else {
      this.callbackContext.error("Not supported action");
      return false;
    }

    return true;
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    super.onRequestPermissionResult(requestCode, permissions, grantResults);

    if (requestCode == FINGERPRINT_REQUEST) {
      // grantResults can be empty when the request is interrupted, so that case counts as a
      // denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        checkAvailability();
      } else {
        callbackContext.error(ErrorCode.ERROR_FINGERPRINT_PERMISSION_DENIED.name());
      }
    }
  }

  /**
   * The checks run in this order, so only the first failing reason is reported. Success means all
   * three passed at the moment of the call.
   */
  private void checkAvailability() {
    if (!fingerprintManager.isHardwareDetected()) {
      callbackContext.error(ErrorCode.ERROR_NOT_AVAILABLE.name());
    } else if (!keyguardManager.isKeyguardSecure()) {
      // This happens when no screen lock has been set up. To work properly, a secure screen lock is required.
      callbackContext.error(ErrorCode.ERROR_PASSCODE_NOT_SET.name());
    } else if (!fingerprintManager.hasEnrolledFingerprints()) {
      // This happens when no fingerprints are registered.
      callbackContext.error(ErrorCode.ERROR_NOT_ENROLLED.name());
    } else {
      callbackContext.success();
    }
  }

  /**
   * resetOptions runs first so values from an earlier call do not carry over. If both "pin" and
   * "code" are present, "code" wins because it is read second.
   */
  private void loadOptions(JSONObject options) throws JSONException {
    resetOptions();

    if (options.has("pin")) {
      pendingSecret = options.getString("pin");
    }

    if (options.has("code")) {
      pendingSecret = options.getString("code");
    }

    if (options.has("dialogTitle")) {
      dialogTitle = options.getString("dialogTitle");
    }

    if (options.has("dialogMessage")) {
      dialogMessage = options.getString("dialogMessage");
    }

    if (options.has("dialogHint")) {
      dialogHint = options.getString("dialogHint");
    }

    if (options.has("locale")) {
      locale = options.getString("locale");
    }

    applyLocale();
  }

  private static void resetOptions() {
    pendingSecret = null;
    dialogTitle = null;
    dialogMessage = null;
    dialogHint = null;
    locale = "ru";
  }

  private void applyLocale() {
    Resources resources = cordova.getActivity().getResources();
    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
    Configuration configuration = resources.getConfiguration();
    // The tag is lowercased, so "EN" becomes "en". Updating the activity's resources makes dialog
    // strings resolve in that language.
    configuration.setLocale(new Locale(locale.toLowerCase()));
    resources.updateConfiguration(configuration, displayMetrics);
  }

  /**
   * This is the same three conditions as checkAvailability, but it only answers yes or no.
   */
  private boolean isFingerprintReady() {
    return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure();
  }

  private void showDialog() {
    // Cordova calls execute off the UI thread, and fragment transactions must run on it. The
    // dialog cannot be cancelled, and commitAllowingStateLoss avoids an exception if the
    // activity's state has already been saved.
    cordova.getActivity().runOnUiThread(new Runnable() {
      public void run() {
        dialogFragment = new FingerprintDialog();
        dialogFragment.setCancelable(false);

        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
        dialogFragment.setCryptoObject(cryptoObject);

        FragmentTransaction transaction = cordova.getActivity().getFragmentManager().beginTransaction();
        transaction.add(dialogFragment, "myFragment");
        transaction.commitAllowingStateLoss();
      }
    });
  }

  /**
   * The authorised cipher comes back inside the result's CryptoObject. A successful encryption
   * answers with no value; a successful decryption answers with the plaintext string.
   */
  static void handleAuthResult(FingerprintManager.AuthenticationResult result) {
    switch (mode) {
      case Cipher.ENCRYPT_MODE:
        if (encryptAndStore(result.getCryptoObject().getCipher())) {
          callbackContext.success();
        } else {
          callbackContext.error(ErrorCode.ERROR_SECURITY.name());
        }

        pendingSecret = null;
        break;
      case Cipher.DECRYPT_MODE:
        String pin = decryptAndLoad(result.getCryptoObject().getCipher());

        if (pin != null) {
          callbackContext.success(pin);
        } else {
          callbackContext.error(ErrorCode.ERROR_SECURITY.name());
        }
        break;
    }
  }

  /**
   * Only lockout and cancellation reach the callback. Any other error code sends nothing from
   * here.
   */
  static void handleAuthError(int errMsgId) {
    if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
      callbackContext.error(ErrorCode.ERROR_LOCKOUT.name());
    } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
      callbackContext.error(ErrorCode.CANCELLED.name());
    }
  }

  private static boolean prepareCipher() {
    // The short-circuit order matters: ensureKeyExists uses keyStore, so loadKeyStore must succeed
    // first.
    return loadKeyStore() && createCipher() && ensureKeyExists();
  }

  private static boolean loadKeyStore() {
    try {
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      return true;
    } catch (CertificateException ce) {
      Log.e("FingerprintPlugin", "getKeyStore exception:", ce);
    } catch (NoSuchAlgorithmException nsae) {
      Log.e("FingerprintPlugin", "getKeyStore exception:", nsae);
    } catch (KeyStoreException kse) {
      Log.e("FingerprintPlugin", "getKeyStore exception:", kse);
    } catch (IOException ioe) {
      Log.e("FingerprintPlugin", "getKeyStore exception:", ioe);
    }

    return false;
  }

  private static boolean createCipher() {
    try {
      // The transformation must match the key's block mode and padding set in generateNewKey, or
      // cipher.init rejects the key.
      cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
      return true;
    } catch (NoSuchAlgorithmException nsae) {
      Log.e("FingerprintPlugin", "getCipher exception:", nsae);
    } catch (NoSuchPaddingException e) {
      Log.e("FingerprintPlugin", "getCipher exception:", e);
    }

    return false;
  }

  private static boolean ensureKeyExists() {
    try {
      // An existing key is reused across saves. A new one is generated only when the alias is
      // missing, for example on first use or after removeInvalidatedKey.
      return keyStore.containsAlias(keyAlias) || generateNewKey();
    } catch (KeyStoreException kse) {
      Log.e("FingerprintPlugin", "getKey exception", kse);
    }

    return false;
  }

  private static boolean createKeyGenerator() {
    try {
      keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
      return true;
    } catch (NoSuchAlgorithmException nsae) {
      Log.e("FingerprintPlugin", "getKeyPairGenerator exception:", nsae);
    } catch (NoSuchProviderException nspe) {
      Log.e("FingerprintPlugin", "getKeyPairGenerator exception:", nspe);
    }

    return false;
  }

  private static boolean generateNewKey() {
    if (!createKeyGenerator()) {
      return false;
    }

    try {
      keyStore.load(null);

      // User authentication is required and no validity duration is set, so every cipher operation
      // needs a fingerprint through the CryptoObject. The keystore invalidates the key when the
      // secure lock is removed or new fingerprints are enrolled.
      KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

      keyGenerator.init(builder.build());
      keyGenerator.generateKey();

      return true;
    } catch (CertificateException ce) {
      Log.e("FingerprintPlugin", "generateNewKey exception:", ce);
    } catch (NoSuchAlgorithmException nsae) {
      Log.e("FingerprintPlugin", "generateNewKey exception:", nsae);
    } catch (IOException ioe) {
      Log.e("FingerprintPlugin", "generateNewKey exception:", ioe);
    } catch (InvalidAlgorithmParameterException iape) {
      Log.e("FingerprintPlugin", "generateNewKey exception:", iape);
    }

    return false;
  }

  /**
   * InvalidKeyException, including its KeyPermanentlyInvalidatedException subclass, is passed to
   * the caller so that execute can tell an invalidated key apart from other failures, which return
   * false.
   */
  private static boolean initCipher() throws InvalidKeyException {
    try {
      keyStore.load(null);
      SecretKey key = (SecretKey) keyStore.getKey(keyAlias, null);

      // The PIN keeps the plain name "aes_iv", while the code's IV is stored under
      // "aes_iv_key_for_code".
      ivKey = keyAlias.equals("key_for_pin") ? "aes_iv" : "aes_iv_" + keyAlias;

      switch (mode) {
        case Cipher.ENCRYPT_MODE:
          // With no IV supplied, the cipher picks a random IV, which encryptAndStore reads and
          // saves.
          cipher.init(mode, key);
          break;
        case Cipher.DECRYPT_MODE:
          // Decryption must use the IV saved by the matching encryption, read from the preference
          // chosen above.
          iv = Base64.decode(prefs.getString(ivKey, null), Base64.NO_WRAP);
          IvParameterSpec ivspec = new IvParameterSpec(iv);
          cipher.init(mode, key, ivspec);
          break;
      }

      return true;
    } catch (IOException ioe) {
      Log.e("FingerprintPlugin", "initCipher exception:", ioe);
    } catch (CertificateException ce) {
      Log.e("FingerprintPlugin", "initCipher exception:", ce);
    } catch (NoSuchAlgorithmException nsae) {
      Log.e("FingerprintPlugin", "initCipher exception:", nsae);
    } catch (UnrecoverableKeyException uke) {
      Log.e("FingerprintPlugin", "initCipher exception:", uke);
    } catch (InvalidAlgorithmParameterException iape) {
      Log.e("FingerprintPlugin", "initCipher exception:", iape);
    } catch (KeyStoreException kse) {
      Log.e("FingerprintPlugin", "initCipher exception:", kse);
    }

    return false;
  }

  /**
   * The IV is saved before the ciphertext. It is read from the static cipher that initCipher set
   * up and showDialog wrapped.
   */
  private static boolean encryptAndStore(Cipher cipher) {
    try {
      iv = FingerprintPlugin.cipher.getIV();
      prefs.edit().putString(ivKey, Base64.encodeToString(iv, Base64.NO_WRAP)).apply();

      // Example: the PIN "1234" is 4 UTF-8 bytes, PKCS7 pads it to one 16-byte block, and Base64
      // turns that into 24 characters.
      byte[] encryptedInput = cipher.doFinal(pendingSecret.getBytes("UTF-8"));
      prefs.edit().putString(valueKey, Base64.encodeToString(encryptedInput, Base64.NO_WRAP)).apply();

      return true;
    } catch (BadPaddingException bpe) {
      Log.e("FingerprintPlugin", "encode exception:", bpe);
    } catch (UnsupportedEncodingException ue) {
      Log.e("FingerprintPlugin", "encode exception:", ue);
    } catch (IllegalBlockSizeException ibse) {
      Log.e("FingerprintPlugin", "encode exception:", ibse);
      // The alias is deleted, so the next prepareCipher generates a fresh key. doFinal is tried
      // once more on the same cipher.
      removeInvalidatedKey();

      try {
        byte[] encryptedInput = cipher.doFinal(pendingSecret.getBytes("UTF-8"));
        prefs.edit().putString(valueKey, Base64.encodeToString(encryptedInput, Base64.NO_WRAP)).apply();
        return true;
      } catch (IllegalBlockSizeException e) {
        Log.e("FingerprintPlugin", "encode exception:", e);
      } catch (BadPaddingException e) {
        Log.e("FingerprintPlugin", "encode exception:", e);
      } catch (UnsupportedEncodingException e) {
        Log.e("FingerprintPlugin", "encode exception:", e);
      }
    }

    return false;
  }

  private static String decryptAndLoad(Cipher cipher) {
    try {
      // Nothing is stored after a delete or a failed save, though the IV may be.
      if (!prefs.contains(valueKey)) {
        return null;
      }

      // The stored ciphertext is decoded from Base64 and decrypted with the cipher set up with the
      // saved IV, and the bytes are read as UTF-8.
      byte[] encryptedInput = Base64.decode(prefs.getString(valueKey, null), Base64.NO_WRAP);
      return new String(cipher.doFinal(encryptedInput), "UTF-8");
    } catch (BadPaddingException bpe) {
      Log.e("FingerprintPlugin", "decode exception:", bpe);
    } catch (UnsupportedEncodingException ue) {
      Log.e("FingerprintPlugin", "decode exception:", ue);
    } catch (IllegalBlockSizeException ibse) {
      Log.e("FingerprintPlugin", "decode exception:", ibse);
      // Same approach as in encryptAndStore: delete the alias, then try doFinal once more.
      removeInvalidatedKey();

      byte[] encryptedInput = Base64.decode(prefs.getString(valueKey, null), Base64.NO_WRAP);

      try {
        return new String(cipher.doFinal(encryptedInput), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e("FingerprintPlugin", "decode exception:", e);
      } catch (IllegalBlockSizeException e) {
        Log.e("FingerprintPlugin", "decode exception:", e);
      } catch (BadPaddingException e) {
        Log.e("FingerprintPlugin", "decode exception:", e);
      }
    }

    return null;
  }

  /**
   * Deletes whatever keyAlias currently names. Failures are only logged.
   */
  private static void removeInvalidatedKey() {
    try {
      keyStore.deleteEntry(keyAlias);
      Log.i("FingerprintPlugin", "Permanently invalidated key was removed.");
    } catch (KeyStoreException kse) {
      Log.e("FingerprintPlugin", kse.getMessage());
    }
  }

  /**
   * Errors reach JavaScript as name(), so renaming a constant changes the string the caller
   * receives.
   */
  enum ErrorCode {
    ERROR_NOT_AVAILABLE,
    ERROR_PASSCODE_NOT_SET,
    ERROR_NOT_ENROLLED,
    ERROR_FINGERPRINT_PERMISSION_DENIED,
    ERROR_LOCKOUT,
    ERROR_SECURITY,
    ERROR_CHANGED_FINGERPRINTS,
    CANCELLED
  }
}
