/*
 * Serves JPEG files from a "camera" folder in the app's cache through content URIs of one fixed
 * form, so another app can read or write a photo by URI. Every entry point runs the URI through
 * file(), which rejects anything that does not match. query reports the display name and size, and
 * insert, update and delete always throw.
 */
package nz.seldevan.fieldmaps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class PhotoProvider extends ContentProvider {
  private File file(Uri uri) throws FileNotFoundException {
    if (!"content".equals(uri.getScheme())
        || !"nz.seldevan.fieldmaps.photos".equals(uri.getAuthority())
        || uri.getQuery() != null
        || uri.getPathSegments().size() != 2
        || !"camera".equals(uri.getPathSegments().get(0))) {
      throw new FileNotFoundException("Invalid camera output.");
    }
    String name = uri.getPathSegments().get(1);
    if (!name.matches("[0-9a-f-]{36}\\.jpg")) {
      throw new FileNotFoundException("Invalid camera filename.");
    }
    try {
      TrackStore.id(name.substring(0, 36));
    } catch (IllegalArgumentException error) {
      throw new FileNotFoundException("Invalid camera filename.");
    }
    File directory = new File(getContext().getCacheDir(), "camera");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new FileNotFoundException("Camera storage unavailable.");
    }
    return new File(directory, name);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    int access;
    if ("r".equals(mode)) {
      access = ParcelFileDescriptor.MODE_READ_ONLY;
    } else if ("w".equals(mode) || "wt".equals(mode)) {
      access = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
        | ParcelFileDescriptor.MODE_TRUNCATE;
    } else if ("rw".equals(mode) || "rwt".equals(mode)) {
      access = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
        | (mode.equals("rwt") ? ParcelFileDescriptor.MODE_TRUNCATE : 0);
    } else {
      throw new FileNotFoundException("Unsupported camera file mode.");
    }
    return ParcelFileDescriptor.open(file(uri), access);
  }

  @Override
  public String getType(Uri uri) {
    try {
      file(uri);
      return "image/jpeg";
    } catch (FileNotFoundException error) {
      return null;
    }
  }

  @Override
  public Cursor query(
    Uri uri, String[] projection, String selection, String[] selectionArgs, String order) {
    try {
      File file = file(uri);
      if (projection == null) {
        projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
      }
      MatrixCursor cursor = new MatrixCursor(projection, 1);
      Object[] row = new Object[projection.length];
      for (int index = 0; index < projection.length; index += 1) {
        if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) {
          row[index] = file.getName();
        } else if (OpenableColumns.SIZE.equals(projection[index])) {
          row[index] = file.length();
        }
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException error) {
      return null;
    }
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  /**
   * Nothing to set up here, because the folder is created in file() when first needed.
   */
  @Override public boolean onCreate() { return true; }
}
