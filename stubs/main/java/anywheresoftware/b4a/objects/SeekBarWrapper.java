/* Stand-in for the B4A runtime's SeekBarWrapper (outside code): the wrapper of a seek bar. */
package anywheresoftware.b4a.objects;

import android.widget.SeekBar;

public class SeekBarWrapper extends ViewWrapper<SeekBar> {
}
