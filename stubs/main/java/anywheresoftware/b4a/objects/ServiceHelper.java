/* Stand-in for the B4A runtime's ServiceHelper (outside code). */
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;

public class ServiceHelper {
    public static class StarterHelper {
        /**
         * True when the starter service is running, so that the caller goes on at once. This app's starter is not a
         * service, so there is never one to wait for.
         */
        public static boolean startFromActivity(BA ba, Runnable afterStart, boolean fromReceiver) {
            return true;
        }
    }
}
