package stubdevice;

import android.app.ActivityThread;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera behind a camera2 capture session, which Robolectric only opens and
 * configures (its session ignores requests). Here every request is exposed: each target that is
 * an ImageReader ({@link ShadowImageReaderQueue}) receives what the lens sees, and the request's
 * callback gets onCaptureCompleted on the request's handler. A repeating request keeps exposing
 * frames (about 20 a second) until it is replaced, stopped or the session closes. What the lens
 * sees is {@link #scene}: an upright JPEG image, set by the test like pointing the phone at
 * something; the sensor reads it turned by the camera's SENSOR_ORIENTATION, as a phone's does.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCameraLens {
    private static final long FRAME_MILLIS = 50;

    /** What the lens sees, as a JPEG image; null: nothing (no image is produced). */
    public static volatile byte[] scene;
    /** Frames of repeating requests so far: the preview the person sees, once it runs. */
    public static volatile int previewFrames;

    @RealObject
    private CameraCaptureSession session;
    private CaptureRequest repeating;
    private int sequence;
    private Integer sensorOrientation;

    @Implementation
    protected synchronized int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        int id = ++sequence;
        handler.post(() -> expose(request, callback, id));
        return id;
    }

    @Implementation
    protected synchronized int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        repeating = request;
        int id = ++sequence;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isRepeating(request)) {
                    expose(request, callback, id);
                    previewFrames++;
                    try {
                        Thread.sleep(FRAME_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    handler.post(this);
                }
            }
        });
        return id;
    }

    @Resetter
    public static void reset() {
        scene = null;
        previewFrames = 0;
    }

    @Implementation
    protected synchronized void stopRepeating() {
        repeating = null;
    }

    @Implementation
    protected void close() {
        stopRepeating();
        CameraCaptureSession.StateCallback stateCallback = ReflectionHelpers.getField(session, "mStateCallback");
        stateCallback.onClosed(session);
    }

    private synchronized boolean isRepeating(CaptureRequest request) {
        return repeating == request;
    }

    private synchronized int sensorOrientation() {
        if (sensorOrientation == null) {
            CameraManager manager = ActivityThread.currentApplication().getSystemService(CameraManager.class);
            try {
                Integer degrees = manager.getCameraCharacteristics(session.getDevice().getId()).get(CameraCharacteristics.SENSOR_ORIENTATION);
                sensorOrientation = degrees == null ? 0 : degrees;
            } catch (CameraAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return sensorOrientation;
    }

    private void expose(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, int id) {
        byte[] image = scene;
        for (Surface target : request.getTargets()) {
            ShadowImageReaderQueue reader = ShadowImageReaderQueue.of(target);
            if (reader != null && image != null) {
                reader.expose(image, sensorOrientation());
            }
        }
        if (callback != null) {
            callback.onCaptureCompleted(session, request, new TotalCaptureResult(new CameraMetadataNative(), id));
        }
    }
}
