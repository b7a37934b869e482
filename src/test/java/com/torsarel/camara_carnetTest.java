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
        camara_carnet.processBA = null;
        camara_carnet.isFirst = true;
        main.initializeProcessGlobals();
        camara_carnet._process_globals();
        main._wa_dni = Start.DNI;
    }

    private void open(String... permissions) {
        Start.grant(permissions);
        controller = Start.launch();
        screen = controller.get();
    }

    private void openWithCameras(String... permissions) {
        Start.addCameras(LENS_FACING_BACK, LENS_FACING_FRONT);
        open(permissions);
    }

    private static void tap(View view) {
        view.performClick();
        Start.idle();
    }

    private View find(Predicate<View> wanted) {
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
        return log().stream().filter(line::equals).count();
    }

    private void answer(String permission, boolean allow) {
        assertEquals(permission, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, new String[]{permission}, new int[]{allow ? 0 : -1});
        Start.idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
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
        assertEquals(screen.layout.getWidth(), screen._pnlcamera.getWidth());
        assertEquals(screen.layout.getHeight(), screen._pnlcamera.getHeight());
        assertEquals(700, screen._panel1.getWidth());
        assertEquals(900, screen._panel1.getHeight());
        assertEquals((screen.layout.getWidth() - 700) / 2, screen._panel1.getLeft());
        assertEquals((screen.layout.getHeight() - 900) / 2, screen._panel1.getTop());
        ShadowCanvas.TextHistoryEvent text = shadowOf(screen.canvas.canvas).getDrawnTextEvent(0);
        assertEquals("Centre su rostro Aqui", text.text);
        assertEquals(Color.BLUE, text.paint.getColor());
        assertEquals(Typeface.DEFAULT_BOLD, text.paint.getTypeface());
        assertEquals(Paint.Align.CENTER, text.paint.getTextAlign());
        assertEquals(300, text.x, 0);
        assertTrue(log().contains("Camera 1: back\nCamera 0: front"));
        assertFalse(screen._btnrecord.getVisible());
        assertTrue(screen._btncamera.getVisible());
    }
}
