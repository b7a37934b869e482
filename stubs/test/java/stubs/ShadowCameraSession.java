/*
 * Stand-in for the camera sensor, which Robolectric lacks: a capture posts one frame to each ImageReader target
 * (its reader then has an image); the last repeating request is kept, as the preview that runs.
 */
package stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {
    public static CaptureRequest repeating;

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) {
        repeating = request;
        return 1;
    }

    /**
     * The callback is never called and a null handler throws, unlike Android.
     */
    @Override
    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        handler.post(() -> {
            for (Surface target : request.getTargets()) {
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
        });
        return 1;
    }
}
