/*
 * Part of the stand-in for the vendor's cloud (see CloudServer): the connect/overflow service that
 * the account privacy SDK calls (src/main/java/accountprivacy/RemoteDataSource.java). Per cloud
 * account it keeps the emails added (pending until validated with the code issued for them, which
 * is printed, and kept for validationCode), and per email the leaks of the leak list ("--leaks
 * FILE") with the solved marks the user set. Errors are answered as JSON-RPC errors with the codes
 * of com.lantavia.accountprivacy.sdk.commands.AccountPrivacyError.
 */
package cloud.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Overflow {

    static final int INVALID_PARAMETER_EMAIL = 1001;
    static final int DUPLICATE_EMAIL = 1002;
    static final int EMAIL_NOT_FOUND = 1003;
    static final int INVALID_CODE = 1004;
    static final int INVALID_PAIR = 1005;
    static final int ACCOUNT_LIMIT_REACHED = 1006;
    static final int VALIDATE_LIMIT_REACHED = 1008;
    static final int RESEND_LIMIT_REACHED = 1009;

    /** Emails one account may watch; answered as inventory_limit. */
    static final int INVENTORY_LIMIT = 10;
    /** Seconds the app waits between checks it may skip; answered as scan_limit. */
    static final int SCAN_LIMIT = 60;
    static final int MAX_VALIDATE_ATTEMPTS = 5;
    static final int MAX_RESENDS = 3;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Leak {
        final String name;
        final long date;

        Leak(String name, long date) {
            this.name = name;
            this.date = date;
        }
    }

    private static final class Entry {
        final String email;
        String code;
        boolean validated;
        int attempts;
        int resends;
        final Set<String> solved = new HashSet<>();

        Entry(String email) {
            this.email = email;
        }
    }

    /** email -> its leaks, from the leak list */
    private final Map<String, List<Leak>> leaks = new HashMap<>();
    /** cloud account email -> (watched email -> entry), in the order added */
    private final Map<String, Map<String, Entry>> inventories = new HashMap<>();
    /** watched email -> last code issued */
    private final Map<String, String> codes = new HashMap<>();

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    /** Lines "email date leak name" (date in epoch seconds); blank lines and '#' lines skipped. */
    void loadLeaks(Path file) throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+", 3);
            if (f.length != 3 || !f[1].matches("\\d+")) {
                throw new IOException(file + ":" + n + ": expected 'email date leak-name'");
            }
            addLeak(f[0], f[2], Long.parseLong(f[1]));
        }
    }

    synchronized void addLeak(String email, String name, long date) {
        leaks.computeIfAbsent(key(email), k -> new ArrayList<>()).add(new Leak(name, date));
    }

    synchronized String validationCode(String email) {
        return email == null ? null : codes.get(key(email));
    }

    synchronized Object call(CloudState.Account owner, String method, Map<String, Object> params)
        throws CloudServer.RpcError {
        Map<String, Entry> inventory = inventories.computeIfAbsent(key(owner.email), k -> new LinkedHashMap<>());
        String email = Json.str(params, "email");
        switch (method) {
            case "add": {
                if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new CloudServer.RpcError(INVALID_PARAMETER_EMAIL, "Invalid email");
                }
                if (inventory.containsKey(key(email))) {
                    throw new CloudServer.RpcError(DUPLICATE_EMAIL, "Email already added");
                }
                if (inventory.size() >= INVENTORY_LIMIT) {
                    throw new CloudServer.RpcError(ACCOUNT_LIMIT_REACHED, "Account limit reached");
                }
                Entry e = new Entry(email.trim());
                inventory.put(key(email), e);
                issueCode(e);
                return Json.obj("status", 0);
            }
            case "remove": {
                if (email == null || inventory.remove(key(email)) == null) {
                    throw new CloudServer.RpcError(EMAIL_NOT_FOUND, "Email not found");
                }
                return Json.obj("status", 0);
            }
            case "validate": {
                Entry e = entry(inventory, email);
                if (e.validated) {
                    return Json.obj("status", 0);
                }
                if (e.attempts >= MAX_VALIDATE_ATTEMPTS) {
                    throw new CloudServer.RpcError(VALIDATE_LIMIT_REACHED, "Validate limit reached");
                }
                if (!e.code.equals(Json.str(params, "code"))) {
                    e.attempts++;
                    throw new CloudServer.RpcError(INVALID_CODE, "Invalid code");
                }
                e.validated = true;
                return Json.obj("status", 0);
            }
            case "resend_validation": {
                Entry e = entry(inventory, email);
                if (e.validated) {
                    throw new CloudServer.RpcError(INVALID_PAIR, "Email already validated");
                }
                if (e.resends >= MAX_RESENDS) {
                    throw new CloudServer.RpcError(RESEND_LIMIT_REACHED, "Resend limit reached");
                }
                e.resends++;
                e.attempts = 0;
                issueCode(e);
                return Json.obj("status", 0);
            }
            case "list": {
                List<Object> items = new ArrayList<>();
                for (Entry e : inventory.values()) {
                    items.add(Json.obj("email", e.email, "state", e.validated ? "validated" : "pending"));
                }
                return Json.obj("inventory_limit", INVENTORY_LIMIT, "scan_limit", SCAN_LIMIT,
                    "inventory", items, "summary", summary(inventory));
            }
            case "check":
                return Json.obj("status", 0, "summary", summary(inventory));
            case "discard": {
                Entry e = entry(inventory, email);
                String name = Json.str(params, "leak");
                boolean known = false;
                for (Leak l : leaks.getOrDefault(key(e.email), List.of())) {
                    known |= l.name.equals(name);
                }
                if (!e.validated || !known) {
                    throw new CloudServer.RpcError(INVALID_PAIR, "No such leak for this email");
                }
                if (params.get("undo_solved_leak") != null) {
                    e.solved.remove(name);
                } else {
                    e.solved.add(name);
                }
                return Json.obj("status", 0);
            }
            default:
                throw new CloudServer.RpcError(CloudServer.METHOD_NOT_FOUND, "Method not found");
        }
    }

    private static Entry entry(Map<String, Entry> inventory, String email) throws CloudServer.RpcError {
        Entry e = email == null ? null : inventory.get(key(email));
        if (e == null) {
            throw new CloudServer.RpcError(EMAIL_NOT_FOUND, "Email not found");
        }
        return e;
    }

    private void issueCode(Entry e) {
        e.code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        codes.put(key(e.email), e.code);
        System.out.println("connect/overflow: validation code for " + e.email + ": " + e.code);
    }

    /** The leaks of the validated emails; pending emails are not looked up. */
    private List<Object> summary(Map<String, Entry> inventory) {
        List<Object> out = new ArrayList<>();
        for (Entry e : inventory.values()) {
            if (!e.validated) {
                continue;
            }
            for (Leak l : leaks.getOrDefault(key(e.email), List.of())) {
                out.add(Json.obj("email", e.email, "leak", l.name, "date", l.date,
                    "solved", e.solved.contains(l.name) ? 1 : 0));
            }
        }
        return out;
    }
}
