// Stand-in for the app's API server (https://app.example), which can't be had here. It serves
// POST /api/core/notify/counts over HTTPS on 127.0.0.1:443: the bearer token names an account,
// whose counts are read afresh on every request from ACCOUNTS/<token>.json (the JSON fields that
// NotifyJob.check reads). No or unknown token: 401; an account file that can't be read: 500.
// Its certificate, for app.example, is made with keytool into target/stub.p12 on first start.
// Run from the project's root: java stubs/CountsServer.java ACCOUNTS
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CountsServer {
  public static void main(String[] args) throws Exception {
    Path accounts = Path.of(args[0]), store = Path.of("target/stub.p12");
    char[] password = "changeit".toCharArray();
    if (!Files.exists(store)) {
      Files.createDirectories(store.getParent());
      new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "app",
          "-keyalg", "RSA", "-dname", "CN=app.example", "-ext", "SAN=dns:app.example", "-validity", "3650",
          "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start().waitFor();
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(store)) { keys.load(in, password); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/api/core/notify/counts", x -> {
      String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
      String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
      Path account = accounts.resolve(token + ".json");
      byte[] body = new byte[0];
      int status = 200;
      if (!token.matches("[\\w-]+") || !Files.exists(account)) status = 401;
      else try { body = Files.readAllBytes(account); } catch (Exception e) { status = 500; }
      x.getResponseHeaders().set("Content-Type", "application/json");
      x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = x.getResponseBody()) { out.write(body); }
    });
    server.start();
    System.out.println("serving https://app.example on 127.0.0.1:443, accounts in " + accounts);
  }
}
