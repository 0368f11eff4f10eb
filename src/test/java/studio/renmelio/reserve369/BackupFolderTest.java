/*
 * Exercises BackupFolder through the bridge, using directories under documents.root and tree URIs
 * of DocumentStore.AUTHORITY. choose creates a directory, answers the folder picker with its tree
 * URI and checks the status reply. The tests then write a backup, switch folders, cancel the
 * picker and send refused commands, each of which is answered "FOLDER".
 */
package studio.renmelio.reserve369;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** Choosing a backup folder (job 5) and writing to it (job 6). */
public class BackupFolderTest extends PageTest {
  private static final String BACKUP = "{\"format\":\"RESERVE369\",\"version\":1,\"codes\":[\"123\"]}";

  private String choose(String folder) throws Exception {
    // The directory must exist before picking, because status reads its display name, which the
    // test expects to be the directory name.
    new File(documents.root, folder).mkdir();
    Uri tree = DocumentsContract.buildTreeDocumentUri(DocumentStore.AUTHORITY, folder);
    call("chooseBackupFolder", "c-" + folder);
    // pick answers the waiting picker with this URI and returns the intent that opened it.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick(tree).getAction());
    JSONObject status = reply("c-" + folder);
    assertTrue(status.getBoolean("connected"));
    assertEquals(tree.toString(), status.getString("folder"));
    assertEquals(folder, status.getString("name"));
    return tree.toString();
  }

  @Test
  public void chosenFolderTakesBackups() throws Exception {
    String folder = choose("backups");
    call("folderCommand", "w", "write", folder, BACKUP);
    JSONObject saved = reply("w");
    assertTrue(saved.getBoolean("saved"));
    assertTrue(saved.getString("name").matches("RESERVE369-Backup-\\d{8}-\\d{6}\\.json"));
    // The file holds exactly the JSON text sent, byte for byte.
    assertEquals(BACKUP, Files.readString(new File(documents.root, "backups/" + saved.getString("name")).toPath()));
  }

  @Test
  public void anotherFolderGivesUpTheFirst() throws Exception {
    String first = choose("first");
    choose("second");
    // After the switch, the first tree no longer matches the saved folder, so this write is
    // refused and only one grant is left.
    call("folderCommand", "w", "write", first, BACKUP);
    assertEquals("FOLDER", reply("w").getString("error"));
    assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
  }

  @Test
  public void cancelledPicker() throws Exception {
    call("chooseBackupFolder", "c");
    pick(null);
    assertTrue(reply("c").getBoolean("cancelled"));
    call("folderCommand", "s", "status", "", "");
    assertEquals("{\"connected\":false,\"folder\":\"\",\"name\":\"\"}", reply("s").toString());
  }

  @Test
  public void refusedCommands() throws Exception {
    String folder = choose("backups");
    // Refused in order: a folder string with an extra character, a foreign format, version 2, and
    // a "delete" command. The directory stays empty, so none of them created a file.
    call("folderCommand", "o", "write", folder + "x", BACKUP);
    call("folderCommand", "f", "write", folder, "{\"format\":\"OTHER\",\"version\":1}");
    call("folderCommand", "v", "write", folder, "{\"format\":\"RESERVE369\",\"version\":2}");
    call("folderCommand", "u", "delete", folder, BACKUP);
    for (String id : new String[] {"o", "f", "v", "u"}) {
      assertEquals(id, "FOLDER", reply(id).getString("error"));
    }
    assertEquals(0, new File(documents.root, "backups").list().length);
  }
}
