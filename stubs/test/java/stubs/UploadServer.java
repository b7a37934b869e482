/*
 * Stand-in for the upload server behind subir_imagen.php: listens for HTTPS on 127.0.0.1 and answers
 * POST /subir_imagen.php by storing the multipart "file" part under its file name in a folder.
 * The screen's URL reaches it through a tunnelling proxy that this JVM's https.proxyHost/https.proxyPort name;
 * its certificate (for the URL's host, made by keytool) is the one that this JVM's HTTPS trusts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class UploadServer {
    private static final Pattern FILE_PART =
            Pattern.compile("\\bname=\"file\"; filename=\"([^\"]+)\"[^\\n]*\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n");

    private static final String HOST = "www.server.example";
    private static SSLContext tls;
    private static volatile int serverPort;

    /** Starts the server on a free port; the proxy, started once, tunnels to the last one started. */
    public static HttpsServer start(Path folder) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/subir_imagen.php", exchange -> {
            String stored = "POST".equals(exchange.getRequestMethod()) ? store(exchange, folder) : null;
            byte[] reply = (stored == null ? "No file" : "Stored " + stored).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(stored == null ? 400 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        serverPort = server.getAddress().getPort();
        return server;
    }

    /** Made once: the certificate, this JVM's trust in it, and the proxy that this JVM's HTTPS goes through. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            Path store = Files.createTempDirectory("upload").resolve("upload.p12");
            char[] password = "upload".toCharArray();
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keyalg", "EC", "-alias", "upload", "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST,
                    "-keystore", store.toString(), "-storepass", String.valueOf(password)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance(store.toFile(), password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            daemon(() -> {
                while (true) {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                }
            });
        }
        return tls;
    }

    /** Answers the client's CONNECT, then pipes its bytes to and from the server both ways. */
    private static void tunnel(Socket client) throws IOException {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), serverPort)) {
            InputStream in = client.getInputStream();
            for (int last = 0, b = 0; last != 0x0D0A0D0A; last = last << 8 | b) {
                if ((b = in.read()) < 0) {
                    return;
                }
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            daemon(() -> server.getInputStream().transferTo(client.getOutputStream()));
            in.transferTo(server.getOutputStream());
        }
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException ignored) {
                // the other side closed the connection
            }
        });
        thread.setDaemon(true);
        thread.start();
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
