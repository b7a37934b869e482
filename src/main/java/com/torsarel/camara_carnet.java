/*
 * Runs a full-screen camera screen that shows a preview, captures a still photo into a framing
 * panel, saves it under a name built from main._wa_dni, and uploads it as a multipart POST before
 * opening ingreso_carnet. The Android lifecycle methods hold one process-wide BA, wait for the
 * first layout, and then raise the named events "globals", "activity_create" and
 * "activity_resume", which match the underscore-prefixed static methods below. Each camera step
 * runs in a ResumableSub class whose resume() switches on state, returns at every WaitFor, and is
 * entered again with the awaited event's result. The mode flags videoMode, photoMode and
 * cameraOpen are static and are written together by _updatebuttons. Picture capture and zoom use
 * cameraTaskIndex, which ResumableSub_OpenCamera sets once the camera device has opened.
 */
package com.torsarel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.constants.Colors;
import anywheresoftware.b4a.keywords.constants.TypefaceWrapper;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.B4AException;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.ConcreteViewWrapper;
import anywheresoftware.b4a.objects.ImageViewWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.ProgressBarWrapper;
import anywheresoftware.b4a.objects.RuntimePermissions;
import anywheresoftware.b4a.objects.SeekBarWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.ViewWrapper;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.phone.Phone;
import anywheresoftware.b4a.samples.httputils2.httpjob;
import anywheresoftware.b4a.samples.httputils2.httputils2service;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class camara_carnet extends Activity implements B4AActivity {
    /**
     * False from onCreate until WaitForLayout first sees a non-zero layout width; setting it
     * before afterFirstLayout() runs keeps a second queued poll from repeating the setup.
     */
    static boolean afterFirstLayout;
    public static final boolean fullScreen = true;
    public static final boolean includeTitle = false;
    /**
     * Set in onCreate and onResume and cleared in onPause, so it is null while no instance is in
     * the foreground; the static event handlers reach the views through it.
     */
    public static camara_carnet mostCurrent;
    /**
     * Weak reference to an instance that paused without finishing; a later onCreate finishes it so
     * that one instance is left, and onDestroy clears it.
     */
    public static WeakReference<Activity> previousOne;
    /**
     * Created by the first onCreate in the process and reused by every later instance, so process
     * state such as the static globals outlives any one activity.
     */
    public static BA processBA;
    /**
     * True only for the first activity_create in the process; afterFirstLayout clears it once that
     * event has been raised.
     */
    static boolean isFirst = true;
    private static boolean processGlobalsRun = false;
    public static boolean frontCamera = false;
    public static boolean videoMode = false;
    public static String dirPath = "";
    public static String videoFileName = "";
    /**
     * Handle returned when the camera device opens; it is copied here only when it is greater than
     * zero and is passed to every later capture, preview and recording call.
     */
    public static int cameraTaskIndex = 0;
    public static RuntimePermissions permissions = null;
    public static Phone phone = null;
    /**
     * cameraOpen and photoMode hold the first two arguments of the latest _updatebuttons call, and
     * captures pass them back unchanged.
     */
    public static boolean cameraOpen = false;
    public static boolean photoMode = false;
    /**
     * File name of the most recent photo, main._wa_dni plus ".jpg"; ResumableSub_CargaImagen
     * uploads the file with this name.
     */
    public static String _wa_nbrfoto = "";
    ActivityWrapper _activity;
    BA activityBA;
    BALayout layout;
    ArrayList<B4AMenuItem> menuItems;
    /**
     * Null until the first key press, then caches whether an activity_keypress handler exists so
     * the lookup runs once per instance.
     */
    private Boolean onKeySubExist = null;
    private Boolean onKeyUpSubExist = null;
    public Common __c = null;
    /**
     * Camera helper created afresh for each instance in _globals; _activity_create binds it to
     * _pnlcamera, and all device calls go through it.
     */
    public camex2 cameraHelper = null;
    public PanelWrapper _pnlcamera = null;
    public PanelWrapper _panel1 = null;
    public PanelWrapper _pnlpicture = null;
    public PanelWrapper _pnl_gif = null;
    public PanelWrapper _pnlbackground = null;
    public ImageViewWrapper _imageview1 = null;
    public ProgressBarWrapper _progressbar1 = null;
    public ButtonWrapper _btnrecord = null;
    public ButtonWrapper _btncamera = null;
    public SeekBarWrapper _barzoom = null;
    public CanvasWrapper canvas = null;
    public CanvasWrapper.RectWrapper previewRect = null;
    public httputils2service _httputils2service = null;
    public main mainModule = null;
    public downloadservice _downloadservice = null;
    public efemerides _efemerides = null;
    public carnet _carnet = null;
    public ingreso_carnet _ingreso_carnet = null;
    public multipartpost _multipartpost = null;
    public select_foto _select_foto = null;
    public starter _starter = null;
    public imagedownloader _imagedownloader = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mostCurrent = this;
        // The first instance in a process builds processBA and loads its handler subs; a later
        // instance instead finishes an older paused instance if one is still alive.
        if (processBA == null) {
            processBA = new BA(getApplicationContext(), null, null, "com.torsarel", "com.torsarel.camara_carnet");
            processBA.loadHtSubs(getClass());
            BALayout.setDeviceScale(getApplicationContext().getResources().getDisplayMetrics().density);
        } else if (previousOne != null) {
            Activity activity = previousOne.get();
            if (activity != null && activity != this) {
                BA.LogInfo("Killing previous instance (camara_carnet).");
                activity.finish();
            }
        }
        // Marked paused until afterFirstLayout raises activity_resume, so events raised before the
        // views exist are not delivered as if the screen were active.
        processBA.setActivityPaused(true);
        processBA.runHook("oncreate", this, null);
        // Android requires the window feature to be requested before setContentView, which is why
        // this comes before the layout is attached.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Drops the shared reference to the previous instance's activity BA; afterFirstLayout
        // stores the new one once it exists.
        processBA.sharedProcessBA.activityBA = null;
        this.layout = new BALayout(this);
        setContentView(this.layout);
        afterFirstLayout = false;
        WaitForLayout waitForLayout = new WaitForLayout();
        // When the starter helper returns true, layout polling begins here after 5 ms;
        // waitForLayout is also handed to the helper so it can run it itself.
        if (ServiceHelper.StarterHelper.startFromActivity(processBA, waitForLayout, false)) {
            BA.handler.postDelayed(waitForLayout, 5L);
        }
    }

    private void afterFirstLayout() {
        // A newer instance may have replaced this one while the layout wait was pending, and in
        // that case nothing is initialized.
        if (this == mostCurrent) {
            activityBA = new BA(this, layout, processBA, "com.torsarel", "com.torsarel.camara_carnet");
            processBA.sharedProcessBA.activityBA = new WeakReference<>(activityBA);
            // Restarts view id numbering before any layout is loaded into this instance.
            ViewWrapper.lastId = 0;
            _activity = new ActivityWrapper(activityBA, "activity");
            Msgbox.isDismissing = false;
            if (BA.isShellModeRuntimeCheck(processBA)) {
                if (isFirst) {
                    processBA.raiseEvent2(null, true, "SHELL", false);
                }
                processBA.raiseEvent2(null, true, "CREATE", true, "com.torsarel.camara_carnet", processBA, activityBA,
                        _activity, Common.Density, mostCurrent);
                _activity.reinitializeForShell(activityBA, "activity");
            }
            // Order matters: process globals come first, then the per-instance wrappers from
            // _globals, and only then activity_create, which uses those wrappers.
            initializeProcessGlobals();
            initializeGlobals();
            BA.LogInfo("** Activity (camara_carnet) Create, isFirst = " + isFirst + " **");
            processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
            isFirst = false;
            // Checked again because the activity_create handler ran in between and may have left
            // this instance no longer current.
            if (this == mostCurrent) {
                processBA.setActivityPaused(false);
                BA.LogInfo("** Activity (camara_carnet) Resume **");
                processBA.raiseEvent(null, "activity_resume");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    try {
                        // Called through reflection so that platforms older than Honeycomb, which
                        // lack invalidateOptionsMenu, do not need the method at load time.
                        Activity.class.getMethod("invalidateOptionsMenu").invoke(this, (Object[]) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void addMenuItem(B4AMenuItem item) {
        // The list is created on first use; items keep the order in which they were added, and
        // that order becomes the menu order.
        if (menuItems == null) {
            menuItems = new ArrayList<>();
        }
        menuItems.add(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        super.onCreateOptionsMenu(menu);
        try {
            // The action bar home button is enabled only when an activity_actionbarhomeclick
            // handler exists; reflection keeps older platforms from failing on the ActionBar
            // class.
            if (processBA.subExists("activity_actionbarhomeclick")) {
                Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class)
                        .invoke(getClass().getMethod("getActionBar").invoke(this), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A hook that handles the menu takes precedence; otherwise the stored items are added, and
        // with no items the method returns false so no menu is shown.
        if (processBA.runHook("oncreateoptionsmenu", this, new Object[]{menu})) {
            handled = true;
        } else if (menuItems != null) {
            for (B4AMenuItem item : menuItems) {
                MenuItem menuItem = menu.add(item.title);
                if (item.drawable != null) {
                    menuItem.setIcon(item.drawable);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    try {
                        if (item.addToBar) {
                            MenuItem.class.getMethod("setShowAsAction", int.class)
                                    .invoke(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The event name is lowercased with the library culture, and a click raises that
                // name plus "_click", so "Save" raises "save_click".
                menuItem.setOnMenuItemClickListener(new B4AMenuItemsClickListener(item.eventName.toLowerCase(BA.cul)));
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only the action bar home button is handled here; other items go to the platform default.
        if (item.getItemId() == android.R.id.home) {
            processBA.raiseEvent(null, "activity_actionbarhomeclick");
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        processBA.runHook("onprepareoptionsmenu", this, new Object[]{menu});
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        processBA.runHook("onstart", this, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        processBA.runHook("onstop", this, null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (processBA.subExists("activity_windowfocuschanged")) {
            processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
        }
    }

    public static Class<?> getObject() {
        return camara_carnet.class;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts as true so that a key consumed by the hook or by the keypress handler is reported
        // as handled.
        boolean handled = true;
        if (!processBA.runHook("onkeydown", this, new Object[]{keyCode, event})) {
            if (onKeySubExist == null) {
                onKeySubExist = processBA.subExists("activity_keypress");
            }
            if (onKeySubExist) {
                // The back key is handled asynchronously on newer platforms.
                if (keyCode == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    HandleKeyDelayed delayed = new HandleKeyDelayed();
                    delayed.keyCode = keyCode;
                    BA.handler.post(delayed);
                    return handled;
                }
                // runDirectly returns false only when the handler returned false for a key other
                // than back; for example, a volume key the handler rejects falls through to
                // super.onKeyDown.
                if (new HandleKeyDelayed().runDirectly(keyCode)) {
                    return handled;
                }
            }
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        if (processBA.runHook("onkeyup", this, new Object[]{keyCode, event})) {
            handled = true;
        } else {
            if (onKeyUpSubExist == null) {
                onKeyUpSubExist = processBA.subExists("activity_keyup");
            }
            if (onKeyUpSubExist) {
                Boolean b = (Boolean) processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
                // A null or true result consumes the key; only an explicit false passes it on to
                // the platform.
                if (b == null || b) {
                    return true;
                }
            }
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a later getIntent() returns the newest one rather
        // than the launching intent.
        setIntent(intent);
        processBA.runHook("onnewintent", this, new Object[]{intent});
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs only for the current, fully initialized instance; a pause that comes before
        // afterFirstLayout, or for a replaced instance, does only the platform work.
        if (_activity != null && this == mostCurrent) {
            Msgbox.dismiss(true);
            BA.LogInfo("** Activity (camara_carnet) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
            if (mostCurrent != null) {
                processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());
            }
            processBA.setActivityPaused(true);
            // From here until the next onResume, static code finds no current instance.
            mostCurrent = null;
            // An instance paused but not finishing is remembered so that a recreated activity can
            // finish it in onCreate.
            if (!activityBA.activity.isFinishing()) {
                previousOne = new WeakReference<>(this);
            }
            Msgbox.isDismissing = false;
            processBA.runHook("onpause", this, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        previousOne = null;
        processBA.runHook("ondestroy", this, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        mostCurrent = this;
        Msgbox.isDismissing = false;
        // activityBA is still null on the first resume because afterFirstLayout raises that resume
        // itself; later resumes post a ResumeMessage so the event runs after the platform callback
        // returns.
        if (activityBA != null) {
            BA.handler.post(new ResumeMessage(mostCurrent));
        }
        processBA.runHook("onresume", this, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Lets processBA deliver the result to whatever is waiting for it before the hooks run.
        processBA.onActivityResult(requestCode, resultCode, intent);
        processBA.runHook("onactivityresult", this, new Object[]{requestCode, resultCode});
    }

    private static void initializeGlobals() {
        processBA.raiseEvent2(null, true, "globals", false, (Object[]) null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionNames, int[] grantResults) {
        // The two arrays are parallel, and one activity_permissionresult event is raised per
        // entry; for example, CAMERA granted gives the arguments ("android.permission.CAMERA",
        // true).
        for (int index = 0; index < permissionNames.length; index++) {
            Object[] args = {permissionNames[index], grantResults[index] == PackageManager.PERMISSION_GRANTED};
            processBA.raiseEventFromDifferentThread(null, null, 0, "activity_permissionresult", true, args);
        }
    }

    public static void initializeProcessGlobals() {
        try {
            // Looks up initializeProcessGlobals on the package's main class by reflection and runs
            // it, and any failure becomes an unchecked RuntimeException.
            Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals")
                    .invoke(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String _activity_create(boolean _firsttime) throws Exception {
        // dirPath is the app's external folder returned by the permissions helper; video recording
        // writes its temp file and final file there.
        dirPath = permissions.GetSafeDirDefaultExternal("");
        videoFileName = "1.mp4";
        mostCurrent._activity.LoadLayout("1", mostCurrent.activityBA);
        mostCurrent._activity.LoadLayout("StillPicture", mostCurrent.activityBA);
        Phone.SetScreenOrientation(processBA, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Hide every loading indicator until a picture is taken.
        ConcreteViewWrapper _v = new ConcreteViewWrapper();
        // The loop goes through every descendant view and hides each one whose tag is a
        // b4xloadingindicator; ResumableSub_TakePicture shows them again after a capture.
        BA.IterableList group = mostCurrent._activity.GetAllViewsRecursive();
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            _v.setObject((View) group.Get(index));
            if (_v.getTag() instanceof b4xloadingindicator) {
                _v.setVisible(false);
            }
        }
        mostCurrent._pnlcamera.setTop(0);
        mostCurrent._pnlcamera.setLeft(0);
        mostCurrent._pnlcamera.setWidth(mostCurrent._activity.getWidth());
        mostCurrent._pnlcamera.setHeight(mostCurrent._activity.getHeight());
        // The offsets center panel1 using its size before the resize on the next lines; for
        // example, a 1080-pixel-wide activity and a 900-pixel panel give _x = 90.
        int _x = (int) ((mostCurrent._activity.getWidth() - mostCurrent._panel1.getWidth()) / 2.0);
        int _y = (int) ((mostCurrent._activity.getHeight() - mostCurrent._panel1.getHeight()) / 2.0);
        int _w = Common.DipToCurrent(350);
        int _h = Common.DipToCurrent(450);
        mostCurrent._panel1.SetLayout(_x, _y, _w, _h);
        // The helper uses _pnlcamera, which was just stretched over the whole activity, as the
        // preview surface.
        mostCurrent.cameraHelper._initialize(mostCurrent.activityBA, mostCurrent._pnlcamera);
        mostCurrent.canvas.Initialize(mostCurrent._panel1.getObject());
        // With CENTER alignment, the x coordinate is the middle of the text, and the text is drawn
        // on panel1's own canvas at 150 by 400 dip.
        mostCurrent.canvas.DrawText(mostCurrent.activityBA, "Centre su rostro Aqui", Common.DipToCurrent(150),
                Common.DipToCurrent(400), TypefaceWrapper.DEFAULT_BOLD, 20.0F, Colors.Blue,
                BA.getEnumFromString(Paint.Align.class, "CENTER"));
        mostCurrent._activity.Invalidate();
        Common.Log(mostCurrent.cameraHelper._getcamerainfo());
        // Starts with the camera marked closed, so the record button stays hidden until
        // ResumableSub_PrepareSurface reports success.
        _updatebuttons(false, false, videoMode);
        return "";
    }

    public static String _activity_pause(boolean _userclosed) throws Exception {
        // Stops the camera whenever the activity pauses; _activity_resume opens it again.
        mostCurrent.cameraHelper._stop();
        return "";
    }

    public static String _activity_resume() throws Exception {
        // Passes true as the _front argument of _opencamera; _btncamera_click does the same.
        _opencamera(true);
        return "";
    }

    public static String _barzoom_valuechanged(int _value, boolean _userchanged) throws Exception {
        CanvasWrapper.RectWrapper _r = mostCurrent.cameraHelper._getactivearea();
        // The slider value scales linearly from no zoom to the helper's maximum; for example, a
        // value of 50 with maximum zoom 4 gives 1 + 0.5 × 3 = 2.5, so a 4000×3000 active area
        // becomes a centered 1600×1200 crop, and a value of 0 keeps the full area.
        float _zoom = (float) (1.0 + _value / 100.0 * (mostCurrent.cameraHelper._getmaxzoom() - 1.0F));
        CanvasWrapper.RectWrapper _nr = new CanvasWrapper.RectWrapper();
        int _w = (int) (_r.getWidth() / (double) _zoom);
        int _h = (int) (_r.getHeight() / (double) _zoom);
        // Crop a centered area whose size shrinks with the zoom factor.
        _nr.Initialize((int) (_r.getCenterX() - _w / 2.0), (int) (_r.getCenterY() - _h / 2.0),
                (int) (_r.getCenterX() + _w / 2.0), (int) (_h / 2.0 + _r.getCenterY()));
        mostCurrent.cameraHelper._setcroparea(_nr);
        // The preview is restarted so the new crop area takes effect.
        mostCurrent.cameraHelper._startpreview(cameraTaskIndex, videoMode);
        return "";
    }

    public static String _btncamera_click() throws Exception {
        _opencamera(true);
        return "";
    }

    public static void _btnmode_click() throws Exception {
        // Returns as soon as the sub first waits; the mode change finishes when the permission
        // result arrives.
        new ResumableSub_btnMode_Click(null).resume(processBA, null);
    }

    public static void _activity_permissionresult(String _permission, boolean _result) throws Exception {
    }

    public static String _btnrecord_click() throws Exception {
        // The single record button either toggles video recording or takes a still photo,
        // depending on the current mode.
        if (videoMode) {
            _capturevideo();
        } else {
            _takepicture();
        }
        return "";
    }

    public static void _capturevideo() throws Exception {
        new ResumableSub_CaptureVideo(null).resume(processBA, null);
    }

    /**
     * The WaitFor("complete", ...) calls in the resumable subs wait for an event of this name.
     */
    public static void _complete(boolean _success) throws Exception {
    }

    public static void _uploadimage() throws Exception {
        new ResumableSub_CargaImagen(null).resume(processBA, null);
    }

    /**
     * ResumableSub_CargaImagen waits for an event of this name and receives the finished httpjob
     * as result[0].
     */
    public static void _jobdone(httpjob _j) throws Exception {
    }

    public static String _globals() throws Exception {
        // Creates fresh wrappers for each activity instance and resets the per-instance flags, so
        // a recreated screen does not keep the old views or photo name.
        mostCurrent.cameraHelper = new camex2();
        mostCurrent._pnlcamera = new PanelWrapper();
        mostCurrent._panel1 = new PanelWrapper();
        mostCurrent._pnlpicture = new PanelWrapper();
        mostCurrent._pnl_gif = new PanelWrapper();
        mostCurrent._pnlbackground = new PanelWrapper();
        mostCurrent._imageview1 = new ImageViewWrapper();
        mostCurrent._progressbar1 = new ProgressBarWrapper();
        cameraOpen = false;
        photoMode = false;
        mostCurrent._btnrecord = new ButtonWrapper();
        mostCurrent._btncamera = new ButtonWrapper();
        mostCurrent._barzoom = new SeekBarWrapper();
        mostCurrent.canvas = new CanvasWrapper();
        mostCurrent.previewRect = new CanvasWrapper.RectWrapper();
        _wa_nbrfoto = "";
        return "";
    }

    /**
     * Logs and shows the exception, then reopens the camera using frontCamera, which ends in a new
     * prepare-surface pass.
     */
    public static String _handleerror(B4AException _error) throws Exception {
        Common.Log("Error: " + BA.ObjectToString(_error));
        Common.ToastMessageShow(BA.ObjectToCharSequence(_error.getObject()), true);
        _opencamera(frontCamera);
        return "";
    }

    public static void _opencamera(boolean _front) throws Exception {
        // Starts the open sequence and returns at its first wait; the camera is ready only once
        // ResumableSub_PrepareSurface completes.
        new ResumableSub_OpenCamera(null, _front).resume(processBA, null);
    }

    public static String _pnlpicture_click() throws Exception {
        mostCurrent._pnlbackground.setVisible(false);
        return "";
    }

    /**
     * Returns a wrapper around the running sub so that callers can wait on "complete" for it and
     * receive its success flag as result[0]; callers that discard it let the preparation run on
     * unawaited.
     */
    public static Common.ResumableSubWrapper _preparesurface() throws Exception {
        ResumableSub_PrepareSurface rsub = new ResumableSub_PrepareSurface(null);
        rsub.resume(processBA, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    public static String _process_globals() throws Exception {
        // Process-wide values are reset here, and the RuntimePermissions and Phone helpers are
        // created for the whole process.
        frontCamera = false;
        videoMode = false;
        dirPath = "";
        videoFileName = "";
        cameraTaskIndex = 0;
        permissions = new RuntimePermissions();
        phone = new Phone();
        return "";
    }

    public static String _updatebuttons(boolean _open, boolean _photo, boolean _video) throws Exception {
        // The camera button shows unless a photo is in progress; the record button needs an open
        // camera plus video mode or no photo in progress, so open, photo and non-video hides it,
        // while open, photo and video keeps it visible to stop a recording.
        mostCurrent._btncamera.setVisible(Common.Not(_photo));
        mostCurrent._btnrecord.setVisible(_open && (_video || Common.Not(_photo)));
        cameraOpen = _open;
        photoMode = _photo;
        videoMode = _video;
        // Icon-font glyphs for the record button.
        String _text = videoMode
                ? _photo ? BA.ObjectToString(Common.Chr(61517))
                : BA.ObjectToString(Common.Chr(61501))
                : BA.ObjectToString(Common.Chr(61488));
        // The text is one of three fixed glyphs chosen by video mode and photo state: video with
        // photo, video alone, or picture mode.
        mostCurrent._btnrecord.setText(BA.ObjectToCharSequence(_text));
        return "";
    }

    public static void _takepicture() throws Exception {
        new ResumableSub_TakePicture(null).resume(processBA, null);
    }

    public static class ResumableSub_TakePicture extends BA.ResumableSub {
        /**
         * The loop variables are fields rather than locals because resume() returns at each
         * WaitFor and has to continue from the same point later.
         */
        BA.IterableList group;
        int groupLen;
        int index;
        byte[] _data = null;
        CanvasWrapper.BitmapWrapper _bmp = null;
        ConcreteViewWrapper _v = null;
        b4xloadingindicator _x = null;
        camara_carnet parent;

        public ResumableSub_TakePicture(camara_carnet parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                break;
                            case 0:
                                state = 1;
                                continue;
                            case 1:
                                // catchState 16 makes any exception inside the protected steps
                                // jump to state 16, which passes it to _handleerror; state 17
                                // closes the protected region.
                                state = 17;
                                catchState = 16;
                                state = 3;
                                continue;
                            case 3:
                                state = 4;
                                catchState = 16;
                                // Marks a photo in progress, which hides both buttons until the
                                // capture returns.
                                _updatebuttons(cameraOpen, true, videoMode);
                                // resume() returns after this wait and is entered again at state
                                // 18 with the captured JPEG bytes in result[0].
                                Common.WaitFor("complete", processBA, this,
                                        mostCurrent.cameraHelper._capturepicture(cameraTaskIndex));
                                state = 18;
                                break;
                            case 4:
                                state = 14;
                                _v = new ConcreteViewWrapper();
                                group = mostCurrent._activity.GetAllViewsRecursive();
                                index = 0;
                                groupLen = group.getSize();
                                state = 19;
                                continue;
                            case 6:
                                state = 7;
                                continue;
                            case 7:
                                state = 10;
                                // Views whose tag is a loading indicator are made visible and
                                // placed 225 dip below and 150 dip to the right of panel1's
                                // top-left corner.
                                if (_v.getTag() instanceof b4xloadingindicator) {
                                    state = 9;
                                }
                                continue;
                            case 9:
                                state = 10;
                                _v.setVisible(true);
                                _v.setTop(mostCurrent._panel1.getTop() + Common.DipToCurrent(225));
                                _v.setLeft(mostCurrent._panel1.getLeft() + Common.DipToCurrent(150));
                                continue;
                            case 10:
                                state = 13;
                                // Only indicators that are visible at this point get _show(); the
                                // branch just above makes every indicator visible first, so each
                                // one is started.
                                if (_v.getTag() instanceof b4xloadingindicator && _v.getVisible()) {
                                    state = 12;
                                }
                                continue;
                            case 12:
                                state = 13;
                                _x = (b4xloadingindicator) _v.getTag();
                                _x._show();
                                continue;
                            case 13:
                                state = 20;
                                continue;
                            case 14:
                                state = 17;
                                // The upload starts after the indicators are shown and runs on its
                                // own; this sub ends without waiting for it.
                                _uploadimage();
                                continue;
                            case 16:
                                state = 17;
                                catchState = 0;
                                _handleerror(Common.LastException(mostCurrent.activityBA));
                                continue;
                            case 17:
                                state = -1;
                                catchState = 0;
                                continue;
                            case 18:
                                state = 4;
                                // Entered when the capture completes: the bytes are saved under
                                // _wa_nbrfoto in the external folder, the buttons return to the
                                // non-photo state, and the loop in state 4 follows.
                                _data = (byte[]) result[0];
                                _updatebuttons(cameraOpen, false, videoMode);
                                _wa_nbrfoto = main._wa_dni + ".jpg";
                                mostCurrent.cameraHelper._savepicture(_data, permissions.GetSafeDirDefaultExternal(""),
                                        _wa_nbrfoto);
                                _bmp = mostCurrent.cameraHelper._bytestobitmap(_data);
                                Common.Log("Picture taken: " + BA.ObjectToString(_bmp));
                                continue;
                            case 19:
                                state = 14;
                                // When index reaches groupLen, the loop ends and control moves to
                                // the upload in state 14.
                                if (index < groupLen) {
                                    state = 6;
                                    _v.setObject((View) group.Get(index));
                                }
                                continue;
                            case 20:
                                state = 19;
                                index++;
                                continue;
                            default:
                                continue;
                        }
                        return;
                    }
                } catch (Exception e) {
                    // Outside a protected region, catchState is 0 and the exception propagates;
                    // inside one, the stored exception is picked up by _handleerror in the catch
                    // state.
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    processBA.setLastException(e);
                }
            }
        }
    }

    public static class ResumableSub_PrepareSurface extends BA.ResumableSub {
        boolean _success = false;
        camara_carnet parent;

        public ResumableSub_PrepareSurface(camara_carnet parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        break;
                    case 0:
                        state = 1;
                        // Marks the camera closed while the surface is rebuilt, which hides the
                        // record button.
                        _updatebuttons(false, photoMode, videoMode);
                        continue;
                    case 1:
                        state = 6;
                        // Video mode prepares a 640×480 surface that records to "temp-" plus
                        // videoFileName in dirPath; picture mode uses 720×480. Either way, the
                        // awaited success flag comes back in result[0].
                        if (videoMode) {
                            state = 3;
                            continue;
                        }
                        state = 5;
                        continue;
                    case 3:
                        state = 6;
                        mostCurrent.cameraHelper._previewsize.Initialize(640, 480);
                        Common.WaitFor("complete", processBA, this,
                                mostCurrent.cameraHelper._preparesurfaceforvideo(cameraTaskIndex, dirPath,
                                        "temp-" + videoFileName));
                        state = 12;
                        break;
                    case 5:
                        state = 6;
                        mostCurrent.cameraHelper._previewsize.Initialize(720, 480);
                        Common.WaitFor("complete", processBA, this,
                                mostCurrent.cameraHelper._preparesurfaceforpicture(cameraTaskIndex));
                        state = 13;
                        break;
                    case 6:
                        state = 11;
                        // The preview starts only when preparation succeeded; the buttons are then
                        // updated with that success flag as the open state.
                        if (_success) {
                            state = 8;
                        }
                        continue;
                    case 8:
                        state = 11;
                        mostCurrent.cameraHelper._startpreview(cameraTaskIndex, videoMode);
                        continue;
                    case 11:
                        state = -1;
                        _updatebuttons(_success, photoMode, videoMode);
                        // Delivers _success to any caller waiting on "complete" for the wrapper
                        // returned by _preparesurface.
                        Common.ReturnFromResumableSub(this, _success);
                        break;
                    case 12:
                        state = 6;
                        _success = (Boolean) result[0];
                        continue;
                    case 13:
                        state = 6;
                        _success = (Boolean) result[0];
                        continue;
                    default:
                        continue;
                }
                return;
            }
        }
    }

    public static class ResumableSub_OpenCamera extends BA.ResumableSub {
        String _permission = "";
        boolean _result = false;
        int _taskindex = 0;
        boolean _success = false;
        camara_carnet parent;
        boolean _front;

        public ResumableSub_OpenCamera(camara_carnet parent, boolean _front) {
            this.parent = parent;
            this._front = _front;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        break;
                    case 0:
                        state = 1;
                        // Requests the camera permission and waits for activity_permissionresult,
                        // whose result[0] is the permission name and result[1] whether it was
                        // granted.
                        permissions.CheckAndRequest(processBA, "android.permission.CAMERA");
                        Common.WaitFor("activity_permissionresult", processBA, this, null);
                        state = 13;
                        break;
                    case 1:
                        state = 4;
                        if (!_result) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 4;
                        // On denial, a toast is shown and resume() returns here without opening
                        // the device.
                        Common.ToastMessageShow(BA.ObjectToCharSequence("No permission!"), true);
                        break;
                    case 4:
                        state = 5;
                        _updatebuttons(false, false, videoMode);
                        // Waits for the device to open; result[0] is a task index, and state 14
                        // stores it.
                        Common.WaitFor("complete", processBA, this,
                                mostCurrent.cameraHelper._opencameradevice(_front));
                        state = 14;
                        break;
                    case 5:
                        state = 8;
                        // Only a positive index counts as an open device; 0 skips surface
                        // preparation, so _success stays false and "Failed to open camera" is
                        // shown.
                        if (_taskindex > 0) {
                            state = 7;
                        }
                        continue;
                    case 7:
                        state = 8;
                        // Stored before preparing the surface because ResumableSub_PrepareSurface
                        // and later captures read the static index.
                        cameraTaskIndex = _taskindex;
                        Common.WaitFor("complete", processBA, this, _preparesurface());
                        state = 15;
                        break;
                    case 8:
                        state = 9;
                        Common.Log("Start success: " + BA.ObjectToString(_success));
                        // The buttons are updated from the preparation result, so the record
                        // button appears only when the preview started.
                        _updatebuttons(_success, false, videoMode);
                        continue;
                    case 9:
                        state = 12;
                        if (!_success) {
                            state = 11;
                        }
                        continue;
                    case 11:
                        state = 12;
                        Common.ToastMessageShow(BA.ObjectToCharSequence("Failed to open camera"), true);
                        continue;
                    case 12:
                        state = -1;
                        continue;
                    case 13:
                        state = 1;
                        _permission = (String) result[0];
                        _result = (Boolean) result[1];
                        continue;
                    case 14:
                        state = 5;
                        _taskindex = (Integer) result[0];
                        continue;
                    case 15:
                        state = 8;
                        _success = (Boolean) result[0];
                        continue;
                    default:
                        continue;
                }
                return;
            }
        }
    }

    public static class ResumableSub_CargaImagen extends BA.ResumableSub {
        httpjob _j = null;
        httpjob._multipartfiledata _mp = null;
        camara_carnet parent;

        public ResumableSub_CargaImagen(camara_carnet parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        break;
                    case 0:
                        state = 1;
                        _j = new httpjob();
                        // The job is created with an empty name and this activity class as its
                        // target, and WaitFor("jobdone") receives the finished job.
                        _j._initialize(processBA, "", camara_carnet.getObject());
                        _mp = new httpjob._multipartfiledata();
                        _mp.Initialize();
                        // One file entry under the form key "file", read from the same external
                        // folder the photo was saved to; the form-field map passed with it is
                        // null.
                        _mp.Dir = permissions.GetSafeDirDefaultExternal("");
                        _mp.FileName = _wa_nbrfoto;
                        _mp.KeyName = "file";
                        _j._postmultipart("https://www.server.example/subir_imagen.php",
                                (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (Map.MyMap) Common.Null),
                                Common.ArrayToList(new Object[]{_mp}));
                        Common.WaitFor("jobdone", processBA, this, _j);
                        state = 5;
                        break;
                    case 1:
                        state = 4;
                        // On success, two carnet.jpg files are deleted, ingreso_carnet is started,
                        // this screen finishes, and the response body is logged; on failure, the
                        // screen stays open.
                        if (_j._success) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 4;
                        File.Delete(File.getDirDefaultExternal(), "carnet.jpg");
                        File.Delete(File.getDirInternal(), "carnet.jpg");
                        Common.StartActivity(processBA, ingreso_carnet.getObject());
                        mostCurrent._activity.Finish();
                        Common.Log(_j._getstring());
                        continue;
                    case 4:
                        state = -1;
                        // Reached on both the success and the failure path, so the job is released
                        // either way.
                        _j._release();
                        continue;
                    case 5:
                        state = 1;
                        _j = (httpjob) result[0];
                        continue;
                    default:
                        continue;
                }
                return;
            }
        }
    }

    public static class ResumableSub_CaptureVideo extends BA.ResumableSub {
        boolean _success = false;
        camara_carnet parent;

        public ResumableSub_CaptureVideo(camara_carnet parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                break;
                            case 0:
                                state = 1;
                                continue;
                            case 1:
                                // catchState 11 sends any exception in states 3 to 8 to
                                // _handleerror.
                                state = 12;
                                catchState = 11;
                                state = 3;
                                continue;
                            case 3:
                                state = 4;
                                catchState = 11;
                                // Marks a photo in progress; in video mode the record button stays
                                // visible so it can stop the recording.
                                _updatebuttons(cameraOpen, true, videoMode);
                                continue;
                            case 4:
                                state = 9;
                                // Each call toggles recording: it starts when the helper is not
                                // recording, and otherwise stops and saves.
                                if (!mostCurrent.cameraHelper._isrecording) {
                                    state = 6;
                                    continue;
                                }
                                state = 8;
                                continue;
                            case 6:
                                state = 9;
                                mostCurrent.cameraHelper._startvideorecording(cameraTaskIndex);
                                continue;
                            case 8:
                                state = 9;
                                mostCurrent.cameraHelper._stopvideorecording(cameraTaskIndex);
                                // The temp recording is copied to the final name, and its size is
                                // shown in megabytes; for example, 3,145,728 bytes gives 3.0
                                // before formatting.
                                File.Copy(dirPath, "temp-" + videoFileName, dirPath, videoFileName);
                                Common.ToastMessageShow(BA.ObjectToCharSequence("Video file saved: "
                                        + Common.SmartStringFormatter("1.2",
                                        File.Size(dirPath, videoFileName) / 1024.0 / 1024.0) + " MB"), true);
                                // A fresh surface is prepared after stopping, and the buttons
                                // leave the photo state once that preparation reports back.
                                Common.WaitFor("complete", processBA, this, _preparesurface());
                                state = 13;
                                break;
                            case 9:
                                state = 12;
                                continue;
                            case 11:
                                state = 12;
                                catchState = 0;
                                _handleerror(Common.LastException(mostCurrent.activityBA));
                                continue;
                            case 12:
                                state = -1;
                                catchState = 0;
                                continue;
                            case 13:
                                state = 9;
                                _success = (Boolean) result[0];
                                _updatebuttons(cameraOpen, false, videoMode);
                                continue;
                            default:
                                continue;
                        }
                        return;
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    processBA.setLastException(e);
                }
            }
        }
    }

    public static class ResumableSub_btnMode_Click extends BA.ResumableSub {
        String _permission = "";
        boolean _result = false;
        camara_carnet parent;

        public ResumableSub_btnMode_Click(camara_carnet parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        break;
                    case 0:
                        state = 1;
                        // The mode flips first; only a switch into video needs the audio
                        // permission.
                        videoMode = Common.Not(videoMode);
                        continue;
                    case 1:
                        state = 8;
                        if (videoMode) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 4;
                        permissions.CheckAndRequest(processBA, "android.permission.RECORD_AUDIO");
                        Common.WaitFor("activity_permissionresult", processBA, this, null);
                        state = 9;
                        break;
                    case 4:
                        state = 7;
                        if (!_result) {
                            // A denied RECORD_AUDIO permission shows a toast and puts the screen
                            // back into picture mode.
                            state = 6;
                        }
                        continue;
                    case 6:
                        state = 7;
                        Common.ToastMessageShow(BA.ObjectToCharSequence("No permission!"), true);
                        videoMode = false;
                        continue;
                    case 7:
                        state = 8;
                        continue;
                    case 8:
                        state = -1;
                        _updatebuttons(cameraOpen, photoMode, videoMode);
                        // The surface is rebuilt for the new mode without waiting;
                        // ResumableSub_PrepareSurface updates the buttons itself when it finishes.
                        _preparesurface();
                        continue;
                    case 9:
                        state = 4;
                        _permission = (String) result[0];
                        _result = (Boolean) result[1];
                        continue;
                    default:
                        continue;
                }
                return;
            }
        }
    }

    private static class ResumeMessage implements Runnable {
        /**
         * Held weakly so that a posted message does not keep a destroyed instance alive.
         */
        private final WeakReference<Activity> activity;

        public ResumeMessage(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            camara_carnet current = camara_carnet.mostCurrent;
            // Raises resume only if the instance that posted the message is still current when it
            // runs; a pause in between makes it do nothing.
            if (current != null && current == activity.get()) {
                camara_carnet.processBA.setActivityPaused(false);
                BA.LogInfo("** Activity (camara_carnet) Resume **");
                if (current == camara_carnet.mostCurrent) {
                    camara_carnet.processBA.raiseEvent(current._activity, "activity_resume", (Object[]) null);
                }
            }
        }
    }

    private class HandleKeyDelayed implements Runnable {
        int keyCode;

        @Override
        public void run() {
            runDirectly(keyCode);
        }

        /**
         * A handler result of false means not consumed: the back key then finishes the activity
         * and counts as handled, while any other key returns false. A null or true result counts
         * as handled.
         */
        public boolean runDirectly(int keyCode) {
            boolean handled = false;
            Boolean b = (Boolean) camara_carnet.processBA.raiseEvent2(camara_carnet.this._activity, false,
                    "activity_keypress", false, keyCode);
            if (b != null && !b) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    camara_carnet.this.finish();
                    handled = true;
                }
            } else {
                handled = true;
            }
            return handled;
        }
    }

    private class B4AMenuItemsClickListener implements MenuItem.OnMenuItemClickListener {
        private final String eventName;

        public B4AMenuItemsClickListener(String eventName) {
            this.eventName = eventName;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The menu item's title is passed as the event sender, and returning true stops the
            // platform's own handling of the click.
            camara_carnet.processBA.raiseEventFromUI(item.getTitle(), eventName + "_click");
            return true;
        }
    }

    static class WaitForLayout implements Runnable {
        @Override
        public void run() {
            // Stops polling once the layout has been handled or no instance is current.
            if (!camara_carnet.afterFirstLayout && camara_carnet.mostCurrent != null) {
                // A zero width means the view has not been measured yet, so the check runs again 5
                // ms later.
                if (camara_carnet.mostCurrent.layout.getWidth() == 0) {
                    BA.handler.postDelayed(this, 5L);
                } else {
                    // Fixes the layout params at the measured size, and sets the flag before
                    // calling afterFirstLayout so that the setup runs once.
                    camara_carnet.mostCurrent.layout.getLayoutParams().height = camara_carnet.mostCurrent.layout.getHeight();
                    camara_carnet.mostCurrent.layout.getLayoutParams().width = camara_carnet.mostCurrent.layout.getWidth();
                    camara_carnet.afterFirstLayout = true;
                    camara_carnet.mostCurrent.afterFirstLayout();
                }
            }
        }
    }
}
