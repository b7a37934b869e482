/*
 * Stand-in for the B4A runtime's ActivityWrapper (outside code): the activity's root panel. LoadLayout reads a
 * layout file of the assets, "<name>.json": a JSON array of views, each with "name", "type" (a View class, or a
 * class of the app that a panel's tag holds), "left", "top", "width" and "height" in dip, and optional "color",
 * "text", "event" and "views" (its children).
 */
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.keywords.Common;

/**
 * Builds views from a JSON layout in the assets, not from a designer .bal file as B4A's LoadLayout
 * does. Each view goes into the activity's public field "_name" with that name. Click and seek bar
 * events are wired under "event" or the name. This wrapper has far fewer members than B4A's
 * Activity.
 */
public class ActivityWrapper extends ViewWrapper<BALayout> {
    private final BA ba;

    public ActivityWrapper(BA ba, String eventName) {
        this.ba = ba;
        setObject(ba.vg);
    }

    /** The shell (the IDE's debugger) is not part of this runtime. */
    public void reinitializeForShell(BA ba, String eventName) {
    }

    public void LoadLayout(String file, BA ba) throws Exception {
        try (InputStream in = ba.context.getAssets().open(file + ".json")) {
            addViews(ba, getObject(), new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addViews(BA ba, ViewGroup parent, JSONArray views) throws Exception {
        for (int i = 0; i < views.length(); i++) {
            JSONObject spec = views.getJSONObject(i);
            Class<?> type = Class.forName(spec.getString("type"));
            // A type that is not a View is a custom view on a BALayout base, and only
            // _designercreateview(panel) is called on it, whereas B4A also passes a label and a
            // property map.
            boolean custom = !View.class.isAssignableFrom(type);
            View view = custom ? new BALayout(ba.context)
                    : (View) type.getConstructor(Context.class).newInstance(ba.context);
            view.setId(++ViewWrapper.lastId);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dip(spec, "width"), dip(spec, "height"));
            params.leftMargin = dip(spec, "left");
            params.topMargin = dip(spec, "top");
            parent.addView(view, params);
            if (spec.has("color")) {
                view.setBackgroundColor(Color.parseColor(spec.getString("color")));
            }
            if (view instanceof TextView) {
                ((TextView) view).setText(spec.optString("text"));
            }
            if (custom) {
                Object instance = type.getConstructor().newInstance();
                view.setTag(instance);
                type.getMethod("_designercreateview", PanelWrapper.class)
                        .invoke(instance, AbsObjectWrapper.ConvertToWrapper(new PanelWrapper(), (ViewGroup) view));
            }
            String name = spec.getString("name").toLowerCase(BA.cul);
            for (Field field : ba.activity.getClass().getFields()) {
                if (field.getName().equals("_" + name)) {
                    ((AbsObjectWrapper) field.get(ba.activity)).setObject(view);
                }
            }
            String event = spec.optString("event", name).toLowerCase(BA.cul);
            if (ba.subExists(event + "_click")) {
                view.setOnClickListener(v -> ba.raiseEvent(v, event + "_click"));
            }
            if (view instanceof SeekBar) {
                ((SeekBar) view).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int value, boolean userChanged) {
                        ba.raiseEvent(bar, event + "_valuechanged", value, userChanged);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
            }
            if (spec.has("views")) {
                addViews(ba, (ViewGroup) view, spec.getJSONArray("views"));
            }
        }
    }

    private static int dip(JSONObject spec, String key) {
        return Common.DipToCurrent(spec.optInt(key));
    }

    public BA.IterableList GetAllViewsRecursive() {
        ArrayList<View> views = new ArrayList<>();
        collect(getObject(), views);
        return new BA.IterableList() {
            @Override
            public int getSize() {
                return views.size();
            }

            @Override
            public Object Get(int index) {
                return views.get(index);
            }
        };
    }

    private static void collect(ViewGroup group, ArrayList<View> views) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            views.add(child);
            if (child instanceof ViewGroup) {
                collect((ViewGroup) child, views);
            }
        }
    }

    public void Invalidate() {
        getObject().invalidate();
    }

    public void Finish() {
        ba.activity.finish();
    }
}
