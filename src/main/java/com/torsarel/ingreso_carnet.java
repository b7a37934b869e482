package com.torsarel;

import android.app.Activity;

/** The screen opened after the ID photo is uploaded; its content is outside this code. */
public class ingreso_carnet extends Activity {
    /**
     * Returns the class used to start the screen, so no instance is needed.
     */
    public static Class<?> getObject() {
        return ingreso_carnet.class;
    }
}
