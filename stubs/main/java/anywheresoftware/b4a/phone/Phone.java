/* Stand-in for the B4A runtime's Phone (outside code). */
package anywheresoftware.b4a.phone;

import anywheresoftware.b4a.BA;

public class Phone {
    /** Sets the current activity's orientation (1: portrait). */
    public static void SetScreenOrientation(BA ba, int orientation) {
        ba.sharedProcessBA.activityBA.get().activity.setRequestedOrientation(orientation);
    }
}
