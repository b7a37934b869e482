/*
 * Stand-in for the B4A runtime's RuntimePermissions (outside code). A granted permission raises
 * activity_permissionresult(permission, true) later; any other is asked of the system, whose answer reaches the
 * activity's onRequestPermissionsResult.
 */
package anywheresoftware.b4a.objects;

import android.content.pm.PackageManager;

import java.io.File;

import anywheresoftware.b4a.BA;

public class RuntimePermissions {
    public void CheckAndRequest(BA ba, String permission) {
        if (BA.applicationContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            ba.raiseEventFromDifferentThread(null, null, 0, "activity_permissionresult", true,
                    new Object[]{permission, true});
        } else {
            ba.sharedProcessBA.activityBA.get().activity.requestPermissions(new String[]{permission}, 1);
        }
    }

    /** The app's own folder on the external storage, which needs no permission. */
    public String GetSafeDirDefaultExternal(String subFolder) {
        File dir = new File(BA.applicationContext.getExternalFilesDir(null), subFolder);
        dir.mkdirs();
        return dir.toString();
    }
}
