// Stand-in for the outside services the app talks to: the CRM gateway (provider "bcr2crm"), the
// OCR server, the data-enrichment provider, the daytime (time) service and the host of the app's
// settings files. These are NOT the real services: everything it answers comes from what it was
// given at start (accounts, field lists, user billing values, enrichment records, settings files)
// or from what it received since; recognition is handed to Debian's `tesseract`. It listens on
// loopback only and needs nothing beyond the JDK.
// Tests start it in-process; alone it runs as
//   java stubs/server/standin/StandInServer.java --gateway 8765 --ocr 8766 --daytime 8013 \
//     --account type:user:password[:securityKey] --fields type=fields.json \
//     --databases user=databases.json --user email=billing --enrich provider=records.json \
//     --sets file-or-folder
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {

    /** A CRM account it accepts; databases (workbookscrm) are {"id":n,"name":..} objects. */
    private static final class Account {
        final String crm, user, password, securityKey;
        List<Object> databases = new ArrayList<>();

        Account(String crm, String user, String password, String securityKey) {
            this.crm = crm;
            this.user = user == null ? "" : user;
            this.password = password == null ? "" : password;
            this.securityKey = securityKey == null ? "" : securityKey;
        }
    }

    private record Session(String crm, String user) {}

    /** A token pair issued by the sign-in stand-in. */
    private record Grant(String crm, String access, String refresh) {}

    private record Reply(int status, Map<String, Object> body) {}

    /** Where the settings files are served (the path of the app's sets_url). */
    private static final String SETS_PATH = "/files/bcr/sets/";

    private static final String[] CONTACT_KEYS = {"firstName", "lastName", "company", "email", "workPhone", "mobilePhone"};

    private final SecureRandom random = new SecureRandom();

    // given at start
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, List<Object>> fields = new HashMap<>();
    private final Map<String, Integer> userBilling = new HashMap<>();
    private final Map<String, String> refusedUsers = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> enrichRecords = new HashMap<>();
    private final Map<String, byte[]> setsFiles = new HashMap<>();
    /** CRM types it serves: those of the accounts and field lists, and those signed in through /oauth/authorize. */
    private final Set<String> crmTypes = new HashSet<>();

    // received
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Grant> grants = new ArrayList<>();
    private final List<Map<String, Object>> saved = new ArrayList<>();
    private final Map<String, Integer> registered = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();

    private HttpServer http;
    private ServerSocket ocrSocket, daytimeSocket;
    private ExecutorService executor;
    private final List<Thread> acceptThreads = new ArrayList<>();
    private boolean verbose = false;

    // ~~~~~~~~~ configuration

    public synchronized StandInServer account(String crm, String user, String password) {
        return account(crm, user, password, "");
    }

    public synchronized StandInServer account(String crm, String user, String password, String securityKey) {
        accounts.add(new Account(crm.toLowerCase(Locale.ROOT), user, password, securityKey));
        crmTypes.add(crm.toLowerCase(Locale.ROOT));
        return this;
    }

    /** The databases ([{"id":1,"name":"Sales"},...]) of the workbookscrm account of user. */
    public synchronized StandInServer workbooksDatabases(String user, String databasesJson) {
        for (Account a : accounts) {
            if (a.crm.equals("workbookscrm") && a.user.equalsIgnoreCase(user)) a.databases = asList(Json.parse(databasesJson));
        }
        return this;
    }

    /** The CRM's field list (a JSON array) that /fields answers for crm. */
    public synchronized StandInServer fields(String crm, String fieldsJson) {
        fields.put(crm.toLowerCase(Locale.ROOT), asList(Json.parse(fieldsJson)));
        crmTypes.add(crm.toLowerCase(Locale.ROOT));
        return this;
    }

    /** The billing value a user gets when it registers through the OCR server (others get 0). */
    public synchronized StandInServer user(String email, int billing) {
        userBilling.put(email.trim(), billing);
        return this;
    }

    /** A user the OCR server refuses: its anu request is answered ERR with this text (a code or a message). */
    public synchronized StandInServer refusedUser(String email, String error) {
        refusedUsers.put(email.trim(), error);
        return this;
    }

    /** One record (a JSON object) of an enrichment provider. */
    public synchronized StandInServer enrichRecord(String provider, String recordJson) {
        enrichRecords.computeIfAbsent(provider, p -> new ArrayList<>()).add(asMap(Json.parse(recordJson)));
        return this;
    }

    /** A settings file, served by GET SETS_PATH + name ("sets", the partner's "common_set"). */
    public synchronized StandInServer setsFile(String name, String text) {
        setsFiles.put(name, text.getBytes(UTF_8));
        return this;
    }

    // ~~~~~~~~~ start / stop

    /** Port 0 picks a free port. */
    public synchronized StandInServer start(int gatewayPort, int ocrPort, int daytimePort) throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, gatewayPort), 0);
        http.createContext("/", this::handleHttp);
        http.setExecutor(executor);
        http.start();
        ocrSocket = listen(new ServerSocket(ocrPort, 50, loopback), this::serveOcr);
        daytimeSocket = listen(new ServerSocket(daytimePort, 50, loopback), this::serveDaytime);
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        for (ServerSocket s : new ServerSocket[]{ocrSocket, daytimeSocket}) {
            try {
                if (s != null) s.close();
            } catch (IOException e) {
                log("stop: " + e);
            }
        }
        // the port is only free once the blocked accept() has returned
        for (Thread t : acceptThreads) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (executor != null) executor.shutdownNow();
    }

    public int gatewayPort() { return http.getAddress().getPort(); }

    public int ocrPort() { return ocrSocket.getLocalPort(); }

    public int daytimePort() { return daytimeSocket.getLocalPort(); }

    /** Base URL of the gateway, with the trailing slash (as the app's gateway_url). */
    public String gatewayUrl() { return "http://127.0.0.1:" + gatewayPort() + "/"; }

    // ~~~~~~~~~ what it received

    /** Saved contacts: {"id","crm","user","url","lead","contact":{..},"custom":[..]}, in order. */
    public synchronized List<Map<String, Object>> savedRecords() { return new ArrayList<>(saved); }

    /** E-mails registered through the OCR server's anu request -> their billing value. */
    public synchronized Map<String, Integer> registeredUsers() { return new LinkedHashMap<>(registered); }

    /** What came in, in order: HTTP paths ("/login"; not the settings files'), "ocr:<code>" and "daytime". */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    private synchronized void received(String what) {
        requests.add(what);
        log(what);
    }

    private void log(String msg) {
        if (verbose) System.err.println("standin: " + msg);
    }

    // ~~~~~~~~~ CRM gateway and enrichment provider (HTTP)

    private void handleHttp(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            // the app fetches its settings files at any start, so they are left out of requests()
            if (path.startsWith(SETS_PATH)) log(path); else received(path);
            Reply reply;
            if (path.equals("/oauth/authorize") && ex.getRequestMethod().equals("GET")) {
                String location = authorize(queryParams(ex.getRequestURI().getRawQuery()));
                if (location != null) {
                    ex.getResponseHeaders().set("Location", location);
                    ex.sendResponseHeaders(302, -1);
                    return;
                }
                reply = error(400, "invalid_request", "crm and redirect_uri are required", path);
            } else if (path.startsWith(SETS_PATH) && ex.getRequestMethod().equals("GET")) {
                byte[] file;
                synchronized (this) {
                    file = setsFiles.get(path.substring(SETS_PATH.length()));
                }
                if (file != null) {
                    ex.sendResponseHeaders(200, file.length);
                    ex.getResponseBody().write(file);
                    return;
                }
                reply = error(404, "not_found", "No such settings file", path);
            } else if (!ex.getRequestMethod().equals("POST")) {
                reply = error(405, "method_not_allowed", "Use POST", ex.getRequestMethod() + " " + path);
            } else {
                Object body;
                try {
                    body = Json.parse(new String(ex.getRequestBody().readAllBytes(), UTF_8));
                } catch (IllegalArgumentException e) {
                    body = e;
                }
                reply = body instanceof Map ? answer(path, asMap(body))
                        : error(400, "bad_request", "The body must be a JSON object", String.valueOf(body));
            }
            byte[] out = Json.write(reply.body()).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.status(), out.length);
            ex.getResponseBody().write(out);
        }
    }

    private synchronized Reply answer(String path, Map<String, Object> in) {
        switch (path) {
            case "/login": return login(in);
            case "/fields": {
                Session s = session(in);
                if (s == null) return invalidSession(in);
                return ok("fields", fields.getOrDefault(s.crm(), List.of()));
            }
            case "/save": return save(in);
            case "/revoke": {
                String token = sessionKey(str(in, "key"));
                String crm = str(in, "crm");
                boolean revoked = sessions.remove(token) != null;
                revoked |= grants.removeIf(g -> g.crm().equalsIgnoreCase(crm)
                        && (g.access().equals(token) || g.refresh().equals(token)));
                return ok("revoked", revoked);
            }
            case "/enrich": return enrich(in);
            default: return error(404, "not_found", "No such service", path);
        }
    }

    private Reply login(Map<String, Object> in) {
        String crm = str(in, "crm").toLowerCase(Locale.ROOT);
        String user = str(in, "user"), password = str(in, "password");
        if (!crmTypes.contains(crm)) return error(400, "unknown_crm", "Unknown CRM type", "crm " + crm);

        Account account = null;
        for (Account a : accounts) {
            if (a.crm.equals(crm) && (a.user.isEmpty() || a.user.equalsIgnoreCase(user)) && a.password.equals(password)
                    && (a.securityKey.isEmpty() || a.securityKey.equals(str(in, "security_key")))) {
                account = a;
                break;
            }
        }
        if (account == null && !issued(crm, str(in, "refresh_token")) && !issued(crm, password)) {
            return error(401, "invalid_grant", "Wrong user name or password", "login failed for " + user + " at " + crm);
        }

        Object dbId = null;
        if (account != null && !account.databases.isEmpty()) {
            Object sent = in.get("db_id");
            for (Object db : account.databases) {
                Object id = asMap(db).get("id");
                if (sent instanceof Number && id instanceof Number && ((Number) sent).longValue() == ((Number) id).longValue()) dbId = id;
            }
            // nothing to choose from a single database
            if (sent == null && account.databases.size() == 1) dbId = asMap(account.databases.get(0)).get("id");
            if (dbId == null) {
                Reply r = error(409, "select_database", "Select a database", "databases of " + user + " at " + crm);
                r.body().put("databases", account.databases);
                return r;
            }
        }
        String key = newToken();
        sessions.put(key, new Session(crm, account != null ? account.user : user));
        Reply r = ok("key", key);
        if (dbId != null) r.body().put("db_id", dbId);
        return r;
    }

    private Reply save(Map<String, Object> in) {
        Session s = session(in);
        if (s == null) return invalidSession(in);
        Map<String, Object> contact = in.get("contact") instanceof Map ? asMap(in.get("contact")) : Map.of();
        // card fields mapped to CRM fields come among the custom values
        boolean empty = !(in.get("custom") instanceof List<?> custom && !custom.isEmpty());
        for (String k : CONTACT_KEYS) {
            if (contact.get(k) != null && !String.valueOf(contact.get(k)).trim().isEmpty()) empty = false;
        }
        if (empty) return error(400, "empty_contact", "The contact has no name, company, e-mail, phone or CRM field value", "crm " + s.crm());

        String id = String.valueOf(saved.size() + 1);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", id);
        record.put("crm", s.crm());
        record.put("user", s.user());
        record.put("url", str(in, "url"));
        record.put("lead", Boolean.TRUE.equals(in.get("lead")));
        record.put("contact", contact);
        record.put("custom", in.get("custom") instanceof List ? in.get("custom") : List.of());
        saved.add(record);
        return ok("id", id);
    }

    /** The first record of the provider that shares an e-mail, a phone or a company/web with the query; else {}. */
    private Reply enrich(Map<String, Object> in) {
        Map<String, Object> query = in.get("query") instanceof Map ? asMap(in.get("query")) : Map.of();
        List<String> emails = values(query, false, "email", "emails");
        List<String> phones = values(query, true, "phone", "phones");
        List<String> companies = values(query, false, "company");
        for (Map<String, Object> record : enrichRecords.getOrDefault(str(in, "provider"), List.of())) {
            if (values(record, false, "emails").stream().anyMatch(emails::contains)
                    || values(record, true, "phones").stream().anyMatch(phones::contains)
                    || values(record, false, "company", "webs").stream().anyMatch(companies::contains)) {
                return new Reply(200, record);
            }
        }
        return new Reply(200, new LinkedHashMap<>());
    }

    /** The sign-in stand-in: issues a token pair and returns the redirect, or null when a parameter is missing. */
    private synchronized String authorize(Map<String, String> params) {
        String crm = params.getOrDefault("crm", "").toLowerCase(Locale.ROOT);
        String redirect = params.getOrDefault("redirect_uri", "");
        if (crm.isEmpty() || redirect.isEmpty()) return null;
        Grant g = new Grant(crm, newToken(), newToken());
        grants.add(g);
        crmTypes.add(crm);
        return redirect + (redirect.contains("?") ? "&" : "?") + "access_token=" + enc(g.access())
                + "&refresh_token=" + enc(g.refresh()) + "&instance_url=" + enc(gatewayUrl());
    }

    private boolean issued(String crm, String token) {
        return !token.isEmpty() && grants.stream().anyMatch(g -> g.crm().equals(crm)
                && (g.access().equals(token) || g.refresh().equals(token)));
    }

    /** The session of the request's key when it belongs to the request's CRM type. */
    private Session session(Map<String, Object> in) {
        Session s = sessions.get(sessionKey(str(in, "key")));
        return s != null && s.crm().equalsIgnoreCase(str(in, "crm")) ? s : null;
    }

    /** The workbooks client sends its key as {"db_id":n,"session":key}. */
    private static String sessionKey(String key) {
        if (key.startsWith("{")) {
            try {
                Object session = asMap(Json.parse(key)).get("session");
                return session == null ? "" : session.toString();
            } catch (IllegalArgumentException e) {
                return key;
            }
        }
        return key;
    }

    private static Reply invalidSession(Map<String, Object> in) {
        return error(401, "invalid_session", "Session expired or invalid", "crm " + str(in, "crm"));
    }

    private static Reply ok(String key, Object value) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put(key, value);
        return new Reply(200, body);
    }

    private static Reply error(int status, String error, String description, String detail) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        body.put("error_code", status);
        body.put("detail", detail);
        return new Reply(status, body);
    }

    /** The strings under the given keys (a string or an array of them), lower-cased; phones as digits only. */
    private static List<String> values(Map<String, Object> obj, boolean phone, String... keys) {
        List<String> res = new ArrayList<>();
        for (String k : keys) {
            Object v = obj.get(k);
            for (Object item : v instanceof List ? (List<?>) v : v == null ? List.of() : List.of(v)) {
                if (item instanceof Map || item instanceof List || item == null) continue;
                String s = phone ? item.toString().replaceAll("\\D", "") : item.toString().trim().toLowerCase(Locale.ROOT);
                if (!s.isEmpty()) res.add(s);
            }
        }
        return res;
    }

    private static Map<String, String> queryParams(String rawQuery) {
        Map<String, String> res = new HashMap<>();
        if (rawQuery == null) return res;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) res.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return res;
    }

    private static String enc(String s) { return URLEncoder.encode(s, UTF_8); }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("not a JSON object: " + Json.write(o));
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        if (!(o instanceof List)) throw new IllegalArgumentException("not a JSON array: " + Json.write(o));
        return (List<Object>) o;
    }

    // ~~~~~~~~~ OCR server and daytime service (TCP)

    private ServerSocket listen(ServerSocket server, Consumer<Socket> handler) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    if (server.isClosed()) s.close(); // came in while stopping
                    else executor.execute(() -> handler.accept(s));
                } catch (IOException e) {
                    if (!server.isClosed()) log("accept: " + e);
                }
            }
        }, "standin-accept-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
        acceptThreads.add(t);
        return server;
    }

    /** One request: "<code> <length>\n" + payload; reply "OK <m>\n" or "ERR <m>\n" + m UTF-8 bytes. */
    private void serveOcr(Socket socket) {
        try (socket) {
            socket.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] header = readLine(in).trim().split(" ");
            String[] reply;
            int len = header.length == 2 && header[1].matches("\\d{1,9}") ? Integer.parseInt(header[1]) : -1;
            received("ocr:" + header[0]);
            byte[] payload = len < 0 ? null : in.readNBytes(len);
            if (payload == null || payload.length != len) reply = new String[]{"ERR", "bad request"};
            else reply = ocr(header[0], payload);
            byte[] text = reply[1].getBytes(UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write((reply[0] + " " + text.length + "\n").getBytes(UTF_8));
            out.write(text);
            out.flush();
        } catch (IOException e) {
            log("ocr: " + e);
        }
    }

    private String[] ocr(String code, byte[] payload) {
        switch (code) {
            case "anu": {
                Map<String, String> params = new HashMap<>();
                for (String line : new String(payload, UTF_8).split("\n")) {
                    int eq = line.indexOf('=');
                    if (eq > 0) params.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                String email = params.getOrDefault("email", "");
                if (email.isEmpty()) return new String[]{"ERR", "email missing"};
                synchronized (this) {
                    if (refusedUsers.containsKey(email)) return new String[]{"ERR", refusedUsers.get(email)};
                    int billing = registered.getOrDefault(email, userBilling.getOrDefault(email, 0));
                    registered.put(email, billing);
                    return new String[]{"OK", "billing=" + billing};
                }
            }
            case "tec": return new String[]{"OK", "ok"};
            case "rcg": return recognise(payload);
            default: return new String[]{"ERR", "unknown request " + code};
        }
    }

    /** Runs `tesseract <image> stdout` on the image bytes. */
    private String[] recognise(byte[] image) {
        if (image.length == 0) return new String[]{"ERR", "no image"};
        Path file = null, err = null;
        try {
            file = Files.createTempFile("standin-card", ".img");
            err = Files.createTempFile("standin-tesseract", ".err");
            Files.write(file, image);
            Process p = new ProcessBuilder("tesseract", file.toString(), "stdout")
                    .redirectError(err.toFile()).start();
            byte[] out = p.getInputStream().readAllBytes();
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return new String[]{"ERR", "tesseract timed out"};
            }
            if (p.exitValue() != 0) {
                return new String[]{"ERR", "tesseract failed (exit " + p.exitValue() + "): " + Files.readString(err).trim()};
            }
            // tesseract ends a page with a form feed
            return new String[]{"OK", new String(out, UTF_8).replace("\f", "").strip()};
        } catch (IOException | InterruptedException e) {
            return new String[]{"ERR", "tesseract not available: " + e.getMessage()};
        } finally {
            for (Path f : new Path[]{file, err}) {
                try {
                    if (f != null) Files.deleteIfExists(f);
                } catch (IOException e) {
                    log("recognise: " + e);
                }
            }
        }
    }

    /** NIST daytime format: "\nMJD YY-MM-DD HH:MM:SS TT L H msADV UTC(NIST) *\n", in UTC. */
    private void serveDaytime(Socket socket) {
        try (socket) {
            received("daytime");
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            long mjd = now.toLocalDate().toEpochDay() + 40587;
            // TT, L, H and msADV are always 00, 0, 0 and 0.0 here, whereas NIST's servers fill
            // them with the daylight-saving code, the leap-second warning, the server's health and
            // the advance for network delay. Only the MJD, date and time are real.
            String line = String.format("\n%05d %s 00 0 0 0.0 UTC(NIST) *\n", mjd,
                    DateTimeFormatter.ofPattern("yy-MM-dd HH:mm:ss").format(now));
            socket.getOutputStream().write(line.getBytes(UTF_8));
        } catch (IOException e) {
            log("daytime: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n' && b != -1) bos.write(b);
        return bos.toString(UTF_8);
    }

    // ~~~~~~~~~ running alone

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer();
        s.verbose = true;
        int gateway = 0, ocr = 0, daytime = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            int eq = v.indexOf('=');
            switch (args[i]) {
                case "--gateway": gateway = Integer.parseInt(v); break;
                case "--ocr": ocr = Integer.parseInt(v); break;
                case "--daytime": daytime = Integer.parseInt(v); break;
                case "--account": {
                    String[] p = v.split(":", 4);
                    if (p.length < 3) throw new IllegalArgumentException("--account type:user:password[:securityKey]");
                    s.account(p[0], p[1], p[2], p.length > 3 ? p[3] : "");
                    break;
                }
                case "--fields": s.fields(v.substring(0, eq), Files.readString(Path.of(v.substring(eq + 1)))); break;
                case "--databases": s.workbooksDatabases(v.substring(0, eq), Files.readString(Path.of(v.substring(eq + 1)))); break;
                case "--user": s.user(v.substring(0, eq), Integer.parseInt(v.substring(eq + 1))); break;
                case "--enrich": {
                    // a file holds one record or an array of records
                    Object records = Json.parse(Files.readString(Path.of(v.substring(eq + 1))));
                    for (Object r : records instanceof List ? (List<?>) records : List.of(records)) {
                        s.enrichRecord(v.substring(0, eq), Json.write(r));
                    }
                    break;
                }
                case "--sets": {
                    // a settings file, or a folder of them, each served under its file name
                    Path p = Path.of(v);
                    try (Stream<Path> files = Files.isDirectory(p) ? Files.list(p) : Stream.of(p)) {
                        for (Path f : (Iterable<Path>) files::iterator) s.setsFile(f.getFileName().toString(), Files.readString(f));
                    }
                    break;
                }
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        s.start(gateway, ocr, daytime);
        System.out.println("gateway " + s.gatewayUrl());
        System.out.println("ocr 127.0.0.1:" + s.ocrPort());
        System.out.println("daytime 127.0.0.1:" + s.daytimePort());
        Thread.currentThread().join();
    }

    // ~~~~~~~~~ minimal JSON: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Long or Double), booleans, null

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.fail("trailing text");
            return v;
        }

        private IllegalArgumentException fail(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean take(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) throw fail("expected '" + c + "'");
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw fail("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (take('}')) return m;
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (take(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (take(']')) return l;
                do l.add(value()); while (take(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            try {
                return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
            } catch (NumberFormatException e) {
                i = start;
                throw fail("bad value");
            }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw fail("expected string");
            i++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw fail("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (i >= s.length()) throw fail("unterminated string");
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw fail("bad \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw fail("bad \\u escape");
                        }
                        i += 4;
                        break;
                    case '"': case '\\': case '/': sb.append(e); break;
                    default: throw fail("bad escape");
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null || (v instanceof Double && !Double.isFinite((Double) v))) {
                sb.append("null");
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                quote(sb, v.toString());
            }
        }

        private static void quote(StringBuilder sb, String str) {
            sb.append('"');
            for (char c : str.toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
