/*
 * Hosts a locked-down WebView that shows the bundled web app from the app-assets origin and
 * bridges it to native file pickers, backup-folder commands, account requests, reminders, device
 * unlock, photo reading and the clipboard. Page scripts call Bridge methods with a request id. The
 * work runs on an executor or a picker activity, and every reply goes back through result(), which
 * hands the JSON to window.reserveNativeChunk in pieces. requestId, picker, importKind and
 * exportBytes describe the single picker request in flight, and finishRequest resets them.
 * lockNative bumps lockEpoch, and replies started before a lock turn into cancellations.
 */
package studio.renmelio.reserve369;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.AtomicFile;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Same host that allowed() compares literally, so both must be changed together.
   */
  private static final String ORIGIN = "https://appassets.androidplatform.net";
  /**
   * Byte cap of 8 MiB for imported files and exported text; getPending derives its read limit from
   * it.
   */
  private static final int MAX = 8 * 1024 * 1024;
  /**
   * Request codes that onActivityResult dispatches on; they must stay distinct.
   */
  private static final int OPEN = 201;
  private static final int SAVE = 202;
  private static final int FOLDER = 203;
  private static final int PHOTO_OPEN = 205;
  /**
   * A separate subclass lets an overflow in readLimited be reported as FILE_SIZE instead of the
   * generic STORAGE error.
   */
  private static final class SizeException extends IOException {}

  private FrameLayout root;
  private WebView web;
  /**
   * Added after the WebView so it draws on top; onPause shows it and onResume hides it.
   */
  private View privacyCover;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Serializes file, folder and photo work; account requests get their own thread so they never
   * queue behind a slow file copy.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final ExecutorService accountIO = Executors.newSingleThreadExecutor();
  /**
   * Names below /assets/ that the page may load; allowed() checks membership.
   */
  private final Set<String> assets = AppAssets.names();
  /**
   * importKind is "backup" or "txt" while an OPEN picker is pending and null otherwise.
   */
  private String requestId, importKind;
  private BackupFolder backupFolder;
  private DeviceUnlock deviceUnlock;
  /**
   * Id waiting for the notification-permission answer; setReminders refuses a second request while
   * this is non-null.
   */
  private String reminderRequest = null;
  /**
   * Background tasks and result() capture this value and compare it later, so any lock in between
   * cancels their reply.
   */
  private int lockEpoch = 0;
  /**
   * Screen-off cancels any pending unlock prompt before locking, so a prompt never outlives the
   * lock.
   */
  private final BroadcastReceiver screenLock = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (deviceUnlock != null) deviceUnlock.cancel(null);
      lockNative();
    }
  };
  /**
   * UTF-8 export waiting for the SAVE picker; finishRequest and onDestroy zero it.
   */
  private byte[] exportBytes;
  /**
   * picker is true while one system picker request is outstanding; resumed decides whether replies
   * go out now or wait in afterResume.
   */
  private boolean picker = false, destroyed = false, resumed = false;
  /**
   * Wall-clock milliseconds of the last pause; 0 until the first pause, which skips the background
   * timeout check.
   */
  private long pausedAt = 0;
  private String currentTheme = "light";
  /**
   * Reply deliveries built while the activity was not resumed; onResume posts them.
   */
  private final ArrayList<Runnable> afterResume = new ArrayList<>();

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // FLAG_SECURE blocks screenshots and hides the content in the recent-apps thumbnail.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    int bg = Color.rgb(234, 243, 250);
    getWindow().setStatusBarColor(bg);
    getWindow().setNavigationBarColor(bg);
    root = new FrameLayout(this); root.setBackgroundColor(bg);
    // Pads the root by the system bar insets so the page stays clear of the bars; with
    // ADJUST_RESIZE the keyboard inset shrinks it as well.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    web = new WebView(this);
    web.setBackgroundColor(bg);
    WebView.setWebContentsDebuggingEnabled(false);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // Together with the lines below, this confines the page to its own asset origin: no file or
    // content URLs, no mixed content, no popups, no geolocation, no saved forms, no cookies.
    s.setAllowFileAccess(false); s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false);
    s.setGeolocationEnabled(false); s.setSaveFormData(false);
    CookieManager.getInstance().setAcceptCookie(false);
    s.setSafeBrowsingEnabled(true);
    backupFolder = new BackupFolder(this);
    // Unlock results go through result() with authCallback set, so they get the epoch and deadline
    // checks. The supplied condition is true only while the activity is resumed, not destroyed and
    // no picker is open.
    deviceUnlock = new DeviceUnlock(this, (requestId, result) -> result(requestId, result, true), () -> resumed && !destroyed && !picker);
    // Unregistered in onDestroy.
    registerReceiver(screenLock, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    // The page reaches the bridge under this global name; onDestroy removes it before destroying
    // the view.
    web.addJavascriptInterface(new Bridge(), "ReserveAndroid");
    web.setWebViewClient(new WebViewClient() {
      // Returning true cancels navigation, so any URL that fails allowed() is never loaded; the
      // String overload covers older WebView versions.
      @Override public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
        return !allowed(r.getUrl());
      }
      @SuppressWarnings("deprecation") @Override
      public boolean shouldOverrideUrlLoading(WebView w, String url) {
        return !allowed(Uri.parse(url));
      }
      // Every request is answered locally, so a request outside the asset set gets a 403 and never
      // reaches the network.
      @Override public WebResourceResponse shouldInterceptRequest(WebView w, WebResourceRequest r) {
        return serve(r.getUrl(), r.getMethod());
      }
      @SuppressWarnings("deprecation") @Override
      public WebResourceResponse shouldInterceptRequest(WebView w, String url) {
        return serve(Uri.parse(url), "GET");
      }
      // Any TLS error aborts the load instead of proceeding.
      @Override public void onReceivedSslError(WebView w, SslErrorHandler handler,
        SslError error) { handler.cancel(); }
      // Returning true keeps the app process alive after the renderer dies. The dead WebView is
      // then replaced by a notice and destroyed, so no later script reaches it.
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        showFailure(); web = null; view.destroy(); return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // Camera, microphone and similar requests are always denied. An input file chooser gets null
      // at once, so files only come in through the Bridge pickers.
      @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
      @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams p) {
        callback.onReceiveValue(null); return true;
      }
    });
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    privacyCover = new View(this); privacyCover.setBackgroundColor(bg);
    privacyCover.setVisibility(View.GONE);
    root.addView(privacyCover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // Must run after root, web and privacyCover exist, because applyTheme touches all three.
    applyTheme("light");
    // Loads the entry page, which goes through serve() like every other asset.
    web.loadUrl(ORIGIN + "/assets/index.html");
  }

  /**
   * "light" selects the pale background and dark system-bar icons; any other value gets the dark
   * background with the light-bar flags cleared.
   */
  private void applyTheme(String theme) {
    currentTheme = theme;
    boolean light = "light".equals(theme);
    int bg = light ? Color.rgb(234, 243, 250) : Color.rgb(9, 19, 33);
    root.setBackgroundColor(bg);
    web.setBackgroundColor(bg);
    privacyCover.setBackgroundColor(bg);
    getWindow().setStatusBarColor(bg);
    getWindow().setNavigationBarColor(bg);
    getWindow().getDecorView().setSystemUiVisibility(
      light ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
  }

  /**
   * Requires exactly https, the asset host, no explicit port and no user info. getPath excludes
   * the query, so "/assets/index.html?x=1" checks "index.html".
   */
  private boolean allowed(Uri url) {
    if (!"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getHost()) ||
        url.getPort() != -1 || url.getUserInfo() != null) return false;
    String path = url.getPath();
    if (path == null || !path.startsWith("/assets/")) return false;
    // "/assets/" is 8 characters, so substring(8) leaves the asset name, e.g. "index.html".
    return assets.contains(path.substring(8));
  }

  /**
   * Non-GET or disallowed URLs get an empty 403. Allowed ones are read from "www/" plus the asset
   * name, e.g. "/assets/app.js" becomes "www/app.js" as text/javascript.
   */
  private WebResourceResponse serve(Uri url, String method) {
    if (!"GET".equals(method) || !allowed(url)) {
      return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
    String path = url.getPath().substring(8);
    // Unknown extensions fall back to text/plain, and nosniff keeps the WebView from guessing
    // another type.
    String mime = path.endsWith(".html") ? "text/html" : path.endsWith(".js") ? "text/javascript" :
      path.endsWith(".css") ? "text/css" : path.endsWith(".svg") ? "image/svg+xml" :
      path.endsWith(".png") ? "image/png" : path.endsWith(".gz") ? "application/octet-stream" :
      path.endsWith(".webmanifest") ? "application/manifest+json" : "text/plain";
    try {
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "no-store");
      headers.put("X-Content-Type-Options", "nosniff");
      // The policy limits scripts, styles, workers and fetches to the asset origin and allows
      // WebAssembly compilation; images and media may also use data or blob URLs.
      headers.put("Content-Security-Policy", "default-src 'self'; script-src 'self' 'wasm-unsafe-eval'; worker-src 'self'; style-src 'self'; img-src 'self' data: blob:; media-src 'self' blob:; connect-src 'self'; object-src 'none'; base-uri 'none'; form-action 'none'; frame-src 'none'");
      return new WebResourceResponse(mime, "UTF-8", 200, "OK",
        headers, getAssets().open("www/" + path));
    } catch (IOException e) {
      return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
  }

  @Override protected void onActivityResult(int code, int result, Intent intent) {
    super.onActivityResult(code, result, intent);
    // Photos are decoded on io. OutOfMemoryError is caught too, so a huge image yields
    // scanImageError instead of crashing. Capturing lockEpoch turns a result that arrives after a
    // lock into a cancellation.
    if (code == PHOTO_OPEN) {
      Uri uri = intent == null ? null : intent.getData();
      if (result != RESULT_OK || uri == null) { finishRequest(object("cancelled", true)); return; }
      int epoch = lockEpoch;
      io.execute(() -> {
        JSONObject out;
        try { out = CodePhoto.read(MainActivity.this, uri); } catch (Exception | OutOfMemoryError e) { out = error("scanImageError"); }
        final JSONObject reply = out;
        runOnUiThread(() -> finishRequest(epoch != lockEpoch ? object("cancelled", true) : reply));
      });
      return;
    } else if (code == FOLDER) {
      if (result != RESULT_OK || intent == null) { finishRequest(object("cancelled", true)); return; }
      io.execute(() -> {
        try {
          backupFolder.connect(intent);
          JSONObject out = backupFolder.command("status", "", "");
          runOnUiThread(() -> finishRequest(out));
        } catch (Exception e) {
          runOnUiThread(() -> finishRequest(error("FOLDER")));
        }
      });
      return;
    } else if (code != OPEN && code != SAVE) return;
    if (result != RESULT_OK || intent == null || intent.getData() == null) {
      finishRequest(object("cancelled", true)); return;
    }
    Uri uri = intent.getData();
    // Only content URIs are read or written, since the ContentResolver calls below expect them.
    if (!"content".equals(uri.getScheme())) { finishRequest(error("FORMAT")); return; }
    // Copied on the UI thread before the background task, because finishRequest may clear the
    // fields while it runs.
    String kind = importKind;
    byte[] out = exportBytes;
    io.execute(() -> {
      try {
        if (code == SAVE) {
          if (out == null) throw new IOException();
          // Mode "wt" truncates the target, so a shorter export leaves no stale trailing bytes
          // from an older file.
          try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
            if (stream == null) throw new IOException();
            stream.write(out); stream.flush();
          }
          runOnUiThread(() -> finishRequest(object("saved", true))); return;
        }
        byte[] bytes;
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
          if (stream == null) throw new IOException();
          // Plain-text imports are capped at 150000 bytes and backups at MAX; larger files raise
          // SizeException.
          bytes = readLimited(stream, "txt".equals(kind) ? 150000 : MAX);
        }
        String rawText = new String(bytes, StandardCharsets.UTF_8);
        // The raw bytes are zeroed once decoded; only the String copy remains.
        Arrays.fill(bytes, (byte) 0);
        // Fallback when the provider reports no display name; any name is cut to 200 characters.
        String name = "backup.reserve369";
        try (Cursor meta = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
          if (meta != null && meta.moveToFirst()) {
            String display = meta.getString(0);
            if (display != null) name = display;
          }
        }
        if (name.length() > 200) name = name.substring(0, 200);
        JSONObject payload = new JSONObject().put("name", name).put("text", rawText);
        // Backups must parse as JSON with format RESERVE369 and version 1, or the reply is FORMAT.
        // A valid one is stashed atomically to pending-import.json, where getPending can read it
        // back.
        if ("backup".equals(kind)) {
          JSONObject backup = new JSONObject(rawText);
          if (!"RESERVE369".equals(backup.optString("format")) || backup.optInt("version") != 1) throw new JSONException("format");
          AtomicFile stashed = new AtomicFile(new File(getFilesDir(), "pending-import.json"));
          FileOutputStream pendingStream = null;
          try {
            pendingStream = stashed.startWrite();
            pendingStream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            stashed.finishWrite(pendingStream);
          } catch (Exception exception) {
            // failWrite discards the half-written file so the previous stash stays intact, then
            // the exception is rethrown and reported as STORAGE.
            if (pendingStream != null) stashed.failWrite(pendingStream);
            throw exception;
          }
        }
        runOnUiThread(() -> finishRequest(payload));
      } catch (SizeException e) { runOnUiThread(() -> finishRequest(error("FILE_SIZE"))); }
      catch (JSONException e) { runOnUiThread(() -> finishRequest(error("FORMAT"))); }
      catch (Exception e) { runOnUiThread(() -> finishRequest(error("STORAGE"))); }
    });
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // 369 matches the code setReminders passes to requestPermissions. An empty results array, as
    // when the request is interrupted, counts as denied.
    if (code != 369) return;
    boolean enabled = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
    getSharedPreferences("reminders", MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
    ReminderJob.schedule(MainActivity.this, enabled);
    // Overwrites the provisional "enabled" flag stored by setReminders with the real outcome;
    // result() ignores a null id.
    result(reminderRequest, object("enabled", enabled));
    reminderRequest = null;
  }

  /**
   * Checks before appending, so exactly limit bytes pass. With limit 150000, 147456 bytes held
   * plus another 8192 read gives 155648 and throws.
   */
  private byte[] readLimited(InputStream stream, int limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int count; (count = stream.read(buffer)) != -1;) {
      if (out.size() + count > limit) throw new SizeException();
      out.write(buffer, 0, count);
    }
    return out.toByteArray();
  }

  private JSONObject error(String code) { return object("error", code); }
  /**
   * If put throws, the object comes back empty and the reply is "{}".
   */
  private JSONObject object(String key, Object value) {
    JSONObject out = new JSONObject();
    try { out.put(key, value); } catch (JSONException ignored) {}
    return out;
  }

  /**
   * Must run on the UI thread, and every caller posts there. Clearing picker first lets the next
   * picker request start, and pending export bytes are zeroed before replying.
   */
  private void finishRequest(JSONObject payload) {
    String id = requestId; requestId = null; picker = false; importKind = null;
    if (exportBytes != null) { Arrays.fill(exportBytes, (byte) 0); exportBytes = null; }
    result(id, payload);
  }

  private void result(String id, JSONObject payload) { result(id, payload, false); }
  /**
   * Replies are posted 50 ms later while resumed, or queued until onResume. The epoch and
   * 110-second deadline are fixed at call time but checked only at send time, so a lock during the
   * wait still cancels an unlock result.
   */
  private void result(String id, JSONObject payload, boolean authCallback) {
    if (id == null) return;
    String body = payload.toString();
    int epoch = lockEpoch;
    final long authDeadline = authCallback ? SystemClock.elapsedRealtime() + 110000L : Long.MAX_VALUE;
    runOnUiThread(() -> {
      if (destroyed || web == null) return;
      Runnable send = () -> {
        if (destroyed || web == null) return;
        String chunkBody = body;
        // Unlock results are withheld once the app was locked again or the deadline passed.
        if (authCallback && (epoch != lockEpoch || SystemClock.elapsedRealtime() > authDeadline)) {
          chunkBody = error("AUTH_CANCELLED").toString();
        }
        // Deliver the reply in 32 KiB pieces; the last one is flagged as final.
        for (int offset = 0; offset < chunkBody.length(); ) {
          int end = Math.min(chunkBody.length(), offset + 32768);
          String chunk = chunkBody.substring(offset, end);
          String script = "window.reserveNativeChunk&&window.reserveNativeChunk(" + JSONObject.quote(id) + "," + JSONObject.quote(chunk) + "," + (end == chunkBody.length()) + ");";
          web.evaluateJavascript(script, null);
          offset = end;
        }
      };
      if (resumed) main.postDelayed(send, 50);
      else afterResume.add(send);
    });
  }
  /**
   * The page hook runs only if defined; the epoch rises even when web is gone.
   */
  private void lockNative() { lockEpoch++; if (web != null) web.evaluateJavascript("window.reserveNativeLock&&window.reserveNativeLock()", null); }

  /**
   * Interface methods are called on a WebView background thread, so anything touching views or
   * request state hops to the UI thread. Ids must be 1 to 64 letters, digits or hyphens; invalid
   * calls are dropped without a reply.
   */
  private final class Bridge {
    @JavascriptInterface public void accountRequest(String id, String action, String body, String token) {
      if (id == null || !id.matches("[A-Za-z0-9-]{1,64}")) return;
      // Any failure, including a thrown AccountAPI call, becomes "unavailable".
      accountIO.execute(() -> { try { result(id, AccountAPI.request(action, body, token)); } catch (Exception e) { result(id, error("unavailable")); } });
    }

    @JavascriptInterface public void openAccountPortal(String device, String lang, String currency) {
      // Every value is matched against an allowlist, so it can go into the URL without encoding.
      // The page is locked before the browser opens, and a failed launch is ignored.
      if (device == null || !device.matches("[A-Za-z0-9_-]{16,80}") ||
          lang == null || !lang.matches("ru|en|de|fr|es|he|pt|it|pl|uk|tr|zh|ja|ko|hi|id|vi|th") ||
          currency == null || !currency.matches("USD|EUR|ILS")) return;
      runOnUiThread(() -> {
        lockNative();
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor-portal.example/products/account?product=reserve369&device=" + device + "&lang=" + lang + "&currency=" + currency))
            .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception ignored) {}
      });
    }

    @JavascriptInterface public void chooseBackupFolder(String id) {
      if (id == null || !id.matches("[A-Za-z0-9-]{1,64}")) return;
      runOnUiThread(() -> {
        // "working" rejects the call while a picker or an unlock prompt is active, so requestId is
        // never overwritten.
        if (picker || deviceUnlock.isActive()) { result(id, error("working")); return; }
        requestId = id; picker = true;
        // The persistable, prefix and read/write grants let BackupFolder keep using the chosen
        // tree.
        try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION), FOLDER); }
        catch (Exception e) { finishRequest(error("FOLDER")); }
      });
    }

    @JavascriptInterface public void folderCommand(String id, String command, String folder, String json) {
      if (id == null || !id.matches("[A-Za-z0-9-]{1,64}")) return;
      // Runs on io, so folder commands are serialized with imports, exports and photo reads.
      io.execute(() -> {
        try { result(id, backupFolder.command(command, folder, json)); }
        catch (Exception e) { result(id, error("FOLDER")); }
      });
    }

    @JavascriptInterface public void setReminders(String id, boolean enabled, boolean low, double backupDays, String lang, boolean requestPermission) {
      if (id == null || !id.matches("[A-Za-z0-9-]{1,64}") ||
        lang == null || !lang.matches("ru|en|de|fr|es|he|pt|it|pl|uk|tr|zh|ja|ko|hi|id|vi|th") ||
        !Double.isFinite(backupDays) || backupDays < 0) return;
      // Preferences are written before the permission check; onRequestPermissionsResult later
      // overwrites "enabled". backupDays is truncated, so 7.9 is stored as 7.
      getSharedPreferences("reminders", MODE_PRIVATE).edit()
        .putBoolean("enabled", enabled).putBoolean("low", low)
        .putLong("backup", (long) backupDays).putString("lang", lang).apply();
      runOnUiThread(() -> {
        // On API 33 and up, notifications need a runtime grant. If prompting is not allowed or
        // another prompt is pending, the reply is enabled false; otherwise the answer arrives in
        // onRequestPermissionsResult.
        if (enabled && Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
          if (!requestPermission || reminderRequest != null) { result(id, object("enabled", false)); return; }
          reminderRequest = id;
          requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 369);
          return;
        }
        ReminderJob.schedule(MainActivity.this, enabled);
        result(id, object("enabled", enabled));
      });
    }

    @JavascriptInterface public String getDeviceUnlockStatus(String vaultId) {
      // Answers synchronously on the bridge thread, unlike the other unlock calls, which post to
      // the UI thread.
      return deviceUnlock.status(vaultId);
    }

    @JavascriptInterface public void enrollDeviceUnlock(String id, String vaultId, String mode, String key, String language) {
      // Enrollment passes the key and true; unlockDeviceVault below passes a null key and false.
      runOnUiThread(() -> deviceUnlock.start(id, vaultId, mode, key, language, true));
    }

    @JavascriptInterface public void unlockDeviceVault(String id, String vaultId, String mode, String language) {
      runOnUiThread(() -> deviceUnlock.start(id, vaultId, mode, null, language, false));
    }

    @JavascriptInterface public void removeDeviceUnlock(String id, String vaultId, String mode) {
      runOnUiThread(() -> deviceUnlock.remove(id, vaultId, mode));
    }

    @JavascriptInterface public void cancelDeviceUnlock(String id) {
      runOnUiThread(() -> deviceUnlock.cancel(id));
    }

    @JavascriptInterface public void openSecuritySettings() {
      runOnUiThread(() -> {
        // Cancels any prompt and locks before leaving for system settings.
        deviceUnlock.cancel(null);
        lockNative();
        try { startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); } catch (Exception ignored) {}
      });
    }

    @JavascriptInterface public void setTheme(String theme) {
      // Only "light" or "dark" are accepted; other values are ignored without a reply.
      if (!"light".equals(theme) && !"dark".equals(theme)) return;
      runOnUiThread(() -> { if (!destroyed && web != null) applyTheme(theme); });
    }

    @JavascriptInterface public void closeApp() {
      runOnUiThread(MainActivity.this::finish);
    }

    @JavascriptInterface public void beginExport(String id, String filename, String mime, String text) {
      // The length is checked in characters, then again in UTF-8 bytes, since each character can
      // encode to up to three bytes. A null id makes result() drop the reply.
      if (id == null || id.length() > 64 || text == null || text.length() > MAX) { result(id, error("FILE_SIZE")); return; }
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      if (bytes.length > MAX) { result(id, error("FILE_SIZE")); return; }
      // After encoding, every rejection zeroes the bytes before replying FORMAT. Plain text is
      // allowed only as the recovery-key file of at most 16384 bytes; JSON must carry format
      // RESERVE369 and version 1.
      if (!filename.matches("RESERVE369[-A-Za-z0-9.]{1,90}") ||
          (!"application/json".equals(mime) && !"text/plain".equals(mime))) {
        Arrays.fill(bytes, (byte) 0);
        result(id, error("FORMAT")); return;
      }
      if ("text/plain".equals(mime) && (!"RESERVE369-Recovery-Key.txt".equals(filename) || bytes.length > 16384)) {
        Arrays.fill(bytes, (byte) 0);
        result(id, error("FORMAT")); return;
      }
      if ("application/json".equals(mime)) try {
        JSONObject check = new JSONObject(text);
        if (!"RESERVE369".equals(check.optString("format")) || check.optInt("version") != 1) throw new JSONException("format");
      } catch (JSONException e) { Arrays.fill(bytes, (byte) 0); result(id, error("FORMAT")); return; }
      runOnUiThread(() -> {
        // A second export while a picker is open is rejected, and its bytes are zeroed.
        if (picker) { Arrays.fill(bytes, (byte) 0); result(id, error("working")); return; }
        // The bytes stay in exportBytes until onActivityResult writes them under SAVE.
        requestId = id; exportBytes = bytes; picker = true;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType(mime).putExtra(Intent.EXTRA_TITLE, filename);
        try { startActivityForResult(intent, SAVE); } catch (Exception e) { finishRequest(error("STORAGE")); }
      });
    }

    @JavascriptInterface public void chooseFile(String id, String kind) {
      // Only "backup" or "txt" imports; the kind later picks the size limit and whether the file
      // is stashed.
      if (id == null || id.length() > 64 || !("backup".equals(kind) || "txt".equals(kind))) {
        result(id, error("FORMAT")); return;
      }
      runOnUiThread(() -> {
        if (picker) { result(id, error("working")); return; }
        requestId = id; importKind = kind; picker = true;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        try { startActivityForResult(intent, OPEN); } catch (Exception e) { finishRequest(error("STORAGE")); }
      });
    }

    @JavascriptInterface public void chooseCodeScreenshot(String id) {
      if (id == null || !id.matches("[A-Za-z0-9-]{1,64}")) return;
      runOnUiThread(() -> {
        // Also refused while paused, so the picker is only launched from the foreground.
        if (picker || deviceUnlock.isActive() || !resumed) { result(id, error("working")); return; }
        requestId = id; picker = true;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
          .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpeg", "image/webp"})
          .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(intent, PHOTO_OPEN); } catch (Exception e) { finishRequest(error("scanImageError")); }
      });
    }

    @JavascriptInterface public String getPending() {
      try {
        File file = new File(getFilesDir(), "pending-import.json");
        // Returns "" when nothing is stashed or the read fails for any reason, including oversize.
        if (!file.isFile()) return "";
        try (InputStream stream = new FileInputStream(file)) {
          // The stash holds the file text escaped as JSON, where one byte can grow to a six-byte
          // escape, plus its name and the JSON wrapper, so reading allows six times MAX and 2048 bytes.
          return new String(readLimited(stream, 6 * MAX + 2048), StandardCharsets.UTF_8);
        }
      } catch (Exception e) { return ""; }
    }

    /**
     * Deleting an absent file is harmless; the result is ignored.
     */
    @JavascriptInterface public void clearPending() { new File(getFilesDir(), "pending-import.json").delete(); }

    @JavascriptInterface public void copyText(String text) {
      // Texts over 200 characters or null are ignored without a reply.
      if (text == null || text.length() > 200) return;
      runOnUiThread(() -> {
        ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData value = ClipData.newPlainText("RESERVE369", text);
        PersistableBundle extras = new PersistableBundle();
        // Marks the clip sensitive, which lets the system hide its preview.
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        value.getDescription().setExtras(extras);
        clip.setPrimaryClip(value);
        // Clear the clipboard after 30 s if it still holds the copied text.
        main.postDelayed(() -> {
          try {
            ClipData current = clip.getPrimaryClip();
            // Clears only when the clipboard still holds this exact single text, so anything
            // copied since survives. Before API 28 there is no clear call, so an empty clip
            // replaces it.
            if (current == null || current.getItemCount() != 1 || !text.contentEquals(current.getItemAt(0).getText())) return;
            if (Build.VERSION.SDK_INT >= 28) clip.clearPrimaryClip();
            else clip.setPrimaryClip(ClipData.newPlainText("", ""));
          } catch (Exception ignored) {}
        }, 30000);
      });
    }
  }

  /**
   * Removes every child of root, privacy cover included, and shows a fixed restart notice.
   */
  private void showFailure() {
    runOnUiThread(() -> {
      TextView text = new TextView(this);
      text.setText("RESERVE369\nAndroid System WebView needs to restart.\nClose and reopen the app.");
      text.setTextColor(Color.rgb(24, 52, 73));
      text.setBackgroundColor(Color.rgb(234, 243, 250));
      text.setPadding(32, 80, 32, 32);
      root.removeAllViews();
      root.setBackgroundColor(Color.rgb(234, 243, 250));
      root.addView(text);
    });
  }
  @Override protected void onPause() {
    resumed = false;
    pausedAt = System.currentTimeMillis();
    if (privacyCover != null) privacyCover.setVisibility(View.VISIBLE);
    if (web != null) {
      // Not locked while a picker or unlock prompt is open, since those screens themselves pause
      // the activity.
      if (!picker && (deviceUnlock == null || !deviceUnlock.isActive())) lockNative();
    }
    super.onPause();
  }
  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // Relock after two minutes in the background.
    if (pausedAt > 0 && System.currentTimeMillis() - pausedAt >= 120000) {
      deviceUnlock.cancel(null);
      lockNative();
    }
    if (privacyCover != null) privacyCover.setVisibility(View.GONE);
    // Queued replies are posted with the same 50 ms delay used for live ones.
    for (Runnable runnable : afterResume) main.postDelayed(runnable, 50);
    afterResume.clear();
  }
  /**
   * Back is handed to the page as a reserve-native-back event and never finishes the activity by
   * default.
   */
  @Override public void onBackPressed() { if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('reserve-native-back'))", null); }
  @Override protected void onDestroy() {
    destroyed = true;
    if (deviceUnlock != null) deviceUnlock.close();
    try { unregisterReceiver(screenLock); } catch (Exception ignored) {}
    afterResume.clear();
    if (exportBytes != null) Arrays.fill(exportBytes, (byte) 0);
    // io may finish its queued file tasks while accountIO is interrupted. Replies arriving after
    // destroyed is set are dropped by the checks in result().
    io.shutdown();
    accountIO.shutdownNow();
    if (web != null) { web.removeJavascriptInterface("ReserveAndroid"); web.destroy(); web = null; }
    super.onDestroy();
  }
}
