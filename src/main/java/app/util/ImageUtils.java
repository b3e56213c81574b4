package app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The save methods write into DCIM/<folderName> in public storage. Every failure there is printed
 * and ends in a null return, not an exception.
 */
public class ImageUtils {

    /**
     * Load bitmap
     *
     * @param context - to open the uri
     * @param uri     - file:// or content:// type uri
     * @return bitmap (check null)
     * @throws IOException - from file
     */
    public static Bitmap loadBitmap(Context context, Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        sizeOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(input, null, sizeOptions);
        input.close();

        // The bounds-only pass has read the first stream, so a fresh stream is opened for the real
        // decode.
        input = context.getContentResolver().openInputStream(uri);
        Bitmap result = BitmapFactory.decodeStream(input);
        input.close();

        return result;
    }

    /**
     * Load scaled bitmap from uri
     *
     * @param context      - to open the uri
     * @param uri          - file:// or content:// type uri
     * @param originalPath - needed to get exif orientation data
     * @return rotated and scaled down bitmap (check null)
     * @throws IOException - open file input stream
     */
    public static Bitmap loadScaledBitmap(Context context, Uri uri, String originalPath) throws IOException {
        // Both limits are equal, so the check below only compares the longer side of the picture
        // against 1080.
        int targetW = 1080;
        int targetH = 1080;

        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        sizeOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(input, null, sizeOptions);
        input.close();

        int width;
        int height;

        // Width and height are swapped for 90 and 270 so the limits apply to the upright picture.
        // A provider result of -1 matches neither value, so those pictures are treated as
        // unrotated.
        int rotation = getExifRotation(context, uri, originalPath);
        if (rotation == 90 || rotation == 270) {
            width = sizeOptions.outHeight;
            height = sizeOptions.outWidth;
        } else {
            width = sizeOptions.outWidth;
            height = sizeOptions.outHeight;
        }

        input = context.getContentResolver().openInputStream(uri);
        Bitmap result;
        if (width > targetW || height > targetH) {
            float widthRatio = (float) width / targetW;
            float heightRatio = (float) height / targetH;
            // The ratio is truncated toward zero, and the decoder then rounds the sample size down
            // to a power of two. For example, 4000x3000 gives ratios 3.70 and 2.78, so 3 becomes 2
            // and the decode is 2000x1500. A side between 1081 and 2159 gives a factor of 1, so
            // that picture is not reduced.
            int scaleFactor = (int) Math.max(widthRatio, heightRatio);

            BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
            scaledOptions.inSampleSize = scaleFactor;
            result = BitmapFactory.decodeStream(input, null, scaledOptions);
        } else {
            result = BitmapFactory.decodeStream(input);
        }
        input.close();

        // Only positive angles rotate, so 0 and -1 both leave the bitmap as decoded. The filter
        // flag smooths the rotated pixels.
        if (rotation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
        }

        return result;
    }

