/*
 * Inserts a MediaStore image row carrying the title, display name, description and JPEG type, then
 * streams the compressed bitmap into that row. A failure at any step after the insert removes the
 * row again, so the gallery keeps no empty entry.
 */
package org.velritor.lime;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;

/*
 Writes bitmaps into the device's picture gallery (MediaStore's external images).
*/
class CapturePhotoUtils {

  /**
   * Returns true once the bitmap is written as a JPEG under szTitle and szDesc. A null bitmap, a
   * failed insert or a failed write gives false, and a row inserted for a failed write is deleted.
   */
  public static boolean saveImageToGallery(ContentResolver cr, Bitmap bmp, String szTitle, String szDesc)
  {
        if (bmp == null) { return false; }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, szTitle);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, szTitle);
        values.put(MediaStore.Images.Media.DESCRIPTION, szDesc);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        Uri uri = null;
        try {
            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) { return false; }

            OutputStream os = cr.openOutputStream(uri);
            try {
                // Quality 90 of 100. If compress returns false, the stream is still closed and
                // control falls through to the delete below.
                if (bmp.compress(Bitmap.CompressFormat.JPEG, 90, os)) { return true; }
            } finally {
                os.close();
            }
        } catch (Exception e) {
            Log.e("trace", "saveImageToGallery " + e);
        }

        // Reached after a false compress or a caught exception. uri is null only when insert
        // itself threw, and then there is no row to delete.
        if (uri != null) { cr.delete(uri, null, null); }
        return false;
  }
}
