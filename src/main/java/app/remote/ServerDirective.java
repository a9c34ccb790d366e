/*
 * Holds one cached server instruction: an integer code plus the silent flag and time-to-live that
 * CacheValue carries. fromJson reads the fields and falls back to defaults for missing keys, and
 * toJson writes the same three keys back.
 */
package app.remote;

import androidx.annotation.NonNull;

import java.util.Objects;

import cache.CacheValue;
import errors.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerDirective extends CacheValue {

    public final int code;


    public ServerDirective(int code, boolean silent, int ttlSec) {
        super(silent, ttlSec);

        this.code = code;
    }

    @NonNull
    public static ServerDirective fromJson(@NonNull JSONObject obj) {
        Objects.requireNonNull(obj);

        // Missing or non-numeric keys fall back to code -1, silent false and a TTL of 1800
        // seconds, so an empty object still yields a directive.
        int code =  obj.optInt("code", -1);
        boolean silent = obj.optBoolean("silent", false);
        int ttlSec =  obj.optInt("ttl_sec", 1800);
        return new ServerDirective(code, silent, ttlSec);
    }

    public int getCode() {
        return this.code;
    }

    @NonNull
    @Override
    public String toString() {
        return "";
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        // A JSONException is reported and not thrown, so callers may get an object with only the
        // keys written before the failure.
        try {
            obj.put("code", this.code);
            obj.put("silent", this.isSilent());
            obj.put("ttl_sec", this.getTtlSec());
        } catch (JSONException e) {
            ErrorReporter.getInstance().report(e);
        }

        return obj;
    }
}
