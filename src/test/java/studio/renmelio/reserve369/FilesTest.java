/*
 * Tests export, import and code screenshots. Each starts with a bridge call, is answered through
 * pick with a document under documents.root, and is read back with reply. Export checks the name
 * and type pairing, the backup format, a size cap and one export at a time. Import checks format
 * and size, and keeps a picked backup for getPending until clearPending. Screenshots come back as
 * PNG data URLs.
 */
package studio.renmelio.reserve369;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Export (job 12), import (job 13) and code screenshots (job 14), through the pickers. */
public class FilesTest extends PageTest {
  /**
   * The non-ASCII character makes the byte comparison depend on UTF-8 encoding.
   */
  private static final String BACKUP = "{\"format\":\"RESERVE369\",\"version\":1,\"vault\":\"ü\"}";

  @Test
  public void exportWritesThePickedDocument() throws Exception {
    // The target already holds longer text, so the exact byte match below proves the old content
    // was truncated, not just partly overwritten.
    Uri target = document("out.json", "old text that is longer than nothing at all".getBytes());
    call("beginExport", "e1", "RESERVE369-Backup.json", "application/json", BACKUP);
    Intent picker = pick(target);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("RESERVE369-Backup.json", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertTrue(reply("e1").getBoolean("saved"));
    assertArrayEquals(BACKUP.getBytes(StandardCharsets.UTF_8),
        Files.readAllBytes(new File(documents.root, "out.json").toPath()));

    // A recovery key exported as text/plain is accepted, and the picker intent carries that type.
    call("beginExport", "e2", "RESERVE369-Recovery-Key.txt", "text/plain", "KEY");
    assertEquals("text/plain", pick(document("key.txt", new byte[0])).getType());
    assertTrue(reply("e2").getBoolean("saved"));
    assertEquals("KEY", Files.readString(new File(documents.root, "key.txt").toPath()));
  }

  @Test
  public void exportChecks() throws Exception {
    // Answered FORMAT: a name without the expected prefix, a JSON name with text/html, another
    // .txt name, and a foreign format. The euro line is 3,145,728 characters of 3 UTF-8 bytes
    // each, 9,437,184 bytes, and is answered FILE_SIZE.
    call("beginExport", "n", "backup.json", "application/json", BACKUP);
    call("beginExport", "t", "RESERVE369-Backup.json", "text/html", BACKUP);
    call("beginExport", "k", "RESERVE369-Other.txt", "text/plain", "KEY");
    call("beginExport", "f", "RESERVE369-Backup.json", "application/json", "{\"format\":\"X\",\"version\":1}");
    call("beginExport", "s", "RESERVE369-Backup.json", "application/json", "€".repeat(3 * 1024 * 1024));
    for (String id : new String[] {"n", "t", "k", "f"}) {
      assertEquals(id, "FORMAT", reply(id).getString("error"));
    }
    assertEquals("FILE_SIZE", reply("s").getString("error"));
    // "a" is still waiting for its picker, so "b" is answered "working".
    call("beginExport", "a", "RESERVE369-Backup.json", "application/json", BACKUP);
    call("beginExport", "b", "RESERVE369-Backup.json", "application/json", BACKUP);
    assertEquals("working", reply("b").getString("error"));
  }

  @Test
  public void importStashesABackup() throws Exception {
    call("chooseFile", "i1", "backup");
    Intent picker = pick(document("mine.json", BACKUP.getBytes(StandardCharsets.UTF_8)));
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    JSONObject reply = reply("i1");
    assertEquals("mine.json", reply.getString("name"));
    assertEquals(BACKUP, reply.getString("text"));
    // getPending returns the kept backup as JSON text; after clearPending it returns an empty
    // string.
    assertEquals(BACKUP, new JSONObject((String) call("getPending")).getString("text"));
    call("clearPending");
    assertEquals("", call("getPending"));

    // Escaping doubles each backslash in the stash, past the bytes of the file itself.
    String big = BACKUP.replace("ü", "\\\\".repeat(3 * 1024 * 1024));
    // The replacement is 6,291,456 backslashes, 6 MiB of file bytes. Neither the reply nor
    // getPending is cut short when escaping doubles them.
    call("chooseFile", "i2", "backup");
    pick(document("big.json", big.getBytes(StandardCharsets.UTF_8)));
    assertEquals(big, reply("i2").getString("text"));
    assertEquals(big, new JSONObject((String) call("getPending")).getString("text"));
  }

  @Test
  public void importChecks() throws Exception {
    call("chooseFile", "t", "txt");
    // The txt kind returns its text but keeps nothing for getPending.
    pick(document("codes.txt", "111 222".getBytes()));
    assertEquals("111 222", reply("t").getString("text"));
    assertEquals("", call("getPending"));

    call("chooseFile", "f", "backup");
    pick(document("other.json", "{\"format\":\"OTHER\",\"version\":1}".getBytes()));
    assertEquals("FORMAT", reply("f").getString("error"));

    call("chooseFile", "s", "txt");
    // A 150,001-byte txt is refused, while the 6 MiB backup above was accepted, so the cap depends
    // on the kind.
    pick(document("big.txt", new byte[150001]));
    assertEquals("FILE_SIZE", reply("s").getString("error"));

    call("chooseFile", "c", "backup");
    // Cancelling keeps nothing.
    pick(null);
    assertTrue(reply("c").getBoolean("cancelled"));
    assertEquals("", call("getPending"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void screenshotComesBackAsPng() throws Exception {
    // The 40 by 30 image is one solid colour, so any decoded pixel, here (20, 15), must match
    // exactly after the round trip.
    Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    image.eraseColor(Color.rgb(200, 30, 60));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    image.compress(Bitmap.CompressFormat.PNG, 100, png);
    call("chooseCodeScreenshot", "p1");
    pick(document("shot.png", png.toByteArray()));
    String url = reply("p1").getString("image");
    assertTrue(url.startsWith("data:image/png;base64,"));
    // 22 is the length of the "data:image/png;base64," prefix.
    byte[] bytes = Base64.decode(url.substring(22), Base64.DEFAULT);
    Bitmap back = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    assertEquals(40, back.getWidth());
    assertEquals(30, back.getHeight());
    assertEquals(Color.rgb(200, 30, 60), back.getPixel(20, 15));

    call("chooseCodeScreenshot", "p2");
    // The content decides, not the name: bytes that do not decode as an image give scanImageError
    // even in a .png file.
    pick(document("notes.png", "not an image".getBytes()));
    assertEquals("scanImageError", reply("p2").getString("error"));
  }
}
