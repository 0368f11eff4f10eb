package studio.renmelio.reserve369;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app as Android does, under Robolectric, and prints what its WebView
 * loaded and how the activity serves that page. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    String url = shadowOf(web).getLastLoadedUrl();
    WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
    System.out.println("loaded: " + url);
    System.out.println("served: " + page.getStatusCode() + " " + page.getMimeType());
    System.out.println(new BufferedReader(new InputStreamReader(page.getData())).readLine());
  }
}
