package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * Stand-in for com.google.android.gms.vision.Frame from Google Play services vision
 * (play-services-vision), which no registry serves. Written from the app's calls
 * (BarcodeScannerFragment builds a frame from NV21 image data and a rotation in quarter turns);
 * the getters are for the BarcodeDetector stand-in.
 */
public class Frame {
    private ByteBuffer imageData;
    private int width;
    private int height;
    private int format;
    private int rotation;

    private Frame() {
    }

    /**
     * The luminance plane: the first width * height bytes of the image data, which lead every
     * YUV layout (NV21 and the like).
     */
    public ByteBuffer getGrayscaleImageData() {
        ByteBuffer data = imageData.duplicate();
        data.rewind();
        data.limit(width * height);
        return data.slice();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    /**
     * Quarter turns clockwise (0 to 3) that bring the image upright.
     */
    public int getRotation() {
        return rotation;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.width = width;
            frame.height = height;
            frame.format = format;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.rotation = rotation;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
