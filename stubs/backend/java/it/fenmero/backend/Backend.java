// Stand-in for the app's photographer backend, written from the app's own calls (UserInfoActivity,
// DownloadActivity, DownloadFotolibroActivity, MainActivity, MyApplication, WebAppInterface,
// BachecaEventoActivity). It answers at the app's fixed addresses once those names point here
// (-Djdk.net.hosts.file=stubs/backend/hosts) and works from the editable files in stubs/backend/data.
package it.fenmero.backend;

import com.sun.net.httpserver.*;

import javax.net.ssl.*;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public final class Backend {
    /** Every host name the app calls; the certificate lists them all. */
    static final String[] HOSTS = {"www.photo-service.example", "www.photo-updates.example", "www.photobook-host.example",
            "www.app-backend.example", "www.upload-host.example", "www.studio-esempio.example"};
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    private static HttpsServer https;
    private static ExecutorService pool;
    private static SSLContext serverTls;

    private Backend() {}

    public static synchronized void start() {
        if (https != null) return;
        // Robolectric loads this class once per sandbox: a server that another copy started goes first
        if (System.getProperties().get(Backend.class.getName()) instanceof HttpServer[] other) {
            for (HttpServer s : other) s.stop(0);
        }
        try {
            if (serverTls == null) serverTls = tls();
            pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
            // the address that the hosts file gives the app's names
            InetAddress lo = InetAddress.getByName(HOSTS[0]);
            // HTTPS only, as the app calls it
            https = HttpsServer.create(new InetSocketAddress(lo, Integer.getInteger("backend.httpsPort", 443)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(serverTls));
            https.createContext("/", Backend::handle);
            https.setExecutor(pool);
            https.start();
            registrations.clear();
            System.getProperties().put(Backend.class.getName(), new HttpServer[]{https});
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("backend stand-in could not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
        https = null; pool = null;
        System.getProperties().remove(Backend.class.getName());
    }

    public static File dataDir() { return new File(System.getProperty("backend.data", "stubs/backend/data")); }

    public static File uploadsDir() { return new File(System.getProperty("backend.uploads", "target/backend-uploads")); }

    /** The registerToken posts received since start(), oldest first, each as tag name to value. */
    public static List<Map<String, String>> registrations() { return List.copyOf(registrations); }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in on 127.0.0.1 (https " + https.getAddress().getPort() + "), data "
                + dataDir().getAbsolutePath() + ", uploads " + uploadsDir().getAbsolutePath());
        new CountDownLatch(1).await();
    }

    // ---- TLS: a certificate made at run time, trusted by this JVM from then on ----

    private static SSLContext tls() throws Exception {
        File dir = new File(System.getProperty("backend.tls", "target/backend-tls"));
        File keys = new File(dir, "backend.p12");
        if (!keys.exists()) {
            dir.mkdirs();
            String san = Arrays.stream(HOSTS).map(h -> "dns:" + h).collect(Collectors.joining(",", "SAN=", ",ip:127.0.0.1"));
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "backend",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOSTS[0], "-ext", san,
                    "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit", "-noprompt")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        }
        KeyStore key = KeyStore.getInstance(keys, PASSWORD);
        // The trust store holds the JDK's own CAs too, so other HTTPS in this JVM keeps working.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        try {
            KeyStore ca = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), PASSWORD);
            for (String a : Collections.list(ca.aliases())) if (ca.isCertificateEntry(a)) trust.setCertificateEntry(a, ca.getCertificate(a));
        } catch (Exception e) {
            System.err.println("backend: JDK CAs not added to the trust store: " + e);
        }
        trust.setCertificateEntry("fenmero-backend", key.getCertificate("backend"));
        File trustFile = new File(dir, "truststore.p12");
        try (OutputStream o = new FileOutputStream(trustFile)) { trust.store(o, PASSWORD); }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(key, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client); // in case the default context was made before start()
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(kmf.getKeyManagers(), null, null);
        return server;
    }

    // ---- requests ----

    private static void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Properties d = data();
            switch (path) {
                case "/mobile/verifyUserCode.php" -> verifyUserCode(ex, d, q);
                case "/mobile/zipPerModule.php" -> zipPerModule(ex, d, body(ex));
                case "/mobile/zipPerFotolibro.php" -> zipPerFotolibro(ex, d, body(ex));
                case "/mobile/verifyModuleVersions.php" -> verifyModuleVersions(ex, d, q);
                case "/mobile/infoForEventi.php" -> infoForEventi(ex, d, q);
                case "/mobile/registerToken.php" -> registerToken(ex, body(ex));
                case "/mobile/liveEvento.php", "/mobile/showMediaOrPost.php" -> posts(ex, d, q);
                default -> {
                    if (path.startsWith("/riservata/") && ex.getRequestMethod().equals("POST")) upload(ex, d, q, path);
                    else send(ex, 404, "text/plain", "Not found: " + path);
                }
            }
            System.out.println("backend: " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + ex.getResponseCode());
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", "ERROR: " + e); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    /** verifyUserCode.php?userCode=..[&dataInserita=yyyy-MM-dd] */
    private static void verifyUserCode(HttpExchange ex, Properties d, Map<String, String> q) throws IOException {
        String code = q.getOrDefault("userCode", "").trim();
        String[] c = code(d, code);
        if (c == null || field(d, "subscription." + c[0]) == null) { text(ex, "ERROR: il codice " + code + " non e' valido."); return; }
        String[] e = c[2].equals("0") ? null : field(d, "event." + c[2]);
        if (!c[2].equals("0") && e == null) { text(ex, "ERROR: l'evento del codice " + code + " non esiste."); return; }
        String date = q.get("dataInserita");
        if (e != null && date != null && !date.isEmpty() && !date.equals(e[1])) {
            text(ex, "ERROR: la data inserita non corrisponde a quella dell'evento."); return;
        }
        text(ex, "idSottoscrizione=" + c[0] + "###isAdmin=" + c[1] + "###idEvento=" + c[2] + "###dataEvento=" + (e == null ? "NO" : e[1])
                + "###codiceFotolibro=" + c[3] + "###evForLive=" + (e == null ? "F" : e[4]) + "###durataInGiorni=" + (e == null ? "0" : e[3]));
    }

    /** POST <data><versionAndroid/>..<moduleName/><idSottoscrizione/>[<updateForDevelop/>]</data> */
    private static void zipPerModule(HttpExchange ex, Properties d, String body) throws IOException {
        String sub = tag(body, "idSottoscrizione"), module = tag(body, "moduleName");
        File dir = new File(dataDir(), "modules/" + module);
        if (refused(ex, d, body, sub)) return;
        if (module == null || !module.matches("home|content|cms") || !dir.isDirectory()) notZip(ex, "MODULO_NON_DISPONIBILE", "Modulo sconosciuto: " + module);
        else zip(ex, module + ".zip", dir, module, sub);
    }

    /** POST <data><versionAndroid/><idSottoscrizione/>[<codiceFotolibro/>][<idEventoDelGiorno/>]</data> */
    private static void zipPerFotolibro(HttpExchange ex, Properties d, String body) throws IOException {
        String sub = tag(body, "idSottoscrizione"), event = tag(body, "idEventoDelGiorno");
        String name = event != null ? "EV_" + event : tag(body, "codiceFotolibro");
        String[] e = event == null ? null : field(d, "event." + event);
        File dir = new File(dataDir(), "fotolibri/" + name);
        if (refused(ex, d, body, sub)) return;
        if (name == null || !name.matches("[A-Za-z0-9_-]+") || !dir.isDirectory() || (event != null && (e == null || !e[0].equals(sub))))
            notZip(ex, "FOTOLIBRO_NON_DISPONIBILE", "Fotolibro non disponibile: " + name);
        else zip(ex, name + ".zip", dir, name, sub);
    }

    /** The answers both zip pages give an outdated app or an unknown subscription; true when one was sent. */
    private static boolean refused(HttpExchange ex, Properties d, String body, String sub) throws IOException {
        if (outdated(d, tag(body, "versionAndroid"))) notZip(ex, "AGGIORNAMENTO_OBBLIGATORIO", "Aggiornare l'app.");
        else if (sub == null || field(d, "subscription." + sub) == null) notZip(ex, "SOTTOSCRIZIONE_SCONOSCIUTA", "Sottoscrizione sconosciuta: " + sub);
        else return false;
        return true;
    }

    /** verifyModuleVersions.php?idSottoscrizione=..&UID=.. */
    private static void verifyModuleVersions(HttpExchange ex, Properties d, Map<String, String> q) throws IOException {
        String[] s = field(d, "subscription." + q.get("idSottoscrizione"));
        if (s == null) { text(ex, "ERROR: sottoscrizione sconosciuta"); return; }
        text(ex, Stream.of("home", "content", "cms").map(m -> m + "=" + version(m)).collect(Collectors.joining("###"))
                + "###infoAmministratore=" + (s.length > 1 && s[1].equalsIgnoreCase("true")));
    }

    /** infoForEventi.php?UID=..: the events of the subscription this UID registered with (registerToken). Each record
     *  ends with *****, so the newline the app appends to the answer does not stick to the last record's last field. */
    private static void infoForEventi(HttpExchange ex, Properties d, Map<String, String> q) throws IOException {
        String uid = q.get("UID"), sub = null;
        for (Map<String, String> r : registrations) if (uid != null && uid.equals(r.get("UID"))) sub = r.get("idSubscription");
        List<String> out = new ArrayList<>();
        for (String k : new TreeSet<>(d.stringPropertyNames())) {
            String[] e = field(d, k);
            if (k.startsWith("event.") && sub != null && e[0].equals(sub)) {
                String id = k.substring(6);
                out.add("id=" + id + "###data=" + e[1] + "###codice=" + eventCode(d, id) + "###pronto=" + e[2] + "###durata=" + e[3] + "###forLive=" + e[4]);
            }
        }
        text(ex, out.stream().map(r -> r + "*****").collect(Collectors.joining()));
    }

    static final String[] TOKEN_TAGS = {"AndroidTokenID", "idSubscription", "UID", "nomeUtente", "cognomeUtente", "email", "telefono", "isAdmin", "idEvento"};

    /** POST <data><AndroidTokenID/><idSubscription/>[<UID/>][user fields][<isAdmin>T</isAdmin>][<idEvento/>]</data> */
    private static void registerToken(HttpExchange ex, String body) throws IOException {
        Map<String, String> r = new LinkedHashMap<>();
        for (String t : TOKEN_TAGS) if (tag(body, t) != null) r.put(t, tag(body, t));
        if (r.get("AndroidTokenID") == null || r.get("AndroidTokenID").isEmpty()) { text(ex, "ERROR: AndroidTokenID mancante"); return; }
        registrations.add(Collections.unmodifiableMap(r));
        text(ex, "OK");
    }

    /** POST /riservata/<page>[?idEvento=..], body = the file, headers uploaded_file, ID_SOTTOSCRIZIONE, TOKEN_ANDROID.
     *  A postByAPP upload is kept as the event's next post, <id>.zip, as every post's zip has the same name. */
    private static synchronized void upload(HttpExchange ex, Properties d, Map<String, String> q, String path) throws IOException {
        String sub = ex.getRequestHeaders().getFirst("ID_SOTTOSCRIZIONE"), file = ex.getRequestHeaders().getFirst("uploaded_file");
        String page = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.php$", "");
        String event = q.get("idEvento");
        byte[] bytes = ex.getRequestBody().readAllBytes();
        String error = sub == null || field(d, "subscription." + sub) == null ? "ERROR: sottoscrizione mancante o sconosciuta: " + sub
                : file == null || file.isBlank() ? "ERROR: uploaded_file mancante"
                : !page.matches("[A-Za-z0-9_-]+") ? "ERROR: pagina non valida: " + page
                : page.equals("postByAPP") && field(d, "event." + event) == null ? "ERROR: evento sconosciuto: " + event : null;
        if (error != null) { text(ex, error); return; }
        File dir = page.equals("postByAPP") ? new File(uploadsDir(), "postByAPP/EV_" + event) : new File(uploadsDir(), page + "/" + sub);
        dir.mkdirs();
        File target = new File(dir, page.equals("postByAPP") ? postIds(dir).stream().mapToInt(i -> i).max().orElse(0) + 1 + ".zip" : new File(file).getName());
        Files.write(target.toPath(), bytes);
        String token = ex.getRequestHeaders().getFirst("TOKEN_ANDROID");
        Files.writeString(new File(uploadsDir(), "uploads.log").toPath(), LocalDateTime.now() + "\t" + page + "\tsub=" + sub + "\ttoken=" + token
                + "\t" + target.getPath() + "\t" + bytes.length + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        text(ex, "OK");
    }

    /** liveEvento.php?idSot=..&idEvento=..&UID=.. and showMediaOrPost.php?..&idPost=..&idMedia=..: the event's posts. */
    private static void posts(HttpExchange ex, Properties d, Map<String, String> q) throws IOException {
        String event = q.getOrDefault("idEvento", ""), idPost = q.getOrDefault("idPost", ""), idMedia = q.getOrDefault("idMedia", "");
        String[] e = field(d, "event." + event);
        if (e == null) { send(ex, 404, "text/html", page("Evento sconosciuto", "<p>L'evento " + esc(event) + " non esiste.</p>")); return; }
        File dir = new File(uploadsDir(), "postByAPP/EV_" + event);
        StringBuilder html = new StringBuilder();
        for (int post : postIds(dir).stream().sorted(Comparator.reverseOrder()).toList()) {
            String id = String.valueOf(post);
            File z = new File(dir, id + ".zip");
            Properties p = new Properties();
            List<String> media = new ArrayList<>();
            try (ZipFile zf = new ZipFile(z)) { // proprieta.txt: "[Properties_Utente]" then key:value lines
                for (ZipEntry ze : Collections.list(zf.entries())) {
                    String n = ze.getName().substring(ze.getName().lastIndexOf('/') + 1);
                    if (n.equals("proprieta.txt")) {
                        for (String line : new String(zf.getInputStream(ze).readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                            int i = line.indexOf(':');
                            if (i > 0) p.setProperty(line.substring(0, i).trim(), line.substring(i + 1).trim());
                        }
                    } else if (!ze.isDirectory() && !ze.getName().matches("(.*/)?(imagePreviews|videoPreviews)/.*")) media.add(n);
                }
            } catch (IOException unreadable) {
                p.setProperty("testoPost", URLEncoder.encode("(post non leggibile: " + unreadable.getMessage() + ")", StandardCharsets.UTF_8));
            }
            if (!idPost.isEmpty() && !idPost.equals(id) || !idMedia.isEmpty() && !media.contains(idMedia)) continue;
            html.append("<div class=\"post\" id=\"").append(esc(id)).append("\"><h2>").append(esc(p.getProperty("nome", "") + " " + p.getProperty("cognome", "")))
                    .append("</h2><p class=\"testo\">").append(esc(URLDecoder.decode(p.getProperty("testoPost", ""), StandardCharsets.UTF_8))).append("</p><ul>");
            for (String m : media) html.append("<li class=\"media\">").append(esc(m)).append("</li>");
            html.append("</ul></div>\n");
        }
        if (html.length() == 0) html.append("<p>Nessun post.</p>");
        send(ex, 200, "text/html", page("Bacheca dell'evento " + event + " del " + e[1], html.toString()));
    }

    /** The ids of the posts kept in an event's folder. */
    private static List<Integer> postIds(File dir) {
        String[] names = dir.list((f, n) -> n.matches("\\d+\\.zip"));
        return names == null ? List.of() : Arrays.stream(names).map(n -> Integer.valueOf(n.replace(".zip", ""))).toList();
    }

    // ---- data ----

    private static Properties data() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(new File(dataDir(), "backend.properties").toPath(), StandardCharsets.UTF_8)) { p.load(r); }
        return p;
    }

    private static String[] field(Properties d, String key) {
        String v = d.getProperty(key);
        return v == null ? null : Arrays.stream(v.split("\\|", -1)).map(String::trim).toArray(String[]::new);
    }

    private static String[] code(Properties d, String code) {
        for (String k : d.stringPropertyNames()) if (k.startsWith("code.") && k.substring(5).equalsIgnoreCase(code)) return field(d, k);
        return null;
    }

    private static String eventCode(Properties d, String id) {
        for (String k : new TreeSet<>(d.stringPropertyNames())) if (k.startsWith("code.") && field(d, k).length > 2 && field(d, k)[2].equals(id)) return k.substring(5);
        return "NO";
    }

    private static String version(String module) {
        try { return Files.readAllLines(new File(dataDir(), "modules/" + module + "/version.xml").toPath()).get(0).trim(); }
        catch (Exception e) { return "0"; }
    }

    /** True when the app's versionName is below minAppVersion (compared number by number). */
    private static boolean outdated(Properties d, String app) {
        if (app == null || app.isBlank()) return false;
        String[] a = app.trim().split("\\."), m = d.getProperty("minAppVersion", "0").trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, m.length); i++) {
            int x = i < a.length ? num(a[i]) : 0, y = i < m.length ? num(m[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static int num(String s) { String n = s.replaceAll("\\D.*", ""); return n.isEmpty() ? 0 : Integer.parseInt(n); }

    // ---- replies ----

    /** A zip of dir with entries under prefix/ (folders before their files); content/xml/config.js gets the subscription id. */
    private static void zip(HttpExchange ex, String fileName, File dir, String prefix, String sub) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir.toPath())) {
            for (Path p : (Iterable<Path>) walk.sorted()::iterator) {
                String rel = dir.toPath().relativize(p).toString().replace(File.separatorChar, '/');
                String name = prefix + (rel.isEmpty() ? "" : "/" + rel);
                if (Files.isDirectory(p)) { z.putNextEntry(new ZipEntry(name + "/")); z.closeEntry(); continue; }
                byte[] content = Files.readAllBytes(p);
                if (name.equals("content/xml/config.js"))
                    content = new String(content, StandardCharsets.UTF_8).replaceAll("\"ID_SOTTOSCRIZIONE_FENMERO\"\\s*:\\s*\"?[^,\"\\n]*\"?\\s*,",
                            Matcher.quoteReplacement("\"ID_SOTTOSCRIZIONE_FENMERO\":\"" + sub + "\",")).getBytes(StandardCharsets.UTF_8);
                z.putNextEntry(new ZipEntry(name));
                z.write(content);
                z.closeEntry();
            }
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + fileName);
        send(ex, 200, "application/zip", bytes.toByteArray());
    }

    private static void notZip(HttpExchange ex, String fileName, String message) throws IOException {
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + fileName);
        text(ex, message);
    }

    private static void text(HttpExchange ex, String s) throws IOException { send(ex, 200, "text/plain", s); }

    private static void send(HttpExchange ex, int status, String type, String s) throws IOException {
        send(ex, status, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close"); // no pooled connection outlives a stop()
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>\n" + body + "</body></html>\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- request parsing ----

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The text of the first <name>..</name> in the posted XML, trimmed, or null. */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }
}
