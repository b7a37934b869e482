/*
 * Shows a camera preview in a panel, takes JPEG stills and records MP4 video with the Camera2 API.
 * _initialize must run first: it puts a TextureView in the panel. _opencameradevice then opens the
 * first camera facing the chosen way. A prepare call builds a capture session for the preview
 * surface plus either a JPEG reader or a recorder. _startpreview then starts a repeating request
 * on that session. Stills and recordings then use the reader or the recorder. The device, session,
 * reader, recorder and preview surface are fields shared by all these calls. closeSession and
 * _stop tear them down, so each open or prepare starts from a clean state.
 */
package com.torsarel;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;

/**
 * The screen's Camera2 helper: opens a camera, shows its preview in a panel, takes JPEG pictures and records video.
 * A call that completes later returns a sub that completes with its result. The calls after the opening carry
 * the task index of that opening; preparing, previewing or recording with an older index leaves the camera alone.
 */
public class camex2 {
    /**
     * The size used for the texture buffer, the JPEG reader and the video frames; it is read when
     * a prepare runs, so it must be set before then.
     */
    public _camerasize _previewsize = new _camerasize();
    /**
     * Set true by _startvideorecording; set false by _stopvideorecording and by every
     * closeSession.
     */
    public boolean _isrecording = false;
    /**
     * While null, requests carry no SCALER_CROP_REGION, so the camera uses its default field of
     * view.
     */
    public CanvasWrapper.RectWrapper _croparea = null;
    private BA ba;
    private CameraManager manager;
    private TextureView preview;
    /**
     * Holds at most one pending prepare, and a later prepare replaces it; the texture listener
     * runs it once, and _stop drops it.
     */
    private Runnable whenPreviewAvailable;
    /**
     * Increased by each open; callbacks and calls compare their captured index with it to detect
     * that a newer open happened.
     */
    private int taskIndex = 0;
    /**
     * Set for the last camera that matched in _opencameradevice, even if opening it then fails; it
     * is kept after _stop.
     */
    private CameraCharacteristics characteristics;
    private CameraDevice device;
    private CameraCaptureSession session;
    /**
     * A new Surface over the texture is made by each prepare.
     */
    private Surface previewSurface;
    private ImageReader reader;
    private MediaRecorder recorder;

    public static class _camerasize {
        public int Width;
        public int Height;

        public void Initialize(int width, int height) {
            Width = width;
            Height = height;
        }
    }

    /** A sub that the camera's callbacks complete. */
    static class ResumableSub_Camera extends BA.ResumableSub {
        /**
         * Resuming does nothing; the sub serves only as the handle that ReturnFromResumableSub
         * completes with a value.
         */
        @Override
        public void resume(BA ba, Object[] result) {
        }
    }

