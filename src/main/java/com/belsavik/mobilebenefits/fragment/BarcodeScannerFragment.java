package com.belsavik.mobilebenefits.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.view.BarcodeTargetView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Scans camera frames inside the on-screen target for barcodes and hands accepted values to the
 * host activity, which must implement BarcodeScannerListener.
 */
public class BarcodeScannerFragment extends CameraPreviewFragment {
  private static final String LOG_CAT = "BarcodeScanner";

  /** Barcode formats the detector is configured for. */
  public static final int SUPPORTED_BARCODE_FORMATS = 1697;

  /** Scale fraction constants */
  private static final float ANIMATION_SCALE_FRACTION = 0.92f;

  /**
   * A Handler built without a Looper binds to the thread that initializes this class, so the class
   * must first be loaded on the main thread for posts to reach it.
   */
  private static final Handler mainThreadHandler = new Handler();

  /** Maps display rotation in degrees to the frame rotation constants (quarter turns). */
  private static final SparseIntArray FRAME_ROTATIONS = new SparseIntArray(5);

  static {
    // Lookups use the rotation modulo 360 and fall back to 1 for any key not listed, so a rotation
    // of 45 yields one quarter turn.
    FRAME_ROTATIONS.append(DEGREES_0, 0);
    FRAME_ROTATIONS.append(DEGREES_90, 1);
    FRAME_ROTATIONS.append(DEGREES_180, 2);
    FRAME_ROTATIONS.append(DEGREES_270, 3);
    FRAME_ROTATIONS.append(DEGREES_360, 0);
  }

  private BarcodeScannerCameraDeviceInstrument barcodeScannerInstrument;

  /** Dimensions of the preview scanner used to help the user position the barcode */
  private BarcodeTargetView targetView;

  /** Actively processing a barcode */
  private boolean isProcessing = false;

