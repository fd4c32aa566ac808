/*
 * Stand-in for the update host signage.lumora.example, which can't be had here: a static HTTPS
 * file server on 127.0.0.1:443 that serves DOCROOT while it runs COMMAND, then exits with the
 * command's status. Files are read at each request, so a changed file is served as it stands.
 * Usage: java stubs/UpdateHost.java DOCROOT KEYSTORE.p12 PASSWORD COMMAND...
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateHost {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(args[1]))) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        int status = new ProcessBuilder(Arrays.asList(args).subList(3, args.length))
                .inheritIO().start().waitFor();
        server.stop(0);
        System.exit(status);
    }
}
