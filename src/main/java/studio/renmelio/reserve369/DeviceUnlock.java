/*
 * Keeps a 32-byte vault key encrypted under an Android Keystore AES-GCM key that needs a strong
 * biometric or the device credential for each use, with one JSON record per mode in no-backup
 * storage. start checks input, claims the single active Operation and arms a timeout on the main
 * looper. prepare then runs on the single worker thread to create a new keystore key (enrolment)
 * or to load the record and set up a decrypting cipher (unlock). prompt shows BiometricPrompt with
 * that cipher, and the success callback either encrypts and writes the record or decrypts and
 * returns the key. Every outcome goes through finish, which answers each operation at most once.
 */
package studio.renmelio.reserve369;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device-bound quick unlock.
 */
final class DeviceUnlock {
  /**
   * Alias prefix for keystore keys; removeOrphans deletes any entry with it that no record
   * references, and read and deleteAlias accept only this prefix followed by 36 UUID characters.
   */
  private static final String PREFIX = "reserve369.unlock.";

  /**
   * Sink for every result, keyed by the caller's callback id.
   */
  interface Reply {
    void send(String callbackId, JSONObject result);
  }

  /**
   * State of one enrolment or unlock from start to finish; cancelled is volatile because the
   * worker reads it in prepare while the main thread sets it in finish.
   */
  private static final class Operation {
    String id;
    String vault;
    String mode;
    String language;
    boolean enrolling;
    boolean stored;
    volatile boolean cancelled;
    String alias;
    String oldAlias;
    Cipher cipher;
    byte[] ciphertext;
    byte[] raw;
    Runnable timeout;
    /**
     * Passed to BiometricPrompt.authenticate so cancel can dismiss a prompt that is showing.
     */
    final CancellationSignal signal = new CancellationSignal();
    /**
     * Monotonic start time, so the success callback can reject results after 110 s even if the
     * timeout runnable has not yet run.
     */
    final long started = SystemClock.elapsedRealtime();
  }

  private final Activity activity;
  private final Reply reply;
  private final BooleanSupplier foreground;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread serialises keystore and file work, so the orphan cleanup queued by the constructor
   * runs before any prepare.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private Operation active;
  private boolean closed;

  DeviceUnlock(Activity activity, Reply reply, BooleanSupplier foreground) {
    this.activity = activity;
    this.reply = reply;
    this.foreground = foreground;
    worker.execute(this::removeOrphans);
  }

  boolean isActive() {
    return active != null;
  }

  private static boolean validVault(String id) {
    // Accepts exactly 36 lowercase hex digits and hyphens, the length of a UUID string; hyphen
    // positions are not checked.
    return id != null && id.matches("[a-f0-9-]{36}");
  }

  private static boolean validMode(String mode) {
    return "biometric".equals(mode) || "device".equals(mode);
  }

  /**
   * Builds a one-field JSON object; a JSONException is swallowed and leaves the object empty.
   */
  private static JSONObject value(String name, Object value) {
    JSONObject object = new JSONObject();
    try {
      object.put(name, value);
    } catch (JSONException ignored) {
    }
    return object;
  }

  private static JSONObject error(String code) {
    return value("error", code);
  }

  private AtomicFile file(String mode) {
    // One file per mode, so enrolling a second vault in the same mode replaces the first vault's
    // record.
    return new AtomicFile(new File(activity.getNoBackupFilesDir(), "unlock-" + mode + ".json"));
  }

  private static KeyStore store() throws Exception {
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    return keys;
  }

  private int authenticators(String mode) {
    // Biometric mode allows only strong biometrics; every other mode maps to the device PIN,
    // pattern or password.
    return "biometric".equals(mode)
        ? BiometricManager.Authenticators.BIOMETRIC_STRONG
        : BiometricManager.Authenticators.DEVICE_CREDENTIAL;
  }

  private boolean available(String mode) {
    // setAllowedAuthenticators and setUserAuthenticationParameters need API 30, so older devices
    // report nothing available.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      return false;
    }
    try {
      return activity.getSystemService(BiometricManager.class).canAuthenticate(authenticators(mode))
          == BiometricManager.BIOMETRIC_SUCCESS;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Any deviation from the expected record throws, and callers treat every failure as having no
   * record.
   */
  private synchronized JSONObject read(String mode) throws Exception {
    try (InputStream input = file(mode).openRead();
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] block = new byte[1024];
      int read;
      while ((read = input.read(block)) != -1) {
        // Checked before each block is appended, so a file over 4096 bytes is rejected without
        // being fully buffered.
        if (output.size() + read > 4096) {
          throw new IOException();
        }
        output.write(block, 0, read);
      }
      JSONObject record = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      // optInt gives 0 and optString gives an empty string for missing fields, so a record without
      // them fails these checks.
      if (record.optInt("version") != 1
          || !validVault(record.optString("vaultId"))
          || !mode.equals(record.optString("mode"))
          || !record.optString("alias").matches("reserve369\\.unlock\\.[a-f0-9-]{36}")) {
        throw new IOException();
      }
      // A 12-byte GCM IV, and 48 bytes of ciphertext: the 32-byte key plus a 16-byte
      // authentication tag.
      if (decode(record.getString("iv"), 12).length != 12
          || decode(record.getString("ciphertext"), 48).length != 48) {
        throw new IOException();
      }
      return record;
    }
  }

