// Stand-in for the app's own server (https://app.example and https://chat.example, which can't be
// had here): a small HTTPS server on this machine, the names mapped to loopback by stubs/server/hosts.
// It serves exactly the calls the app makes; every answer is computed from the files in the state
// folder that a test or a person writes:
//   releases/NAME      files served at GET /releases/NAME
//   release-name       which release GET /api/app-version gives the sha256 of (none: no hash)
//   blocked-topics     topics GET /api/push-allowed refuses, one a line
//   reads              "room epochSeconds" lines: rooms GET /api/recent-reads?within=N lists
//   unread             one JSON message a line: GET /api/unread gives them all (needs a Token)
//   diag.log           each POST /api/client-diag body, one a line (written here)
// Run: java AppServer.java STATE_DIR PORT KEYSTORE [PARENT_PID]; it ends with PARENT_PID.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import javax.net.ssl.*;

public class AppServer {
  static Path state;

  public static void main(String[] a) throws Exception {
    state = Paths.get(a[0]);
    Files.createDirectories(state.resolve("releases"));
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(a[2])) { ks.load(in, "stubpass".toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "stubpass".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(a[1])), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    s.createContext("/", AppServer::handle);
    s.start();
    System.out.println("app server stand-in: https://app.example, https://chat.example -> 127.0.0.1:" + a[1] + ", state " + state);
    if (a.length > 3) {
      ProcessHandle.of(Long.parseLong(a[3])).ifPresent(p -> p.onExit().join());
      System.exit(0);
    }
  }

  static void handle(HttpExchange x) throws IOException {
    try {
      String path = x.getRequestURI().getPath();
      Map<String, String> q = query(x.getRequestURI().getRawQuery());
      if (path.startsWith("/releases/")) {
        Path f = state.resolve("releases").resolve(Paths.get(path.substring(10)).getFileName().toString());
        if (Files.isRegularFile(f)) reply(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(f));
        else reply(x, 404, "text/plain", "not found".getBytes());
      } else if (path.equals("/api/app-version")) {
        Path f = state.resolve("releases").resolve(read("release-name").trim());
        String hash = Files.isRegularFile(f) ? sha256(Files.readAllBytes(f)) : null;
        json(x, "{\"android\":{" + (hash == null ? "" : "\"sha256\":\"" + hash + "\"") + "}}");
      } else if (path.equals("/api/push-allowed")) {
        boolean blocked = lines("blocked-topics").contains(q.getOrDefault("topic", ""));
        json(x, "{\"allowed\":" + !blocked + ",\"why\":\"" + (blocked ? "blocked" : "") + "\"}");
      } else if (path.equals("/api/recent-reads")) {
        long now = System.currentTimeMillis() / 1000, within = Long.parseLong(q.getOrDefault("within", "60"));
        StringJoiner rooms = new StringJoiner(",", "[", "]");
        for (String l : lines("reads")) {
          String[] p = l.trim().split("\\s+");
          if (p.length == 2 && now - Long.parseLong(p[1]) <= within) rooms.add("\"" + p[0] + "\"");
        }
        json(x, "{\"rooms\":" + rooms + "}");
      } else if (path.equals("/api/client-diag") && x.getRequestMethod().equals("POST")) {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
        synchronized (AppServer.class) {
          Files.writeString(state.resolve("diag.log"), body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        json(x, "{\"ok\":true}");
      } else if (path.equals("/api/unread")) {
        String auth = Optional.ofNullable(x.getRequestHeaders().getFirst("Authorization")).orElse("");
        if (!auth.startsWith("Token ") || auth.length() == 6 || q.getOrDefault("apikey", "").isEmpty()) {
          reply(x, 401, "text/plain", "unauthorized".getBytes());
        } else json(x, "{\"msgs\":[" + String.join(",", lines("unread")) + "]}");
      } else reply(x, 404, "text/plain", "not found".getBytes());
    } catch (Exception e) {
      reply(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  static String read(String name) throws IOException {
    Path f = state.resolve(name);
    return Files.isRegularFile(f) ? Files.readString(f) : "";
  }

  static List<String> lines(String name) throws IOException {
    List<String> out = new ArrayList<>();
    for (String l : read(name).split("\n")) if (!l.isBlank()) out.add(l.trim());
    return out;
  }

  static Map<String, String> query(String raw) {
    Map<String, String> m = new HashMap<>();
    if (raw != null) for (String kv : raw.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  static String sha256(byte[] b) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (byte v : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", v));
    return sb.toString();
  }

  static void json(HttpExchange x, String s) throws IOException {
    reply(x, 200, "application/json", s.getBytes(StandardCharsets.UTF_8));
  }

  static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream o = x.getResponseBody()) { o.write(body); }
  }
}
