/* Stand-in for the B4A runtime's ProgressBarWrapper (outside code): the wrapper of a progress bar. */
package anywheresoftware.b4a.objects;

import android.widget.ProgressBar;

public class ProgressBarWrapper extends ViewWrapper<ProgressBar> {
}
