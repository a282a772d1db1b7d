package stubdevice;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the part of TextureView that Robolectric lacks: on a device the view's
 * SurfaceTexture is made when the laid-out view is first drawn by the hardware renderer, and the
 * listener hears onSurfaceTextureAvailable. Robolectric draws nothing, so here the SurfaceTexture
 * is made right after the layout pass that first gives the view a size. Everything else is
 * TextureView's own code.
 */
@Implements(TextureView.class)
public class ShadowTextureViewSurface extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (view.getSurfaceTexture() == null && width > 0 && height > 0) {
            // After this layout pass, as the first draw comes after the whole window is laid out.
            view.post(() -> {
                if (view.getSurfaceTexture() == null && view.isAttachedToWindow()) {
                    SurfaceTexture surface = new SurfaceTexture(false);
                    ReflectionHelpers.setField(view, "mSurface", surface);
                    TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                    if (listener != null) {
                        listener.onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
                    }
                }
            });
        } else {
            reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
