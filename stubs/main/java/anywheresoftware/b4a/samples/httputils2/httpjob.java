/*
 * Stand-in for HttpUtils2's HttpJob (outside code that no registry serves): sends a multipart/form-data POST off
 * the main thread, then raises jobdone(job) on the main thread through the BA it was initialised with.
 */
package anywheresoftware.b4a.samples.httputils2;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.Map;

/**
 * Builds the whole multipart body in memory on a new thread, posts it with HttpURLConnection and
 * keeps the reply bytes for _getstring until _release. B4A's HttpJob instead submits its jobs
 * through HttpUtils2Service and has more members.
 */
public class httpjob {
    public boolean _success;
    private BA ba;
    private byte[] reply;

    public static class _multipartfiledata {
        public String Dir;
        public String FileName;
        public String KeyName;

        public void Initialize() {
            Dir = FileName = KeyName = "";
        }
    }

    /** jobdone goes through ba, the BA of the target module. */
    public String _initialize(BA ba, String name, Object target) {
        // name and target are ignored here, unlike HttpJob, which keeps them as the job's name and
        // target.
        this.ba = ba;
        return "";
    }

    /** Each field is a part; each file a part named by its KeyName, with its file name and bytes. */
    public String _postmultipart(String link, Map fields, List<Object> files) {
        new Thread(() -> {
            try {
                String boundary = "---------------------------" + System.nanoTime();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (fields.getObject() != null) {
                    for (java.util.Map.Entry<Object, Object> field : fields.getObject().entrySet()) {
                        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                                + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
                for (Object file : files) {
                    _multipartfiledata data = (_multipartfiledata) file;
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + data.KeyName
                            + "\"; filename=\"" + data.FileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    body.write(Files.readAllBytes(Paths.get(data.Dir, data.FileName)));
                    body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.getOutputStream().write(body.toByteArray());
                _success = connection.getResponseCode() / 100 == 2;
                reply = connection.getInputStream().readAllBytes();
            } catch (IOException e) {
                _success = false;
                Log.e("B4A", "ResponseError: " + e);
            }
            ba.raiseEventFromDifferentThread(this, null, 0, "jobdone", true, new Object[]{this});
        }).start();
        return "";
    }

    public String _getstring() {
        return new String(reply, StandardCharsets.UTF_8);
    }

    public String _release() {
        reply = null;
        return "";
    }
}