  /**
   * The color change takes half the duration and the pulse takes all of it. With 500 ms the color
   * is final at 250 ms and the set ends at 500 ms.
   */
  private Animator buildTargetAnimator(int animationDuration, int targetColor) {
    ObjectAnimator morph =
        ObjectAnimator.ofArgb(
                targetView,
                BarcodeTargetView.targetColorProperty,
                targetColor)
            .setDuration(animationDuration / 2);
    morph.setInterpolator(new LinearInterpolator());

    ObjectAnimator pulse =
        ObjectAnimator.ofPropertyValuesHolder(
                targetView,
                PropertyValuesHolder.ofFloat(View.SCALE_X, ANIMATION_SCALE_FRACTION),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, ANIMATION_SCALE_FRACTION))
            .setDuration(animationDuration);
    pulse.setInterpolator(new AccelerateDecelerateCycleInterpolator());

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(morph, pulse);
    return animatorSet;
  }

  /**
   * Runs on the main thread. While isProcessing is set, every further barcode is dropped, so
   * repeated detections during the animation produce one callback.
   */
  private void onBarcode(String idString) {
    final Activity activity = getActivity();

    if (isProcessing || activity == null) {
      return;
    }

    isProcessing = true;
    final int animationDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
    final int defaultTargetColor = ContextCompat.getColor(activity, R.color.barcodescanner_targetdefault);

    final Animator animator =
        buildTargetAnimator(
            animationDuration,
            ContextCompat.getColor(activity, R.color.barcodescanner_targetsuccess));
    animator.addListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            // The listener is called a third of the duration after the animation ends, about 666
            // ms after the start for 500 ms. isProcessing is cleared even when no listener is
            // alive.
            targetView.postDelayed(
                () -> {
                  BarcodeScannerListener listener = getAliveListener();
                  if (listener != null) {
                    listener.onBarcode(idString);
                  }
                  isProcessing = false;
                  // Restore the default target color
                  targetView.setTargetColor(defaultTargetColor);
                },
                animationDuration / 3);
          }
        });
    animator.start();
  }

  private BarcodeScannerListener getAliveListener() {
    Activity activity = getActivity();
    // A host activity that does not implement BarcodeScannerListener throws ClassCastException
    // here. A detached or finishing activity gets no callback.
    return activity == null || activity.isFinishing() ? null : (BarcodeScannerListener) activity;
  }

  @Override
  public String getAnalyticsScreenKey() {
    return null;
  }

  public static BarcodeScannerFragment newInstance() {
    return new BarcodeScannerFragment();
  }

  @Override
  protected boolean isSinglePreviewTargetSurface() {
    return false;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The instrument lives from attach to detach. onCreateInstruments relies on it existing, and
    // onDetach releases it.
    barcodeScannerInstrument = new BarcodeScannerCameraDeviceInstrument(context);
  }

  @Override
  protected List<CameraDeviceInstrument> onCreateInstruments() {
    List<CameraDeviceInstrument> instruments = new ArrayList<>();
    instruments.add(barcodeScannerInstrument);
    return instruments;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_barcodescanner, container, false /* attachToRoot */);
  }

  @Override
  public void onDetach() {
    barcodeScannerInstrument.release();
    barcodeScannerInstrument = null;
    super.onDetach();
  }

  @Override
  protected void onPreviewAvailable() {
    View root = getView();
    if (root == null) {
      return;
    }
    // Target bounds in view coordinates
    float cameraCenterX = root.getWidth() / 2f;
    float cameraCenterY = root.getHeight() / 2f;
    float targetLeft = targetView.getX();
    float targetTop = targetView.getY();
    // For a 1080x1920 root and an 800x480 target at (140, 720), the rect (140, 720, 940, 1200)
    // becomes (-400, -240, 400, 240) after the offset.
    RectF previewOffsetRect =
        new RectF(
            targetLeft,
            targetTop,
            targetLeft + targetView.getWidth(),
            targetTop + targetView.getHeight());
    // Offset by the center pivot point so that it matches translations on preview
    previewOffsetRect.offset(-cameraCenterX, -cameraCenterY);

    // The instrument's onPreviewAvailable dereferences this rectangle, so it is handed over before
    // the base class is notified.
    barcodeScannerInstrument.setPreviewTargetOffsetRect(previewOffsetRect);
    super.onPreviewAvailable();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    targetView = view.findViewById(R.id.barcodetargetview_barcodescanner);

    // Set targetView height to 25% of the display height
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    float cameraHeight = metrics.heightPixels;
    ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
    // On a 1080x1920 portrait display the target is 480 px tall. On a 1920x1080 landscape display
    // it is 270 px tall and 540 px wide.
    layoutParams.height = (int) (0.25f * cameraHeight);

    // In landscape, give extra width
    if (cameraHeight < metrics.widthPixels) {
      layoutParams.width = 2 * layoutParams.height;
    }
  }

  /* Public classes */

  public interface BarcodeScannerListener {

    /**
     * Notified when a {@link Barcode} value was detected and accepted.
     *
     * @param value a String representation of the {@link Barcode}.
     */
    void onBarcode(String value);
  }

  /* Private class implementations */

  /**
   * Runs an accelerate-decelerate curve through half a sine cycle, so the animated value
   * moves away from its start and returns to it.
   */
  private static class AccelerateDecelerateCycleInterpolator implements TimeInterpolator {

    private final TimeInterpolator accelerator = new AccelerateDecelerateInterpolator();
    private final TimeInterpolator cycle = new CycleInterpolator(0.5F);


    @Override
    public float getInterpolation(float input) {
      // Half a sine cycle maps 0 and 1 to 0 and 0.5 to 1. The pulse therefore reaches 92% scale at
      // mid-animation and returns to full size at the end.
      return cycle.getInterpolation(accelerator.getInterpolation(input));
    }
  }

  /**
   * Crops each preview frame to the scan rectangle, converts it to an NV21 frame and runs the
   * detector on the handler thread passed to onBuildInstrumentSurface. Accepted values are posted
   * to the main thread.
   */
  private class BarcodeScannerCameraDeviceInstrument implements CameraDeviceInstrument {
    private BarcodeDetector barcodeDetector;

    private RectF targetOffsetRect;

    private ImageReader imageReader;
    /**
     * Replaced as a whole in onPreviewAvailable and read once per frame in the image listener, so
     * each frame works from one complete rectangle.
     */
    private AtomicReference<RectF> scannerRect = new AtomicReference<>();
    /**
     * Reused between frames and reallocated only when the crop size changes.
     */
    private byte[] readerBuffer;

    private Context appContext;

    /* package */ BarcodeScannerCameraDeviceInstrument(Context context) {
      appContext = context;

      barcodeDetector = new BarcodeDetector.Builder(
          context).setBarcodeFormats(SUPPORTED_BARCODE_FORMATS).build();
      Logger.warn(LOG_CAT, "Barcode detector is operational %s.",
          barcodeDetector.isOperational());
    }

    private void closeReader() {
      if (imageReader != null) {
        imageReader.close();
        imageReader = null;
      }
      readerBuffer = null;
    }

    private void notifyBarcodeListener(final String idString) {
      mainThreadHandler.post(() -> BarcodeScannerFragment.this.onBarcode(idString));
    }

    @Override
    public void onCreate(CameraCharacteristics cameraCharacteristics) {
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private Frame yuv420888ToFrameNV21(
        Image image, int rotation) {
      final ByteBuffer buffer;
      RectF scanBoundaries = new RectF(scannerRect.get());
      // Offset by center point to match dimensions in YUV domain
      scanBoundaries.offset(image.getWidth() / 2, image.getHeight() / 2);
      // Halve the bounds to work in chroma plane coordinates
      Rect cropRect =
          new Rect(
              Math.max((int) (scanBoundaries.left / 2), 0),
              Math.max((int) (scanBoundaries.top / 2), 0),
              Math.min((int) (scanBoundaries.right / 2), image.getWidth() / 2),
              Math.min((int) (scanBoundaries.bottom / 2), image.getHeight() / 2));

      Image.Plane[] planes = image.getPlanes();

      buffer = planes[0].getBuffer();
      ByteBuffer vuBuffer = planes[2].getBuffer();

      int cropWidth = cropRect.right - cropRect.left;
      int cropHeight = cropRect.bottom - cropRect.top;
      int cropSize = cropWidth * cropHeight;
      // Luma data fills four bytes per chroma sample, the interleaved VU data follows it
      int uvDstPosition = cropSize * 4;
      int readerSize = cropSize + uvDstPosition;
      if (readerBuffer == null || readerBuffer.length != readerSize) {
        readerBuffer = new byte[readerSize];
      }

      // Two luma bytes per chroma column, so each luma row copy is twice the crop width.
      final int dstStride = cropWidth * 2;

      int srcPosition = image.getWidth() * cropRect.top * 2 + cropRect.left * 2;
      int uvSrcPosition = cropRect.top * (image.getWidth() / 2) + cropRect.left;
      int dstPosition = 0;
      // Each crop row copies two luma rows and one row of interleaved VU
      for (int y = 0; y < cropHeight; y++) {
        ((Buffer) buffer).position(srcPosition);
        buffer.get(readerBuffer, dstPosition, dstStride);
        dstPosition += dstStride;
        srcPosition += image.getWidth();

        ((Buffer) buffer).position(srcPosition);
        buffer.get(readerBuffer, dstPosition, dstStride);
        dstPosition += dstStride;
        srcPosition += image.getWidth();

        ((Buffer) vuBuffer).position(uvSrcPosition);
        vuBuffer.get(readerBuffer, uvDstPosition, cropWidth);
        uvDstPosition += cropWidth;
        uvSrcPosition += image.getWidth() / 2;
      }

      Frame.Builder builder = new Frame.Builder();
      builder.setImageData(ByteBuffer.wrap(readerBuffer), cropWidth * 2, cropHeight * 2,
              ImageFormat.NV21);
      builder.setRotation(rotation);
      return builder.build();
    }

    @Override
    public Surface onBuildInstrumentSurface(int previewWidth, int previewHeight, int rotation,
        Handler handler) {
      // Display rotation in degrees mapped to frame rotation in quarter turns
      final int frameRotation = FRAME_ROTATIONS.get(rotation % 360, 1);
      // With at most two images, every acquired image must be closed, which the finally block
      // does, or further acquires fail and frames stop arriving.
      imageReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888,
          /* maxImages */ 2);
      imageReader.setOnImageAvailableListener(reader -> {
        // Takes the newest frame and discards older ones. Returns null when no new frame is ready.
        Image image = reader.acquireLatestImage();
        if (null == image) {
          return;
        }

        String scanValue; /* Value representing scan result. Depends on format and parsing. */
        // Any failure, including one in the detector, only drops this frame, and the image is
        // still closed.
        try {
          Frame frame =
              yuv420888ToFrameNV21(image, frameRotation);
          final SparseArray<Barcode> detectedBarcodes =
              barcodeDetector.detect(frame);
          for (int index = 0; index < detectedBarcodes.size(); index++) {
            Barcode barcode = detectedBarcodes.valueAt(index);
            // The first barcode passing these checks is reported and the rest of this frame is
            // skipped.
            if (Barcode.PRODUCT == barcode.valueFormat
                || Barcode.TEXT == barcode.valueFormat) {
              /* Accept only 12-, 14- or 16-digit values; 16-digit values lose their first
                 two characters. */
              scanValue = barcode.rawValue;
              if (TextUtils.isEmpty(scanValue)) {
                continue;
              }
              switch (scanValue.length()) {
                case 16 :
                  // For example, "0012345678901234" becomes "12345678901234", 14 characters.
                  scanValue = scanValue.substring(2);
                  break;
                case 12 :
                case 14 :
                  break;
                default:
                  continue;
              }
              Logger.warn(LOG_CAT, "DETECTED. %s", scanValue);
              // Every frame that still shows the code posts again. onBarcode drops these posts
              // while it is processing.
              notifyBarcodeListener(scanValue);
              break;
            }
          }
        } catch (Throwable crash) {
          Logger.error(LOG_CAT, "Detector crash", crash);
        } finally {
          image.close();
        }
      }, handler);
      return imageReader.getSurface();
    }

    /**
     * Maps the view-space target rectangle into preview-frame space. It is rotated about its
     * center when the orientation changed, then scaled by 1/transformScale on both axes.
     * setPreviewTargetOffsetRect must have been called first. Example: (-400, -240, 400, 240)
     * rotated by 90 becomes (-240, -400, 240, 400), and with transformScale 2 ends as (-120, -200, 120,
     * 200).
     */
    @Override
    public void onPreviewAvailable(int sensorOrientation, int displayRotation,
        boolean orientationChanged, float transformScale, float viewWidth, float viewHeight) {
      Matrix previewMatrix = new Matrix();
      if (orientationChanged) {
        int rotationDifference = (displayRotation - sensorOrientation);
        previewMatrix.postRotate(
            rotationDifference, targetOffsetRect.centerX(), targetOffsetRect.centerY());
      }
      // Undo the preview scale around the target center
      previewMatrix.postScale(
          1f / transformScale, 1f / transformScale, targetOffsetRect.centerX(),
          targetOffsetRect.centerY());

      RectF croppedRect = new RectF();
      previewMatrix.mapRect(croppedRect, targetOffsetRect);
      scannerRect.set(croppedRect);
    }

    /**
     * Clean up any remaining resources.
     */
    /* package */ void release() {
      // Unlike onDestroy, this also releases the detector and drops the context. It is called from
      // onDetach, and the fragment builds a new instrument on its next attach.
      closeReader();
      barcodeDetector.release();
      barcodeDetector = null;
      appContext = null;
    }

    @Override
    public void onDestroy() {
      closeReader();
    }

    /**
     * Convenience method to set the preview's target area offset from the center of the preview.
     *
     * @param targetOffsetRect the target rectangle relative to the center of the view
     */
    /* package */ void setPreviewTargetOffsetRect(RectF targetOffsetRect) {
      this.targetOffsetRect = targetOffsetRect;
    }
  }
}
