/*
 * Part of the stand-in for the vendor's cloud: the password manager's vault service, which the app
 * reaches through crypto/remote/SecurePassRetrofitApiClient (datastore/api/DatastoreApiClient,
 * secrets/api/SecretApiClient) at <AuthConfig.apiBaseUrl>/datastore/ and /secret/. Each request
 * carries "Authorization: Token <token>"; a blank token is answered 401. The stand-in holds no
 * SecurePass session (the Dart side's login makes the session key), so it reads plain JSON bodies;
 * a body the app encrypted with a session key ({"text","nonce"}) is answered 401 (unknown session).
 * What it stores is kept per token, as the app sent it (the keys and data stay encrypted):
 *  - GET datastore/ -> 200 {"datastores":[{"id","type","description","is_default"}]}
 *  - PUT datastore/ {type, description, data, data_nonce, is_default, secret_key, secret_key_nonce}
 *    -> 201 {"datastore_id"}; a new default takes the default from the others of its type
 *  - GET datastore/<id>/ -> 200 {data, data_nonce, type, description, secret_key, secret_key_nonce,
 *    is_default}, or 404
 *  - POST datastore/ {datastore_id, data?, data_nonce?, ...} -> 200 {}: the given members replace
 *    the stored ones; 404 for an unknown id
 *  - PUT secret/ {data, data_nonce, link_id, parent_datastore_id?, parent_share_id?, callback_*}
 *    -> 201 {"secret_id"}
 * Errors are {"non_field_errors":[message]}, the shape the app's client reads.
 */
package cloud.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Vault {

    /** An answer: HTTP status and JSON body. */
    static final class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Map<String, Map<String, Map<String, Object>>> datastores = new LinkedHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> secrets = new LinkedHashMap<>();

    static boolean serves(String path) {
        return path.equals("datastore") || path.startsWith("datastore/") || path.equals("secret");
    }

    synchronized Answer handle(String method, String path, String authorization, String body) {
        String token = authorization != null && authorization.startsWith("Token ")
            ? authorization.substring("Token ".length()).trim() : "";
        if (token.isEmpty()) {
            return error(401, "Invalid token.");
        }
        Map<String, Object> req = null;
        if (!body.isBlank()) {
            try {
                req = Json.map(Json.parse(body));
            } catch (IllegalArgumentException e) {
                return error(400, e.getMessage());
            }
            if (req == null) {
                return error(400, "JSON object expected");
            }
            if (req.containsKey("text") && req.containsKey("nonce")) {
                return error(401, "Unknown session.");
            }
        }
        Map<String, Map<String, Object>> stores = datastores.computeIfAbsent(token, t -> new LinkedHashMap<>());
        if (path.equals("secret") && method.equals("PUT") && req != null) {
            String id = UUID.randomUUID().toString();
            secrets.computeIfAbsent(token, t -> new LinkedHashMap<>()).put(id, new LinkedHashMap<>(req));
            return new Answer(201, Json.obj("secret_id", id));
        }
        if (path.equals("datastore") && method.equals("GET")) {
            List<Object> list = new ArrayList<>();
            stores.forEach((id, d) -> list.add(Json.obj("id", id, "type", d.get("type"),
                "description", d.get("description"), "is_default", d.get("is_default"))));
            return new Answer(200, Json.obj("datastores", list));
        }
        if (path.equals("datastore") && method.equals("PUT") && req != null) {
            String id = UUID.randomUUID().toString();
            if (Boolean.TRUE.equals(req.get("is_default"))) {
                for (Map<String, Object> d : stores.values()) {
                    if (String.valueOf(d.get("type")).equals(Json.str(req, "type"))) {
                        d.put("is_default", false);
                    }
                }
            }
            stores.put(id, new LinkedHashMap<>(req));
            return new Answer(201, Json.obj("datastore_id", id));
        }
        if (path.equals("datastore") && method.equals("POST") && req != null) {
            Map<String, Object> d = stores.get(Json.str(req, "datastore_id"));
            if (d == null) {
                return error(404, "Datastore not found.");
            }
            for (Map.Entry<String, Object> e : req.entrySet()) {
                if (!e.getKey().equals("datastore_id")) {
                    d.put(e.getKey(), e.getValue());
                }
            }
            return new Answer(200, Json.obj());
        }
        if (path.startsWith("datastore/") && method.equals("GET")) {
            Map<String, Object> d = stores.get(path.substring("datastore/".length()));
            return d == null ? error(404, "Datastore not found.") : new Answer(200, d);
        }
        return error(405, method + " not allowed on " + path);
    }

    /** The stored secrets of a token, by secret id (as the app sent them). */
    synchronized Map<String, Map<String, Object>> secrets(String token) {
        return new LinkedHashMap<>(secrets.getOrDefault(token, Map.of()));
    }

    /** The stored datastores of a token, by datastore id (as the app sent them). */
    synchronized Map<String, Map<String, Object>> datastores(String token) {
        return new LinkedHashMap<>(datastores.getOrDefault(token, Map.of()));
    }

    private static Answer error(int status, String message) {
        return new Answer(status, Json.obj("non_field_errors", List.of(message)));
    }
}
