/*
 * Stand-in for the vendor's cloud ("Nimbus" dispatch servers and their connect services), which
 * the app reaches through com/bd/android/shared/velroro/BdCloudComm.java ->
 * app/connect/CloudRequestDispatcher.java (POST to <server>/<service>, JSON-RPC 2.0 bodies
 * {"id","jsonrpc","method","params":{..., "connect_source":{...}}}) and app/belrero/SharedCloudComm.kt
 * (also the analytics events of com/lantavia/karma/EventsRepo.kt to karma/input or
 * connect/karma_proxy, and the file uploads of app/belrero/BelreroManager.kt: belrero/manager "add",
 * then the bytes to the uri it answers).
 * One HTTP(S) server on 127.0.0.1 (JDK com.sun.net.httpserver), answering only the requests the
 * app sends, in the shape the app parses, from the in-memory CloudState. Every account is unpaid.
 * Web protection: strongdns/config and the tunnel's DoH queries (dns-query), see StrongDns.
 * Password manager: its vault (datastore/, secret/), see Vault.
 * Anti-theft: queueCommand gives the push payload of a remote command; locations and commands read
 * back what the app uploaded (connect/antitheft) and completed (connect/commands).
 *
 * In-process: new CloudServer(0).start(); port(); baseUrl(); clientSslContext(); stop().
 * Alone: java -cp target/classes cloud.standin.CloudServer [port] [--http]
 *            [--accounts FILE] [--account EMAIL:PASSWORD]... [--reputation FILE] [--leaks FILE]
 */
