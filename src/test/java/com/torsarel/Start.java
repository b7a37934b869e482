/*
 * Helpers shared by the screen tests, plus one run that prints what the launched screen shows.
 * startServer, addCameras and grant set up the host before launch, because the screen opens its
 * camera as it resumes. launch builds the activity through its full start-up. idle then drains the
 * main looper, where the camera callbacks on BA.handler run. The start test prints the view tree,
 * with the field names of the views it finds on the screen, followed by the toasts and the "B4A"
 * log lines.
 */
package com.torsarel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import anywheresoftware.b4a.AbsObjectWrapper;
import stubs.UploadServer;

/**
 * The start (mvn test -Dtest=Start): does the host's part, launches camara_carnet on Robolectric, runs its main
 * looper and prints the screen, its toasts and its log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Becomes main._wa_dni; the stored and uploaded photo is named DNI + ".jpg".
     */
    static final String DNI = "12345678";

    /** Starts the upload server stand-in; it points the JVM's HTTPS proxy at itself. */
    static HttpServer startServer(Path folder) throws Exception {
        // The folder is created first; uploads received by the server are written there.
        return UploadServer.start(Files.createDirectories(folder));
    }

    /** Cameras named by the way they face (back "1", front "0"), each with a 4000 x 3000 sensor and a largest zoom of 4. */
    static void addCameras(int... facings) {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        for (int facing : facings) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, facing);
            // The 4000 x 3000 array is the basis of the zoom crop checked in the tests.
            shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
            shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
            shadowOf(manager).addCamera(String.valueOf(facing), characteristics);
        }
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Runs what the main looper has to do in the next second. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static ActivityController<camara_carnet> launch() {
        // setup() drives create, start, resume and visible; the idle that follows runs work posted
        // during resume, such as the camera open callbacks.
        ActivityController<camara_carnet> controller = Robolectric.buildActivity(camara_carnet.class).setup();
        idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        HttpServer server = startServer(Paths.get("target", "uploads"));
        addCameras(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT);
        grant(Manifest.permission.CAMERA);
        // Globals run before _wa_dni is set, because their first run resets _wa_dni to "".
        main.initializeProcessGlobals();
        main._wa_dni = DNI;
        camara_carnet screen = launch().get();
        System.out.println("== camara_carnet");
        print(screen, screen.layout, "");
        System.out.println("== toasts");
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // A Toast's text is read from its private mText field by reflection.
            System.out.println((Object) ReflectionHelpers.getField(toast, "mText"));
        }
        System.out.println("== log");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("B4A")) {
            System.out.println(item.msg);
        }
        server.stop(0);
    }

    private static void print(camara_carnet screen, ViewGroup group, String indent) throws Exception {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            String name = view.getClass().getSimpleName();
            // A view takes the name of the public screen field whose wrapper holds it;
            // substring(1) drops the leading underscore, so _btnrecord prints as btnrecord.
            for (Field field : camara_carnet.class.getFields()) {
                Object value = field.get(screen);
                if (value instanceof AbsObjectWrapper && ((AbsObjectWrapper<?>) value).getObject() == view) {
                    name = field.getName().substring(1);
                }
            }
            if (view.getTag() != null) {
                // Adds the tag's class, so the loading indicator's view shows as
                // "(b4xloadingindicator)".
                name += " (" + view.getTag().getClass().getSimpleName() + ")";
            }
            StringBuilder text = new StringBuilder();
            if (view instanceof TextView) {
                for (char c : ((TextView) view).getText().toString().toCharArray()) {
                    text.append(c < 128 ? String.valueOf(c) : String.format("\\u%04X", (int) c));
                }
            }
            // Prints a line such as "panel1: shown [190,510 700x900]", then nests children two
            // spaces deeper.
            System.out.printf("%s%s: %s [%d,%d %dx%d] %s%n", indent, name,
                    view.isShown() ? "shown" : "hidden", view.getLeft(), view.getTop(), view.getWidth(),
                    view.getHeight(), text.length() > 0 ? "\"" + text + "\"" : "");
            if (view instanceof ViewGroup) {
                print(screen, (ViewGroup) view, indent + "  ");
            }
        }
    }
}
