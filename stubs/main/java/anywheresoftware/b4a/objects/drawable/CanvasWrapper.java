/*
 * Stand-in for the B4A runtime's CanvasWrapper (outside code): draws on a bitmap of the view's size, which
 * becomes the view's background over the one it had.
 */
package anywheresoftware.b4a.objects.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

/**
 * Only DrawText draws here, unlike B4A's Canvas with its many drawing methods. DrawText paints on
 * the bitmap that Initialize made, so Initialize must come first. The Rect and Bitmap wrappers
 * only hold their objects.
 */
public class CanvasWrapper {
    public Canvas canvas;
    private View target;

    public void Initialize(View view) {
        int width = view.getLayoutParams().width;
        int height = view.getLayoutParams().height;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        Drawable background = view.getBackground();
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        target = view;
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
    }

    /** The text size is in dip. */
    public void DrawText(BA ba, String text, float x, float y, Typeface typeface, float size, int color,
                         Paint.Align align) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(size * Common.Density);
        paint.setColor(color);
        paint.setTextAlign(align);
        canvas.drawText(text, x, y, paint);
        target.invalidate();
    }

    public static class RectWrapper extends AbsObjectWrapper<Rect> {
        public void Initialize(int left, int top, int right, int bottom) {
            setObject(new Rect(left, top, right, bottom));
        }

        public int getWidth() {
            return getObject().width();
        }

        public int getHeight() {
            return getObject().height();
        }

        public int getCenterX() {
            return getObject().centerX();
        }

        public int getCenterY() {
            return getObject().centerY();
        }
    }

    public static class BitmapWrapper extends AbsObjectWrapper<Bitmap> {
    }
}
