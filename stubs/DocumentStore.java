/*
 * Stand-in for the system's document storage behind the pickers (stubs/): documents are files in a
 * temporary folder, a document id is a path under it. The tests register it with
 * Robolectric.setupContentProvider under AUTHORITY.
 */
package studio.renmelio.reserve369;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public final class DocumentStore extends ContentProvider {
  static final String AUTHORITY = "studio.renmelio.reserve369.documents";

  File root;

  @Override
  public boolean onCreate() {
    try {
      root = Files.createTempDirectory("documents").toFile();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return true;
  }

  File file(Uri uri) {
    return new File(root, DocumentsContract.getDocumentId(uri));
  }

  /** Only the display name is known; other columns come back null. */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    File file = file(uri);
    if (!file.exists()) {
      return null;
    }
    MatrixCursor cursor = new MatrixCursor(projection);
    Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      row[i] = Document.COLUMN_DISPLAY_NAME.equals(projection[i]) ? file.getName() : null;
    }
    cursor.addRow(row);
    return cursor;
  }

  /** DocumentsContract.createDocument arrives here; the new document lies under the same tree. */
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!"android:createDocument".equals(method)) {
      return null;
    }
    Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
    String id = DocumentsContract.getDocumentId(parent) + "/"
        + extras.getString(Document.COLUMN_DISPLAY_NAME);
    try {
      if (!new File(root, id).createNewFile()) {
        throw new IllegalStateException("exists: " + id);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    Bundle out = new Bundle();
    out.putParcelable(DocumentsContract.EXTRA_URI,
        DocumentsContract.buildDocumentUriUsingTree(parent, id));
    return out;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String getType(Uri uri) {
    // Always null in this stub, where a system documents provider reports the document's MIME
    // type.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
