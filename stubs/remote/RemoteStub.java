/*
 * Stand-in for the remote servers the app talks to (script and app updates on
 * raw.githubusercontent.com, new-video feeds on www.youtube.com, thumbnails on i.ytimg.com,
 * SponsorBlock, the licence server, and the DeArrow and LRCLIB APIs that the page scripts fetch),
 * which cannot be had here. Not the real services.
 *
 * It serves files from a folder, laid out as <host>/<path>:
 *   https://i.ytimg.com/vi/ID/mqdefault.jpg  ->  ROOT/i.ytimg.com/vi/ID/mqdefault.jpg
 * A query string stays part of the file name:
 *   https://www.youtube.com/feeds/videos.xml?channel_id=UC1  ->  ROOT/www.youtube.com/feeds/videos.xml?channel_id=UC1
 * When no such file exists and the last path segment ends in digits (a cache-busting stamp the
 * app appends), the digits are dropped and the file is looked up again.
 * A missing file is a 404; the content type follows the extension. Every call to the licence
 * server (a host starting with "license.") is refused: 403 {"ok":false,"error":"denied"}.
 *
 * install() routes the app's https://HOST/PATH to http://127.0.0.1:PORT/HOST/PATH through a
 * URLStreamHandlerFactory, so app code keeps its URLs. offline(true) makes every routed connection
 * fail as it does with no network. java.net.URL takes one factory per JVM
 * while Robolectric loads this class once per sandbox, so the port and the folder live in system
 * properties that every copy reads.
 */
package remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

public final class RemoteStub {
  private static final String PORT = "remote.stub.port";
  private static final String ROOT = "remote.stub.root";
  private static final String OFFLINE = "remote.stub.offline";

  private RemoteStub() {}

  /** Serves [root] from now on; starts the server and routes https to it on the first call. */
  public static synchronized int install(File root) throws IOException {
    System.setProperty(ROOT, root.getAbsolutePath());
    offline(false);
    String port = System.getProperty(PORT);
    if (port != null) return Integer.parseInt(port);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", RemoteStub::serve);
    server.start();
    int p = server.getAddress().getPort();
    System.setProperty(PORT, String.valueOf(p));
    URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
      @Override protected URLConnection openConnection(URL u) throws IOException {
        if (Boolean.getBoolean(OFFLINE)) throw new java.net.ConnectException("offline: " + u.getHost());
        String query = u.getQuery() == null ? "" : "?" + u.getQuery();
        return new URL("http", "127.0.0.1", p, "/" + u.getHost() + u.getPath() + query).openConnection();
      }
    } : null);
    return p;
  }

  public static void offline(boolean off) {
    System.setProperty(OFFLINE, String.valueOf(off));
  }

  private static void serve(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String query = ex.getRequestURI().getRawQuery();
    ex.getRequestBody().readAllBytes();
    if (path.startsWith("/license.")) {
      send(ex, 403, "application/json", "{\"ok\":false,\"error\":\"denied\"}".getBytes());
      return;
    }
    File root = new File(System.getProperty(ROOT));
    String name = path + (query == null ? "" : "?" + query);
    File f = new File(root, name);
    if (!f.isFile() && query == null) f = new File(root, name.replaceAll("\\d+$", ""));
    if (!f.isFile()) {
      send(ex, 404, "text/plain", "not found".getBytes());
      return;
    }
    send(ex, 200, type(f.getName()), Files.readAllBytes(f.toPath()));
  }

  private static String type(String name) {
    String n = name.replaceAll("\\?.*", "");
    if (n.endsWith(".json")) return "application/json";
    if (n.endsWith(".xml")) return "application/atom+xml";
    if (n.endsWith(".js")) return "application/javascript";
    if (n.endsWith(".jpg")) return "image/jpeg";
    if (n.endsWith(".png")) return "image/png";
    if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
    return "application/octet-stream";
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }
}
