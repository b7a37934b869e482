/*
 * Stand-in for the B4A runtime's BA (outside code that no registry serves), written from the calls of
 * camara_carnet: a class's static subs "_name" run as events "name", resumable subs wait for events, and an
 * activity's BA shares the subs, the waiters and the last exception of its process BA.
 */
package anywheresoftware.b4a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BA {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Locale cul = Locale.US;
    public static Context applicationContext;
    /** Resumable subs waiting for an event: {event, sender, sub, ba}. A new process starts with none. */
    public static final ArrayList<Object[]> waiters = new ArrayList<>();
    public final Context context;
    public final BALayout vg;
    public final Activity activity;
    public final SharedProcessBA sharedProcessBA;

    public BA(Context context, BALayout vg, BA processBA, String pkg, String className) {
        this.context = context;
        this.vg = vg;
        activity = context instanceof Activity ? (Activity) context : null;
        applicationContext = context.getApplicationContext();
        if (processBA == null) {
            waiters.clear();
        }
        sharedProcessBA = processBA == null ? new SharedProcessBA() : processBA.sharedProcessBA;
    }

    public static class SharedProcessBA {
        public WeakReference<BA> activityBA;
        final HashMap<String, Method> subs = new HashMap<>();
        public Exception lastException;
        boolean paused;
    }

    public interface IterableList {
        int getSize();

        Object Get(int index);
    }

    public abstract static class ResumableSub {
        public int state;
        public int catchState;

        public abstract void resume(BA ba, Object[] result) throws Exception;
    }

    public void loadHtSubs(Class<?> cls) {
        for (Method m : cls.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getName().startsWith("_")) {
                sharedProcessBA.subs.put(m.getName().substring(1).toLowerCase(cul), m);
            }
        }
    }

    public static void LogInfo(String text) {
        Log.i("B4A", text);
    }

    public static boolean isShellModeRuntimeCheck(BA ba) {
        return false;
    }

    /**
     * A double 5 gives "5.0" here, where B4A gives "5".
     */
    public static String ObjectToString(Object o) {
        return String.valueOf(o);
    }

    public static CharSequence ObjectToCharSequence(Object o) {
        return o instanceof CharSequence ? (CharSequence) o : String.valueOf(o);
    }

    public static <T extends Enum<T>> T getEnumFromString(Class<T> cls, String name) {
        return Enum.valueOf(cls, name);
    }

    /** While paused, events that are not allowed during a pause are dropped. */
    public void setActivityPaused(boolean paused) {
        sharedProcessBA.paused = paused;
    }

    /** Hooks are Java methods that a B4A app may add to its activity; this app adds none. */
    public boolean runHook(String name, Object target, Object[] args) {
        return false;
    }

    /** Results of activities started for a result; this app starts none. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public boolean subExists(String sub) {
        return sharedProcessBA.subs.containsKey(sub.toLowerCase(cul));
    }

    public void setLastException(Exception e) {
        sharedProcessBA.lastException = e;
    }

    public Object raiseEvent(Object sender, String event, Object... params) {
        return raiseEvent2(sender, false, event, false, params);
    }

    public Object raiseEventFromUI(Object sender, String event, Object... params) {
        handler.post(() -> raiseEvent(sender, event, params));
        return null;
    }

    public void raiseEventFromDifferentThread(Object sender, Object container, int taskId, String event,
                                              boolean throwErrorIfMissingSub, Object[] params) {
        handler.post(() -> raiseEvent2(sender, true, event, throwErrorIfMissingSub, params));
    }

    /** Resumes the sub that waits for this event or else runs the sub "_event"; its result comes back. */
    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub,
                              Object... params) {
        event = event.toLowerCase(cul);
        if (sharedProcessBA.paused && !allowDuringPause) {
            LogInfo("Event ignored while paused: " + event);
            return null;
        }
        if (resumeWaiter(event, sender, params)) {
            return null;
        }
        Method sub = sharedProcessBA.subs.get(event);
        if (sub == null) {
            if (throwErrorIfMissingSub) {
                throw new RuntimeException("Sub " + event + " was not found.");
            }
            return null;
        }
        try {
            return sub.invoke(null, params);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Resumes the first sub that waits for this event from this sender; false when none waits. */
    public static boolean resumeWaiter(String event, Object sender, Object[] params) {
        for (Object[] waiter : waiters) {
            Object expected = waiter[1] instanceof AbsObjectWrapper ? ((AbsObjectWrapper<?>) waiter[1]).getObject()
                    : waiter[1];
            if (waiter[0].equals(event) && expected == sender) {
                waiters.remove(waiter);
                try {
                    ((ResumableSub) waiter[2]).resume((BA) waiter[3], params);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return true;
            }
        }
        return false;
    }
}
