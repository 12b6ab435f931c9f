// Stand-in for the remote data service (the storage box that BiroboxDataAccessor talks to), which
// can't be had here. HTTPS on the address stubs/hosts gives test.storage.example and
// prod.storage.example, port 443, path /api/data/. It keeps the files of each account key in a
// folder of its own (root/<taxnum>_<password>/...). The licence file is never served: the licence
// check always finds no licence. JDK only.
package stubs.data;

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
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the calls of BiroboxDataAccessor. Every call names its file with one query parameter,
 * {@code key=<account>/<path>}:
 * <ul>
 *   <li>{@code GET search}: the last part of the key is the search term, the rest a folder; answers a
 *   JSON array of the files directly in that folder whose names contain the term (case ignored), as
 *   paths from the account's root. A missing folder gives {@code []}.</li>
 *   <li>{@code GET get}, {@code GET getbin}: the file's bytes in Base64.</li>
 *   <li>{@code GET get/touchscreen}: the file as plain text (the app writes its files in Cp1250).</li>
 *   <li>{@code POST post}: stores the Base64-decoded body, overwriting; {@code POST post/hrvoslog}
 *   the same: a re-exported document replaces the one held. Both answer {@code Success}.</li>
 *   <li>{@code GET delete}: removes the file or folder.</li>
 * </ul>
 * An account with no folder gets "The root directory of this key does not exist", a missing file
 * "Could not find file '...'".
 */
public final class DataServiceStandIn {

    public static final String HOST = "test.storage.example";
    public static final int PORT = 443;
    public static final String PATH = "/api/data/";
    /** The file the licence check reads; never served, so no licence is ever found. */
    public static final String LICENCE_FILE = "license.txt";
    /** The encoding the app's texts are uploaded and downloaded in. */
    public static final Charset TEXT = Charset.forName("Cp1250");

    static final String NO_ROOT = "The root directory of this key does not exist";

    private static DataServiceStandIn running;

    private final HttpsServer server;
    private final Path root;

