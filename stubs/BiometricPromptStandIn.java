/*
 * Stand-in for the system's biometric prompt (stubs/): a Robolectric shadow of BiometricPrompt that
 * keeps what authenticate was given and lets a test succeed, handing back that same CryptoObject,
 * or end the prompt with an error. Robolectric's own shadow hands back no CryptoObject.
 */
package studio.renmelio.reserve369;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(BiometricPrompt.class)
public class BiometricPromptStandIn {
  static BiometricPrompt prompt;
  static CryptoObject crypto;
  static CancellationSignal signal;
  static Executor executor;
  static AuthenticationCallback callback;

  @RealObject private BiometricPrompt real;

  @Implementation
  protected void authenticate(CryptoObject crypto, CancellationSignal signal, Executor executor,
      AuthenticationCallback callback) {
    prompt = real;
    BiometricPromptStandIn.crypto = crypto;
    BiometricPromptStandIn.signal = signal;
    BiometricPromptStandIn.executor = executor;
    BiometricPromptStandIn.callback = callback;
  }

  @Resetter
  public static void reset() {
    prompt = null;
    crypto = null;
    signal = null;
    executor = null;
    callback = null;
  }

  static void succeed() {
    AuthenticationResult result =
        new AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
    executor.execute(() -> callback.onAuthenticationSucceeded(result));
  }

  static void error(int code) {
    executor.execute(() -> callback.onAuthenticationError(code, "error " + code));
  }
}
