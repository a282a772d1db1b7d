/*
 * Shows the live image of the device's back camera, or its front one when there is no back camera,
 * on a TextureView inside a fragment, using the camera2 API. The fragment handles the camera
 * permission and the lifecycle: onResume opens the camera once permission is granted and the
 * texture is ready, onPause closes it, and camera failures end in notifyCameraError, which reports
 * on the main looper. The inner CameraDeviceService picks the camera and an output size, opens the
 * device on its own HandlerThread, starts a repeating preview request and fits the preview to the
 * view with a matrix. Subclasses can add CameraDeviceInstrument objects that receive the camera
 * characteristics, add output surfaces and get the transform values. A one-permit semaphore shared
 * by connect, disconnect and the camera callbacks keeps an open and a close from overlapping, and
 * tap-to-focus, off by default, runs a one-shot autofocus at the tapped point.
 */
package com.belsavik.mobilebenefits.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.activity.ScanEligibleActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class that handles a preview from the camera on a texture view. Other operations on the camera can implement the CameraDeviceInstrument interface.
 */
public class CameraPreviewFragment extends BaseFragment implements TextureView.SurfaceTextureListener {

    /**
     * Angles in degrees, compared against the sensor orientation; isSwappedDimensionsRotation
     * treats 360 like 0.
     */
    static final int DEGREES_0 = 0;
    static final int DEGREES_90 = 90;
    static final int DEGREES_180 = 180;
    static final int DEGREES_270 = 270;
    static final int DEGREES_360 = 360;
    private static final String CAMERA_BACKGROUND_THREAD = "camera_background_thread";
    private static final String FOCUS_TAG = "FOCUS_TAG";
    /**
     * Side length of the square tap-to-focus metering region, in sensor active-array pixels.
     */
    private static final int FOCUS_TOUCH_AREA = 100;
    private static final String LOG_CAT = "CameraDeviceService";
    private static final String[] CAMERA_PERMISSION = new String[]{Manifest.permission.CAMERA};
    /**
     * Created when the class is initialized and bound to that thread's looper; notifyCameraError
     * compares the current looper with this one to decide whether to post.
     */
    private static final Handler mainThreadHandler = new Handler();
    /**
     * One permit shared by connect, disconnect, onClosed and the session callbacks, so a new open
     * cannot start while an earlier open or close is still under way.
     */
    private final Semaphore initializerLock = new Semaphore(1);
    //CAMERA MANAGER-RELATED OBJECTS AND DATA
    CameraDeviceService cameraDeviceManager;
    TextureView previewTexture;
    private AlertDialog dialog;
    //TOUCH FOCUS VARS
    private ImageView touchFocusIndicator;
    //CAMERA SPIN AND SHRINK ANIMATION ON TAP
    private Animation spinAndShrinkAnimation;
    /**
     * Set once a tap-to-focus pair of captures has been queued and cleared by the capture
     * callback, so taps that arrive before then are ignored.
     */
    private AtomicBoolean manualFocusEngaged = new AtomicBoolean(false);

    /**
     * Can block the calling thread until a connect in progress gives the permit back.
     */
    private void closeCamera() {
        cameraDeviceManager.disconnect();
    }

    /**
     * Throws instead of returning null, so the permission checks fail at once when the fragment is
     * not attached.
     */
    private Context getHostContext() {
        Context context = getContext();
        if (context == null) {
            throw new NullPointerException("In order to use this method the fragment must be attached to an activity.");
        }
        return context;
    }

    /**
     * Keeps a second permission dialog from being stacked over one that is still visible.
     */
    private boolean hasNoDialogShown() {
        return dialog == null || !dialog.isShowing();
    }

    public static CameraPreviewFragment newInstance() {
        return new CameraPreviewFragment();
    }

    /**
     * Runs on the main looper through notifyCameraError. A ScreenActivity host finishes with its
     * own message; any other host gets a long toast and is finished with RESULT_OK. Nothing
     * happens when the host is gone or already finishing.
     */
    private void onCameraError() {
        if (getActivity() instanceof ScreenActivity) {
            ScreenActivity activity = (ScreenActivity) getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.completeWithMessage(getString(R.string.camera_setcamerapreviewdisplayerrormessage));
            }
        } else {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(getActivity(), R.string.camera_setcamerapreviewdisplayerrormessage, Toast.LENGTH_LONG).show();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }

    private CameraFocusInstrument onCreateTouchFocus() {
        return new CameraPreviewFragment.FocusTouchInstrument();
    }