    /**
     * Save a copy of a selected contact photo to the public DCIM folder
     *
     * @param context - to load the picture
     * @param uri     - saved file uri
     * @return destination uri
     */
    public static Uri saveContactPhoto(Context context, Uri uri) {
        // Any exception from loading or storage ends in a null return.
        try {
            Bitmap bitmap = loadBitmap(context, uri);

            // The millisecond timestamp keeps names apart between calls. Two saves within the same
            // millisecond share one name.
            String fileName = "anargya_contact_" + System.currentTimeMillis() + ".jpg";

            // mkdirs also creates missing parent folders. If it fails, null is returned before
            // anything is written.
            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + AppConstants.folderName);
            boolean dirEx = path.exists();
            if (!dirEx) {
                boolean created = path.mkdirs();
                if (!created) {
                    return null;
                }
            }

            FileOutputStream fos = null;
            // Set only once the picture is fully written.
            boolean written = false;
            try {
                File file = new File(path, fileName);
                String filePath = file.getPath();
                fos = new FileOutputStream(filePath);

                String name = filePath.substring(filePath.lastIndexOf("/") + 1);
                String ext = name.substring(name.lastIndexOf(".") + 1);
                try (FileOutputStream outStream = new FileOutputStream(filePath)) {
                    if (ext.equalsIgnoreCase("png")) {
                        written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    } else if (ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")) {
                        written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The bitmap is not used after the file is written, so its pixel memory is released
            // here.
            bitmap.recycle();

            // A failed write ends in null, like the other failures.
            return written ? Uri.fromFile(new File(path, fileName)) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Save a rotated and scaled down copy of a picture to the public DCIM folder
     *
     * @param context      - to load the picture
     * @param uri          - saved picture uri
     * @param originalPath - original path of the picture
     * @return - reference to the saved picture
     */
    public static Uri saveCroppedImage(Context context, Uri uri, String originalPath) {
        try {
            // The pixels are already rotated upright, so the saved JPEG needs no orientation tag
            // to show correctly.
            Bitmap bitmap = loadScaledBitmap(context, uri, originalPath);

            //Image file
            String fileName = "anargya_crop_" + System.currentTimeMillis() + ".jpg";

            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + AppConstants.folderName);
            boolean dirEx = path.exists();
            if (!dirEx) {
                boolean created = path.mkdirs();
                if (!created) {
                    return null;
                }
            }

            FileOutputStream fos = null;
            // Set only once the picture is fully written.
            boolean written = false;
            try {
                File file = new File(path, fileName);
                String filePath = file.getPath();
                fos = new FileOutputStream(filePath);

                String name = filePath.substring(filePath.lastIndexOf("/") + 1);
                String ext = name.substring(name.lastIndexOf(".") + 1);
                try (FileOutputStream outStream = new FileOutputStream(filePath)) {
                    if (ext.equalsIgnoreCase("png")) {
                        written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    } else if (ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")) {
                        written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            bitmap.recycle();

            return written ? Uri.fromFile(new File(path, fileName)) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get rotation of a picture
     *
     * @param context      - to open file
     * @param uri          - file content uri
     * @param originalPath - file original path
     * @return rotation in degrees from the content provider when no path is given,
     * -1 when the provider does not return exactly one row, 90 or 180 or 270 from exif data, else 0
     */
    public static int getExifRotation(Context context, Uri uri, String originalPath) {
        int result = -1;

        // originalPath must not be null, because equals is called on it outside any try. An empty
        // path selects the provider lookup instead of EXIF.
        if (originalPath.equals("")) {
            try {
                String[] orientationColumn = {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                                MediaStore.Images.Media.ORIENTATION :
                                MediaStore.Images.Media.ORIENTATION
                };
                Cursor cur = context.getContentResolver().query(uri, orientationColumn, null, null, null);
                // The provider gives degrees directly. ContentResolver.query can return null,
                // which throws here and is caught, giving 0.
                if (cur.getCount() != 1) {
                    cur.close();
                    return -1;
                }
                cur.moveToFirst();

                result = cur.getInt(0);

                cur.close();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        } else {
            File file = new File(originalPath);

            try {
                ExifInterface exif = new ExifInterface(file.getPath());
                // A missing tag reads as 1, which means no rotation. Values 6, 3 and 8 map to 90,
                // 180 and 270. Mirrored values fall through to 0.
                result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable file yields 0, not -1, so callers see it as unrotated.
                return 0;
            }

            if (result == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (result == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (result == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        }

        return 0;
    }

    /**
     * Get real file path from gallery/file picker
     *
     * @param context - to open content provider
     * @param uri     - file content uri with no data field
     * @return string file path
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            // A provider that returns no cursor falls back to the path part of the uri.
            if (cursor == null) {
                return uri.getPath();
            } else {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // With an empty cursor, getString throws and the catch returns null. A row with no
                // stored path also yields null.
                cursor.moveToFirst();
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
