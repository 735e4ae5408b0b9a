/*
 * Stand-in for the outside internet the app calls (its account service, the OAuth providers and
 * the app-store page): one in-process server on 127.0.0.1:80 (http) and :443 (https)
 * that hands each request to the handler registered for its Host header (port stripped).
 *
 * Adding a host: write one HttpHandler class for it and add a register(...) line in
 * registerHosts() below, and put the name in stubs/server/hosts (the keystore's SAN is made from
 * both lists, and an existing keystore that misses a name is made again).
 *
 * Control paths: tests run in Robolectric's sandbox class loader and share no statics with this
 * server, so a test tells a stand-in things over HTTP. Every path under /standin/ on a stand-in
 * host is a control path, never called by the app: GET /standin/ping on any host answers "ok"
 * here; anything else under /standin/ goes to that host's handler, which documents its own.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final String DEFAULT_KEYSTORE = "target/standin.p12";
    public static final String DEFAULT_PASSWORD = "standin";
    private static final String ALIAS = "standin";
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<String, HttpHandler>();
    private static final Gson GSON = new Gson();
    private static boolean sStarted;

    private StandInServer() {
    }

    /** The registration point: one handler class per stand-in host (or per service with several names). */
    private static void registerHosts() {
        register(new AccountStandIn(), "api.example", "api.coolme.example");
        register(new StoreStandIn(), "play.google.com");
        register(new FacebookStandIn(), "www.facebook.com", "graph.facebook.com");
        register(new TwitterStandIn(), "api.twitter.com");
        register(new WeiboStandIn(), "api.weibo.com");
        register(new QQStandIn(), "graph.qq.com");
    }

    public static void register(HttpHandler handler, String... hosts) {
        for (String host : hosts) {
            HOSTS.put(host, handler);
        }
    }

    /** Makes the keystore if needed, builds TLS and binds both ports; later calls do nothing. */
    public static synchronized void startOnce() throws Exception {
        if (sStarted) {
            return;
        }
        registerHosts();
        String store = System.getProperty("javax.net.ssl.trustStore", DEFAULT_KEYSTORE);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", DEFAULT_PASSWORD).toCharArray();
        ensureKeyStore(new File(store), password);
        SSLContext ssl = sslContext(new File(store), password);

        HttpHandler router = StandInServer::route;
        HttpServer http;
        HttpsServer https;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (IOException e) {
            System.err.println("standin: cannot bind 127.0.0.1:80/443 (needs root; is another test run holding them?): " + e);
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", router);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
        }
        // Started from a daemon thread so the servers' dispatcher threads are daemons too and
        // never keep the JVM alive.
        Thread starter = new Thread(() -> {
            http.start();
            https.start();
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        sStarted = true;
    }

    private static void route(HttpExchange ex) throws IOException {
        try {
            // A request with no Host header is looked up as the host "null" and gets the 404
            // below, whereas HTTP/1.1 requires a server to answer such a request with 400.
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
            host = host.replaceFirst(":\\d+$", "");
            HttpHandler handler = HOSTS.get(host);
            if (ex.getRequestURI().getPath().equals("/standin/ping")) {
                send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (handler == null) {
                send(ex, 404, "text/plain", ("no stand-in for host " + host).getBytes(StandardCharsets.UTF_8));
            } else {
                handler.handle(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Query and form-encoded body parameters together (the body wins on a clash). */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        decodeInto(map, ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = readAll(ex.getRequestBody());
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decodeInto(map, new String(body, StandardCharsets.US_ASCII));
        }
        return map;
    }

    private static void decodeInto(Map<String, String> map, String form) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** Answers 200 with the object as UTF-8 JSON. */
    public static void json(HttpExchange ex, Object answer) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Every stand-in name: the registered hosts and the names in the hosts file. */
    private static TreeSet<String> hostNames() throws IOException {
        TreeSet<String> names = new TreeSet<String>(HOSTS.keySet());
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile != null && new File(hostsFile).exists()) {
            for (String line : Files.readAllLines(Paths.get(hostsFile))) {
                String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
                for (int i = 1; i < words.length; i++) {
                    names.add(words[i]);
                }
            }
        }
        names.remove("localhost");
        return names;
    }

    /** Makes the keystore with the JDK's keytool unless it exists and its SAN names every host. */
    private static void ensureKeyStore(File file, char[] password) throws Exception {
        TreeSet<String> names = hostNames();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, password);
                X509Certificate cert = (X509Certificate) ks.getCertificate(ALIAS);
                TreeSet<String> san = new TreeSet<String>();
                if (cert != null && cert.getSubjectAlternativeNames() != null) {
                    for (List<?> entry : cert.getSubjectAlternativeNames()) {
                        san.add(String.valueOf(entry.get(1)));
                    }
                }
                if (san.containsAll(names)) {
                    return;
                }
            } catch (Exception e) {
                System.err.println("standin: remaking keystore " + file + ": " + e);
            }
            file.delete();
        }
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
        for (String name : names) {
            san.append(",dns:").append(name);
        }
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        List<String> cmd = Arrays.asList(keytool, "-genkeypair", "-alias", ALIAS,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=CoolMe stand-in",
                "-ext", san.toString(), "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(password), "-keypass", new String(password));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !file.exists()) {
            throw new IOException("keytool failed: " + out);
        }
    }

    /** The server's TLS context, built and used once now (before Robolectric installs Conscrypt). */
    private static SSLContext sslContext(File file, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext ssl = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine();
        return ssl;
    }
}