    /**
     * Does nothing without the camera permission. onPreviewAvailable runs as soon as connect
     * returns, before the device has opened; the transform only needs the output size that connect
     * has already chosen.
     */
    private void openCamera() {
        if (ContextCompat.checkSelfPermission(getHostContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraDeviceManager.connect(previewTexture);
            onPreviewAvailable();
        }
    }

    /**
     * Unboxes a characteristic that may be absent; for example toInt(null, 90) gives 90.
     */
    private static int toInt(Integer possibleValue, int fallbackValue) {
        return possibleValue != null ? possibleValue : fallbackValue;
    }

    @Override
    public String getAnalyticsScreenKey() {
        return "ViewImage";
    }

    /**
     * Hook for subclasses: true means the repeating preview request targets only the preview
     * surface, although instrument surfaces are still outputs of the session.
     */
    boolean isSinglePreviewTargetSurface() {
        return true;
    }

    /**
     * Hook for subclasses; when it returns true, onCreate installs FocusTouchInstrument and
     * connect attaches the touch listener.
     */
    boolean isTouchFocusEnabled() {
        return false;
    }

    /**
     * Camera callbacks arrive on the camera HandlerThread, so the report is posted to the main
     * looper; calls already on that looper run at once.
     */
    void notifyCameraError() {
        if (Looper.myLooper() != mainThreadHandler.getLooper()) {
            mainThreadHandler.post(() -> onCameraError());
        } else {
            onCameraError();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created here because onCreate, which runs after onAttach, hands it the instruments.
        cameraDeviceManager = new CameraDeviceService(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null list, which the default returns, leaves the service with no instruments, and
        // applyInstruments then does nothing.
        List<CameraDeviceInstrument> instruments = onCreateInstruments();
        cameraDeviceManager.setCameraInstruments(instruments);

        if (isTouchFocusEnabled()) {
            cameraDeviceManager.setTouchFocusInstrument(onCreateTouchFocus());
        }
    }

    List<CameraDeviceInstrument> onCreateInstruments() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camerapreview, container, false);
    }

    @Override
    public void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Drops the context, view and instrument references held by the service; a new service is
        // made on the next onAttach.
        cameraDeviceManager.release();
        super.onDetach();
    }

    @Override
    public void onPause() {
        // The device is shut down each time the fragment leaves the foreground, and onResume opens
        // it again.
        closeCamera();
        super.onPause();
    }

