/* Stand-in for the B4A runtime's File (outside code): the app's folders and plain file operations. */
package anywheresoftware.b4a.objects.streams;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import anywheresoftware.b4a.BA;

/**
 * Offers far fewer members than B4A's File: two folders, Copy, Delete and Size.
 */
public class File {
    public static String getDirDefaultExternal() {
        return BA.applicationContext.getExternalFilesDir(null).toString();
    }

    public static String getDirInternal() {
        return BA.applicationContext.getFilesDir().toString();
    }

    public static void Copy(String dirSource, String fileSource, String dirTarget, String fileTarget)
            throws IOException {
        Files.copy(Paths.get(dirSource, fileSource), Paths.get(dirTarget, fileTarget),
                StandardCopyOption.REPLACE_EXISTING);
    }

    public static boolean Delete(String dir, String fileName) {
        return new java.io.File(dir, fileName).delete();
    }

    public static long Size(String dir, String fileName) {
        return new java.io.File(dir, fileName).length();
    }
}
