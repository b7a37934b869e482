/*
 * Launches the photo screen on Robolectric in each test and checks what it shows, asks and writes.
 * Each test resets the screen's static state and sets the DNI, then adds cameras and grants
 * permissions before launch. Taps and permission answers are followed by an idle of the main
 * looper so posted work runs. Results are read from view state, shown toasts, "B4A" log lines,
 * files in the screen's directory, the camera session's last repeating request and the upload
 * folder.
 */
package com.torsarel;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.camera2.CaptureRequest;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import anywheresoftware.b4a.BA;
import stubs.ShadowCameraSession;

@RunWith(RobolectricTestRunner.class)
public class camara_carnetTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<camara_carnet> controller;
    private camara_carnet screen;

    /** A new process, as Robolectric keeps the screen's static state between tests. */
    @Before
    public void newProcess() throws Exception {
        // Clearing processBA and isFirst makes the next launch behave as the first launch of a
        // process.
        camara_carnet.processBA = null;
        camara_carnet.isFirst = true;
        main.initializeProcessGlobals();
        // main's once-only flag stays set after the first test, so the screen's globals are rerun
        // directly here.
        camara_carnet._process_globals();
        main._wa_dni = Start.DNI;
    }

    private void open(String... permissions) {
        // Permissions are granted before launch because the screen checks them as it resumes.
        Start.grant(permissions);
        controller = Start.launch();
        screen = controller.get();
    }

    private void openWithCameras(String... permissions) {
        Start.addCameras(LENS_FACING_BACK, LENS_FACING_FRONT);
        open(permissions);
    }

    private static void tap(View view) {
        // performClick runs the listener at once, and the idle then runs whatever it posted.
        view.performClick();
        Start.idle();
    }

    private View find(Predicate<View> wanted) {
        // Returns the first match in the order GetAllViewsRecursive gives, and fails the test if
        // nothing matches.
        BA.IterableList views = screen._activity.GetAllViewsRecursive();
        for (int i = 0; i < views.getSize(); i++) {
            if (wanted.test((View) views.Get(i))) {
                return (View) views.Get(i);
            }
        }
        throw new AssertionError("no such view");
    }

    private View loadingIndicator() {
        return find(view -> view.getTag() instanceof b4xloadingindicator);
    }

    private View btnMode() {
        return find(view -> view instanceof Button && ((Button) view).getText().toString().equals("Mode"));
    }

    private static String glyph(int code) {
        return String.valueOf((char) code);
    }

    private static List<String> log() {
        return ShadowLog.getLogsForTag("B4A").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static long logged(String line) {
        // Counts exact matches; "Start success: true" counts successful camera starts.
        return log().stream().filter(line::equals).count();
    }

    private void answer(String permission, boolean allow) {
        // Checks that the screen's latest request was for this permission, then answers with
        // request code 1 and 0 for granted or -1 for denied.
        assertEquals(permission, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, new String[]{permission}, new int[]{allow ? 0 : -1});
        Start.idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 s of real time, so the server thread can work. A
        // timeout returns silently and the assertions that follow then fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            Start.idle();
        }
    }


    @Test
    public void opensTheScreen() {
        openWithCameras();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        for (View view : new View[]{screen._pnlbackground.getObject(), screen._pnlpicture.getObject(),
                screen._imageview1.getObject(), screen._pnl_gif.getObject(), screen._progressbar1.getObject(),
                screen._barzoom.getObject(), btnMode()}) {
            assertTrue(view.isShown());
        }
        assertEquals(View.GONE, loadingIndicator().getVisibility());
        // The camera panel fills the whole layout.
        assertEquals(screen.layout.getWidth(), screen._pnlcamera.getWidth());
        assertEquals(screen.layout.getHeight(), screen._pnlcamera.getHeight());
        assertEquals(700, screen._panel1.getWidth());
        assertEquals(900, screen._panel1.getHeight());
        // panel1 is centred: in a 1080 x 1920 layout it sits at left 190 and top 510.
        assertEquals((screen.layout.getWidth() - 700) / 2, screen._panel1.getLeft());
        assertEquals((screen.layout.getHeight() - 900) / 2, screen._panel1.getTop());
        // The first text drawn on the screen's canvas is the face-centring hint.
        ShadowCanvas.TextHistoryEvent text = shadowOf(screen.canvas.canvas).getDrawnTextEvent(0);
        assertEquals("Centre su rostro Aqui", text.text);
        assertEquals(Color.BLUE, text.paint.getColor());
        assertEquals(Typeface.DEFAULT_BOLD, text.paint.getTypeface());
        assertEquals(Paint.Align.CENTER, text.paint.getTextAlign());
        assertEquals(300, text.x, 0);
        assertTrue(log().contains("Camera 1: back\nCamera 0: front"));
        // With no camera permission the record button stays hidden while the camera button shows.
        assertFalse(screen._btnrecord.getVisible());
        assertTrue(screen._btncamera.getVisible());
    }

    @Test
    public void opensTheFrontCameraOnResumeAndOnTap() {
        openWithCameras(CAMERA);
        // The camera starts once on resume, and the tap on the camera button starts it a second
        // time.
        assertEquals(1, logged("Start success: true"));
        assertTrue(screen._btnrecord.getVisible());
        // Photo mode uses a 720 x 480 preview.
        assertEquals(720, screen.cameraHelper._previewsize.Width);
        assertEquals(480, screen.cameraHelper._previewsize.Height);
        tap(screen._btncamera.getObject());
        assertEquals(2, logged("Start success: true"));
    }

    @Test
    public void cameraFailures() {
        open();
        // Denying the camera permission shows a toast.
        answer(CAMERA, false);
        assertTrue(ShadowToast.showedToast("No permission!"));
        // Even with a back camera and the permission now in place, the tap's start fails, is
        // logged once and leaves the record button hidden.
        Start.addCameras(LENS_FACING_BACK);
        Start.grant(CAMERA);
        tap(screen._btncamera.getObject());
        assertEquals(1, logged("Start success: false"));
        assertTrue(ShadowToast.showedToast("Failed to open camera"));
        assertFalse(screen._btnrecord.getVisible());
    }

    @Test
    public void zoomCropsTheCentreOfTheSensor() {
        openWithCameras(CAMERA);
        screen._barzoom.getObject().setProgress(50);
        Start.idle();
        // Progress 50 gives a 1600 x 1200 crop, 2.5 times smaller than the 4000 x 3000 sensor.
        // Centred, it starts at (4000 - 1600) / 2 = 1200 and (3000 - 1200) / 2 = 900.
        Rect expected = new Rect(1200, 900, 2800, 2100);
        assertEquals(expected, screen.cameraHelper._croparea.getObject());
        // The repeating request on the session carries the same crop.
        assertEquals(expected, ShadowCameraSession.repeating.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void modeSwitchesBetweenVideoAndPhoto() {
        openWithCameras(CAMERA, RECORD_AUDIO);
        tap(btnMode());
        assertTrue(camara_carnet.videoMode);
        assertTrue(screen._btnrecord.getVisible());
        assertEquals(glyph(61501), screen._btnrecord.getObject().getText().toString());
        // Video mode switches to a 640-wide preview and creates the temp-1.mp4 output file.
        assertEquals(640, screen.cameraHelper._previewsize.Width);
        assertTrue(new File(camara_carnet.dirPath, "temp-1.mp4").exists());
        tap(btnMode());
        // Switching back restores the photo glyph and the 720-wide preview.
        assertEquals(glyph(61488), screen._btnrecord.getObject().getText().toString());
        assertEquals(720, screen.cameraHelper._previewsize.Width);
    }

    @Test
    public void videoModeWithoutMicrophoneStaysInPhotoMode() {
        openWithCameras(CAMERA);
        tap(btnMode());
        // Denying the microphone leaves the screen in photo mode.
        answer(RECORD_AUDIO, false);
        assertTrue(ShadowToast.showedToast("No permission!"));
        assertFalse(camara_carnet.videoMode);
        assertEquals(glyph(61488), screen._btnrecord.getObject().getText().toString());
    }

    @Test
    public void takesAndUploadsTheIdPhoto() throws Exception {
        HttpServer server = Start.startServer(folder.getRoot().toPath());
        openWithCameras(CAMERA);
        File external = new File(anywheresoftware.b4a.objects.streams.File.getDirDefaultExternal(), "carnet.jpg");
        File internal = new File(anywheresoftware.b4a.objects.streams.File.getDirInternal(), "carnet.jpg");
        // Old carnet.jpg files in both directories are expected to be deleted after a successful
        // upload.
        assertTrue(external.createNewFile() && internal.createNewFile());
        tap(screen._btnrecord.getObject());
        assertTrue(loadingIndicator().isShown());
        // The indicator's top margin is panel1's top + 450, the vertical middle of its 900-pixel
        // height.
        assertEquals(screen._panel1.getTop() + 450, ((ViewGroup.MarginLayoutParams) loadingIndicator().getLayoutParams()).topMargin);
        waitFor(screen::isFinishing);
        server.stop(0);
        byte[] photo = Files.readAllBytes(new File(camara_carnet.dirPath, Start.DNI + ".jpg").toPath());
        // A JPEG file begins with the byte 0xFF.
        assertEquals((byte) 0xFF, photo[0]);
        // The server received exactly the stored bytes.
        assertArrayEquals(photo, Files.readAllBytes(folder.getRoot().toPath().resolve(Start.DNI + ".jpg")));
        assertFalse(external.exists() || internal.exists());
        assertEquals(ingreso_carnet.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(log().contains("Stored " + Start.DNI + ".jpg"));
    }

    @Test
    public void aFailedUploadLeavesTheScreen() throws Exception {
        // The server is stopped at once, so nothing answers the upload and it fails.
        Start.startServer(folder.getRoot().toPath()).stop(0);
        openWithCameras(CAMERA);
        File external = new File(camara_carnet.dirPath, "carnet.jpg");
        assertTrue(external.createNewFile());
        tap(screen._btnrecord.getObject());
        waitFor(() -> log().stream().anyMatch(line -> line.startsWith("ResponseError")));
        // One more idle after the error line lets the screen finish handling it.
        Start.idle();
        assertFalse(screen.isFinishing());
        // After a failed upload the old file stays and no next screen starts.
        assertTrue(external.exists());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void recordsAVideo() throws Exception {
        openWithCameras(CAMERA, RECORD_AUDIO);
        tap(btnMode());
        // The first tap starts recording and hides the camera button; the second tap stops it.
        tap(screen._btnrecord.getObject());
        assertTrue(screen.cameraHelper._isrecording);
        assertFalse(screen._btncamera.getVisible());
        assertEquals(glyph(61517), screen._btnrecord.getObject().getText().toString());
        tap(screen._btnrecord.getObject());
        assertFalse(screen.cameraHelper._isrecording);
        // The recording is saved as 1.mp4 and its size, rounded to 0 MB here, is shown in a toast.
        assertTrue(new File(camara_carnet.dirPath, "1.mp4").exists());
        assertTrue(ShadowToast.showedToast("Video file saved: 0 MB"));
        assertTrue(screen._btnrecord.getVisible() && screen._btncamera.getVisible());
        assertTrue(new File(camara_carnet.dirPath, "temp-1.mp4").exists());
    }

    @Test
    public void anErrorWhileCapturingReopensTheCamera() {
        openWithCameras(CAMERA, RECORD_AUDIO);
        // Closing the camera behind the screen's back makes the capture throw. The exception text
        // is toasted and the camera starts again, so the count rises to 2 and then to 3 in video
        // mode.
        screen.cameraHelper._stop();
        tap(screen._btnrecord.getObject());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.lang.NullPointerException"));
        assertEquals(2, logged("Start success: true"));
        tap(btnMode());
        screen.cameraHelper._stop();
        tap(screen._btnrecord.getObject());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.lang.NullPointerException"));
        assertEquals(3, logged("Start success: true"));
    }

    @Test
    public void aTapOnThePictureClosesItsPanel() {
        open();
        tap(screen._pnlpicture.getObject());
        assertFalse(screen._pnlbackground.getVisible());
    }

    @Test
    public void pauseClosesTheCameraAndResumeOpensIt() {
        openWithCameras(CAMERA);
        controller.pause();
        // Pausing closes the camera, so a capture then throws NullPointerException.
        assertThrows(NullPointerException.class, () -> screen.cameraHelper._capturepicture(camara_carnet.cameraTaskIndex));
        controller.resume();
        Start.idle();
        // Resuming opens the camera again, which is its second successful start.
        assertEquals(2, logged("Start success: true"));
    }

    @Test
    public void backKeyClosesTheScreen() {
        open();
        // A full back press needs both the down and the up event.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }
}