    /**
     * Hook that subclasses may override; the default recomputes the preview matrix and passes the
     * values on to the instruments.
     */
    void onPreviewAvailable() {
        cameraDeviceManager.onUpdatePreviewTransformations();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 142 is the request code passed to requestPermissions both in onResume and in the
        // rationale dialog.
        if (requestCode == 142) {
            // On a grant nothing more is done here; opening the camera is left to the granted
            // branch of onResume.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // A denial shows a dialog that cannot be dismissed by back or outside taps, and its
            // only button finishes the host activity.
            if (hasNoDialogShown()) {
                dialog = new AlertDialog.Builder(getContext()).
                        setTitle(R.string.permissions_dialogtitle).
                        setMessage(R.string.permissions_deniedcamera).
                        setPositiveButton(android.R.string.ok, (di, which) -> Objects.requireNonNull(getActivity()).finish()).
                        setCancelable(false).
                        create();
                dialog.show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without permission and with no dialog showing: if a rationale is due, a dialog explains
        // it first (with a separate text for a ScanEligibleActivity host), OK asks again and
        // Cancel finishes the host; otherwise the request is made at once.
        if (ContextCompat.checkSelfPermission(getHostContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (hasNoDialogShown()) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    dialog = new AlertDialog.Builder(getContext()).
                            setTitle(R.string.permissions_dialogtitle).
                            setMessage(getActivity() instanceof ScanEligibleActivity ? R.string.permissions_rationalescaneligible : R.string.permissions_rationalecamera).
                            setPositiveButton(android.R.string.ok, (di, which) -> requestPermissions(CAMERA_PERMISSION, 142)).
                            setNegativeButton(android.R.string.cancel, (di, which) -> Objects.requireNonNull(getActivity()).finish()).
                            setCancelable(false).
                            create();
                    dialog.show();
                } else {
                    requestPermissions(CAMERA_PERMISSION, 142);
                }
            }
        } else if (previewTexture.isAvailable()) {
            // With the texture already available the camera opens now; otherwise the listener
            // opens it from onSurfaceTextureAvailable.
            openCamera();
        } else {
            previewTexture.setSurfaceTextureListener(this);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openCamera();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture previewSurfaceTexture, int width, int height) {
        // A new view size needs a new matrix, so the transform is recomputed.
        onPreviewAvailable();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture previewSurfaceTexture) {
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        previewTexture = view.findViewById(R.id.textureview_camerapreview);
        touchFocusIndicator = view.findViewById(R.id.imageview_camera_focus);

        spinAndShrinkAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.camera_rotateandshrink);

        /*This line is run in the super to ensure that subclasses can use the spinAndShrinkAnimation in a listener
         * immediately after the super call if necessary.*/
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called for each touch on the preview when touch focus is on; receives the live builder,
     * session and camera thread handler from the service at the moment of the touch.
     */
    protected interface CameraFocusInstrument {
        void onTouchFocus(View view, MotionEvent event, CaptureRequest.Builder previewRequestBuilder, CameraCaptureSession cameraCaptureSession, Handler cameraThreadHandler, CameraCharacteristics chars);
    }

    /**
     * Extension point for extra camera outputs. The service calls onCreate with the chosen
     * camera's characteristics, onBuildInstrumentSurface when the device opens, onPreviewAvailable
     * after each transform and onDestroy on disconnect.
     */
    public interface CameraDeviceInstrument {
        Surface onBuildInstrumentSurface(int outputDisplayWidth, int outputDisplayHeight, int orientation, Handler cameraThreadHandler);

        void onCreate(CameraCharacteristics chars);

        void onDestroy();

        void onPreviewAvailable(int orientation, int rotation, boolean swappedDimensionsRotation, float transformScale, float viewWidth, float viewHeight);
    }

    /**
     * Lets applyInstruments run one action on every instrument.
     */
    private interface CameraDeviceInstrumentOperation {
        void onApply(CameraDeviceInstrument instrument);
    }

    /**
     * Compares two {@link Size} instances based on their area.
     */
    static class CompareSizesByArea implements Comparator<Size> {

        /**
         * Example: 1280x720 (921600) against 640x480 (307200) gives 1; equal areas give 0 even
         * when the shapes differ.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * Tap-to-focus: one capture cancels any running autofocus, a second capture tagged FOCUS_TAG
     * starts autofocus in the tapped region, and the completion of the tagged one puts the
     * repeating preview back.
     */
    private class FocusTouchInstrument implements CameraFocusInstrument {

        private boolean isMeteringAreaAFSupported(CameraCharacteristics chars) {
            // Zero or an absent value means the device takes no autofocus regions, so the region
            // is left out of the request.
            return toInt(chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF), 0) > 0;
        }

        @Override
        public void onTouchFocus(View view, MotionEvent event, CaptureRequest.Builder previewRequestBuilder, CameraCaptureSession cameraCaptureSession, Handler cameraThreadHandler, CameraCharacteristics chars) {
            // Only the first touch of a gesture starts focusing; moves and lifts are ignored.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return;
            }
            if (manualFocusEngaged.get()) {
                Log.d(LOG_CAT, "Manual focus already engaged");
                return;
            }
            try {
                //THE FOCUS TOUCH AREA WILL BE FOCUS_TOUCH_AREA * FOCUS_TOUCH_AREA IN ACTIVE ARRAY COORDINATES
                Rect activeArrayRect = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                if (activeArrayRect == null) {
                    return;
                }

                // The touch's fraction of the view is scaled by the active array's height for x
                // and by its width for y, and the two are crossed into the rectangle's origin.
                // Example: view 1080x1920, touch (540,480), active array 4000x3000 gives x =
                // 0.5*3000 = 1500 and y = 0.25*4000 = 1000, so the 100x100 region starts at
                // (950,1450).
                int x = (int) (event.getX() / view.getWidth() * activeArrayRect.height());
                int y = (int) (event.getY() / view.getHeight() * activeArrayRect.width());
                // Clamped at 0 so a touch near the top or left edge cannot give a negative origin;
                // the far edges are not clamped.
                int startingX = Math.max(y - FOCUS_TOUCH_AREA / 2, 0);
                int startingY = Math.max(x - FOCUS_TOUCH_AREA / 2, 0);

                //THE WEIGHT OF THE TOUCH FOCUS IS ONE BELOW THE MAXIMUM METERING WEIGHT (999)
                MeteringRectangle focusArea = new MeteringRectangle(startingX, startingY, FOCUS_TOUCH_AREA, FOCUS_TOUCH_AREA, MeteringRectangle.METERING_WEIGHT_MAX - 1);

                //MOVE AND SHOW THE "FOCUS INDICATOR" AND RUN THE SPIN AND SHRINK ANIMATION
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) touchFocusIndicator.getLayoutParams();
                // Centers the indicator image on the touch point, in view pixels.
                layoutParams.leftMargin = (int) event.getX() - (touchFocusIndicator.getWidth() / 2);
                layoutParams.topMargin = (int) event.getY() - (touchFocusIndicator.getHeight() / 2);
                touchFocusIndicator.setLayoutParams(layoutParams);
                touchFocusIndicator.bringToFront();
                touchFocusIndicator.startAnimation(spinAndShrinkAnimation);

                //CAPTURE CALLBACK HANDLES TAGGED FOCUS RESULTS
                CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        super.onCaptureCompleted(session, request, result);
                        //TAGGED REQUESTS ARE FOR MANUAL FOCUS
                        if (request.getTag() == FOCUS_TAG) {
                            //RETURN TO BASIC FOCUS
                            try {
                                // Reached only for the tagged start request; the tag is compared
                                // by reference, which matches because the same FOCUS_TAG constant
                                // was set on the builder. Clearing the trigger leaves the rebuilt
                                // repeating request without one, while the builder keeps the AUTO
                                // focus mode and the region set for the tap.
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                                cameraCaptureSession.setRepeatingRequest(previewRequestBuilder.build(), null, cameraThreadHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
                        // Cleared on any completed capture, the untagged cancel capture included.
                        manualFocusEngaged.set(false);
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        super.onCaptureFailed(session, request, failure);
                        Log.e(LOG_CAT, "Manual AF failure: " + failure);
                        // A failure of either capture also frees the guard so a later tap can try
                        // again.
                        manualFocusEngaged.set(false);
                    }
                };

                //FIRST STOP THE EXISTING REPEATING REQUEST
                cameraCaptureSession.stopRepeating();

                //CANCEL ANY EXISTING AF TRIGGERS
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                // This first one-shot capture carries the cancel trigger with autofocus off, built
                // before the builder is changed for the start request.
                cameraCaptureSession.capture(previewRequestBuilder.build(), captureCallback, cameraThreadHandler);

                //SET METERING AREA AND AF REGIONS IF SUPPORTED
                if (isMeteringAreaAFSupported(chars)) {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusArea});
                }

                previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

                // THIS IS A MANUAL REQUEST WE WILL TAG IT SO THAT WE CAN RETURN TO CONTINUOUS FOCUS ON THE CAPTURE CALLBACK
                previewRequestBuilder.setTag(FOCUS_TAG);
                // The builder keeps FOCUS_TAG from here on, so every later request built from it,
                // the restored repeating request included, carries the same tag.
                cameraCaptureSession.capture(previewRequestBuilder.build(), captureCallback, cameraThreadHandler);

                //ENGAGE MANUAL FOCUS ATOMIC BOOLEAN TO PREVENT DOUBLE CALLS
                manualFocusEngaged.set(true);
            } catch (CameraAccessException e) {
                // An access failure from stopRepeating or either capture is reported like any
                // other camera error, and the guard is left unset in that case.
                notifyCameraError();
            }
        }
    }

    /**
     * Owns the camera2 objects for one fragment and is also the device state callback passed to
     * openCamera, so onOpened, onDisconnected, onError and onClosed run on the camera thread.
     * connect and disconnect are the entry points from the fragment, and the getters expose the
     * live objects to subclasses and instruments.
     */
    public class CameraDeviceService extends CameraDevice.StateCallback {
        //PREVIEW TEXTURE VIEW
        private TextureView previewTextureView;
        /**
         * Holds the application context, not the host activity.
         */
        private Context appContext;
        //CAMERA OPERATION OBJECTS
        private CameraDevice cameraDevice;
        private CameraCaptureSession cameraCaptureSession;
        private CaptureRequest.Builder previewRequestBuilder;
        private int cameraOrientation;
        private CameraFocusInstrument cameraFocusInstrument;
        private CameraCharacteristics chars;
        //TRACKING AF MODES/FPS THAT NEED SPECIAL HANDLING
        private boolean continuousPictureFocusMode;
        /**
         * Target FPS range picked in connect; while it is null the request keeps the value from
         * its template.
         */
        private Range<Integer> fpsMode;
        //SURFACE BUILT BY THE INSTRUMENTS
        private Surface instrumentSurface;
        /**
         * Chosen output size, used for the texture buffer, the instrument surfaces and the
         * transform.
         */
        private Size cameraDeviceOutputSize;
        //POLYMORPHIC CAMERA FEATURES ARE TIED UP WITH AN INSTRUMENT SUBCLASS
        private List<CameraDeviceInstrument> cameraInstruments;
        //CAMERA BACKGROUND THREAD
        private HandlerThread cameraThread;
        private Handler cameraThreadHandler;

        private CameraDeviceService(Context context) {
            this.appContext = context.getApplicationContext();
        }

        /**
         * Runs the operation on each instrument in list order; a null list is skipped.
         */
        private void applyInstruments(CameraDeviceInstrumentOperation operation) {
            if (cameraInstruments != null) {
                for (CameraDeviceInstrument instrument : cameraInstruments) {
                    operation.onApply(instrument);
                }
            }
        }

        /**
         * aspectRatio is a wanted size: only its width and height are compared. Example with
         * choices 1920x1080, 1280x720 and 640x480: a wanted 1000x700 gives 1280x720, the smallest
         * size that covers it; a wanted 2000x1200 is covered by none, so the largest, 1920x1080,
         * is returned.
         */
        private Size chooseOptimalSize(Size[] choices, Size aspectRatio) {
            // COLLECT THE SUPPORTED RESOLUTIONS THAT ARE AT LEAST AS BIG AS THE PREVIEW SURFACE
            List<Size> bigEnough = new ArrayList<>();
            List<Size> notBigEnough = new ArrayList<>();
            for (Size option : choices) {
                if (option.getWidth() >= aspectRatio.getWidth() && option.getHeight() >= aspectRatio.getHeight()) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
            // PICK THE SMALLEST OF THOSE BIG ENOUGH. IF THERE IS NO ONE BIG ENOUGH, PICK THE LARGEST ONE.
            if (bigEnough.size() > 0) {
                return Collections.min(bigEnough, new CompareSizesByArea());
            } else if (notBigEnough.size() > 0) {
                return Collections.max(notBigEnough, new CompareSizesByArea());
            } else {
                return choices[0];
            }
        }

        /**
         * Returns a Surface.ROTATION_ constant from 0 to 3, not degrees.
         */
        private int getDisplayRotation() {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            return display.getRotation();
        }

        /**
         * Unchecked cast to whatever type the caller assigns; a null service becomes an exception
         * instead of a null result.
         */
        private <T> T getSystemService(String serviceName) {
            T service = (T) appContext.getSystemService(serviceName);
            if (service == null) {
                throw new UnsupportedOperationException("Service is not available.");
            }
            return service;
        }

        /**
         * True when the sensor and display are a quarter turn apart, so width and height must be
         * exchanged. Example: display ROTATION_0 with a sensor orientation of 90 gives true,
         * ROTATION_90 with 90 gives false, and angles other than these constants give false.
         */
        private boolean isSwappedDimensionsRotation(int totalRotation) {
            boolean swappedDimensions = false;
            switch (getDisplayRotation()) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (totalRotation == DEGREES_90 || totalRotation == DEGREES_270) {
                        swappedDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (totalRotation == DEGREES_0 || totalRotation == DEGREES_180 || totalRotation == DEGREES_360) {
                        swappedDimensions = true;
                    }
                    break;
            }
            return swappedDimensions;
        }

        @SuppressLint("ClickableViewAccessibility")
        void connect(TextureView previewTextureView) {
            // Message reported at the end; an interrupted wait keeps this default.
            String errorMessage = "Camera lock control error.";
            Exception error = null;
            try {
                // One permit guards the camera lifecycle. connect keeps it across the asynchronous
                // open and gives it back in onConfigured, in onConfigureFailed, when onOpened fails,
                // when no camera is chosen or in the catch blocks below. disconnect waits on the
                // same permit.
                initializerLock.acquire();
                this.previewTextureView = previewTextureView;

                //INITIALIZE OBJECTS THAT REQUIRE A TEXTURE VIEW
                //IF TOUCH FOCUS IS ENABLED AND A TOUCH FOCUS INSTRUMENT IS SET THEN SETUP TOUCH FOCUS
                if (isTouchFocusEnabled() && this.cameraFocusInstrument != null) {
                    this.previewTextureView.setOnTouchListener((view, motionEvent) -> {

                        //IF TOUCH FOCUS USED OVER THE TEXTURE VIEW, VISUALIZE THE FOCUS ICON IF IT IS RECESSED
                        if (touchFocusIndicator.getVisibility() == View.GONE) {
                            touchFocusIndicator.setVisibility(View.VISIBLE);
                        }
                        cameraFocusInstrument.onTouchFocus(view, motionEvent, previewRequestBuilder, cameraCaptureSession, cameraThreadHandler, chars);
                        return true;
                    });
                }

                CameraManager manager = getSystemService(Context.CAMERA_SERVICE);
                String cameraIdResult = null;
                String backCameraId = null;
                String frontCameraId = null;

                String[] cameraIds = manager.getCameraIdList();
                // Only front and back lenses count; other facings and an absent value (toInt gives
                // -1) are skipped. When several cameras share a facing, the last one listed wins.
                for (String cameraId : cameraIds) {
                    int cameraFacing = toInt(manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING), -1);
                    if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                        frontCameraId = cameraId;
                    } else if (CameraCharacteristics.LENS_FACING_BACK == cameraFacing) {
                        backCameraId = cameraId;
                    }
                }

                //PRIORITIZE THE BACK FACING CAMERA IF AVAILABLE
                cameraIdResult = backCameraId != null ? backCameraId : frontCameraId;

                // With no front or back camera nothing is opened, the permit is given back and
                // control falls through to the error report below.
                if (cameraIdResult != null) {
                    // Kept for the touch focus instrument and for the instruments' onCreate.
                    chars = manager.getCameraCharacteristics(cameraIdResult);

                    //DEFAULT TO 90 IF THE SENSOR ORIENTATION IS UNKNOWN
                    cameraOrientation = toInt(chars.get(CameraCharacteristics.SENSOR_ORIENTATION), DEGREES_90);

                    //INTERROGATE FOR CONTINUOUS PICTURE FOCUS MODE
                    int[] availableModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    if (availableModes != null) {
                        for (int mode : availableModes) {
                            if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                                continuousPictureFocusMode = true;
                                break;
                            }
                        }
                    }

                    //USE THE HIGHEST MIN FPS MODE
                    Range<Integer>[] fpsRanges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    if (fpsRanges != null) {
                        for (Range<Integer> fpsRange : fpsRanges) {
                            // Keeps the range with the highest lower bound, and the first one on
                            // ties. Example: [15,30], [30,30], [24,30] gives [30,30].
                            if (fpsMode == null || fpsMode.getLower() < fpsRange.getLower()) {
                                fpsMode = fpsRange;
                            }
                        }
                    }

                    //SEED THE INSTRUMENTS WITH THE CAMERA CHARACTERISTICS
                    applyInstruments(instrument -> instrument.onCreate(chars));

                    //OUTPUTSIZE FOR DISPLAYING AND RECORDING ARE THE SAME
                    cameraDeviceOutputSize = isSwappedDimensionsRotation(cameraOrientation) ? new Size(previewTextureView.getHeight(), previewTextureView.getWidth()) : new Size(previewTextureView.getWidth(), previewTextureView.getHeight());

                    StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        //PICK THE SUPPORTED OUTPUT SIZE THAT BEST FITS THE PREVIEW
                        cameraDeviceOutputSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), cameraDeviceOutputSize);
                    }

                    //STARTUP BACKGROUND THREAD SO WE DON'T HAVE TO HOLD THE UI THREAD FOR THE CAMERA
                    cameraThread = new HandlerThread(CAMERA_BACKGROUND_THREAD);
                    cameraThread.start();

                    // The new handler is stored before openCamera, so the state callbacks, the
                    // session and the requests all use the camera thread. The permit stays held on
                    // this path until a later callback gives it back.
                    manager.openCamera(cameraIdResult, this, cameraThreadHandler = new Handler(cameraThread.getLooper()));
                    return;
                }
                initializerLock.release();
            } catch (InterruptedException ie) {
                // The wait was interrupted, so no permit is held and none is given back.
                error = ie;
            } catch (SecurityException se) {
                error = se;
                errorMessage = "No permissions.";
                initializerLock.release();
            } catch (Exception ex) {
                error = ex;
                errorMessage = "Camera access error.";
                initializerLock.release();
            }
            if (error != null) {
                Logger.warn(LOG_CAT, errorMessage, error);
            }
            // Reached on every path except a started open, including the case where no front or
            // back camera was found.
            notifyCameraError();
        }

        /**
         * Waits for the permit, so it cannot overlap a connect that is still setting up. An
         * interrupted wait is logged and the close goes on without the permit.
         */
        void disconnect() {
            try {
                initializerLock.acquire();
            } catch (InterruptedException e) {
                Logger.warn(LOG_CAT, "Camera lock control error.", e);
            }

            this.previewTextureView = null;

            // Instruments are torn down before the session and device that use their surfaces are
            // closed.
            applyInstruments(CameraDeviceInstrument::onDestroy);

            if (cameraCaptureSession != null) {
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }
            // With an open device the permit comes back through onClosed once the close finishes;
            // without one it is given back here.
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            } else {
                initializerLock.release();
            }

            // quitSafely lets messages that are already due run, and join then waits for the
            // thread to end before the fields are cleared.
            if (cameraThread != null) {
                cameraThread.quitSafely();
                try {
                    cameraThread.join();
                } catch (InterruptedException e) {
                    Logger.warn(LOG_CAT, "Error during camera background thread stop.", e);
                } finally {
                    cameraThread = null;
                    cameraThreadHandler = null;
                }
            }
        }

        /**
         * The object getters return null until the matching step of the open has run.
         */
        public CameraCaptureSession getCameraCaptureSession() {
            return cameraCaptureSession;
        }

        public CameraDevice getCameraDevice() {
            return cameraDevice;
        }

        public int getCameraOrientation() {
            return cameraOrientation;
        }

        public Handler getCameraThreadHandler() {
            return cameraThreadHandler;
        }

        public Surface getInstrumentSurface() {
            return instrumentSurface;
        }

        public CaptureRequest.Builder getPreviewRequestBuilder() {
            return previewRequestBuilder;
        }

        @Override
        public void onClosed(CameraDevice camera) {
            // Last step of a close started by disconnect, onOpened, onDisconnected or onError;
            // gives the permit back.
            initializerLock.release();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Closing leads to onClosed, which gives the permit back.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Logger.warn(LOG_CAT, "Camera error.", error);
            camera.close();
            cameraDevice = null;
            // Closes the device, which leads to onClosed, and then reports to the host on the main
            // looper.
            notifyCameraError();
        }

        @Override
        public void onOpened(CameraDevice camera) {
            // disconnect has already cleared the view, so the new device is closed at once and its
            // onClosed gives the permit back.
            if (previewTextureView == null) {
                camera.close();
                return;
            }

            cameraDevice = camera;

            int textureViewWidth = cameraDeviceOutputSize.getWidth();
            int textureViewHeight = cameraDeviceOutputSize.getHeight();
            // The texture buffer is sized to the chosen output size, not to the view; the matrix
            // from onUpdatePreviewTransformations maps one onto the other.
            SurfaceTexture texture = previewTextureView.getSurfaceTexture();

            //SET THE SIZE OF OUR DEFAULT BUFFER
            texture.setDefaultBufferSize(textureViewWidth, textureViewHeight);

            List<Surface> surfaces = new ArrayList<>();
            Surface previewSurface = new Surface(texture);
            surfaces.add(previewSurface);

            // Each instrument adds its own surface, built at the output size and on the camera
            // thread, to the session outputs.
            applyInstruments(instrument -> {
                //BUILD A SURFACE FOR THE OPERATION (IF APPLICABLE TO THE INSTRUMENT SUBCLASS)
                instrumentSurface = instrument.onBuildInstrumentSurface(textureViewWidth, textureViewHeight, cameraOrientation, cameraThreadHandler);

                surfaces.add(instrumentSurface);
            });

            //CREATE THIS RIGHT BEFORE THE SESSION ALLOCATION
            try {
                // Built only after every surface exists, because the targets come from them next.
                previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                //SOME IMPLEMENTATIONS JUST NEED THE PREVIEW SURFACE
                if (isSinglePreviewTargetSurface()) {
                    previewRequestBuilder.addTarget(previewSurface);
                } else {
                    for (Surface surface : surfaces) {
                        previewRequestBuilder.addTarget(surface);
                    }
                }

                if (continuousPictureFocusMode) {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                }

                if (fpsMode != null) {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsMode);
                }

                // Session callbacks run on the camera thread, and the permit held since connect is
                // given back in both outcomes.
                cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        try {
                            Logger.error(LOG_CAT, "Failed to to configure capture request.");
                            notifyCameraError();
                        } finally {
                            initializerLock.release();
                        }
                    }

                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // WHEN THE SESSION IS READY, WE START DISPLAYING THE PREVIEW
                        cameraCaptureSession = session;
                        // The repeating request uses the builder as it stands here, with the
                        // targets, focus mode and FPS range set above.
                        CaptureRequest previewCaptureRequest = previewRequestBuilder.build();
                        try {
                            cameraCaptureSession.setRepeatingRequest(previewCaptureRequest, null, cameraThreadHandler);
                        } catch (CameraAccessException e) {
                            Logger.warn(LOG_CAT, "Failed to setup capture request.", e);
                            notifyCameraError();
                        } finally {
                            initializerLock.release();
                        }
                    }
                }, cameraThreadHandler);
            } catch (CameraAccessException e) {
                // The failure is reported and the permit given back; the device itself stays open.
                Logger.warn(LOG_CAT, "Failed to build camera capture.", e);
                notifyCameraError();
                initializerLock.release();
            }
        }

        /**
         * Needs previewTextureView and a cameraDeviceOutputSize set by connect. It runs right
         * after connect and whenever the surface texture changes size; before connect has chosen a
         * camera there is nothing to transform.
         */
        void onUpdatePreviewTransformations() {
            if (cameraDeviceOutputSize == null) {
                return;
            }
            float viewWidth = previewTextureView.getWidth();
            float viewHeight = previewTextureView.getHeight();

            //INITIALIZE THE MATRIX. (NOTE SCALE AND ROTATION ORDER OF OPERATIONS HERE)
            Matrix matrix = new Matrix();
            float centerX = viewWidth / 2;
            float centerY = viewHeight / 2;

            //SCALE THE BUFFER TO THE VIEW, TAKING THE SENSOR ORIENTATION INTO ACCOUNT
            float bufferWidth;
            // The buffer is the output size turned upright for the sensor: a 90 or 270 sensor
            // exchanges width and height. Example: a 1280x720 output with a 90 sensor and a
            // 1080x1920 view gives a 720x1280 buffer, so both first scale factors, 720/1080 and
            // 1280/1920, are about 0.667.
            int bufferHeight;
            if (cameraOrientation != DEGREES_90 && cameraOrientation != DEGREES_270) {
                bufferWidth = cameraDeviceOutputSize.getWidth();
                bufferHeight = cameraDeviceOutputSize.getHeight();
            } else {
                bufferWidth = cameraDeviceOutputSize.getHeight();
                bufferHeight = cameraDeviceOutputSize.getWidth();
            }

            //APPLY THE SCALE
            matrix.postScale(bufferWidth / viewWidth, bufferHeight / viewHeight, centerX, centerY);

            // Rotation constants run 0 to 3: ROTATION_90 (1) gives (1-2)*90 = -90 degrees and
            // ROTATION_270 (3) gives 90; ROTATION_180 turns by 180, and ROTATION_0 adds no turn.
            int displayRotation = getDisplayRotation();
            switch (displayRotation) {
                case Surface.ROTATION_270:
                case Surface.ROTATION_90:
                    matrix.postRotate((displayRotation - 2) * 90, centerX, centerY);
                    break;
                case Surface.ROTATION_180:
                    matrix.postRotate(180.0F, centerX, centerY);
                    break;
            }

            //SCALE THE ROTATED BUFFER SO THAT IT FILLS THE VIEW
            boolean swappedDimensionsRotation = isSwappedDimensionsRotation(cameraOrientation);
            float rotatedBufferWidth;
            int rotatedBufferHeight;
            if (swappedDimensionsRotation) {
                rotatedBufferWidth = cameraDeviceOutputSize.getHeight();
                rotatedBufferHeight = cameraDeviceOutputSize.getWidth();
            } else {
                rotatedBufferWidth = cameraDeviceOutputSize.getWidth();
                rotatedBufferHeight = cameraDeviceOutputSize.getHeight();
            }
            // The larger factor is taken so the preview fills the view and the other side is
            // cropped. Continuing the example with display ROTATION_0, the dimensions are swapped,
            // the rotated buffer is 720x1280 and the factor is max(1080/720, 1920/1280) = 1.5.
            float transformScale = Math.max(viewWidth / rotatedBufferWidth, viewHeight / rotatedBufferHeight);
            matrix.postScale(transformScale, transformScale, centerX, centerY);

            //SET THE TRANSFORM ON THE TEXTURE VIEW
            previewTextureView.setTransform(matrix);

            // Instruments get the display rotation in degrees (the constant times 90) together
            // with the same scale and view size.
            applyInstruments(instrument -> instrument.onPreviewAvailable(cameraOrientation, displayRotation * 90, swappedDimensionsRotation, transformScale, viewWidth, viewHeight));
        }

        /**
         * Called from onDetach; afterwards the service holds no context, view or instruments.
         */
        void release() {
            this.appContext = null;
            this.previewTextureView = null;
            this.cameraInstruments = null;
        }

        /**
         * Set from the fragment's onCreate, before any connect, so each instrument's onCreate runs
         * when a camera is chosen.
         */
        void setCameraInstruments(List<CameraDeviceInstrument> cameraInstruments) {
            this.cameraInstruments = cameraInstruments;
        }

        void setTouchFocusInstrument(CameraFocusInstrument cameraFocusInstrument) {
            this.cameraFocusInstrument = cameraFocusInstrument;
        }
    }
}
