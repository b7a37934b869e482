/*
 * Stand-in for the display, which Robolectric lacks: a TextureView's SurfaceTexture becomes available, and its
 * listener is told, once the view is attached to a window.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowPreview extends ShadowTextureView {
    private SurfaceTexture texture;

    @Implementation
    protected void onAttachedToWindow() {
        TextureView view = (TextureView) realView;
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        // Android creates the SurfaceTexture when a hardware-accelerated view is first drawn, not
        // on attach as this stub does.
        texture = new SurfaceTexture(0);
        if (view.getSurfaceTextureListener() != null) {
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
    }

    @Implementation
    protected boolean isAvailable() {
        return texture != null;
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        return texture;
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
