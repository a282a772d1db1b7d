/*
 * Decodes image files into bitmaps turned upright from their EXIF orientation, builds small padded
 * thumbnails, and converts between bitmaps and byte arrays. A thumbnail goes loadThumbnail →
 * decodeFile, which reads the bytes through FileCache and decodes them with BitmapFactory →
 * correctOrientation, which reads the EXIF tag and rotates → scaleToFit. The class keeps no state,
 * and each method works only on its arguments.
 */
package com.belsavik.mobilebenefits.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import com.belsavik.mobilebenefits.support.FileCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class BitmapHelper {

    /**
     * Reads the EXIF orientation. Disk I/O access.
     * @return EXIF orientation
     */
    private static int readExifOrientation(File file) {
        // exif stays null when the file can't be opened or parsed, and that selects the normal
        // orientation below; a readable file with no orientation tag also yields
        // ORIENTATION_NORMAL through the default argument.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } else {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        // Zero degrees returns the same Bitmap instance rather than a copy.
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales a bitmap to fit within desiredWidth and desiredHeight, optionally padding it to exactly that size.
     */
    private static Bitmap scaleToFit(Bitmap bitmap, int desiredWidth, int desiredHeight, boolean pad, boolean filter) {

        // Both ratios are computed and the smaller one is used for both sides, so the whole image
        // fits: 640x480 into 80x80 gives 0.125 and 0.167, uses 0.125, and scales to 80x60.
        float scaleWidth = ((float)desiredWidth) / bitmap.getWidth();
        float scaleHeight = ((float)desiredHeight) / bitmap.getHeight();

        // Scale bitmap to fit within width and height, preserving aspect
        Bitmap scaled = Bitmap.createScaledBitmap(
                bitmap,
                (int) (bitmap.getWidth() * Math.min(scaleWidth, scaleHeight)),
                (int) (bitmap.getHeight() * Math.min(scaleWidth, scaleHeight)),
                filter);

        if (pad) {
            // A new ARGB_8888 bitmap starts fully transparent, so the bands left around the
            // centred image stay transparent; 80x60 is drawn at (0, 10), and integer division puts
            // any odd leftover pixel on the right or bottom.
            Bitmap scaledMaybePadded = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledMaybePadded);
            canvas.drawBitmap(
                    scaled,
                    (desiredWidth - scaled.getWidth()) / 2,
                    (desiredHeight - scaled.getHeight()) / 2,
                    new Paint());
            return scaledMaybePadded;
        } else {
            return scaled;
        }
    }

    private static Bitmap correctOrientation(File file, Bitmap bitmap) {
        final int exifOrientation = BitmapHelper.readExifOrientation(file);

        // Correct bitmap orientation using EXIF data
        Bitmap orientationCorrected;
        // Only the three plain rotations are handled; mirrored, transposed and undefined EXIF
        // values fall to default and the bitmap is returned as decoded.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientationCorrected = rotate(bitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientationCorrected = rotate(bitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientationCorrected = rotate(bitmap, 270);
                break;
            default:
                orientationCorrected = bitmap;
                break;
        }
        return orientationCorrected;
    }

    public static Bitmap decodeFile(File file, BitmapFactory.Options options) {
        byte[] bytes = FileCache.readBytes(file);
        // decodeByteArray returns null for bytes it cannot decode, and then orientation is skipped
        // and null is returned. The EXIF read opens the file again by path, apart from these
        // bytes.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap != null) {
            bitmap = BitmapHelper.correctOrientation(file, bitmap);
        }
        return bitmap;
    }

    public static Bitmap decodeBytes(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static byte[] toJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    public static Bitmap loadThumbnail(File path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder downsamples by 16 on each side, so a 4000x3000 photo decodes at about
        // 250x187, then scales to 80 wide and is centred with transparent bands above and below.
        options.inSampleSize = 16;
        Bitmap bitmap = BitmapHelper.decodeFile(path, options);
        if (bitmap != null) {
            bitmap = BitmapHelper.scaleToFit(bitmap, 80, 80, true, true);
        }
        return bitmap;
    }
}
