package com.torsarel;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import anywheresoftware.b4a.objects.PanelWrapper;

/** The loading indicator: a running progress circle in the panel that the layout makes for it. */
public class b4xloadingindicator {
    public PanelWrapper _mbase = null;
    private ProgressBar progress;

    public void _designercreateview(PanelWrapper base) {
        _mbase = base;
        progress = new ProgressBar(base.getObject().getContext());
        progress.setIndeterminate(true);
        // The circle stays gone until _show, so the panel shows nothing before then.
        progress.setVisibility(View.GONE);
        // -1, -1 is MATCH_PARENT, so the circle fills the panel.
        base.getObject().addView(progress, new FrameLayout.LayoutParams(-1, -1));
    }

    public void _show() {
        _mbase.setVisible(true);
        progress.setVisibility(View.VISIBLE);
    }
}
