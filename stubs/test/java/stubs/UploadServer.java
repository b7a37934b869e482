/*
 * Stand-in for the upload server behind subir_imagen.php: listens on 127.0.0.1 and answers
 * POST /subir_imagen.php by storing the multipart "file" part under its file name in a folder.
 * The screen's URL reaches it through the JVM's proxy settings (http.proxyHost, http.proxyPort).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    private static final Pattern FILE_PART =
            Pattern.compile("\\bname=\"file\"; filename=\"([^\"]+)\"[^\\n]*\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n");

    /** Starts the server on the port (0: any free one); its address tells the port. */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/subir_imagen.php", exchange -> {
            String stored = "POST".equals(exchange.getRequestMethod()) ? store(exchange, folder) : null;
            byte[] reply = (stored == null ? "No file" : "Stored " + stored).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(stored == null ? 400 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String store(HttpExchange exchange, Path folder) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundary = type.indexOf("boundary=");
        if (boundary < 0) {
            return null;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Matcher part = FILE_PART.matcher(body);
        if (!part.find()) {
            return null;
        }
        int end = body.indexOf("\r\n--" + type.substring(boundary + 9), part.end());
        if (end < 0) {
            return null;
        }
        String name = Paths.get(part.group(1)).getFileName().toString();
        Files.write(folder.resolve(name), body.substring(part.end(), end).getBytes(StandardCharsets.ISO_8859_1));
        return name;
    }
}
