/*
 * Stand-in for the account service at https://account.example/api/products/reserve369/ (stubs/):
 * a small HTTPS server on this machine's port 443, started by the tests that need it. The hosts
 * file beside it points account.example here; the certificate is the one the build makes under
 * target/ and gives the test JVM as its trust store. Sign-in is a plain stand-in: the code is
 * "sent" by printing it. license always refuses; state and catalog answer unpaid.
 */
package studio.renmelio.reserve369;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class AccountService {
  private static final String BASE = "/api/products/reserve369/";

  final AtomicInteger requests = new AtomicInteger();
  private final HttpsServer server;
  /** Challenge to "email code" until it is answered. */
  private final Map<String, String> challenges = new ConcurrentHashMap<>();
  private final Set<String> signedIn = ConcurrentHashMap.newKeySet();
  private final SecureRandom random = new SecureRandom();

  AccountService() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(input, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("account.example"), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext(BASE, this::handle);
    server.start();
  }

  void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    requests.incrementAndGet();
    try {
      String action = exchange.getRequestURI().getPath().substring(BASE.length());
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
      byte[] data = exchange.getRequestBody().readAllBytes();
      JSONObject body = new JSONObject(data.length == 0 ? "{}" : new String(data, StandardCharsets.UTF_8));
      switch (action) {
        case "auth" -> {
          if ("start".equals(body.optString("action")) && body.has("email")) {
            String challenge = UUID.randomUUID().toString();
            String code = String.format("%06d", random.nextInt(1_000_000));
            challenges.put(challenge, code);
            System.out.println("account code for " + body.getString("email") + ": " + code);
            send(exchange, 200, new JSONObject().put("challenge", challenge));
          } else if (!token.isEmpty() && body.optString("code").equals(
              challenges.remove(body.optString("challenge")))) {
            signedIn.add(token);
            send(exchange, 200, new JSONObject().put("signedIn", true));
          } else {
            send(exchange, 401, new JSONObject().put("error", "code"));
          }
        }
        case "state" -> send(exchange, 200, new JSONObject()
            .put("signedIn", signedIn.contains(token)).put("paid", false));
        case "license" -> send(exchange, 403, new JSONObject()
            .put("licensed", false).put("error", "refused"));
        case "catalog" -> send(exchange, 200, new JSONObject().put("paid", false).put("prices",
            new JSONObject().put("USD", "4.99").put("EUR", "4.99").put("ILS", "18.90")));
        case "logout" -> {
          signedIn.remove(token);
          send(exchange, 200, new JSONObject().put("signedIn", false));
        }
        default -> send(exchange, 404, new JSONObject().put("error", "not found"));
      }
    } catch (Exception e) {
      send(exchange, 400, new JSONObject(Map.of("error", "request")));
    }
  }

  private static void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
    byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }
}
