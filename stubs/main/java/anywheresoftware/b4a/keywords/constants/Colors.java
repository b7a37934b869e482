/* Stand-in for the B4A runtime's Colors (outside code). */
package anywheresoftware.b4a.keywords.constants;

public class Colors {
    public static final int Blue = 0xFF0000FF;
}
