// Stand-in for the app's update server, which can't be had here. HTTPS on the address stubs/hosts
// gives www.updates.example, port 443. It serves the files of one folder by name, whatever folder
// the URL names: the version manifest Versions.json ({"TaxphoneTest": "<version>"}) and the APK
// (TaxphoneTest.apk) that a test or try puts there. JDK only.
package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServerStandIn {

    public static final String HOST = "www.updates.example";
    public static final int PORT = 443;

    private static UpdateServerStandIn running;

    private final HttpsServer server;
    private final Path root;

    private UpdateServerStandIn(InetSocketAddress address, Path root, File keyStoreFile, char[] password) throws Exception {
        this.root = root.toAbsolutePath().normalize();
        Files.createDirectories(this.root);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on HOST's address, port 443, serving the files of {@code root}, with stubs.dir/server.p12. */
    public static synchronized UpdateServerStandIn start(Path root) throws Exception {
        String dir = System.getProperty("stubs.dir", "target/stubs");
        return start(new InetSocketAddress(InetAddress.getByName(HOST), PORT), root, new File(dir, "server.p12"), "changeit");
    }

    public static synchronized UpdateServerStandIn start(InetSocketAddress address, Path root, File keyStore, String password) throws Exception {
        stop();
        running = new UpdateServerStandIn(address, root, keyStore, password.toCharArray());
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** Publishes a file under its name, e.g. "Versions.json" or "TaxphoneTest.apk". */
    public void put(String name, byte[] content) throws IOException {
        Files.write(file(name), content);
    }

    public void put(String name, String text) throws IOException {
        put(name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs by itself: {@code [folder]} (default target/stubs/update) holds the files served. */
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : "target/stubs/update");
        UpdateServerStandIn s = start(folder);
        System.out.println("Update server stand-in on https://" + HOST + "/ (" + s.server.getAddress()
                + "), files in " + s.root);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Path file = name.isEmpty() ? null : file(name);
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] content = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json")
                        ? "application/json" : "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Path file(String name) {
        if (name.contains("/") || name.contains("\\") || name.equals("..") || name.equals(".")) {
            throw new IllegalArgumentException("Bad name " + name);
        }
        return root.resolve(name);
    }
}
