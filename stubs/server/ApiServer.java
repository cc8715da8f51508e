// Stand-in for the shop's API server (api.storefront.example), JDK only, HTTPS on port 443.
// GET serves the files beside this one (/api/config/{name} from api/config/{name}.json, 404 when there is none);
// POST /api/setvars prints the vars it gets. Run: java stubs/server/ApiServer.java <keystore.p12> <password> <folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        Path root = Path.of(args[2]).toAbsolutePath().normalize();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/api/setvars")) {
                System.out.println("setvars " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!Files.isRegularFile(file))
                file = Path.of(file + ".json");
            if (file.startsWith(root) && Files.isRegularFile(file))
                reply(exchange, 200, Files.readAllBytes(file));
            else
                reply(exchange, 404, new byte[0]);
        });
        server.start();
        System.out.println("listening on https://api.storefront.example:443");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