  /**
   * Caps input at 128 characters and standard Base64 characters; a 48-byte value encodes to 64
   * characters and a 32-byte key to 44.
   */
  private static byte[] decode(String value, int length) throws Exception {
    if (value == null || value.length() > 128 || !value.matches("[A-Za-z0-9+/]+={0,2}")) {
      throw new IOException();
    }
    byte[] out = Base64.decode(value, Base64.NO_WRAP);
    if (out.length != length) {
      // Decoded bytes may be key material, so they are zeroed before rejection.
      Arrays.fill(out, (byte) 0);
      throw new IOException();
    }
    return out;
  }

  private static String encode(byte[] value) {
    return Base64.encodeToString(value, Base64.NO_WRAP);
  }

  private static byte[] aad(Operation operation) {
    // Binds the ciphertext to vault and mode, e.g. "RESERVE369|device-unlock|1|<vault>|biometric";
    // a record decrypted under another vault or mode fails the GCM tag check.
    return ("RESERVE369|device-unlock|1|" + operation.vault + "|" + operation.mode)
        .getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Reports per mode whether the hardware can authenticate and whether this vault has a record
   * whose keystore key still exists; an invalid vault id gives enabled false for both.
   */
  synchronized String status(String vaultId) {
    JSONObject result = value("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
    for (String mode : new String[] {"biometric", "device"}) {
      boolean enabled = false;
      if (validVault(vaultId)) {
        try {
          JSONObject record = read(mode);
          enabled = vaultId.equals(record.getString("vaultId"))
              && store().containsAlias(record.getString("alias"));
        } catch (Exception ignored) {
          enabled = false;
        }
      }
      try {
        result.put(mode, new JSONObject()
            .put("available", available(mode))
            .put("enabled", enabled));
      } catch (JSONException ignored) {
      }
    }
    return result.toString();
  }

  void start(String callbackId, String vaultId, String mode, String key, String language,
      boolean enrolling) {
    // Once closed, requests get no reply at all.
    if (closed) {
      return;
    }
    // A null callback id still gets a FORMAT reply, sent with a null id.
    if (callbackId == null || !callbackId.matches("[A-Za-z0-9-]{1,64}")
        || !validVault(vaultId) || !validMode(mode)) {
      reply.send(callbackId, error("FORMAT"));
      return;
    }
    if (active != null || !foreground.getAsBoolean()) {
      reply.send(callbackId, error("AUTH_CANCELLED"));
      return;
    }
    if (!available(mode)) {
      reply.send(callbackId, error("AUTH_UNAVAILABLE"));
      return;
    }
    Operation operation = new Operation();
    operation.id = callbackId;
    operation.vault = vaultId;
    operation.mode = mode;
    operation.language = language;
    operation.enrolling = enrolling;
    // Only enrolment carries a key, which must decode to exactly 32 bytes.
    if (enrolling) {
      try {
        operation.raw = decode(key, 32);
      } catch (Exception ignored) {
        reply.send(callbackId, error("FORMAT"));
        return;
      }
    }
    // Set before the worker runs, so a second start is rejected with AUTH_CANCELLED while this one
    // is pending.
    active = operation;
    operation.timeout = () -> cancel(callbackId);
    // The timeout calls cancel with this id, which does nothing if the operation has already
    // finished.
    main.postDelayed(operation.timeout, 110_000L);
    worker.execute(() -> prepare(operation));
  }

  private void prepare(Operation operation) {
    try {
      KeyStore keys = store();
      operation.cipher = Cipher.getInstance("AES/GCM/NoPadding");
      if (operation.enrolling) {
        try {
          // The previous alias is deleted only after the new record is written, so a failed
          // enrolment leaves the old unlock working.
          operation.oldAlias = read(operation.mode).getString("alias");
        } catch (Exception ignored) {
        }
        operation.alias = PREFIX + UUID.randomUUID();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore");
        int credential = "biometric".equals(operation.mode)
            ? KeyProperties.AUTH_BIOMETRIC_STRONG
            : KeyProperties.AUTH_DEVICE_CREDENTIAL;
        generator.init(new KeyGenParameterSpec.Builder(operation.alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationParameters(0, credential)
            .setInvalidatedByBiometricEnrollment("biometric".equals(operation.mode))
            .build());
        SecretKey key = generator.generateKey();
        // No IV is given, so the keystore generates a random one, read later with getIV.
        operation.cipher.init(Cipher.ENCRYPT_MODE, key);
      } else {
        JSONObject record = read(operation.mode);
        if (!operation.vault.equals(record.getString("vaultId"))) {
          throw new IOException();
        }
        operation.alias = record.getString("alias");
        operation.ciphertext = decode(record.getString("ciphertext"), 48);
        SecretKey key = (SecretKey) keys.getKey(operation.alias, null);
        // A missing key is treated like an invalidated one, leading to the AUTH_KEY_LOST path
        // below.
        if (key == null) {
          throw new KeyPermanentlyInvalidatedException();
        }
        operation.cipher.init(Cipher.DECRYPT_MODE, key,
            new GCMParameterSpec(128, decode(record.getString("iv"), 12)));
      }
      // finish has already replied by now, so a key just generated is dropped and no prompt is
      // shown.
      if (operation.cancelled) {
        if (operation.enrolling) {
          deleteAlias(operation.alias);
        }
        return;
      }
      main.post(() -> prompt(operation));
    } catch (Exception failure) {
      if (operation.enrolling) {
        deleteAlias(operation.alias);
      }
      // During unlock only an invalidated key removes the record, so status then reports this mode
      // disabled; other failures keep it.
      if (!operation.enrolling && failure instanceof KeyPermanentlyInvalidatedException) {
        removeRecord(operation.vault, operation.mode);
      }
      main.post(() -> finish(operation, error(operation.enrolling
          ? "AUTH_UNAVAILABLE" : "AUTH_KEY_LOST")));
    }
  }

  private void prompt(Operation operation) {
    // cancel may have run between the worker's post and this call.
    if (active != operation || operation.cancelled) {
      return;
    }
    if (!foreground.getAsBoolean()) {
      cancel(operation.id);
      return;
    }
    String[] labels = words(operation.language);
    try {
      BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
          .setTitle("RESERVE369")
          .setSubtitle(operation.enrolling ? labels[0] : labels[1])
          .setAllowedAuthenticators(authenticators(operation.mode));
      // BiometricPrompt does not allow a negative button together with the device-credential
      // authenticator, so it is added only for biometric mode.
      if ("biometric".equals(operation.mode)) {
        builder.setNegativeButton(labels[2], activity.getMainExecutor(),
            (dialog, which) -> cancel(operation.id));
      }
      BiometricPrompt prompt = builder.build();
      prompt.authenticate(new BiometricPrompt.CryptoObject(operation.cipher), operation.signal,
          activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
              if (active != operation || operation.cancelled
                  || SystemClock.elapsedRealtime() - operation.started >= 110_000L) {
                return;
              }
              byte[] key = null;
              try {
                Cipher cipher = result.getCryptoObject() == null
                    ? null : result.getCryptoObject().getCipher();
                // Requires the authorised cipher to be the same instance prepare set up.
                if (cipher == null || cipher != operation.cipher) {
                  throw new IOException();
                }
                // GCM needs the AAD before doFinal, in both directions.
                cipher.updateAAD(aad(operation));
                if (operation.enrolling) {
                  byte[] ciphertext = cipher.doFinal(operation.raw);
                  if (ciphertext.length != 48 || cipher.getIV().length != 12) {
                    throw new IOException();
                  }
                  JSONObject record = new JSONObject()
                      .put("version", 1)
                      .put("vaultId", operation.vault)
                      .put("mode", operation.mode)
                      .put("alias", operation.alias)
                      .put("iv", encode(cipher.getIV()))
                      .put("ciphertext", encode(ciphertext));
                  // The record is written before stored is set and the old alias deleted, so a
                  // write failure reaches the catch with stored false and finish deletes the new
                  // key.
                  write(operation.mode, record);
                  operation.stored = true;
                  deleteAlias(operation.oldAlias);
                  finish(operation, value("enabled", true));
                } else {
                  // A wrong key or changed AAD fails the tag check here and is reported as
                  // AUTH_KEY_LOST.
                  key = cipher.doFinal(operation.ciphertext);
                  if (key.length != 32) {
                    throw new IOException();
                  }
                  finish(operation, new JSONObject()
                      .put("vaultId", operation.vault)
                      .put("key", encode(key)));
                }
              } catch (Exception ignored) {
                finish(operation, error(operation.enrolling ? "STORAGE" : "AUTH_KEY_LOST"));
              } finally {
                // The decrypted key is zeroed after being Base64-encoded into the reply.
                if (key != null) {
                  Arrays.fill(key, (byte) 0);
                }
              }
            }

            @Override
            public void onAuthenticationError(int code, CharSequence text) {
              // Only user or system cancellation and lockouts get their own codes; every other
              // error becomes AUTH_UNAVAILABLE.
              String error = switch (code) {
                case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
                     BiometricPrompt.BIOMETRIC_ERROR_CANCELED -> "AUTH_CANCELLED";
                case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT,
                     BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT -> "AUTH_LOCKOUT";
                default -> "AUTH_UNAVAILABLE";
              };
              finish(operation, error(error));
            }
          });
    } catch (Exception ignored) {
      finish(operation, error("AUTH_UNAVAILABLE"));
    }
  }

  /**
   * finishWrite replaces the file in one step and failWrite discards the partial write, so a
   * failed write keeps the existing record.
   */
  private synchronized void write(String mode, JSONObject record) throws Exception {
    AtomicFile file = file(mode);
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(record.toString().getBytes(StandardCharsets.UTF_8));
      file.finishWrite(output);
    } catch (Exception error) {
      if (output != null) {
        file.failWrite(output);
      }
      throw error;
    }
  }

