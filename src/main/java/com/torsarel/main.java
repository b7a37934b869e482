package com.torsarel;

/** The app's main module; the screen reaches it by reflection. */
public class main {
    /** The user's DNI, set by the app's DNI step. */
    public static String _wa_dni = "";
    private static boolean processGlobalsRun = false;

    /** Runs the process globals of the app's modules, once in the process's life. */
    public static void initializeProcessGlobals() throws Exception {
        // After the first call this does nothing. A caller needing fresh screen globals calls
        // camara_carnet._process_globals itself.
        if (!processGlobalsRun) {
            processGlobalsRun = true;
            _wa_dni = "";
            camara_carnet._process_globals();
        }
    }
}
