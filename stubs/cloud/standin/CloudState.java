/*
 * Part of the stand-in for the vendor's cloud (see CloudServer): its in-memory state. Accounts
 * (email, password, one personal context), the one-time sign-in codes the web sign-in hands out,
 * the user tokens (sessions) the connect services take in connect_source.user_token, the devices
 * each account registered, bootstrap tokens, the reputation list, the analytics events the app sent
 * (karma/input, connect/karma_proxy) and the files it uploaded (belrero/manager, e.g. its logs).
 * Nothing is written to disk.
 * Every account is unpaid; only setPaid (package-private, called by a test helper) changes that.
 */
package cloud.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CloudState {

    /** Kinds a reputation list line may name. */
    static final List<String> REPUTATION_KINDS = List.of("url", "domain", "number", "package");

    static final class Account {
        final String email;
        String password;
        final String contextId = newToken(12);
        final String profileId = newToken(12);
        /** The licence key of its subscription, when paid. */
        final String subscriptionKey = newToken(20);
        final Map<String, Device> devices = new LinkedHashMap<>();
        boolean paid;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    static final class Device {
        final String deviceId = newToken(16);
        Map<String, Object> info;
        /** app_id -> last report_app_state params */
        final Map<String, Map<String, Object>> appStates = new LinkedHashMap<>();
        /** Locations the anti-theft service uploaded (connect/antitheft report_location params). */
        final List<Map<String, Object>> locations = new ArrayList<>();
        /** command_id -> queued remote command: command, command_params, app_id, status. */
        final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

        /** params of the last connect/ping */
        Map<String, Object> lastPing;
        /** app|topic|destination -> push_id and google_id of each connect/push registration */
        final Map<String, Map<String, Object>> pushRegistrations = new LinkedHashMap<>();
    }

    static final class Session {
        final Account account;
        String appId;
        String deviceId;

        Session(Account account, String appId) {
            this.account = account;
            this.appId = appId;
        }
    }

    private static final class SignIn {
        final Account account;
        final String codeChallenge;

        SignIn(Account account, String codeChallenge) {
            this.account = account;
            this.codeChallenge = codeChallenge;
        }
    }

    private static final class Bootstrap {
        final Account account;
        final String appId;

        Bootstrap(Account account, String appId) {
            this.account = account;
            this.appId = appId;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, SignIn> signIns = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Bootstrap> bootstraps = new HashMap<>();
    private final Map<String, Map<String, String>> reputation = new HashMap<>();
    private final List<Map<String, Object>> karmaEvents = new ArrayList<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    /** connect/default_app_settings: the settings document getDefaults answers (empty: no settings). */
    private Map<String, Object> appSettings = new LinkedHashMap<>();

    /** A file the app announced through belrero/manager "add"; content is null until it arrives. */
    static final class Upload {
        final String id = newToken(12);
        final String service;
        final String md5;
        final long size;
        final Map<String, Object> metadata;
        byte[] content;

        Upload(String service, String md5, long size, Map<String, Object> metadata) {
            this.service = service;
            this.md5 = md5;
            this.size = size;
            this.metadata = metadata;
        }
    }

    static String newToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    // --- accounts and sign-in ---

    synchronized void addAccount(String email, String password) {
        Account a = accounts.get(key(email));
        if (a == null) {
            accounts.put(key(email), new Account(email.trim(), password));
        } else {
            a.password = password;
        }
    }

    /** Lines "email password"; blank lines and lines starting with '#' are skipped. */
    void loadAccounts(Path file) throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+", 2);
            if (f.length != 2) {
                throw new IOException(file + ":" + n + ": expected 'email password'");
            }
            addAccount(f[0], f[1]);
        }
    }

    /**
     * The web sign-in: a known email with its password gets a one-time code, bound to the PKCE
     * challenge when one is given; anything else gets null.
     */
    synchronized String signIn(String email, String password, String codeChallenge) {
        Account a = email == null ? null : accounts.get(key(email));
        if (a == null || password == null || !a.password.equals(password)) {
            return null;
        }
        String code = newToken(24);
        signIns.put(code, new SignIn(a, codeChallenge));
        return code;
    }

    /**
     * connect/login "connect": trades a sign-in code for a user token. The code is used up; when
     * it was bound to a challenge, the verifier must hash to it (S256, as connect/login/PkceHelper
     * computes it).
     */
    synchronized String exchange(String code, String verifier, String appId) {
        SignIn s = code == null ? null : signIns.remove(code);
        if (s == null) {
            return null;
        }
        if (s.codeChallenge != null && !s.codeChallenge.equals(challengeOf(verifier))) {
            return null;
        }
        return openSession(s.account, appId);
    }

    /**
     * user/external_login: the partner's sign-in is not rebuilt, a code from this stand-in's own sign-in
     * page stands for its token. The code is used up and a fresh one for the same account comes back,
     * for connect/login "connect"; null for an unknown code.
     */
    synchronized String externalLogin(String token) {
        SignIn s = token == null ? null : signIns.remove(token);
        if (s == null) {
            return null;
        }
        String code = newToken(24);
        signIns.put(code, new SignIn(s.account, null));
        return code;
    }

    static String challengeOf(String verifier) {
        if (verifier == null) {
            return null;
        }
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized String openSession(Account account, String appId) {
        String token = newToken(32);
        sessions.put(token, new Session(account, appId));
        return token;
    }

    synchronized Session session(String userToken) {
        return userToken == null ? null : sessions.get(userToken);
    }

    synchronized void endSession(String userToken) {
        sessions.remove(userToken);
    }

    synchronized String addBootstrapToken(String email, String appId) {
        Account a = accounts.get(key(email));
        if (a == null) {
            throw new IllegalArgumentException("unknown account " + email);
        }
        String token = newToken(24);
        bootstraps.put(token, new Bootstrap(a, appId));
        return token;
    }

    /** Returns {account, appId} for a known bootstrap token, else null. */
    synchronized Object[] bootstrap(String token) {
        Bootstrap b = token == null ? null : bootstraps.get(token);
        return b == null ? null : new Object[]{b.account, b.appId};
    }

    // --- devices ---

    /**
     * connect_app: keeps the device the caller names in connect_source when it is the account's,
     * else the account's device with the same androidid, else registers a new one.
     */
    synchronized Device registerDevice(Session s, String knownDeviceId, Map<String, Object> info) {
        Map<String, Device> devices = s.account.devices;
        Device d = knownDeviceId == null ? null : devices.get(knownDeviceId);
        String androidId = Json.str(info, "androidid");
        if (d == null && androidId != null) {
            for (Device x : devices.values()) {
                if (androidId.equals(Json.str(x.info, "androidid"))) {
                    d = x;
                    break;
                }
            }
        }
        if (d == null) {
            d = new Device();
            devices.put(d.deviceId, d);
        }
        d.info = info;
        s.deviceId = d.deviceId;
        return d;
    }

    synchronized Device device(Session s, String deviceId) {
        return deviceId == null ? null : s.account.devices.get(deviceId);
    }

    // --- subscription ---

    /** Only a test helper in this package calls this; nothing reachable from the app does. */
    synchronized void setPaid(String email, boolean paid) {
        Account a = accounts.get(key(email));
        if (a == null) {
            throw new IllegalArgumentException("unknown account " + email);
        }
        a.paid = paid;
    }

    synchronized boolean isPaid(Account a) {
        return a.paid;
    }

    // --- default app settings ---

    /** A JSON object: logging switches ("logs", "targeted_logs"), engagement cards and the like. */
    void loadAppSettings(Path file) throws IOException {
        Map<String, Object> settings = Json.map(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
        if (settings == null) {
            throw new IOException(file + ": expected a JSON object");
        }
        setAppSettings(settings);
    }

    synchronized void setAppSettings(Map<String, Object> settings) {
        appSettings = new LinkedHashMap<>(settings);
    }

    synchronized Map<String, Object> appSettings() {
        return new LinkedHashMap<>(appSettings);
    }

    // --- reputation list ---

    /**
     * Lines "kind value verdict", kind one of url, domain, number, package (for package: the
     * package's MD5 or its name), verdict one word (e.g. clean, malware, pua, phishing, scam,
     * spam); blank lines and lines starting with '#' are skipped.
     */
    void loadReputation(Path file) throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+");
            if (f.length != 3 || !REPUTATION_KINDS.contains(f[0])) {
                throw new IOException(file + ":" + n + ": expected 'url|domain|number|package value verdict'");
            }
            addReputation(f[0], f[1], f[2]);
        }
    }

    synchronized void addReputation(String kind, String value, String verdict) {
        if (!REPUTATION_KINDS.contains(kind)) {
            throw new IllegalArgumentException("unknown kind " + kind);
        }
        reputation.computeIfAbsent(kind, k -> new HashMap<>()).put(value.toLowerCase(Locale.ROOT), verdict);
    }

    /** The listed verdict for the value, or null when the list does not name it. */
    synchronized String verdict(String kind, String value) {
        Map<String, String> m = reputation.get(kind);
        return m == null || value == null ? null : m.get(value.toLowerCase(Locale.ROOT));
    }

    // --- analytics events and uploads ---

    /** Keeps an accepted event with the service it came through and the call's common fields. */
    synchronized int addKarmaEvent(String service, Map<String, Object> common, Map<String, Object> event) {
        Map<String, Object> kept = new LinkedHashMap<>(event);
        kept.put("_service", service);
        if (common != null) {
            kept.put("_common", common);
        }
        karmaEvents.add(kept);
        return karmaEvents.size();
    }

    synchronized List<Map<String, Object>> karmaEvents() {
        return new ArrayList<>(karmaEvents);
    }

    synchronized Upload announceUpload(String service, String md5, long size, Map<String, Object> metadata) {
        Upload u = new Upload(service, md5, size, metadata);
        uploads.put(u.id, u);
        return u;
    }

    /** Stores the bytes of an announced upload when they match its size and MD5; false otherwise. */
    synchronized boolean receiveUpload(String id, byte[] content) {
        Upload u = uploads.get(id);
        if (u == null || u.content != null || content.length != u.size || !md5Hex(content).equalsIgnoreCase(u.md5)) {
            return false;
        }
        u.content = content;
        return true;
    }

    /** The uploads whose bytes arrived, in the order they were announced. */
    synchronized List<Upload> uploads() {
        List<Upload> done = new ArrayList<>();
        for (Upload u : uploads.values()) {
            if (u.content != null) {
                done.add(u);
            }
        }
        return done;
    }

    static String md5Hex(byte[] content) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(content)) {
                b.append(String.format(Locale.ROOT, "%02X", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- anti-theft: remote commands and uploaded locations ---

    /** The device of the account, by id; the account's only device when deviceId is null. */
    synchronized Device accountDevice(String email, String deviceId) {
        Account a = accounts.get(key(email));
        if (a == null) {
            throw new IllegalArgumentException("unknown account " + email);
        }
        if (deviceId == null && a.devices.size() == 1) {
            return a.devices.values().iterator().next();
        }
        Device d = deviceId == null ? null : a.devices.get(deviceId);
        if (d == null) {
            throw new IllegalArgumentException("unknown device " + deviceId + " of " + email);
        }
        return d;
    }

    /**
     * Queues a remote command for the device's app and answers the push payload that carries it:
     * {"app_fields": "<json>"} with event_params (command, command_id, command_params),
     * connect_target (the device and app) and connect_source (the owner's portal).
     */
    synchronized Map<String, Object> queueCommand(Device d, String appId, String command, Map<String, Object> params) {
        String commandId = newToken(8);
        Map<String, Object> commandParams = params == null ? new LinkedHashMap<>() : params;
        d.commands.put(commandId, Json.obj("command", command, "command_params", commandParams,
            "app_id", appId, "status", "queued"));
        Map<String, Object> appFields = Json.obj(
            "event_params", Json.obj("command", command, "command_id", commandId, "command_params", commandParams),
            "connect_target", Json.obj("device_id", d.deviceId, "app_id", appId),
            "connect_source", Json.obj("device_id", "portal", "app_id", "portal"));
        return Json.obj("app_fields", Json.write(appFields));
    }

    /** The app id of a session the device signed in with, or null. */
    synchronized String deviceAppId(Device d) {
        for (Session s : sessions.values()) {
            if (d.deviceId.equals(s.deviceId)) {
                return s.appId;
            }
        }
        return null;
    }

    /** connect/commands complete: the command's status as the device reported it; false if unknown. */
    synchronized boolean completeCommand(Device d, String commandId, Object status) {
        Map<String, Object> c = d.commands.get(commandId);
        if (c == null) {
            return false;
        }
        c.put("status", status);
        return true;
    }

    synchronized void addLocation(Device d, Map<String, Object> location) {
        d.locations.add(location);
    }

    synchronized List<Map<String, Object>> locations(Device d) {
        return new ArrayList<>(d.locations);
    }

    synchronized Map<String, Map<String, Object>> commands(Device d) {
        return new LinkedHashMap<>(d.commands);
    }
}
