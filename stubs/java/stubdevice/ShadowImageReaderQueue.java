package stubdevice;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native side of android.media.ImageReader, which Robolectric lacks for camera
 * output: the buffer queue behind the reader's Surface. A camera capture ({@link ShadowCameraLens})
 * puts what the lens sees into it as one image in the reader's format (JPEG as is, YUV_420_888 as
 * three planes) and wakes the reader's listener, as the device does. ImageReader's own Java code
 * (acquiring, planes, closing) runs unchanged. Use with {@link SurfaceImage} in @Config(shadows=...).
 */
@Implements(ImageReader.class)
public class ShadowImageReaderQueue {
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final Map<Surface, ImageReader> READERS = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader reader;
    private final ArrayDeque<Frame> queue = new ArrayDeque<>();
    private Surface surface;

    /** The reader whose queue is behind the surface, or null (e.g. a preview surface). */
    static ShadowImageReaderQueue of(Surface surface) {
        ImageReader reader = READERS.get(surface);
        return reader == null ? null : Shadow.extract(reader);
    }

    @Implementation
    protected synchronized Surface nativeGetSurface() {
        if (surface == null) {
            surface = new Surface();
            READERS.put(surface, reader);
        }
        return surface;
    }

    @Implementation
    protected synchronized int nativeImageSetup(Image image) {
        Frame frame = queue.poll();
        if (frame == null) {
            return ACQUIRE_NO_BUFS;
        }
        ((SurfaceImage) Shadow.extract(image)).frame = frame;
        return ACQUIRE_SUCCESS;
    }

    @Implementation
    protected synchronized void nativeClose() {
        queue.clear();
    }

    /**
     * Queues one image of the scene (an upright JPEG) as the sensor reads it, turned by its
     * orientation in degrees, and tells the reader's listener.
     */
    void expose(byte[] sceneJpeg, int sensorOrientation) {
        Frame frame = new Frame(reader.getWidth(), reader.getHeight(), reader.getImageFormat(), sensorImage(sceneJpeg, sensorOrientation));
        synchronized (this) {
            // A full queue drops its oldest image, as a camera stream does.
            if (queue.size() >= reader.getMaxImages()) {
                queue.poll();
            }
            queue.add(frame);
        }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(reader)));
    }

    /** The upright scene turned counterclockwise by the sensor orientation (0, 90, 180 or 270). */
    private static BufferedImage sensorImage(byte[] sceneJpeg, int sensorOrientation) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(sceneJpeg));
            for (int turn = 0; turn < sensorOrientation / 90; turn++) {
                BufferedImage turned = new BufferedImage(image.getHeight(), image.getWidth(), BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        turned.setRGB(y, image.getWidth() - 1 - x, image.getRGB(x, y));
                    }
                }
                image = turned;
            }
            return image;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One buffer of the queue: its planes with their row and pixel strides. */
    static final class Frame {
        final int width, height, format;
        final ByteBuffer[] planes;
        final int[] rowStrides, pixelStrides;

        Frame(int width, int height, int format, BufferedImage sensor) {
            this.width = width;
            this.height = height;
            this.format = format;
            BufferedImage scene = scaled(sensor, width, height);
            if (format == ImageFormat.JPEG) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                try {
                    ImageIO.write(scene, "jpg", jpeg);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                planes = new ByteBuffer[]{ByteBuffer.wrap(jpeg.toByteArray())};
                rowStrides = new int[]{0};
                pixelStrides = new int[]{0};
            } else if (format == ImageFormat.YUV_420_888) {
                // Planar BT.601 YUV: Y full size, U and V halved.
                byte[] y = new byte[width * height];
                byte[] u = new byte[(width / 2) * (height / 2)];
                byte[] v = new byte[u.length];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int rgb = scene.getRGB(col, row);
                        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                        y[row * width + col] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                        if (row % 2 == 0 && col % 2 == 0 && row / 2 < height / 2 && col / 2 < width / 2) {
                            int i = (row / 2) * (width / 2) + col / 2;
                            u[i] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                            v[i] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                        }
                    }
                }
                planes = new ByteBuffer[]{ByteBuffer.wrap(y), ByteBuffer.wrap(u), ByteBuffer.wrap(v)};
                rowStrides = new int[]{width, width / 2, width / 2};
                pixelStrides = new int[]{1, 1, 1};
            } else {
                throw new UnsupportedOperationException("Image format " + format);
            }
        }

        private static BufferedImage scaled(BufferedImage image, int width, int height) {
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(image, 0, 0, width, height, null);
            g.dispose();
            return scaled;
        }
    }

    /** The image handed out by acquire: reads its size, format and planes from its buffer. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class SurfaceImage {
        @RealObject
        private Object image;
        Frame frame;

        @Implementation
        protected synchronized Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) {
            try {
                Class<?> imageClass = Class.forName("android.media.ImageReader$SurfaceImage");
                Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
                Object planes = Array.newInstance(planeClass, frame.planes.length);
                for (int i = 0; i < frame.planes.length; i++) {
                    Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
                            ClassParameter.from(imageClass, image),
                            ClassParameter.from(int.class, frame.rowStrides[i]),
                            ClassParameter.from(int.class, frame.pixelStrides[i]),
                            ClassParameter.from(ByteBuffer.class, frame.planes[i].duplicate())));
                }
                return planes;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected synchronized int nativeGetWidth() {
            return frame.width;
        }

        @Implementation
        protected synchronized int nativeGetHeight() {
            return frame.height;
        }

        @Implementation
        protected synchronized int nativeGetFormat(int readerFormat) {
            return frame.format;
        }
    }
}
