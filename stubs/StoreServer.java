// Stand-in for the store server (https://store.example), which can't be had here. It serves the files
// of one folder by their paths over HTTPS on 127.0.0.1:443 (catalog, icons, APKs), and 404 for what the
// folder lacks. The certificate for store.example is in stubs/store.p12; the app reaches this machine
// through the JVM settings -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/store.p12.
// Run from the project's root: java stubs/StoreServer.java [folder, default stubs/store]
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args.length > 0 ? args[0] : "stubs/store");
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/store.p12")) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                ex.sendResponseHeaders(200, Files.size(file));
                try (var out = ex.getResponseBody()) { Files.copy(file, out); }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
        });
        server.start();
        System.out.println("store stand-in serving " + root + " on https://127.0.0.1:443");
    }
}
