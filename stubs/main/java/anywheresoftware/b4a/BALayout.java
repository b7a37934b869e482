/*
 * Stand-in for the B4A runtime's BALayout (outside code): the panel that places its views at absolute positions,
 * here their layout params' left and top margins.
 */
package anywheresoftware.b4a;

import android.content.Context;
import android.widget.FrameLayout;

import anywheresoftware.b4a.keywords.Common;

public class BALayout extends FrameLayout {
    public BALayout(Context context) {
        super(context);
    }

    public static void setDeviceScale(float scale) {
        Common.Density = scale;
    }
}
