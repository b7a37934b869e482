/* Stand-in for the B4A runtime's ImageViewWrapper (outside code): the wrapper of an image view. */
package anywheresoftware.b4a.objects;

import android.widget.ImageView;

public class ImageViewWrapper extends ViewWrapper<ImageView> {
}
