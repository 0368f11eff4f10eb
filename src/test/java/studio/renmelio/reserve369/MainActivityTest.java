/*
 * Tests MainActivity's WebView shell under Robolectric. The page loads from the appassets host
 * with the ReserveAndroid bridge, and the WebViewClient serves only packaged files, with strict
 * headers. Bridge calls set the theme, finish the activity, open settings and copy text. The
 * lifecycle tests show that pause covers the page, runs LOCK and holds replies until resume.
 * Resume after two minutes locks again, an open picker stops the lock, and destroy removes the
 * bridge.
 */
package studio.renmelio.reserve369;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;

public class MainActivityTest extends PageTest {
  private static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";

  /**
   * The proxy answers getUrl with the parsed URL and every other call with the method string,
   * which suits getMethod. A call expecting any other type would fail with ClassCastException.
   */
  private WebResourceRequest request(String url, String method) {
    return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (proxy, called, args) -> "getUrl".equals(called.getName()) ? Uri.parse(url) : method);
  }

  private WebResourceResponse serve(String url, String method) {
    // Calls shouldInterceptRequest directly, as the WebView would for each resource.
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, method));
  }

  @Test
  public void opensThePageWithTheBridge() {
    assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    assertNotNull(shadowOf(web).getJavascriptInterface("ReserveAndroid"));
    assertTrue(web.getSettings().getJavaScriptEnabled());
  }

  @Test
  public void servesPackagedFilesWithTheirHeaders() throws Exception {
    WebResourceResponse page = serve(PAGE, "GET");
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
    assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
    // Only the start of the policy is checked, so later directives can change without breaking
    // this test.
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
    assertEquals("<!DOCTYPE html>",
        new BufferedReader(new InputStreamReader(page.getData())).readLine());
    assertEquals("text/javascript",
        serve("https://appassets.androidplatform.net/assets/app.js", "GET").getMimeType());
  }

  @Test
  public void refusesWhatIsNotPackaged() {
    // An unpackaged file under /assets/ gives 404. The URLs below give 403: another host, an
    // explicit port, user info, plain http, an unlisted file, and a path outside /assets/.
    assertEquals(404, serve("https://appassets.androidplatform.net/assets/style.css", "GET").getStatusCode());
    for (String url : new String[] {"https://example.com/assets/index.html",
        "https://appassets.androidplatform.net:443/assets/index.html",
        "https://user@appassets.androidplatform.net/assets/index.html",
        "http://appassets.androidplatform.net/assets/index.html",
        "https://appassets.androidplatform.net/assets/secret.txt",
        "https://appassets.androidplatform.net/index.html"}) {
      assertEquals(url, 403, serve(url, "GET").getStatusCode());
    }
    // A POST to the page is refused even though the URL is allowed.
    assertEquals(403, serve(PAGE, "POST").getStatusCode());
    WebViewClient client = shadowOf(web).getWebViewClient();
    // true keeps the WebView from navigating to another site, while the page's own URL may still
    // load.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/", "GET")));
    assertFalse(client.shouldOverrideUrlLoading(web, request(PAGE, "GET")));
  }

  @Test
  public void themeSetsTheColours() throws Exception {
    // "dark" and "blue" both give the dark status bar colour; only "light" gives the light one.
    call("setTheme", "dark");
    idle(Duration.ZERO);
    assertEquals(Color.rgb(9, 19, 33), activity.getWindow().getStatusBarColor());
    call("setTheme", "blue");
    idle(Duration.ZERO);
    assertEquals(Color.rgb(9, 19, 33), activity.getWindow().getStatusBarColor());
    call("setTheme", "light");
    idle(Duration.ZERO);
    assertEquals(Color.rgb(234, 243, 250), activity.getWindow().getStatusBarColor());
  }

  @Test
  public void closeAppFinishes() throws Exception {
    call("closeApp");
    idle(Duration.ZERO);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void securitySettingsLockThePage() throws Exception {
    call("openSecuritySettings");
    idle(Duration.ZERO);
    assertEquals(Settings.ACTION_SECURITY_SETTINGS,
        shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals(LOCK, shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void copiedTextIsSensitiveAndClearedLater() throws Exception {
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // The clip is marked sensitive and is gone once 30 seconds of looper time have passed.
    call("copyText", "123456");
    idle(Duration.ZERO);
    ClipData clip = clipboard.getPrimaryClip();
    assertEquals("123456", clip.getItemAt(0).getText().toString());
    assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
    idle(Duration.ofSeconds(30));
    assertFalse(clipboard.hasPrimaryClip());

    call("copyText", "654321");
    idle(Duration.ZERO);
    // When something else has replaced the clip meanwhile, the timer leaves it alone.
    clipboard.setPrimaryClip(ClipData.newPlainText("other", "other"));
    idle(Duration.ofSeconds(30));
    assertEquals("other", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    // 201 characters are not copied, so the clipboard still holds "other".
    call("copyText", "x".repeat(201));
    idle(Duration.ZERO);
    assertEquals("other", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void pauseCoversAndLocksAndHoldsReplies() throws Exception {
    // The cover is the root's second child, so changing the layout order breaks this lookup.
    View cover = root.getChildAt(1);
    controller.pause();
    assertEquals(View.VISIBLE, cover.getVisibility());
    assertEquals(LOCK, shadowOf(web).getLastEvaluatedJavascript());
    // Status requested while paused: after the wait, LOCK is still the last script, so no reply
    // reached the page. It arrives after resume.
    call("folderCommand", "held", "status", "", "");
    Thread.sleep(200);
    idle(Duration.ofSeconds(1));
    assertEquals(LOCK, shadowOf(web).getLastEvaluatedJavascript());
    controller.resume();
    assertEquals(View.GONE, cover.getVisibility());
    assertFalse(reply("held").getBoolean("connected"));
  }

  @Test
  public void resumeAfterTwoMinutesLocksAgain() throws Exception {
    controller.pause();
    // An empty script marks the last evaluated one, so a LOCK run later can be seen. Resuming
    // right after a pause leaves it empty.
    web.evaluateJavascript("", null);
    controller.resume();
    assertEquals("", shadowOf(web).getLastEvaluatedJavascript());
    controller.pause();
    Field pausedAt = MainActivity.class.getDeclaredField("pausedAt");
    pausedAt.setAccessible(true);
    // Moving the private pausedAt 120,000 ms back, exactly two minutes, makes resume lock again.
    // The field name must match MainActivity.
    pausedAt.setLong(activity, System.currentTimeMillis() - 120_000);
    web.evaluateJavascript("", null);
    controller.resume();
    assertEquals(LOCK, shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void noLockWhilePickerIsOpen() throws Exception {
    // With a file picker started, pause runs no LOCK.
    call("chooseFile", "p1", "backup");
    idle(Duration.ZERO);
    web.evaluateJavascript("", null);
    controller.pause();
    assertEquals("", shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void backScreenOffAndDestroy() {
    // Back is handed to the page as an event instead of closing the activity.
    activity.onBackPressed();
    assertEquals("window.dispatchEvent(new Event('reserve-native-back'))",
        shadowOf(web).getLastEvaluatedJavascript());
    // A screen-off broadcast locks the page.
    activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    idle(Duration.ZERO);
    assertEquals(LOCK, shadowOf(web).getLastEvaluatedJavascript());
    // After destroy, the bridge is no longer attached to the WebView.
    controller.pause().stop().destroy();
    assertNull(shadowOf(web).getJavascriptInterface("ReserveAndroid"));
  }
}