package cloud.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class CloudServer {

    /** Port of the console's server; src/main/assets/config.json (karmaUrl) names it. */
    public static final int DEFAULT_PORT = 18443;

    /** JSON-RPC error code the app treats as wrong credentials (BdCloudCommResponse, CloudCommUtils). */
    static final int WRONG_CREDENTIALS = 32004;
    static final int INVALID_PARAMS = -32602;
    static final int METHOD_NOT_FOUND = -32601;

    /** Where the bytes of an announced upload go: <base>/belrero/upload/<id>. */
    static final String UPLOAD_PATH = "belrero/upload/";

    /** Subscription statuses SubscriptionService reads (ACTIVE / NO_SUBSCRIPTION). */
    static final int ACTIVE = 2000;
    static final int NO_SUBSCRIPTION = 2002;
    /** The feature names (FeaturesManager) a paid subscription carries. */
    static final List<Object> PAID_FEATURES = List.of("security", "antimalware", "applock", "antitheft",
        "scam_alert", "app_anomaly", "chat_protection", "acc_privacy");

    /** bdnc/config answer: seconds until the app asks again; no extra dispatch servers. */
    static final int BENCHMARK_INTERVAL = 3600;

    /** Seconds a lambada/prescan answer holds. */
    static final int PRESCAN_TTL = 86400;

    final CloudState state = new CloudState();
    final Overflow overflow = new Overflow();
    final StrongDns strongDns = new StrongDns(state);
    final Vault vault = new Vault();

    private final int requestedPort;
    private final boolean https;
    private HttpServer server;
    private ExecutorService pool;
    private Tls tls;

    private interface Rpc {
        Object call(String method, Map<String, Object> params) throws RpcError;
    }

    static final class RpcError extends Exception {
        final int code;
        /** The error's "data" member, when the app reads one (karma: the rejected events). */
        final Object data;

        RpcError(int code, String message) {
            this(code, message, null);
        }

        RpcError(int code, String message, Object data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    private final Map<String, Rpc> services = new HashMap<>();

    /** HTTPS on the given port (0: any free port). */
    public CloudServer(int port) {
        this(port, true);
    }

    public CloudServer(int port, boolean https) {
        this.requestedPort = port;
        this.https = https;
        services.put("connect/login", this::connectLogin);
        services.put("connect/app_bootstrap", this::connectAppBootstrap);
        services.put("connect/app_mgmt", this::connectAppMgmt);
        services.put("connect/user_info", this::connectUserInfo);
        services.put("connect/subscription", this::connectSubscription);
        services.put("karma/input", (method, params) -> karmaInput("karma/input", method, params));
        services.put("connect/karma_proxy", (method, params) -> karmaInput("connect/karma_proxy", method, params));
        services.put("belrero/manager", this::belreroManager);
        services.put("connect/overflow", (method, params) -> overflow.call(auth(params).account, method, params));
        services.put("connect/antitheft", this::connectAntitheft);
        services.put("connect/commands", this::connectCommands);
        services.put("connect/ping", this::connectPing);
        services.put("connect/push", this::connectPush);
        services.put("connect/seccenter", strongDns::seccenter);
        services.put("lambada/prescan", this::lambadaPrescan);
        services.put("connect/default_app_settings", (method, params) -> {
            if (!method.equals("getDefaults")) {
                throw new RpcError(METHOD_NOT_FOUND, "no method " + method);
            }
            return state.appSettings();
        });
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort);
        if (https) {
            try {
                tls = new Tls();
            } catch (GeneralSecurityException e) {
                throw new IOException("cannot make the TLS certificate", e);
            }
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls.serverContext()));
            server = s;
        } else {
            server = HttpServer.create(address, 0);
        }
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    public synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** e.g. https://127.0.0.1:18443 — the value for the app's server_url setting. */
    public String baseUrl() {
        return (https ? "https" : "http") + "://127.0.0.1:" + port();
    }

    /** Client TLS context trusting only this server's certificate; null for plain HTTP. */
    public synchronized SSLContext clientSslContext() {
        return tls == null ? null : tls.clientContext();
    }

    public void addAccount(String email, String password) {
        state.addAccount(email, password);
    }

    /**
     * Queues a remote anti-theft command (locate, lock, wipe, alarm) for the account's device (null:
     * its only device) and answers the push payload that delivers it to the app.
     */
    public Map<String, Object> queueCommand(String email, String deviceId, String appId, String command,
                                            Map<String, Object> params) {
        return state.queueCommand(state.accountDevice(email, deviceId), appId, command, params);
    }

    /** The locations the device uploaded, oldest first: latitude, longitude, accuracy, time. */
    public List<Map<String, Object>> locations(String email, String deviceId) {
        return state.locations(state.accountDevice(email, deviceId));
    }

    /** The device's push registrations (app|topic|destination -> push_id and the google_id, its FCM token). */
    public Map<String, Map<String, Object>> pushRegistrations(String email, String deviceId) {
        CloudState.Device d = state.accountDevice(email, deviceId);
        synchronized (state) {
            return new LinkedHashMap<>(d.pushRegistrations);
        }
    }

    /** The device's queued commands by command_id, with the status the app completed them with. */
    public Map<String, Map<String, Object>> commands(String email, String deviceId) {
        return state.commands(state.accountDevice(email, deviceId));
    }

    public void loadAccounts(Path file) throws IOException {
        state.loadAccounts(file);
    }

    /** The document connect/default_app_settings getDefaults answers (see CloudState.loadAppSettings). */
    public void loadAppSettings(Path file) throws IOException {
        state.loadAppSettings(file);
    }

    public void loadReputation(Path file) throws IOException {
        state.loadReputation(file);
    }

    public void addReputation(String kind, String value, String verdict) {
        state.addReputation(kind, value, verdict);
    }

    /** The account privacy leak list (see Overflow.loadLeaks). */
    public void loadLeaks(Path file) throws IOException {
        overflow.loadLeaks(file);
    }

    public void addLeak(String email, String leakName, long date) {
        overflow.addLeak(email, leakName, date);
    }

    /** The last validation code connect/overflow issued for a watched email, or null. */
    public String validationCode(String email) {
        return overflow.validationCode(email);
    }

    public String verdict(String kind, String value) {
        return state.verdict(kind, value);
    }

    /** The web sign-in (see POST /signin): a one-time code for connect/login, or null. */
    public String signIn(String email, String password, String codeChallenge) {
        return state.signIn(email, password, codeChallenge);
    }

    /** A bootstrap token for connect/app_bootstrap "retrieve", bound to the account and app. */
    public String addBootstrapToken(String email, String appId) {
        return state.addBootstrapToken(email, appId);
    }

    /**
     * The analytics events the app sent and the stand-in kept, oldest first: each event's fields
     * (name, time, extras) plus "_service" (karma/input or connect/karma_proxy) and "_common" (the
     * call's common fields).
     */
    public List<Map<String, Object>> karmaEvents() {
        return state.karmaEvents();
    }

    /** The threats the app reported to connect/seccenter (report_malware), oldest first, each as sent. */
    public List<Object> reportedThreats() {
        return strongDns.reported();
    }

    /** The password manager's vault secrets stored for a token (datastore/ and secret/, see Vault), by id. */
    public Map<String, Map<String, Object>> vaultSecrets(String token) {
        return vault.secrets(token);
    }

    /** The password manager's datastores stored for a token, by id. */
    public Map<String, Map<String, Object>> vaultDatastores(String token) {
        return vault.datastores(token);
    }

    /** The files the app uploaded, as service name -> contents, in upload order. */
    public List<Map.Entry<String, String>> uploads() {
        List<Map.Entry<String, String>> out = new ArrayList<>();
        for (CloudState.Upload u : state.uploads()) {
            out.add(Map.entry(u.service, new String(u.content, StandardCharsets.UTF_8)));
        }
        return out;
    }

    /** The answer to a scam alert URL or number check (com.lantavia.zenlavex.velroro.UrlCheckerResponse keys). */
    private Object scamAlertVerdict(boolean url, Map<String, Object> req) {
        String value = req == null ? null : Json.str(req, url ? "url" : "nr");
        String verdict = url ? state.verdict("url", value) : state.verdict("number", value);
        if (url && verdict == null && value != null) {
            String host = value.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("[/?#:].*$", "");
            verdict = state.verdict("domain", host);
        }
        if (verdict == null || verdict.equals("clean")) {
            return Json.obj("threat", false);
        }
        return Json.obj("_id", java.util.UUID.randomUUID().toString(), "threat", true, "status", List.of(verdict), "report", true);
    }

    // --- HTTP ---

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            if (path.startsWith(UPLOAD_PATH)) {
                receiveUpload(ex, path.substring(UPLOAD_PATH.length()));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            if (Vault.serves(path)) {
                Vault.Answer a = vault.handle(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst("Authorization"), body);
                send(ex, a.status, a.body);
                return;
            }
            switch (path) {
                case "bdnc/config":
                    // BdCloudComm.refreshServers / SharedCloudComm.refreshServers read these two keys
                    send(ex, 200, Json.obj("benchmarkInterval", BENCHMARK_INTERVAL, "servers", new ArrayList<>()));
                    return;
                case "strongdns/config":
                    // dns/servers/DnsServerHolder: this server is the DoH server
                    send(ex, 200, strongDns.config("127.0.0.1:" + port()));
                    return;
                case "dns-query":
                    dnsQuery(ex);
                    return;
                case "_ServerStatus":
                    // SharedCloudComm.getServerStatus: only the 200 counts
                    send(ex, 200, Json.obj("status", "ok"));
                    return;
                case "signin":
                    signInPage(ex, body);
                    return;
                case "portal/command":
                    portalCommand(ex, body);
                    return;
                case "user/external_login": {
                    // ConnectLoginCloudComm.externalLogin: a plain JSON body, "status" read from the
                    // answer or from its "error" object
                    Map<String, Object> req = Json.map(Json.parse(body));
                    String code = state.externalLogin(req == null ? null : Json.str(req, "token"));
                    send(ex, 200, code == null
                        ? Json.obj("error", Json.obj("status", "error", "type", "token_problem"))
                        : Json.obj("status", "ok", "user_token", code));
                    return;
                }
                case "lambada/android/scam_alert/url":
                case "lambada/android/scam_alert/nr":
                    // telsafen.ZenlaVexChecker: a URL ("url") or a number ("nr") checked against the
                    // reputation list; a listed non-clean verdict is a threat with a record to keep
                    send(ex, 200, scamAlertVerdict(path.endsWith("/url"), Json.map(Json.parse(body))));
                    return;
                default:
                    if (path.startsWith("lambada/android/submit/")) {
                        // submission.AlertSender / ContactSubmitTask: the kept results, taken as sent
                        send(ex, 200, Json.obj("status", "ok"));
                        return;
                    }
                    break;
            }
            Rpc rpc = services.get(path);
            if (rpc == null) {
                send(ex, 404, Json.obj("error", Json.obj("code", 404, "message", "no service " + path)));
                return;
            }
            Object request;
            try {
                request = Json.parse(body);
            } catch (IllegalArgumentException e) {
                send(ex, 400, Json.obj("error", Json.obj("code", -32700, "message", e.getMessage())));
                return;
            }
            if (request instanceof List) {
                // BdCloudComm.requestbatch: an array of calls, answered by an array
                List<Object> answers = new ArrayList<>();
                for (Object r : (List<?>) request) {
                    answers.add(call(rpc, Json.map(r)));
                }
                send(ex, 200, answers);
            } else {
                send(ex, 200, call(rpc, Json.map(request)));
            }
        } catch (RuntimeException e) {
            send(ex, 500, Json.obj("error", Json.obj("code", 500, "message", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private static Object call(Rpc rpc, Map<String, Object> request) {
        Object id = request == null ? null : request.get("id");
        Map<String, Object> answer = Json.obj("id", id, "jsonrpc", "2.0");
        try {
            if (request == null || Json.str(request, "method") == null) {
                throw new RpcError(INVALID_PARAMS, "not a JSON-RPC call");
            }
            Map<String, Object> params = Json.map(request.get("params"));
            answer.put("result", rpc.call(Json.str(request, "method"), params == null ? new HashMap<>() : params));
        } catch (RpcError e) {
            Map<String, Object> error = Json.obj("code", e.code, "message", e.getMessage());
            if (e.data != null) {
                error.put("data", e.data);
            }
            answer.put("error", error);
        }
        return answer;
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        String text = Json.write(json);
        // the stand-in's log, on standard error: each request and the start of its answer
        System.err.println("cloud: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status
                + " " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    /**
     * Stands in for the vendor's web sign-in page, which the Dart UI opens with the PKCE
     * challenge (connect/login/PkceHelper) and which hands back the temporary token that
     * tokenLogin passes on. Body {"email","password","code_challenge"?}.
     */
    private void signInPage(HttpExchange ex, String body) throws IOException {
        Map<String, Object> req;
        try {
            req = Json.map(Json.parse(body));
        } catch (IllegalArgumentException e) {
            req = null;
        }
        String code = req == null ? null
            : state.signIn(Json.str(req, "email"), Json.str(req, "password"), Json.str(req, "code_challenge"));
        if (code == null) {
            send(ex, 401, Json.obj("status", "error", "message", "Wrong email or password"));
        } else {
            send(ex, 200, Json.obj("status", "ok", "token", code));
        }
    }

    /**
     * The owner's portal sends a remote command (POST {"email","command","params"?,"device_id"?,"app_id"?}):
     * it is queued as queueCommand does (app_id: by default the app the device signed in with) and the
     * push payload that delivers it is answered, or 400 with the reason. With "command_id" instead of
     * "command": that command as queued, with the status the app completed it with.
     */
    private void portalCommand(HttpExchange ex, String body) throws IOException {
        try {
            Map<String, Object> req = Json.map(Json.parse(body));
            CloudState.Device d = state.accountDevice(Json.str(req, "email"), Json.str(req, "device_id"));
            if (req.containsKey("command_id")) {
                send(ex, 200, state.commands(d).get(Json.str(req, "command_id")));
                return;
            }
            String appId = Json.str(req, "app_id") != null ? Json.str(req, "app_id") : state.deviceAppId(d);
            send(ex, 200, state.queueCommand(d, appId, Json.str(req, "command"), Json.map(req.get("params"))));
        } catch (IllegalArgumentException | NullPointerException e) {
            send(ex, 400, Json.obj("status", "error", "message", String.valueOf(e.getMessage())));
        }
    }

    /** The tunnel's DoH query (GET ?dns=): see StrongDns. */
    private void dnsQuery(HttpExchange ex) throws IOException {
        String dns = null;
        String deviceId = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (kv.startsWith("dns=")) {
                dns = kv.substring(4);
            } else if (kv.startsWith("device_id=")) {
                deviceId = java.net.URLDecoder.decode(kv.substring(10), StandardCharsets.UTF_8);
            }
        }
        byte[] answer = dns == null ? null : strongDns.answer(dns, deviceId);
        if (answer == null) {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/dns-message");
        ex.sendResponseHeaders(200, answer.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(answer);
        }
    }

    /** The bytes for an upload belrero/manager announced: kept only when size and MD5 match. */
    private void receiveUpload(HttpExchange ex, String id) throws IOException {
        byte[] content = ex.getRequestBody().readAllBytes();
        if (state.receiveUpload(id, content)) {
            send(ex, 200, Json.obj("result", Json.obj("id", id, "status", "ok")));
        } else {
            send(ex, 400, Json.obj("error", Json.obj("code", 400, "message", "unknown upload or content mismatch")));
        }
    }

    // --- analytics and file store (JSON-RPC) ---

    /**
     * com/lantavia/karma/EventsRepo.kt: "addJsonEvent" with params {"common":{...}, "events":[...]}.
     * An event needs a non-empty "name" and a numeric "time"; the others are rejected. With no
     * rejection the result is {"total", "ids"}; otherwise the error's data lists the rejected
     * events (the app keeps those for a later sync and deletes the rest) and how many were kept.
     */
    private Object karmaInput(String service, String method, Map<String, Object> params) throws RpcError {
        if (!"addJsonEvent".equals(method)) {
            throw new RpcError(METHOD_NOT_FOUND, "Method not found");
        }
        Object events = params.get("events");
        if (!(events instanceof List)) {
            throw new RpcError(INVALID_PARAMS, "events missing");
        }
        Map<String, Object> common = Json.map(params.get("common"));
        List<Object> ids = new ArrayList<>();
        List<Object> rejected = new ArrayList<>();
        for (Object e : (List<?>) events) {
            Map<String, Object> event = Json.map(e);
            String name = event == null ? null : Json.str(event, "name");
            if (name == null || name.isEmpty() || !(event.get("time") instanceof Number)) {
                rejected.add(Json.obj("error", "event needs a name and a time", "event", e));
            } else {
                ids.add(String.valueOf(state.addKarmaEvent(service, common, event)));
            }
        }
        if (!rejected.isEmpty()) {
            throw new RpcError(INVALID_PARAMS, "Invalid events", Json.obj(
                "message", rejected.size() + " event(s) rejected",
                "events_ok", Json.obj("total", ids.size()),
                "events_error", rejected));
        }
        return Json.obj("total", ids.size(), "ids", ids);
    }

    /**
     * app/belrero/BelreroManager.kt: "add" with params {"service", "md5", "file_size", "metadata"}
     * announces a file; the answer's uri is where its bytes go, id names it.
     */
    private Object belreroManager(String method, Map<String, Object> params) throws RpcError {
        if (!"add".equals(method)) {
            throw new RpcError(METHOD_NOT_FOUND, "Method not found");
        }
        String service = Json.str(params, "service");
        String md5 = Json.str(params, "md5");
        Object size = params.get("file_size");
        if (service == null || service.isEmpty() || md5 == null || !(size instanceof Number)) {
            throw new RpcError(INVALID_PARAMS, "service, md5 and file_size are needed");
        }
        CloudState.Upload u = state.announceUpload(service, md5, ((Number) size).longValue(), Json.map(params.get("metadata")));
        return Json.obj("id", u.id, "uri", baseUrl() + "/" + UPLOAD_PATH + u.id);
    }

    // --- connect services (JSON-RPC) ---

    /** The session named by params.connect_source.user_token, else the wrong-credentials error. */
    private CloudState.Session auth(Map<String, Object> params) throws RpcError {
        Map<String, Object> cs = Json.map(params.get("connect_source"));
        CloudState.Session s = state.session(Json.str(cs, "user_token"));
        if (s == null) {
            throw new RpcError(WRONG_CREDENTIALS, "Invalid user token");
        }
        return s;
    }

    private static String connectSource(Map<String, Object> params, String key) {
        return Json.str(Json.map(params.get("connect_source")), key);
    }

    /** connect/login/ConnectLoginCloudComm.kt: createPermanentToken, logout, switchContext. */
    private Object connectLogin(String method, Map<String, Object> params) throws RpcError {
        switch (method) {
            case "connect": {
                // params: partner_user_token, partner_id, app_id, redirect_url?, verifier?, type?
                String token = state.exchange(Json.str(params, "partner_user_token"),
                    Json.str(params, "verifier"), Json.str(params, "app_id"));
                if (token == null) {
                    throw new RpcError(WRONG_CREDENTIALS, "Wrong credentials");
                }
                return Json.obj("user_token", token);
            }
            case "logout": {
                CloudState.Session s = auth(params);
                state.endSession(connectSource(params, "user_token"));
                return Json.obj("status", "ok");
            }
            case "switch_context": {
                CloudState.Session s = auth(params);
                if (!s.account.contextId.equals(Json.str(params, "context_id"))) {
                    throw new RpcError(INVALID_PARAMS, "Unknown context");
                }
                return Json.obj("user_token", state.openSession(s.account, s.appId));
            }
            default:
                throw new RpcError(METHOD_NOT_FOUND, "Method not found");
        }
    }

    /** ConnectLoginCloudComm.checkBootstrap: format_version 1.0 with one app_id. */
    private Object connectAppBootstrap(String method, Map<String, Object> params) throws RpcError {
        if (!"retrieve".equals(method)) {
            throw new RpcError(METHOD_NOT_FOUND, "Method not found");
        }
        Object[] b = state.bootstrap(Json.str(params, "bootstrap_token"));
        if (b == null) {
            throw new RpcError(INVALID_PARAMS, "Invalid bootstrap token");
        }
        CloudState.Account account = (CloudState.Account) b[0];
        String appId = (String) b[1];
        return Json.obj("user_token", state.openSession(account, appId),
            "format_version", "1.0", "app_id", appId);
    }

    /** ConnectLoginCloudComm.sendConnectAppRequest / reportAppState. */
    private Object connectAppMgmt(String method, Map<String, Object> params) throws RpcError {
        CloudState.Session s = auth(params);
        switch (method) {
            case "connect_app": {
                // params: device{device_name, device_model, device_os_arch, macs?, imeis?,
                // androidid?, device_type, device_os}, app_id, connect_source, bootstrap_token?
                CloudState.Device d = state.registerDevice(s, connectSource(params, "device_id"),
                    Json.map(params.get("device")));
                if (Json.str(params, "app_id") != null) {
                    s.appId = Json.str(params, "app_id");
                }
                return Json.obj("device_id", d.deviceId);
            }
            case "report_app_state": {
                // params: app_id, installed_version, result, state (1 login, 0 logout)
                CloudState.Device d = state.device(s, s.deviceId != null ? s.deviceId : connectSource(params, "device_id"));
                if (d != null) {
                    synchronized (state) {
                        d.appStates.put(String.valueOf(params.get("app_id")), params);
                    }
                }
                return Json.obj("status", "ok");
            }
            default:
                throw new RpcError(METHOD_NOT_FOUND, "Method not found");
        }
    }

    /** ConnectLoginCloudComm.getUserInfo / fetchProfiles / fetchActiveProfileType. */
    private Object connectUserInfo(String method, Map<String, Object> params) throws RpcError {
        CloudState.Session s = auth(params);
        switch (method) {
            case "getInfo":
                // groups empty: the app adds the personal group for primary_context_id itself
                return Json.obj("email", s.account.email,
                    "current_context_id", s.account.contextId,
                    "primary_context_id", s.account.contextId,
                    "groups", new ArrayList<>());
            case "profiles_list":
                // read with Gson into profiles.UserProfile (id, isActive)
                return Json.obj("profiles", List.of(Json.obj("id", s.account.profileId, "isActive", true)));
            case "profile_get_active":
                // no profile_type: the app stores null
                return Json.obj();
            default:
                throw new RpcError(METHOD_NOT_FOUND, "Method not found");
        }
    }

    /**
     * datasource/services/commands/SubscriptionsService.kt ("list": result is the array that
     * SubscriptionParser reads), ConnectLoginCloudComm.removeDeviceFromSubscriptions and
     * com/bd/android/connect/subscriptions/SubscriptionService ("list" for its checks, "trial",
     * "redeem" and "register_push"). Unpaid accounts have no subscription; a trial or a redeem
     * code does not change that: both answer the account's status, 2002 (no subscription) when
     * unpaid, 2000 only for an account the test helper marked paid.
     */
    private Object connectSubscription(String method, Map<String, Object> params) throws RpcError {
        CloudState.Session s = auth(params);
        switch (method) {
            case "list": {
                List<Object> subs = new ArrayList<>();
                if (state.isPaid(s.account)) {
                    String appId = connectSource(params, "app_id") != null ? connectSource(params, "app_id") : s.appId;
                    int devices;
                    synchronized (state) {
                        devices = s.account.devices.size();
                    }
                    // key and features: SubscriptionService keeps a subscription only with a key, and
                    // FeaturesManager switches the modules on from its features; end_time (epoch ms,
                    // a year on) is the end date SubscriptionApi hands the Dart side
                    subs.add(Json.obj("slots", Math.max(1, devices), "active_slots", devices,
                        "status", "ACTIVE", "applications", List.of(Json.obj("app_id", appId)),
                        "key", s.account.subscriptionKey, "service_id", s.account.contextId,
                        "features", PAID_FEATURES, "end_time", System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
                }
                return subs;
            }
            case "remove_device":
                return Json.obj("status", 0);
            case "trial":
            case "redeem":
                // params: trial_id or code, app_id, dry_run or mode (SubscriptionService)
                return Json.obj("status", state.isPaid(s.account) ? ACTIVE : NO_SUBSCRIPTION);
            case "register_push":
                // params: sender_id, app_ids; nothing is pushed by this stand-in
                return Json.obj("status", 0);
            default:
                throw new RpcError(METHOD_NOT_FOUND, "Method not found");
        }
    }

    /** The signed-in device named by connect_source.device_id, else invalid params. */
    private CloudState.Device sourceDevice(CloudState.Session s, Map<String, Object> params) throws RpcError {
        CloudState.Device d = state.device(s, s.deviceId != null ? s.deviceId : connectSource(params, "device_id"));
        if (d == null) {
            throw new RpcError(INVALID_PARAMS, "Unknown device");
        }
        return d;
    }

    /** connect/antitheft: report_location stores the device's location (latitude, longitude, accuracy, time). */
    private Object connectAntitheft(String method, Map<String, Object> params) throws RpcError {
        CloudState.Session s = auth(params);
        switch (method) {
            case "report_location": {
                if (!(params.get("latitude") instanceof Number) || !(params.get("longitude") instanceof Number)) {
                    throw new RpcError(INVALID_PARAMS, "latitude and longitude are required");
                }
                state.addLocation(sourceDevice(s, params), Json.obj("latitude", params.get("latitude"),
                    "longitude", params.get("longitude"), "accuracy", params.get("accuracy"), "time", params.get("time")));
                return Json.obj("status", 0);
            }
            default:
                throw new RpcError(METHOD_NOT_FOUND, "Method not found");
        }
    }

    /** connect/commands: complete records the status the app reports for a queued command. */
    private Object connectCommands(String method, Map<String, Object> params) throws RpcError {
        CloudState.Session s = auth(params);
        switch (method) {
            case "complete": {
                if (!state.completeCommand(sourceDevice(s, params), Json.str(params, "command_id"), params.get("command_status"))) {
                    throw new RpcError(INVALID_PARAMS, "Unknown command");
                }
                return Json.obj("status", 0);
            }
            default:
                throw new RpcError(METHOD_NOT_FOUND, "Method not found");
        }
    }

    /** ping/PingSender and keepalive/KeepAliveService: the daily ping of a signed-in device. */
    private Object connectPing(String method, Map<String, Object> params) throws RpcError {
        if (!"ping".equals(method)) {
            throw new RpcError(METHOD_NOT_FOUND, "Method not found");
        }
        CloudState.Session s = auth(params);
        CloudState.Device d = state.device(s, s.deviceId != null ? s.deviceId : connectSource(params, "device_id"));
        if (d != null) {
            synchronized (state) {
                d.lastPing = params;
            }
        }
        return Json.obj("status", "ok");
    }

    /**
     * com/bd/android/connect/push/PushHttpRequest: "register" (topic, app_version, platform
     * google with google_id and project_number, or webhook with dispatch_meta,
     * connect_destination?) answers "registration completed" with the push id the registration
     * keeps (with the google_id it was made with); "unregister" (topic, platform, connect_destination?) answers "unregister completed".
     * Nothing is pushed by this stand-in.
     */
    private Object connectPush(String method, Map<String, Object> params) throws RpcError {
        CloudState.Session s = auth(params);
        CloudState.Device d = state.device(s, s.deviceId != null ? s.deviceId : connectSource(params, "device_id"));
        if (d == null) {
            throw new RpcError(INVALID_PARAMS, "Unknown device");
        }
        String key = connectSource(params, "app_id") + "|" + Json.str(params, "topic") + "|"
            + Json.write(params.get("connect_destination"));
        switch (method) {
            case "register": {
                Map<String, Object> registration;
                synchronized (state) {
                    registration = d.pushRegistrations.computeIfAbsent(key, k -> Json.obj("push_id", CloudState.newToken(12)));
                    registration.put("google_id", params.get("google_id"));
                }
                return Json.obj("status", "registration completed", "push_id", registration.get("push_id"));
            }
            case "unregister":
                synchronized (state) {
                    d.pushRegistrations.remove(key);
                }
                return Json.obj("status", "unregister completed");
            default:
                throw new RpcError(METHOD_NOT_FOUND, "Method not found");
        }
    }

    /**
     * app/cache/CacheManager2.queryCloud (cloud.CloudClient.query, method "query"): the APK of one
     * package under params.a (m its MD5, p its name). The verdict of the reputation list for the
     * hash, else for the name: malware answers code 1, pua code 2, anything else or none code 0
     * (clean); the answer holds for a day.
     */
    private Object lambadaPrescan(String method, Map<String, Object> params) throws RpcError {
        if (!"query".equals(method)) {
            throw new RpcError(METHOD_NOT_FOUND, "Method not found");
        }
        Map<String, Object> apk = Json.map(params.get("a"));
        if (apk == null || Json.str(apk, "p") == null) {
            throw new RpcError(INVALID_PARAMS, "no package under a");
        }
        String verdict = state.verdict("package", Json.str(apk, "m"));
        if (verdict == null) {
            verdict = state.verdict("package", Json.str(apk, "p"));
        }
        int code = "malware".equalsIgnoreCase(verdict) ? 1 : "pua".equalsIgnoreCase(verdict) ? 2 : 0;
        return Json.obj("code", code, "ttl", PRESCAN_TTL);
    }

    // --- alone ---

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        boolean https = true;
        List<Runnable> load = new ArrayList<>();
        CloudServer[] holder = new CloudServer[1];
        for (int k = 0; k < args.length; k++) {
            String a = args[k];
            if (a.equals("--http")) {
                https = false;
            } else if (a.equals("--accounts") && k + 1 < args.length) {
                Path p = Path.of(args[++k]);
                load.add(() -> uncheck(() -> holder[0].loadAccounts(p)));
            } else if (a.equals("--reputation") && k + 1 < args.length) {
                Path p = Path.of(args[++k]);
                load.add(() -> uncheck(() -> holder[0].loadReputation(p)));
            } else if (a.equals("--leaks") && k + 1 < args.length) {
                Path p = Path.of(args[++k]);
                load.add(() -> uncheck(() -> holder[0].loadLeaks(p)));
            } else if (a.equals("--account") && k + 1 < args.length && args[k + 1].contains(":")) {
                String[] f = args[++k].split(":", 2);
                load.add(() -> holder[0].addAccount(f[0], f[1]));
            } else if (a.matches("\\d+")) {
                port = Integer.parseInt(a);
            } else {
                System.err.println("usage: CloudServer [port] [--http] [--accounts FILE]"
                    + " [--account EMAIL:PASSWORD]... [--reputation FILE] [--leaks FILE]");
                System.exit(2);
            }
        }
        CloudServer server = new CloudServer(port, https);
        holder[0] = server;
        load.forEach(Runnable::run);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("cloud stand-in listening on " + server.baseUrl());
    }

    private interface IoAction {
        void run() throws IOException;
    }

    private static void uncheck(IoAction a) {
        try {
            a.run();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
