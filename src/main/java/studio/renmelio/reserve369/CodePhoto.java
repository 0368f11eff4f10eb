/*
 * Turns an image picked through a content URI into a PNG data URL, stored in a JSON object under
 * the key image. read opens the URI three times: first for the dimensions only, then to decode a
 * downsampled bitmap, then for the EXIF orientation. It then rotates or mirrors and shrinks the
 * bitmap, encodes it as base64 PNG, and recycles each intermediate bitmap on both success and
 * failure.
 */
package studio.renmelio.reserve369;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;

final class CodePhoto {
    private CodePhoto() {}

    static JSONObject read(Context context, Uri uri) throws Exception {
        // Only content scheme URIs are accepted; other schemes throw before anything is opened.
        if (uri == null || !"content".equals(uri.getScheme())) throw new IOException();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // A stream that is not a decodable image leaves the bounds below 1 and is rejected here,
        // as is any source above 120 million pixels.
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * bounds.outHeight > 120_000_000L) throw new IOException();
        // Downsample by powers of two until the decoded image fits the pixel budget
        bounds.inSampleSize = 1;
        // inSampleSize doubles until the sampled image is at most 16 million pixels. For example,
        // 8000 by 6000 is 48 million at 1 and 12 million at 2, so the decoder keeps every second
        // pixel in each direction.
        while ((long) bounds.outWidth * bounds.outHeight / (bounds.inSampleSize * bounds.inSampleSize) > 16_000_000L) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(input, null, bounds);
        }
        if (decoded == null) throw new IOException();
        Bitmap oriented;
        try {
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                // A missing or unreadable EXIF block falls back to normal orientation instead of
                // failing the whole read.
                orientation = new ExifInterface(input).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException ignored) {}
            // Apply the EXIF orientation, then scale down to the size limits
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                // Transpose and transverse are a quarter turn combined with a mirror; postScale
                // applies the mirror after the rotation.
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
            }
            // The factor meets both the 3600-pixel long-side limit and the 9 million pixel area
            // limit and never enlarges. For 4000 by 3000, the side limit gives 0.9 and the area
            // limit about 0.866, so the result is about 3464 by 2598. Rotation changes neither
            // quantity, so the decoded size is used.
            float resize = Math.min(1, Math.min(3600f / Math.max(decoded.getWidth(), decoded.getHeight()),
                    (float) Math.sqrt(9_000_000d / ((long) decoded.getWidth() * decoded.getHeight()))));
            if (resize < 1) matrix.postScale(resize, resize);
            // When no rotation, mirror or shrink is needed, the decoded bitmap is reused as is,
            // and the check below keeps it from being recycled while still in use.
            oriented = matrix.isIdentity() ? decoded : Bitmap.createBitmap(
                    decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            if (oriented != decoded) decoded.recycle();
        } catch (Throwable e) {
            decoded.recycle();
            throw e;
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // A failed encode, or a PNG larger than 6,291,456 bytes, throws; the finally block
            // still recycles the bitmap.
            if (!oriented.compress(Bitmap.CompressFormat.PNG, 100, output) || output.size() > 6_291_456) throw new IOException();
            byte[] bytes = output.toByteArray();
            try {
                return new JSONObject().put("image", "data:image/png;base64,"
                        + Base64.encodeToString(bytes, Base64.NO_WRAP));
            } finally {
                // The raw PNG bytes are zeroed once the data URL string exists, whether or not
                // building the JSON succeeded.
                Arrays.fill(bytes, (byte) 0);
                output.reset();
            }
        } finally {
            oriented.recycle();
        }
    }
}