  private void finish(Operation operation, JSONObject result) {
    // Marking the operation cancelled makes later finish calls from the timeout, the prompt or the
    // worker no-ops.
    if (active != operation || operation.cancelled) {
      return;
    }
    active = null;
    operation.cancelled = true;
    main.removeCallbacks(operation.timeout);
    if (operation.raw != null) {
      Arrays.fill(operation.raw, (byte) 0);
      operation.raw = null;
    }
    // A key generated for an enrolment whose record was never written is deleted on the worker.
    if (operation.enrolling && !operation.stored) {
      worker.execute(() -> deleteAlias(operation.alias));
    }
    reply.send(operation.id, result);
  }

  void cancel(String callbackId) {
    Operation operation = active;
    // A null id cancels whatever is active, as close uses it; an id for another operation is
    // ignored.
    if (operation == null || (callbackId != null && !callbackId.equals(operation.id))) {
      return;
    }
    operation.signal.cancel();
    finish(operation, error("AUTH_CANCELLED"));
  }

  void remove(String callbackId, String vaultId, String mode) {
    if (!validVault(vaultId) || !(validMode(mode) || "all".equals(mode))) {
      reply.send(callbackId, error("FORMAT"));
      return;
    }
    // Removal is refused while an operation is active; "all" clears biometric first, then device.
    if (active != null) {
      reply.send(callbackId, error("working"));
      return;
    }
    if ("all".equals(mode)) {
      removeRecord(vaultId, "biometric");
      mode = "device";
    }
    removeRecord(vaultId, mode);
    // Replies removed even when no record belonged to this vault.
    reply.send(callbackId, value("removed", true));
  }

