// A stand-in for the API gateway, which cannot be had here: it checks the access key and the
// signature of each request as the gateway does, and answers with a plain-text echo of what arrived.
// Run: java stubs/ApioneGateway.java [port] [accessKey] [secretKey]  (8080, demo-ak, demo-sk)

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApioneGateway {

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    String accessKey = args.length > 1 ? args[1] : "demo-ak";
    String secretKey = args.length > 2 ? args[2] : "demo-sk";
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      try {
        handle(ex, accessKey, secretKey);
      } catch (Exception e) {
        answer(ex, 500, "error: " + e);
      }
    });
    server.start();
    System.out.println("gateway stand-in on http://127.0.0.1:" + port);
  }

  private static void handle(HttpExchange ex, String accessKey, String secretKey)
      throws Exception {
    Headers h = ex.getRequestHeaders();
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (!accessKey.equals(h.getFirst("_api_access_key"))) {
      answer(ex, 401, "401 unknown access key");
      return;
    }
    TreeMap<String, String> signed = new TreeMap<>();
    for (String key : new String[] {"_api_access_key", "_api_name", "_api_timestamp",
        "_api_version"}) {
      signed.put(key, h.getFirst(key));
    }
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, String> e : signed.entrySet()) {
      text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=')
          .append(e.getValue());
    }
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
    String expected = Base64.getEncoder()
        .encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
    if (!expected.equals(h.getFirst("_api_signature"))) {
      answer(ex, 401, "401 signature mismatch");
      return;
    }
    answer(ex, 200, "method: " + ex.getRequestMethod()
        + "\n_api_name: " + h.getFirst("_api_name")
        + "\nx-http-path: " + h.getFirst("x-http-path")
        + "\nregion: " + h.getFirst("region")
        + "\nx-request-id: " + h.getFirst("x-request-id")
        + "\nquery: " + ex.getRequestURI().getRawQuery()
        + "\ncontent-type: " + h.getFirst("Content-Type")
        + "\nbody:\n" + body + "\n");
  }

  private static void answer(HttpExchange ex, int status, String text) throws java.io.IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
