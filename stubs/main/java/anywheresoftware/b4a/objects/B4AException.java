/* Stand-in for the B4A runtime's B4AException (outside code): the wrapper of the last exception. */
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.AbsObjectWrapper;

public class B4AException extends AbsObjectWrapper<Exception> {
}
