package studio.renmelio.reserve369;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android does and speaks to it as the page does: through ReserveAndroid,
 * reading the replies that reach window.reserveNativeChunk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageTest.Scripts.class)
public abstract class PageTest {
  static final String LOCK = "window.reserveNativeLock&&window.reserveNativeLock()";

  ActivityController<MainActivity> controller;
  MainActivity activity;
  ViewGroup root;
  WebView web;
  DocumentStore documents;

  @Before
  public void open() {
    Scripts.run.clear();
    documents = Robolectric.setupContentProvider(DocumentStore.class, DocumentStore.AUTHORITY);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) root.getChildAt(0);
  }

  Object call(String name, Object... args) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("ReserveAndroid");
    for (Method method : bridge.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * Lets the worker threads and the main looper run until the page has the last piece of the reply
   * to id, and joins its pieces as app.js does.
   */
  JSONObject reply(String id) throws Exception {
    String start = "window.reserveNativeChunk&&window.reserveNativeChunk(" + JSONObject.quote(id) + ",";
    for (int i = 0; i < 1000; i++) {
      idle(Duration.ofMillis(50));
      StringBuilder text = new StringBuilder();
      for (String script : Scripts.run) {
        if (script.startsWith(start)) {
          String args = script.substring(script.indexOf('(') + 1, script.length() - 2);
          JSONArray piece = new JSONArray("[" + args + "]");
          text.append(piece.getString(1));
          if (piece.getBoolean(2)) {
            return new JSONObject(text.toString());
          }
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no reply to " + id);
  }

  /** Keeps every script the activity runs in the page, where Robolectric keeps only the last. */
  @Implements(WebView.class)
  public static class Scripts extends ShadowWebView {
    static final List<String> run = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      run.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** Answers the picker the bridge opened with uri, or cancels it when uri is null. */
  Intent pick(Uri uri) {
    idle(Duration.ZERO);
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(started.intent,
        uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        uri == null ? null : new Intent().setData(uri));
    return started.intent;
  }

  static void idle(Duration time) {
    shadowOf(Looper.getMainLooper()).idleFor(time);
  }

  /** A document of the storage stand-in, with the given bytes. */
  Uri document(String name, byte[] bytes) throws Exception {
    Files.write(new File(documents.root, name).toPath(), bytes);
    return DocumentsContract.buildDocumentUri(DocumentStore.AUTHORITY, name);
  }
}
