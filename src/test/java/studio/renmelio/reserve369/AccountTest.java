/*
 * Drives the bridge's account calls through the PageTest helpers, against an AccountService
 * started fresh and stopped around each test. One test walks the whole sign-in path: start, a code
 * read from printed output, state, license, catalog and logout. Another shows that malformed
 * requests get "unavailable" while service.requests stays at zero. The last checks that the portal
 * opens in the browser and locks the page.
 */
package studio.renmelio.reserve369;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Account requests (job 3), to the account service of stubs/, and the account portal (job 4). */
public class AccountTest extends PageTest {
  /**
   * A long fixed key sent as the bearer. The "short-key" case below shows that a shorter key is
   * refused before anything is sent.
   */
  private static final String BEARER = "AbCdEfGhIjKlMnOpQrStUvWxYz0123456789_-abcde";

  private AccountService service;

  @Before
  public void startService() throws Exception {
    service = new AccountService();
  }

  @After
  public void stopService() {
    service.stop();
  }

  /**
   * call starts the request and reply reads the answer filed under the same id, so each request in
   * a test uses its own id.
   */
  private JSONObject request(String id, String action, String body, String key) throws Exception {
    call("accountRequest", id, action, body, key);
    return reply(id);
  }

  @Test
  public void signInThenState() throws Exception {
    // The one-time code appears only in printed output, so System.out is captured around the start
    // request and restored in finally, even if that request fails.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    String challenge;
    try {
      challenge = request("start", "auth",
          "{\"action\":\"start\",\"email\":\"me@example.com\",\"lang\":\"en\"}", "").getString("challenge");
    } finally {
      System.setOut(out);
    }
    // The code is the six digits after the address and a colon in the captured text.
    Matcher code = Pattern.compile("me@example.com: (\\d{6})").matcher(printed.toString());
    assertTrue(code.find());
    assertTrue(request("code", "auth", new JSONObject().put("challenge", challenge)
        .put("code", code.group(1)).toString(), BEARER).getBoolean("signedIn"));

    JSONObject state = request("state", "state", "", BEARER);
    assertTrue(state.getBoolean("signedIn"));
    assertFalse(state.getBoolean("paid"));
    // Signed in but unpaid, the account is refused a license.
    assertEquals("refused", request("license", "license", "{\"device\":\"d1\"}", BEARER).getString("error"));
    // The catalog needs no key.
    assertEquals("18.90", request("catalog", "catalog", "", "").getJSONObject("prices").getString("ILS"));
    request("logout", "logout", "{}", BEARER);
    // After logout the same bearer no longer counts as signed in.
    assertFalse(request("after", "state", "", BEARER).getBoolean("signedIn"));
  }

  @Test
  public void refusedBeforeAnyRequest() throws Exception {
    // Refused without sending: a "delete" action, a license body with "email" instead of "device",
    // a key that is too short, and a logout with an empty body. The zero request count below
    // proves none of them reached the service.
    assertEquals("unavailable", request("a", "delete", "", BEARER).getString("error"));
    assertEquals("unavailable", request("b", "license", "{\"email\":\"x\"}", BEARER).getString("error"));
    assertEquals("unavailable", request("c", "state", "", "short-key").getString("error"));
    assertEquals("unavailable", request("d", "logout", "", BEARER).getString("error"));
    assertEquals(0, service.requests.get());
  }

  @Test
  public void portalOpensInTheBrowserAndLocks() throws Exception {
    // The arguments are device id, language and currency. The browser intent carries all three,
    // and LOCK is the last script the page ran.
    call("openAccountPortal", "device-0123456789", "he", "ILS");
    idle(Duration.ZERO);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://vendor-portal.example/products/account?product=reserve369"
        + "&device=device-0123456789&lang=he&currency=ILS", browser.getDataString());
    assertEquals(LOCK, shadowOf(web).getLastEvaluatedJavascript());

    // With "GBP" instead of "ILS", no activity starts.
    call("openAccountPortal", "device-0123456789", "he", "GBP");
    idle(Duration.ZERO);
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