    private DataServiceStandIn(InetSocketAddress address, Path root, File keyStoreFile, char[] password) throws Exception {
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
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts on HOST's address, port 443, keeping the files in {@code root}, with stubs.dir/server.p12. */
    public static synchronized DataServiceStandIn start(Path root) throws Exception {
        String dir = System.getProperty("stubs.dir", "target/stubs");
        return start(new InetSocketAddress(InetAddress.getByName(HOST), PORT), root, new File(dir, "server.p12"), "changeit");
    }

    public static synchronized DataServiceStandIn start(InetSocketAddress address, Path root, File keyStore, String password) throws Exception {
        stop();
        running = new DataServiceStandIn(address, root, keyStore, password.toCharArray());
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** The running stand-in, or null. */
    public static synchronized DataServiceStandIn running() {
        return running;
    }

    /** Makes the account exist (its root folder), with no files yet. */
    public void addAccount(String account) throws IOException {
        Files.createDirectories(accountRoot(account));
    }

    /** Puts a file into the account (creating the account); text is stored as the app stores it, in Cp1250. */
    public void put(String account, String path, String text) throws IOException {
        put(account, path, text.getBytes(TEXT));
    }

    public void put(String account, String path, byte[] content) throws IOException {
        if (isLicence(path)) throw new IllegalArgumentException("The stand-in holds no licence file");
        addAccount(account);
        Path file = resolve(account, path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    /** The file's bytes as stored, or null when there is none. */
    public byte[] read(String account, String path) throws IOException {
        Path file = resolve(account, path);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** The file as text (Cp1250), or null when there is none. */
    public String readText(String account, String path) throws IOException {
        byte[] content = read(account, path);
        return content == null ? null : new String(content, TEXT);
    }

    /** Runs by itself: {@code [folder]} (default target/stubs/data), one subfolder per account key. */
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : "target/stubs/data");
        DataServiceStandIn s = start(folder);
        System.out.println("Data service stand-in on https://" + HOST + PATH + " (" + s.server.getAddress()
                + "), files in " + s.root);
    }

    private void handle(HttpExchange exchange) {
        try {
            String call = exchange.getRequestURI().getPath().substring(PATH.length());
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw == null || !raw.startsWith("key=")) {
                reply(exchange, 400, "Missing key");
                return;
            }
            String key = URLDecoder.decode(raw.substring(4), StandardCharsets.UTF_8).replace('\\', '/');
            int slash = key.indexOf('/');
            String account = slash < 0 ? key : key.substring(0, slash);
            String path = slash < 0 ? "" : key.substring(slash + 1);
            boolean post = "POST".equals(exchange.getRequestMethod());
            byte[] body = exchange.getRequestBody().readAllBytes();

            if (account.isEmpty() || !Files.isDirectory(accountRoot(account))) {
                reply(exchange, 200, NO_ROOT);
                return;
            }
            switch ((post ? "POST " : "GET ") + call) {
                case "GET search": reply(exchange, 200, search(account, path)); break;
                case "GET get":
                case "GET getbin": {
                    byte[] content = isLicence(path) ? null : read(account, path);
                    reply(exchange, 200, content == null ? notFound(path) : Base64.getEncoder().encodeToString(content));
                    break;
                }
                case "GET get/touchscreen": {
                    String text = isLicence(path) ? null : readText(account, path);
                    reply(exchange, 200, text == null ? notFound(path) : text);
                    break;
                }
                case "GET delete": reply(exchange, 200, delete(account, path)); break;
                case "POST post":
                case "POST post/hrvoslog": {
                    byte[] content;
                    try {
                        content = Base64.getMimeDecoder().decode(body);
                    } catch (IllegalArgumentException notBase64) {
                        reply(exchange, 400, "The body is not Base64");
                        return;
                    }
                    if (isLicence(path) || path.replace("/", "").isEmpty()) {
                        reply(exchange, 403, "Access denied");
                    } else {
                        put(account, path, content);
                        reply(exchange, 200, "Success");
                    }
                    break;
                }
                default: reply(exchange, 404, "Unknown call " + call);
            }
        } catch (IllegalArgumentException bad) {
            try {
                reply(exchange, 400, bad.getMessage());
            } catch (IOException ignored) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** The key's last part is the term, the rest the folder: "Backups/" lists Backups, "Art_" searches the root. */
    private String search(String account, String path) throws IOException {
        int last = path.lastIndexOf('/');
        String folder = last < 0 ? "" : path.substring(0, last);
        String term = (last < 0 ? path : path.substring(last + 1)).toLowerCase(Locale.ROOT);
        Path dir = resolve(account, folder);
        List<String> found = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            String prefix = accountRoot(account).relativize(dir).toString();
            try (Stream<Path> files = Files.list(dir)) {
                files.filter(Files::isRegularFile).forEach(f -> {
                    String name = f.getFileName().toString();
                    if (name.toLowerCase(Locale.ROOT).contains(term) && !isLicence(name)) {
                        found.add(prefix.isEmpty() ? name : prefix + "/" + name);
                    }
                });
            }
        }
        Collections.sort(found);
        StringBuilder json = new StringBuilder("[");
        for (String f : found) {
            if (json.length() > 1) json.append(',');
            json.append('"').append(f.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append(']').toString();
    }

    private String delete(String account, String path) throws IOException {
        Path target = resolve(account, path);
        if (target.equals(accountRoot(account)) || !Files.exists(target)) return notFound(path);
        try (Stream<Path> all = Files.walk(target)) {
            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
        return "Success";
    }

    private Path accountRoot(String account) {
        Path dir = root.resolve(account).normalize();
        if (account.contains("/") || !dir.getParent().equals(root)) throw new IllegalArgumentException("Bad account " + account);
        return dir;
    }

    /** A path inside the account; leading, doubled and trailing slashes are dropped, ".." refused. */
    private Path resolve(String account, String path) {
        Path base = accountRoot(account);
        Path file = base;
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) throw new IllegalArgumentException("Bad path " + path);
            file = file.resolve(part);
        }
        return file;
    }

    private static boolean isLicence(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.equalsIgnoreCase(LICENCE_FILE);
    }

    private static String notFound(String path) {
        return "Could not find file '" + path + "'.";
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
