/*
 * Holds five metadata strings for an alert (language, country, store, version, subVersion) and
 * turns every null into an empty string, so no getter ever returns null. merge combines two
 * instances field by field, and toJson writes them under short keys. Equality and hashing cover
 * all five fields, so an instance built from null equals one built from "".
 */
package model;

import androidx.annotation.NonNull;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertMeta {
    @NonNull
    public final String language;
    @NonNull
    public final String country;
    @NonNull
    public final String store;
    @NonNull
    public final String version;

    @NonNull
    public final String subVersion;

    /**
     * Leaves subVersion empty, because the five-argument constructor maps its null to "".
     */
    public AlertMeta(final String pLanguage, final String pCountry, final String pStore, final String pVersion) {
        this(pLanguage, pCountry, pStore, pVersion, null);
    }

    public AlertMeta(final String pLanguage, final String pCountry, final String pStore, final String pVersion, final String subVersion) {
        // A null becomes "" here, which is why merge can test isEmpty() rather than null.
        language = pLanguage != null ? pLanguage : "";
        country = pCountry != null ? pCountry : "";
        store = pStore != null ? pStore : "";
        version = pVersion != null ? pVersion : "";
        this.subVersion = subVersion != null ? subVersion : "";
    }

    /**
     * Both arguments must be non-null. For each field the first value wins unless it is empty. For
     * example, first ("en", "", "", "") and second ("de", "US", "x", "2") give ("en", "US", "x",
     * "2"), and a subVersion that is empty on both sides stays empty.
     */
    public static AlertMeta merge(final AlertMeta pFirst, final AlertMeta pSecond) {
        return new AlertMeta(
                pFirst.getLanguage().isEmpty() ? pSecond.getLanguage() : pFirst.getLanguage(),
                pFirst.getCountry().isEmpty() ? pSecond.getCountry() : pFirst.getCountry(),
                pFirst.getStore().isEmpty() ? pSecond.getStore() : pFirst.getStore(),
                pFirst.getVersion().isEmpty() ? pSecond.getVersion() : pFirst.getVersion(),
                pFirst.getSubVersion().isEmpty() ? pSecond.getSubVersion() : pFirst.getSubVersion()
        );
    }

    @NonNull
    public String getCountry() {
        return country;
    }

    @NonNull
    public String getLanguage() {
        return language;
    }

    @NonNull
    public String getSubVersion() {
        return subVersion;
    }

    @NonNull
    public String getStore() {
        return store;
    }

    @Override
    public boolean equals(final Object pO) {
        if (this == pO) return true;
        if (pO == null || getClass() != pO.getClass()) return false;
        final var that = (AlertMeta) pO;
        return language.equals(that.language) && country.equals(that.country) && store.equals(that.store) && version.equals(that.version) && subVersion.equals(that.subVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(language, country, store, version, subVersion);
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString();
    }

    @NonNull
    public String getVersion() {
        return version;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        // The keys are l, c, s, v and sv, and empty fields are still written as "".
        final var json = new JSONObject();

        json.put("l", getLanguage());
        json.put("c", getCountry());
        json.put("s", getStore());
        json.put("v", getVersion());
        json.put("sv", getSubVersion());

        return json;
    }
}
