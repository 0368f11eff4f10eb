/*
 * Tests quick unlock by biometric prompt through the bridge. Turning it on stores KEY for VAULT,
 * unlocking returns it, and removing it empties KeyStoreStandIn.KEYS. Before each test the
 * "AndroidKeyStore" provider is replaced by KeyStoreStandIn and BiometricPromptStandIn is reset.
 * prompted then waits for the prompt's callback, after which the test drives success, error or
 * cancel.
 */
package studio.renmelio.reserve369;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import java.security.Security;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Device unlock (job 8), with the key store and the biometric prompt of stubs/. */
@Config(shadows = BiometricPromptStandIn.class)
public class DeviceUnlockTest extends PageTest {
  private static final String VAULT = "0f8fad5b-d9cb-469f-a165-70867728950e";
  /**
   * The text is exactly 32 ASCII bytes, and NO_WRAP keeps the Base64 on one line so the unlocked
   * key can be compared as a string.
   */
  private static final String KEY = Base64.encodeToString(
      "a 32-byte key for the test vault".getBytes(), Base64.NO_WRAP);

  @Before
  public void keyStore() {
    // Removing first matters because addProvider does nothing when a provider of the same name is
    // already installed.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new KeyStoreStandIn());
    BiometricPromptStandIn.reset();
  }

  private boolean enabled() throws Exception {
    String status = (String) call("getDeviceUnlockStatus", VAULT);
    return new JSONObject(status).getJSONObject("biometric").getBoolean("enabled");
  }

  /** Waits for the worker to prepare the key and the prompt to open. */
  private void prompted() throws Exception {
    // Up to 1000 rounds of 10 ms, about ten seconds, and each round runs the main looper so posted
    // work can open the prompt. If time runs out, the assertions that follow fail on the missing
    // prompt.
    for (int i = 0; i < 1000 && BiometricPromptStandIn.callback == null; i++) {
      Thread.sleep(10);
      idle(Duration.ZERO);
    }
  }

  private void turnOn(String lang) throws Exception {
    call("enrollDeviceUnlock", "on", VAULT, "biometric", KEY, lang);
    prompted();
    // reset afterwards clears the callback, so the next prompted() waits for a new prompt.
    assertEquals(AppLanguages.words(lang)[0], BiometricPromptStandIn.prompt.getSubtitle());
    BiometricPromptStandIn.succeed();
    assertTrue(reply("on").getBoolean("enabled"));
    BiometricPromptStandIn.reset();
  }

  @Test
  public void turnOnUnlockTurnOff() throws Exception {
    assertFalse(enabled());
    turnOn("ja");
    assertTrue(enabled());

    call("unlockDeviceVault", "un", VAULT, "biometric", "ja");
    prompted();
    assertEquals(AppLanguages.words("ja")[1], BiometricPromptStandIn.prompt.getSubtitle());
    BiometricPromptStandIn.succeed();
    JSONObject unlocked = reply("un");
    assertEquals(VAULT, unlocked.getString("vaultId"));
    assertEquals(KEY, unlocked.getString("key"));

    call("removeDeviceUnlock", "off", VAULT, "biometric");
    assertTrue(reply("off").getBoolean("removed"));
    assertFalse(enabled());
    // Removal also deletes the key from the key store.
    assertTrue(KeyStoreStandIn.KEYS.isEmpty());
  }

  @Test
  public void cancelledOrRefusedStarts() throws Exception {
    // A vault id in the wrong format is answered FORMAT without any prompt.
    call("unlockDeviceVault", "bad", "not-a-vault", "biometric", "en");
    assertEquals("FORMAT", reply("bad").getString("error"));

    turnOn("en");
    call("unlockDeviceVault", "first", VAULT, "biometric", "en");
    // While one unlock is still pending, a second is answered AUTH_CANCELLED at once. The first is
    // then cancelled by id, which also cancels its prompt's signal.
    call("unlockDeviceVault", "second", VAULT, "biometric", "en");
    assertEquals("AUTH_CANCELLED", reply("second").getString("error"));
    prompted();
    call("cancelDeviceUnlock", "first");
    assertEquals("AUTH_CANCELLED", reply("first").getString("error"));
    assertTrue(BiometricPromptStandIn.signal.isCanceled());

    BiometricPromptStandIn.reset();
    call("unlockDeviceVault", "locked", VAULT, "biometric", "en");
    prompted();
    // A lockout maps to AUTH_LOCKOUT but leaves quick unlock turned on.
    BiometricPromptStandIn.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT);
    assertEquals("AUTH_LOCKOUT", reply("locked").getString("error"));
    assertTrue(enabled());
  }
}