    /**
     * Wraps the sub so the caller can wait for its completion.
     */
    private static Common.ResumableSubWrapper wrap(BA.ResumableSub sub) {
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), sub);
    }

    /**
     * Must run before any other call, since they all use manager or preview; it returns "" because
     * the sub has no result.
     */
    public String _initialize(BA ba, PanelWrapper panel) {
        this.ba = ba;
        manager = (CameraManager) ba.context.getSystemService(Context.CAMERA_SERVICE);
        preview = new TextureView(ba.context);
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // The runnable is taken and cleared before it runs, so a texture that becomes
                // available again later does not repeat an old prepare.
                Runnable waiting = whenPreviewAvailable;
                whenPreviewAvailable = null;
                if (waiting != null) {
                    waiting.run();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        // Match-parent on both axes, so the preview fills the panel.
        panel.getObject().addView(preview, new FrameLayout.LayoutParams(-1, -1));
        return "";
    }

    public String _getcamerainfo() throws Exception {
        StringBuilder info = new StringBuilder();
        // One line per camera id, in the manager's order. With back camera "1" listed before front
        // camera "0", the result is "Camera 1: back\nCamera 0: front" once the trailing newline is
        // trimmed.
        for (String id : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            info.append("Camera ").append(id).append(": ")
                    .append(facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT ? "front" : "back")
                    .append('\n');
        }
        return info.toString().trim();
    }

    /** Completes with the new task index, or 0 when there is no such camera or it fails to open. */
    public Common.ResumableSubWrapper _opencameradevice(boolean front) throws Exception {
        // Closes any previous device and session first, so only one camera is open at a time.
        _stop();
        // Pre-increment: the first open yields 1. Any callback still pending from an earlier open
        // now sees an index that is no longer current.
        int task = ++taskIndex;
        BA.ResumableSub sub = new ResumableSub_Camera();
        int wanted = front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        // Only the first id with the wanted facing is tried; the method returns after it, whether
        // or not it opens.
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics camera = manager.getCameraCharacteristics(id);
            Integer facing = camera.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == wanted) {
                characteristics = camera;
                try {
                    manager.openCamera(id, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            // A newer open started while this one was pending. The late device is
                            // closed and this sub completes with 0, so the newer open keeps the
                            // device field.
                            if (task != taskIndex) {
                                camera.close();
                                Common.ReturnFromResumableSub(sub, 0);
                                return;
                            }
                            // The device field is assigned only here, for the current task.
                            device = camera;
                            Common.ReturnFromResumableSub(sub, task);
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {
                            camera.close();
                        }

                        @Override
                        public void onError(CameraDevice camera, int error) {
                            // The device is closed and the sub completes with 0, the same result
                            // as "no camera".
                            camera.close();
                            Common.Log("Camera error: " + error);
                            Common.ReturnFromResumableSub(sub, 0);
                        }
                    }, BA.handler);
                } catch (Exception e) {
                    // openCamera can throw, for example without camera permission; the sub then
                    // completes with 0 right away.
                    Common.Log("Camera error: " + e);
                    Common.ReturnFromResumableSub(sub, 0);
                }
                return wrap(sub);
            }
        }
        // No camera faces the wanted way, so the sub completes with 0 immediately.
        Common.ReturnFromResumableSub(sub, 0);
        return wrap(sub);
    }

    public Common.ResumableSubWrapper _preparesurfaceforpicture(int task) {
        // A null file selects the JPEG reader instead of the recorder.
        return prepareSurface(task, null);
    }

    /** The recorder writes dir/file with sound. */
    public Common.ResumableSubWrapper _preparesurfaceforvideo(int task, String dir, String file) {
        return prepareSurface(task, new File(dir, file));
    }

    /** Once the preview is available: a capture session for it and a JPEG reader, or a recorder into the video file. */
    private Common.ResumableSubWrapper prepareSurface(int task, File video) {
        BA.ResumableSub sub = new ResumableSub_Camera();
        Runnable prepare = () -> {
            try {
                // Releases the session, reader or recorder of an earlier prepare, so switching
                // between photo and video reuses the open device.
                closeSession();
                SurfaceTexture texture = preview.getSurfaceTexture();
                // The camera renders preview frames at the chosen size; the TextureView scales
                // them to the panel.
                texture.setDefaultBufferSize(_previewsize.Width, _previewsize.Height);
                previewSurface = new Surface(texture);
                Surface output;
                if (video == null) {
                    // At most one image at a time: each image must be closed before the next
                    // capture can deliver.
                    reader = ImageReader.newInstance(_previewsize.Width, _previewsize.Height, ImageFormat.JPEG, 1);
                    output = reader.getSurface();
                } else {
                    // MediaRecorder needs this order: sources, then format, then file, encoders
                    // and size, then prepare. The microphone source needs the RECORD_AUDIO
                    // permission.
                    recorder = new MediaRecorder(ba.context);
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setOutputFile(video.toString());
                    recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setVideoSize(_previewsize.Width, _previewsize.Height);
                    recorder.prepare();
                    // The recorder's input surface only exists after prepare.
                    output = recorder.getSurface();
                }
                // Both surfaces must be in the session so that later requests can target either of
                // them.
                device.createCaptureSession(Arrays.asList(previewSurface, output),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession configured) {
                                // The session is stored only on success; a failed configure
                                // completes with false and leaves the field null.
                                session = configured;
                                Common.ReturnFromResumableSub(sub, true);
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession failed) {
                                Common.ReturnFromResumableSub(sub, false);
                            }
                        }, BA.handler);
            } catch (Exception e) {
                Common.Log("Surface error: " + e);
                // Any failure while building the surfaces or the recorder completes the sub with
                // false instead of leaving it pending.
                Common.ReturnFromResumableSub(sub, false);
            }
        };
        // A stale task or a closed device completes the sub with false at once, without touching
        // the camera.
        if (task != taskIndex || device == null) {
            Common.ReturnFromResumableSub(sub, false);
        } else if (preview.isAvailable()) {
            // When the texture already exists, the prepare runs now. Otherwise it waits for
            // onSurfaceTextureAvailable to run it.
            prepare.run();
        } else {
            whenPreviewAvailable = prepare;
        }
        return wrap(sub);
    }

    /** Repeats the preview (and the recording, in video mode) over the crop area. */
    public String _startpreview(int task, boolean video) throws Exception {
        // A stale task does nothing and still returns "".
        if (task == taskIndex) {
            CaptureRequest.Builder builder = device.createCaptureRequest(
                    video ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            if (video) {
                // In video mode frames also reach the recorder's surface, but the file only
                // receives them after _startvideorecording.
                builder.addTarget(recorder.getSurface());
            }
            // The crop is read only when a request is built. A later _setcroparea takes effect at
            // the next _startpreview or capture.
            crop(builder);
            // The repeating request replaces any earlier one on this session.
            session.setRepeatingRequest(builder.build(), null, BA.handler);
        }
        return "";
    }

    private void crop(CaptureRequest.Builder builder) {
        if (_croparea != null) {
            // The rectangle is in the sensor's active-array coordinates, as SCALER_CROP_REGION
            // requires.
            builder.set(CaptureRequest.SCALER_CROP_REGION, _croparea.getObject());
        }
    }

    public CanvasWrapper.RectWrapper _getactivearea() {
        // For a 4000 x 3000 sensor this is the rectangle (0, 0, 4000, 3000). Callers size the crop
        // area within it.
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        return (CanvasWrapper.RectWrapper) AbsObjectWrapper.ConvertToWrapper(new CanvasWrapper.RectWrapper(), active);
    }

    public float _getmaxzoom() {
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    public String _setcroparea(CanvasWrapper.RectWrapper area) {
        // Stores the area only; the running repeating request keeps its old crop until it is
        // rebuilt.
        _croparea = area;
        return "";
    }

    /** One still capture over the crop area; completes with the JPEG bytes. */
    public Common.ResumableSubWrapper _capturepicture(int task) throws Exception {
        BA.ResumableSub sub = new ResumableSub_Camera();
        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        // Only the reader is targeted, so this still capture is not drawn to the preview.
        builder.addTarget(reader.getSurface());
        crop(builder);
        // The listener is set before the capture is sent, so the image cannot arrive unseen. Each
        // call replaces the previous listener.
        reader.setOnImageAvailableListener(imageReader -> {
            // Try-with-resources closes the image, which frees the reader's single slot for the
            // next capture.
            try (Image image = imageReader.acquireNextImage()) {
                // A JPEG image has one plane, and its remaining bytes form the whole file.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                Common.ReturnFromResumableSub(sub, data);
            }
        }, BA.handler);
        // A single capture with no capture callback; the result arrives only through the reader
        // listener.
        session.capture(builder.build(), null, BA.handler);
        return wrap(sub);
    }

    public String _savepicture(byte[] data, String dir, String file) throws Exception {
        // Creates the file, or truncates it if it already exists.
        Files.write(new File(dir, file).toPath(), data);
        return "";
    }

    public CanvasWrapper.BitmapWrapper _bytestobitmap(byte[] data) {
        // BitmapFactory returns null when the bytes do not decode, and that null is wrapped.
        return (CanvasWrapper.BitmapWrapper) AbsObjectWrapper.ConvertToWrapper(new CanvasWrapper.BitmapWrapper(),
                BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    public String _startvideorecording(int task) {
        if (task == taskIndex) {
            // The recorder must already have been prepared in video mode by a prepare call with a
            // file.
            recorder.start();
            _isrecording = true;
        }
        return "";
    }

    public String _stopvideorecording(int task) {
        if (task == taskIndex) {
            recorder.stop();
            _isrecording = false;
        }
        return "";
    }

    /**
     * Releases everything a prepare creates but keeps the device open. Each field is nulled, so a
     * second call does nothing.
     */
    private void closeSession() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // Without a recorder there is no recording in progress.
        _isrecording = false;
    }

    /** Closes the session, the reader, the recorder and the camera. */
    public String _stop() {
        // Drops a pending prepare so that a texture which arrives later cannot run one against a
        // closed device.
        whenPreviewAvailable = null;
        closeSession();
        if (device != null) {
            device.close();
            device = null;
        }
        return "";
    }
}