  /**
   * Deletes only a record owned by this vault, then its key; errors are swallowed.
   */
  private synchronized void removeRecord(String vaultId, String mode) {
    try {
      JSONObject record = read(mode);
      if (!vaultId.equals(record.getString("vaultId"))) {
        return;
      }
      file(mode).delete();
      deleteAlias(record.getString("alias"));
    } catch (Exception ignored) {
    }
  }

  private static void deleteAlias(String alias) {
    // Skips null, such as the old alias of a first enrolment, and any alias outside this class's
    // pattern.
    if (alias == null || !alias.matches("reserve369\\.unlock\\.[a-f0-9-]{36}")) {
      return;
    }
    try {
      store().deleteEntry(alias);
    } catch (Exception ignored) {
    }
  }

  /**
   * Keeps the keys named by the two records and deletes every other prefixed keystore entry, such
   * as one left when the process ended mid-enrolment.
   */
  private synchronized void removeOrphans() {
    try {
      Set<String> referenced = new HashSet<>();
      for (String mode : new String[] {"biometric", "device"}) {
        try {
          referenced.add(read(mode).getString("alias"));
        } catch (Exception ignored) {
        }
      }
      KeyStore keys = store();
      Enumeration<String> aliases = keys.aliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        if (alias.startsWith(PREFIX) && !referenced.contains(alias)) {
          keys.deleteEntry(alias);
        }
      }
    } catch (Exception ignored) {
    }
  }

  void close() {
    // Cancels any active operation first; shutdown still lets queued worker tasks run.
    cancel(null);
    closed = true;
    worker.shutdown();
  }

  /**
   * Labels used by prompt: index 0 is the enrolment subtitle, 1 the unlock subtitle, 2 the
   * biometric negative button.
   */
  private static String[] words(String language) {
    return AppLanguages.words(language);
  }
}
