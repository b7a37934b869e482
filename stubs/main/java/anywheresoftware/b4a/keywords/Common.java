/*
 * Stand-in for the B4A runtime's Common keywords (outside code), with the members that camara_carnet calls.
 * WaitFor and ReturnFromResumableSub are the two halves of B4A's "Wait For": see BA.resumeWaiter.
 */
package anywheresoftware.b4a.keywords;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.B4AException;

public class Common {
    public static float Density = 1;
    public static final Object Null = null;

    public static class ResumableSubWrapper extends AbsObjectWrapper<BA.ResumableSub> {
    }

    public static int DipToCurrent(int length) {
        return (int) (Density * length);
    }

    public static void Log(String text) {
        Log.i("B4A", text);
    }

    public static void ToastMessageShow(CharSequence message, boolean longDuration) {
        Toast.makeText(BA.applicationContext, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static boolean Not(boolean value) {
        return !value;
    }

    public static char Chr(int code) {
        return (char) code;
    }

    public static List<Object> ArrayToList(Object[] array) {
        return Arrays.asList(array);
    }

    /** Starts the activity class from the current activity, or as a new task when there is none. */
    public static void StartActivity(BA ba, Object activityClass) {
        WeakReference<BA> current = ba.sharedProcessBA.activityBA;
        Context context = current != null && current.get() != null ? current.get().context : ba.context;
        Intent intent = new Intent(context, (Class<?>) activityClass);
        if (context == BA.applicationContext) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static B4AException LastException(BA ba) {
        return (B4AException) AbsObjectWrapper.ConvertToWrapper(new B4AException(), ba.sharedProcessBA.lastException);
    }

    /** Format "m.n": at least m integer digits and at most n decimals. */
    public static String SmartStringFormatter(String format, Object value) {
        String[] digits = format.split("\\.");
        DecimalFormat decimal = new DecimalFormat("", DecimalFormatSymbols.getInstance(BA.cul));
        decimal.setMinimumIntegerDigits(Integer.parseInt(digits[0]));
        decimal.setMaximumFractionDigits(Integer.parseInt(digits[1]));
        return decimal.format(((Number) value).doubleValue());
    }

    /** The next event of that name from that sender (for a ResumableSubWrapper, its sub) resumes the sub. */
    public static void WaitFor(String event, BA ba, BA.ResumableSub sub, Object sender) {
        BA.waiters.add(new Object[]{event.toLowerCase(BA.cul), sender, sub, ba});
    }

    /** Raises "complete" with the value later on the main thread, so that a waiter registered after this gets it. */
    public static void ReturnFromResumableSub(BA.ResumableSub sub, Object value) {
        BA.handler.post(() -> BA.resumeWaiter("complete", sub, new Object[]{value}));
    }
}
