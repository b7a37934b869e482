/* Stand-in for the B4A runtime's Msgbox (outside code): this app opens no dialogs, so there are none to dismiss. */
package anywheresoftware.b4a;

public class Msgbox {
    public static boolean isDismissing;

    public static void dismiss(boolean onlyNonCancelable) {
    }
}
