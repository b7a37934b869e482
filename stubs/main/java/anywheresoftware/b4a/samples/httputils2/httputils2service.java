/* Stand-in for HttpUtils2's service (outside code): the screen only holds a field of this type. */
package anywheresoftware.b4a.samples.httputils2;

public class httputils2service {
}
