package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector from Google Play services
 * vision (play-services-vision), which no registry serves. Written from the app's calls
 * (HomeFragment, BarcodeScannerFragment): Builder(Context).setBarcodeFormats(int).build(),
 * isOperational(), detect(Frame) and release(). The decoding is done by ZXing
 * (com.google.zxing:core) on the luminance plane of the frame, turned upright by the frame
 * rotation; a barcode lying across the frame is found by a second pass a quarter turn further.
 */
public class BarcodeDetector {
    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (formats != Barcode.ALL_FORMATS) {
            List<BarcodeFormat> possibleFormats = new ArrayList<>();
            for (BarcodeFormat zxingFormat : BarcodeFormat.values()) {
                int format = toFormat(zxingFormat);
                if (format != Barcode.ALL_FORMATS && (formats & format) != 0) {
                    possibleFormats.add(zxingFormat);
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        }
        reader.setHints(hints);
    }

    /**
     * The decoder is part of the app, so it is always ready.
     */
    public boolean isOperational() {
        return true;
    }

    /**
     * Returns the barcode found in the frame under key 0, or an empty array.
     */
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        ByteBuffer buffer = frame.getGrayscaleImageData();
        byte[] luminance = new byte[buffer.remaining()];
        buffer.get(luminance);

        int width = frame.getWidth();
        int height = frame.getHeight();
        for (int turn = 0; turn < frame.getRotation(); turn++) {
            luminance = rotateClockwise(luminance, width, height);
            int swap = width;
            width = height;
            height = swap;
        }

        Result result = decode(luminance, width, height);
        if (result == null) {
            result = decode(rotateClockwise(luminance, width, height), height, width);
        }
        if (result != null) {
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            barcode.valueFormat = isProductCode(result.getBarcodeFormat()) ? Barcode.PRODUCT : Barcode.TEXT;
            barcodes.append(0, barcode);
        }
        return barcodes;
    }

    /**
     * The ZXing reader holds no native resources, so there is nothing to free.
     */
    public void release() {
    }

    private Result decode(byte[] luminance, int width, int height) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException notFound) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private static byte[] rotateClockwise(byte[] luminance, int width, int height) {
        byte[] rotated = new byte[luminance.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + (height - 1 - y)] = luminance[y * width + x];
            }
        }
        return rotated;
    }

    private static boolean isProductCode(BarcodeFormat format) {
        return format == BarcodeFormat.UPC_A || format == BarcodeFormat.UPC_E
                || format == BarcodeFormat.EAN_13 || format == BarcodeFormat.EAN_8;
    }

    private static int toFormat(BarcodeFormat format) {
        switch (format) {
            case CODE_128: return Barcode.CODE_128;
            case EAN_13: return Barcode.EAN_13;
            case ITF: return Barcode.ITF;
            case UPC_A: return Barcode.UPC_A;
            case UPC_E: return Barcode.UPC_E;
            default: return Barcode.ALL_FORMATS;
        }
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
