/*
 * Keeps one persisted Storage Access Framework tree grant, remembered as a URI string in the
 * private prefs "backup-folder", and writes backup JSON files into that tree. connect stores the
 * grant once the folder picker returns. command then either reports status or writes a file, and
 * both first check through folder() that the saved tree still holds read and write permission. A
 * write must name exactly the tree that status reports. Its JSON must also declare format
 * RESERVE369 and version 1.
 */
package studio.renmelio.reserve369;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The backup folder the user picked. Any command that fails its checks throws, and the bridge
 * answers FOLDER.
 */
final class BackupFolder {
  /**
   * Read and write are taken and released together, and folder() needs both before it counts the
   * folder as connected.
   */
  private static final int ACCESS =
      Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

  private final ContentResolver resolver;
  private final SharedPreferences prefs;

  BackupFolder(Context context) {
    resolver = context.getContentResolver();
    prefs = context.getSharedPreferences("backup-folder", Context.MODE_PRIVATE);
  }

  /**
   * Keeps access to the picked tree across restarts and gives up the previous folder's.
   */
  void connect(Intent intent) throws Exception {
    Uri tree = intent.getData();
    // A missing or non-content URI throws before any permission is taken or any pref is changed.
    if (tree == null || !"content".equals(tree.getScheme())) {
      throw new IOException();
    }
    // The new grant is taken before the old one is released and the pref replaced, so if taking it
    // throws, the previous folder stays connected.
    resolver.takePersistableUriPermission(tree, ACCESS);
    String previous = prefs.getString("folder", "");
    // Picking the same folder again skips the release, which would otherwise drop the grant just
    // taken for that URI. A SecurityException while releasing is ignored so the new folder is
    // still saved. BackupFolderTest's anotherFolderGivesUpTheFirst ends with exactly one persisted
    // grant.
    if (!previous.isEmpty() && !previous.equals(tree.toString())) {
      try {
        resolver.releasePersistableUriPermission(Uri.parse(previous), ACCESS);
      } catch (SecurityException ignored) {
      }
    }
    // apply() writes to disk later, but the in-memory prefs already hold the new value for the
    // next folder() call.
    prefs.edit().putString("folder", tree.toString()).apply();
  }

  /**
   * The remembered folder, or null once its read and write permission is no longer held.
   */
  private Uri folder() {
    // An empty saved string matches no grant, so before any folder is chosen this returns null.
    String saved = prefs.getString("folder", "");
    for (UriPermission permission : resolver.getPersistedUriPermissions()) {
      if (permission.getUri().toString().equals(saved)
          && permission.isReadPermission() && permission.isWritePermission()) {
        return permission.getUri();
      }
    }
    return null;
  }

  JSONObject command(String command, String folder, String json) throws Exception {
    Uri tree = folder();
    if ("status".equals(command)) {
      return new JSONObject()
          .put("connected", tree != null)
          .put("folder", tree == null ? "" : tree.toString())
          .put("name", tree == null ? "" : name(tree));
    }
    // Any command other than "status" or "write" throws here. The caller's folder string must
    // equal the current tree exactly, so a write aimed at a folder that has since been replaced is
    // refused.
    if (!"write".equals(command) || tree == null || !tree.toString().equals(folder)) {
      throw new IOException();
    }
    JSONObject backup = new JSONObject(json);
    // Missing keys give "" and 0 here rather than a JSONException, so they fail this check.
    // Malformed JSON throws earlier, in the constructor.
    if (!"RESERVE369".equals(backup.optString("format")) || backup.optInt("version") != 1) {
      throw new IOException();
    }
    // The name uses local time to the second, with eight date digits, a dash and six time digits;
    // Locale.US keeps them ASCII. Two writes in the same second request the same name.
    String name = "RESERVE369-Backup-"
        + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".json";
    // Files go into the tree's root document, built from the tree's own document id.
    Uri file = DocumentsContract.createDocument(resolver, root(tree), "application/json", name);
    if (file == null) {
      throw new IOException();
    }
    // "wt" truncates, in case the provider handed back an existing document.
    try (OutputStream output = resolver.openOutputStream(file, "wt")) {
      if (output == null) {
        throw new IOException();
      }
      output.write(json.getBytes(StandardCharsets.UTF_8));
    }
    return new JSONObject().put("saved", true).put("name", name);
  }

  private static Uri root(Uri tree) {
    return DocumentsContract.buildDocumentUriUsingTree(tree,
        DocumentsContract.getTreeDocumentId(tree));
  }

  private String name(Uri tree) {
    try (Cursor cursor = resolver.query(root(tree),
        new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
      // Returns an empty string when the provider gives no cursor, no row or a null name.
      return cursor != null && cursor.moveToFirst() && cursor.getString(0) != null
          ? cursor.getString(0) : "";
    }
  }
}
