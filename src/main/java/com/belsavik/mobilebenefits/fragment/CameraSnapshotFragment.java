package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.BitmapHelper;
import com.belsavik.mobilebenefits.helper.MimeFiles;
import com.belsavik.mobilebenefits.support.AppConfig;
import com.belsavik.mobilebenefits.support.FileCache;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraSnapshotFragment extends CameraPreviewFragment implements View.OnClickListener {
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            // This state machine advances only on the results of the focus lock and the focus
            // unlock. Still-capture results arrive in camera_capture and repeating preview results
            // arrive in camera_preview, so both are dropped here. The saved image, not this
            // callback, moves the flow into review.
            MODE nextMode;
            switch (mode) {
                case camera_capture:
                    // Fall through
                case camera_preview:
                    // Fall through
                case camera_review:
                    // Ignore events
                    return;
                // The lock request is a single capture, so its one result starts the still
                // capture.
                case locked_focus:
                    nextMode = MODE.camera_capture;
                    break;
                // Only unlocked_focus reaches this branch. The first repeating preview result
                // after the unlock brings the UI back to preview, and later results are ignored
                // there.
                default:
                    nextMode = MODE.camera_preview;
            }

            changeMode(nextMode);
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            notifyCameraError();
        }
    };
    private ImageView captureButtonIcon;
    private FrameLayout captureButton;
    private int deviceRotation = -1;
    private boolean isTakingPicture;
    private MODE mode = MODE.camera_preview;
    private OrientationEventListener orientationListener;
    private FrameLayout reviewAcceptButton;
    private ImageView reviewAcceptButtonIcon;
    private FrameLayout reviewDeclineButton;
    private ImageView reviewDeclineButtonIcon;
    private ImageView reviewImageView;
    private int exifOrientation;
    private Uri saveLocationUri;
    private SnapShotService snapShotManager;

    /**
     * Changes the mode of operation for the camera.
     *
     * @param mode The desired mode.
     */
    private void changeMode(@NonNull MODE mode) {
        // The mode is stored before the action runs, so a result arriving on the camera thread
        // sees the new mode.
        this.mode = mode;
        switch (mode) {
            case camera_preview:
                // isTakingPicture is cleared only on return to preview, so further capture taps
                // are ignored through lock, capture and review.
                isTakingPicture = false;
                showCameraPreview();
                break;
            case camera_capture:
                snapShotManager.capturePicture();
                break;
            case camera_review:
                // Since there is no processing or other viable mode to transition to,
                // stay in this mode until the decline button is pressed.
                break;
            case locked_focus:
                snapShotManager.lockFocus();
                break;
            case unlocked_focus:
                snapShotManager.unlockFocus();
                break;
            default:
                this.mode = MODE.camera_preview;
        }
    }

    /**
     * Creates a new instance of the {@code CameraSnapshotFragment}.
     *
     * @param output The uri target for the method to save the image on the device.
     * @return The {@code CameraSnapshotFragment}.
     */
    @NonNull
    public static CameraSnapshotFragment create(Uri output) {
        CameraSnapshotFragment instance = new CameraSnapshotFragment();
        // Without an output URI, no arguments are set and saveLocationUri stays null.
        if (output != null) {
            Bundle args = new Bundle();
            args.putParcelable(MediaStore.EXTRA_OUTPUT, output);
            instance.setArguments(args);
        }

        return instance;
    }

    @NonNull
    private SnapShotDeviceInstrument onCreateSnapShotInstrument() {
        return new SnapShotInstrument();
    }

    /**
     * Resets the appearance and data for the user interface while previewing the camera display.
     */
    private void showCameraPreview() {
        // changeMode can run on the camera thread, so view changes are posted to the UI thread.
        previewTexture.post(() -> {
            reviewImageView.setImageBitmap(null);

            previewTexture.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.VISIBLE);
            reviewImageView.setVisibility(View.GONE);
            reviewAcceptButton.setVisibility(View.GONE);
            reviewDeclineButton.setVisibility(View.GONE);

            previewTexture.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        });
    }

    /**
     * Displays a warning message to the user.
     *
     * @param message The text of the message.
     */
    private void showError(@Nullable String message) {
        Activity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setTitle(R.string.all_titleerror);
            alertBuilder.setCancelable(false);
            alertBuilder.setMessage(message);
            alertBuilder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> activity.finish());
            alertBuilder.show();
        }
    }

    /**
     * Resets the appearance and data for the user interface while reviewing the camera image.
     *
     * @param rawImage The raw JPEG captured by the camera.
     */
    private void showPhotoReview(@Nullable final byte[] rawImage) {
        reviewImageView.post(() -> {
            final Bitmap reviewBitmap = BitmapHelper.decodeBytes(rawImage);
            // The sensor image is not upright, so the preview bitmap is rotated by the camera
            // orientation. The saved file relies on the EXIF tag instead.
            reviewImageView.setImageBitmap(BitmapHelper.rotate(reviewBitmap, cameraDeviceManager.getCameraOrientation()));

            previewTexture.setVisibility(View.GONE);
            captureButton.setVisibility(View.GONE);
            reviewImageView.setVisibility(View.VISIBLE);
            reviewAcceptButton.setVisibility(View.VISIBLE);
            reviewDeclineButton.setVisibility(View.VISIBLE);

            reviewImageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        });
    }

    @Override
    protected boolean isTouchFocusEnabled() {
        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The same orientation lock is applied in onCreate; this repeats it once the activity is
        // created.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getBoolean(R.bool.landscape_only)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // This is the same key that create() writes.
        if (getArguments() != null && getArguments().containsKey(MediaStore.EXTRA_OUTPUT)) {
            saveLocationUri = getArguments().getParcelable(MediaStore.EXTRA_OUTPUT);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // cameraDeviceManager comes from the superclass. The service is released and cleared in
        // onDetach.
        snapShotManager = new SnapShotService(cameraDeviceManager);
        snapShotManager.setSnapShotInstrument(onCreateSnapShotInstrument());
    }

    @Override
    public void onClick(View view) {
        MODE nextMode = null;
        switch (view.getId()) {
            case R.id.imagebutton_camera_accept:
                // Do not allow accepting picture on invalid activity mode.
                if (mode != MODE.camera_review) {
                    return;
                }

                Activity activity = getActivity();
                if (activity != null) {
                    // The result carries no data intent; the caller reads the image from the
                    // output location it supplied.
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
                return;

            case R.id.imagebutton_camera_capture:
                // Do not allow taking picture on invalid activity mode or when already taking picture.
                if (mode != MODE.camera_preview || isTakingPicture) {
                    return;
                }

                // This is set before focus is locked, so a second tap during the async sequence is
                // rejected.
                isTakingPicture = true;
                nextMode = MODE.locked_focus;
                break;

            case R.id.imagebutton_camera_decline:
                // Do not allow declining picture on invalid activity mode.
                if (mode != MODE.camera_review) {
                    return;
                }

                // The captured file, saved with the JPEG extension added, is deleted first. The
                // unlock then restarts the repeating preview, whose first result returns the mode
                // to camera_preview.
                FileCache.getInstance(getActivity()).deleteFile(new File(MimeFiles.addMimeExtension(saveLocationUri.getPath(), "image/jpeg")));
                nextMode = MODE.unlocked_focus;
                break;

            default:
                return;
        }

        changeMode(nextMode);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        int orientation;
        if (getResources().getBoolean(R.bool.portrait_only)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (getResources().getBoolean(R.bool.landscape_only)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            return;
        }
        activity.setRequestedOrientation(orientation);
    }

    @NonNull
    @Override
    protected List<CameraPreviewFragment.CameraDeviceInstrument> onCreateInstruments() {
        final List<CameraPreviewFragment.CameraDeviceInstrument> instruments = new ArrayList<>();
        instruments.add(new CameraDeviceInstrument());

        return instruments;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_snapshot, container, false);

        captureButton = view.findViewById(R.id.imagebutton_camera_capture);
        captureButtonIcon = view.findViewById(R.id.imageview_camera_capture);
        captureButton.setOnClickListener(this);

        reviewAcceptButton = view.findViewById(R.id.imagebutton_camera_accept);
        reviewAcceptButtonIcon = view.findViewById(R.id.imageview_camera_accept);
        reviewAcceptButton.setOnClickListener(this);

        reviewDeclineButton = view.findViewById(R.id.imagebutton_camera_decline);
        reviewDeclineButtonIcon = view.findViewById(R.id.imageview_camera_decline);
        reviewDeclineButton.setOnClickListener(this);

        reviewImageView = view.findViewById(R.id.imageview_camera_review);

        // The listener is enabled only between onResume and onPause.
        orientationListener = new DeviceRotationListener(getActivity());

        return view;
    }

    @Override
    public void onDetach() {
        snapShotManager.release();
        snapShotManager = null;

        super.onDetach();
    }

    @Override
    public void onPause() {
        orientationListener.disable();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        orientationListener.enable();
    }

    /**
     * A {@link CameraDeviceInstrument}.
     */
    private class CameraDeviceInstrument implements CameraPreviewFragment.CameraDeviceInstrument {
        private ImageReader imageReader;
        private Size jpegSize = null;

        /**
         * Releases resources associated with the current camera session.
         */
        private void closeReader() {
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        }

        @Nullable
        @Override
        public Surface onBuildInstrumentSurface(int textureWidth, int textureHeight, int orientation, @NonNull final Handler backgroundHandler) {
            // The size chosen in onCreate from the camera characteristics wins. The texture size
            // is used only when onCreate found no stream configuration map.
            if (jpegSize == null) {
                jpegSize = new Size(textureWidth, textureHeight);
            }

            // With maxImages 2, acquireLatestImage discards any older pending frame and keeps only
            // the newest.
            imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, /*maxImages*/2);
            // The listener is called on backgroundHandler and then re-posts there, so decoding and
            // the file write stay off the UI thread. For the same reason, the UI updates in
            // changeMode and showPhotoReview are posted to views.
            imageReader.setOnImageAvailableListener(reader -> backgroundHandler.post(() -> {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    byte[] bytes;
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);

                    // The file written carries the JPEG extension added to the output path, so it
                    // can differ from saveLocationUri's own path.
                    final String imagePath = MimeFiles.addMimeExtension(saveLocationUri.getPath(), "image/jpeg");

                    // Saves the raw JPEG data to the specified file.
                    if (FileCache.writeBytes(new File(imagePath), bytes)) {
                        ExifInterface exif;
                        try {
                            exif = new ExifInterface(imagePath);
                            // The value comes from the latest orientation event at the moment the
                            // image arrives, not at the moment of the tap. A failure here is only
                            // printed, and the JPEG stays saved without the tag.
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
                            exif.saveAttributes();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Entering camera_review enables the accept and decline buttons and stops
                        // the capture callback from driving the mode. It comes after the EXIF
                        // save, which rewrites the file, so an accepted file is complete.
                        changeMode(MODE.camera_review);
                        showPhotoReview(bytes);
                    } else {
                        showError(getString(R.string.camera_saveimageerrormessage));
                    }

                    // The image is closed on both the success and the failure path, so the reader
                    // can reuse its buffer for the next capture.
                    image.close();
                }
            }), backgroundHandler);

            return imageReader.getSurface();
        }

        @Override
        public void onCreate(@NonNull CameraCharacteristics characteristics) {
            // For still image captures, we use the largest available size within the configured limit.
            StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (configurationMap != null) {
                final List<Size> sizeList = new ArrayList<>();
                final Size[] outputSizes = configurationMap.getOutputSizes(ImageFormat.JPEG);
                // Both width and height must fit within the configured limit. Example: with a
                // limit of 2000, 1920x1080 is kept and 4032x3024 is dropped.
                final int maxSize = AppConfig.getInstance().getInt(AppConfig.maxCaptureImageSizeAndroid);
                for (Size size : outputSizes) {
                    if (size.getWidth() <= maxSize && size.getHeight() <= maxSize) {
                        sizeList.add(size);
                    }
                }

                // The limit must admit at least one JPEG output size, because Collections.max
                // throws NoSuchElementException on an empty list.
                jpegSize = Collections.max(sizeList, new CompareSizesByArea());
            }
        }

        @Override
        public void onDestroy() {
            closeReader();
        }

        @Override
        public void onPreviewAvailable(int orientation, int rotation, boolean swappedDimensionsRotation, float transformScale, float viewWidth, float viewHeight) {
        }
    }

    /**
     * An interface for the camera actions used by {@link SnapShotService}.
     */
    protected interface SnapShotDeviceInstrument {
        /**
         * Captures a still picture.
         *
         * @param device   A {@link CameraDevice} the current camera2 device being used.
         * @param target   A {@link Surface} target surface for an {@link CaptureRequest.Builder}.
         * @param session  The current session.
         * @param callback A {@link CameraCaptureSession.CaptureCallback} to execute on the camera task.
         * @param handler  A {@link Handler} to run tasks in the background.
         * @throws CameraAccessException When failing to access the camera.
         */
        void capturePicture(@NonNull CameraDevice device, @NonNull Surface target, @NonNull CameraCaptureSession session, @NonNull CameraCaptureSession.CaptureCallback callback, @NonNull Handler handler) throws CameraAccessException;

        /**
         * Lock the focus as the first step for capturing a still picture.
         *
         * @param builder  The previous builder used to fill a {@link CaptureRequest}.
         * @param session  The current session.
         * @param callback A {@link CameraCaptureSession.CaptureCallback} to execute on the camera task.
         * @param handler  A {@link Handler} to run tasks in the background.
         * @throws CameraAccessException When failing to access the camera.
         */
        void lockFocus(@NonNull CaptureRequest.Builder builder, @NonNull CameraCaptureSession session, @NonNull CameraCaptureSession.CaptureCallback callback, @NonNull Handler handler) throws CameraAccessException;

        /**
         * Unlock the focus.
         *
         * @param builder  The previous builder used to fill a {@link CaptureRequest}.
         * @param session  The current session.
         * @param callback A {@link CameraCaptureSession.CaptureCallback} to execute on the camera task.
         * @param handler  A {@link Handler} to run tasks in the background.
         * @throws CameraAccessException When failing to access the camera.
         */
        void unlockFocus(@NonNull CaptureRequest.Builder builder, @NonNull CameraCaptureSession session, @NonNull CameraCaptureSession.CaptureCallback callback, @NonNull Handler handler) throws CameraAccessException;
    }

    /**
     * A {@link OrientationEventListener}.
     */
    private class DeviceRotationListener extends OrientationEventListener {
        DeviceRotationListener(Context context) {
            super(context);
        }

        /**
         * Calculates the EXIF orientation based on the camera's sensor orientation and the
         * device's current rotation status.
         *
         * @param orientation The angle in degrees [0,360).
         */
        private int getExifOrientation(int orientation) {
            int exifOrientation = ExifInterface.ORIENTATION_UNDEFINED;

            if (orientation == DEGREES_0) {
                exifOrientation = ExifInterface.ORIENTATION_NORMAL;
            } else if (orientation == DEGREES_90) {
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
            } else if (orientation == DEGREES_180) {
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
            } else if (orientation == DEGREES_270) {
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
            }

            return exifOrientation;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // deviceRotation starts at -1, so the first recognised reading always differs and sets
            // the icons' initial rotation.
            final int oldRotation = deviceRotation;

            float iconRotation = 0;
            // getRotation() returns 0-3, so this counter-rotates the icons by the display's own
            // rotation. Example: display at ROTATION_90 and device at 60-120 degrees gives -90 +
            // -90 = -180.
            int defaultRotation = -activity.getWindowManager().getDefaultDisplay().getRotation();
            iconRotation += defaultRotation * 90;

            // Readings in the 30-degree gaps between buckets (30-60, 120-150, 210-240, 300-330)
            // and ORIENTATION_UNKNOWN match no branch. deviceRotation and exifOrientation then
            // keep their last values, so the icons do not flicker near a boundary.
            if (orientation != ORIENTATION_UNKNOWN && ((orientation >= 330) || (orientation < 30))) {
                deviceRotation = Surface.ROTATION_0;
                exifOrientation = getExifOrientation(cameraDeviceManager.getCameraOrientation());
            } else if ((orientation >= 60) && (orientation < 120)) {
                iconRotation += -90;
                deviceRotation = Surface.ROTATION_90;

                // On most devices, the sensor orientation means the native resolution
                // provided by the camera sensor will be rotated.
                exifOrientation = getExifOrientation((cameraDeviceManager.getCameraOrientation() + 90) % 360);
            } else if ((orientation >= 150) && (orientation < 210)) {
                iconRotation += 180;
                deviceRotation = Surface.ROTATION_180;

                exifOrientation = getExifOrientation((cameraDeviceManager.getCameraOrientation() + 180) % 360);
            } else if ((orientation >= 240) && (orientation < 300)) {
                iconRotation += 90;
                deviceRotation = Surface.ROTATION_270;

                exifOrientation = getExifOrientation((cameraDeviceManager.getCameraOrientation() + 270) % 360);
            }

            // The icons are animated only when the bucket changes. A new iconRotation from a
            // reading that stays in the same bucket is not applied.
            if (deviceRotation != oldRotation) {
                final int duration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
                final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
                final View[] views = new View[]{
                        captureButtonIcon,
                        reviewAcceptButtonIcon,
                        reviewDeclineButtonIcon
                };

                for (View view : views) {
                    view.animate().
                            rotation(iconRotation).
                            setDuration(duration).
                            setInterpolator(interpolator).
                            start();
                }
            }
        }
    }

    /**
     * A {@link SnapShotDeviceInstrument}.
     */
    private static class SnapShotInstrument implements SnapShotDeviceInstrument {
        @Override
        public void capturePicture(@NonNull CameraDevice device, @NonNull Surface target, @NonNull CameraCaptureSession session, @NonNull CameraCaptureSession.CaptureCallback callback, @NonNull Handler handler) throws CameraAccessException {
            final CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(target);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // Stop repeating previews currently queued.
            session.stopRepeating();

            // Initiate a single still capture request.
            session.capture(builder.build(), callback, handler);
        }

        @Override
        public void lockFocus(@NonNull CaptureRequest.Builder builder, @NonNull CameraCaptureSession session, @NonNull CameraCaptureSession.CaptureCallback callback, @NonNull Handler handler) throws CameraAccessException {
            // This is how to tell the camera to lock focus.
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            session.capture(builder.build(), callback, handler);
        }

        @Override
        public void unlockFocus(@NonNull CaptureRequest.Builder builder, @NonNull CameraCaptureSession session, @NonNull CameraCaptureSession.CaptureCallback callback, @NonNull Handler handler) throws CameraAccessException {
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

            CaptureRequest captureRequest = builder.build();
            // The cancel is sent once without a callback. The repeating request, without the
            // trigger, then carries the callback that moves the mode from unlocked_focus back to
            // preview.
            session.capture(captureRequest, null, handler);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            session.setRepeatingRequest(builder.build(), callback, handler);
        }
    }

    /**
     * Runs the snapshot actions of a {@link SnapShotDeviceInstrument} on the camera device.
     */
    protected class SnapShotService {
        private static final String LOG_CAT = "SnapShotService";
        private SnapShotDeviceInstrument snapShotInstrument;
        private CameraDeviceService cameraDeviceManager;

        private SnapShotService(@NonNull CameraDeviceService cameraDeviceManager) {
            this.cameraDeviceManager = cameraDeviceManager;
        }

        /**
         * Each action is a no-op once release() has cleared the instrument. Camera access failures
         * are logged and reported through notifyCameraError.
         */
        void capturePicture() {
            if (snapShotInstrument == null) {
                return;
            }

            try {
                snapShotInstrument.capturePicture(cameraDeviceManager.getCameraDevice(),
                        cameraDeviceManager.getInstrumentSurface(),
                        cameraDeviceManager.getCameraCaptureSession(),
                        captureCallback,
                        cameraDeviceManager.getCameraThreadHandler());
            } catch (CameraAccessException e) {
                Logger.warn(LOG_CAT, "Failed to capture picture.", e);
                notifyCameraError();
            }
        }

        void lockFocus() {
            if (snapShotInstrument == null) {
                return;
            }

            try {
            snapShotInstrument.lockFocus(cameraDeviceManager.getPreviewRequestBuilder(),
                    cameraDeviceManager.getCameraCaptureSession(),
                    captureCallback,
                    cameraDeviceManager.getCameraThreadHandler());
            } catch (CameraAccessException e) {
                Logger.warn(LOG_CAT, "Failed to lock focus.", e);
                notifyCameraError();
            }
        }

        void release() {
            cameraDeviceManager = null;

            if (snapShotInstrument != null) {
                snapShotInstrument = null;
            }
        }

        void setSnapShotInstrument(@Nullable SnapShotDeviceInstrument instrument) {
            snapShotInstrument = instrument;
        }

        void unlockFocus() {
            if (snapShotInstrument == null) {
                return;
            }

            try {
                snapShotInstrument.unlockFocus(cameraDeviceManager.getPreviewRequestBuilder(),
                        cameraDeviceManager.getCameraCaptureSession(),
                        captureCallback,
                        cameraDeviceManager.getCameraThreadHandler());
            } catch (CameraAccessException e) {
                Logger.warn(LOG_CAT, "Failed to unlock focus.", e);
                notifyCameraError();
            }
        }
    }

    /**
     * An enumeration for specifying the mode of operation (e.g., preview, capture, review).
     */
    private enum MODE {
        /**
         * Configure for camera preview.
         */
        camera_preview,

        /**
         * Configure for camera snapshot operation.
         */
        camera_capture,

        /**
         * Configure for camera image review operation.
         */
        camera_review,

        /**
         * Configure for the camera's locked focus state.
         */
        locked_focus,

        /**
         * Configuring for unlocking the camera's locked focus state.
         */
        unlocked_focus
    }
}
