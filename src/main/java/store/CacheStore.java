/*
 * The entries reported to the detection (LambadaManager.reportEvent) until they are cancelled or
 * the state is cleared, kept in order in the LAMBADA_CACHE_STORE preferences. An event whose key
 * is among them is excepted.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class CacheStore {
    private static final String PREFS_NAME = "LAMBADA_CACHE_STORE";
    private static final String KEY_ITEMS = "items";

    private static CacheStore instance;

    private final SharedPreferences prefs;

    public CacheStore(@NonNull Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized CacheStore getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new CacheStore(context);
        }
        return instance;
    }

    @NonNull
    public synchronized List<String> getItems() {
        List<String> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                items.add(array.getString(i));
            }
        } catch (JSONException e) {
            // unreadable list: empty
        }
        return items;
    }

    private void save(List<String> items) {
        prefs.edit().putString(KEY_ITEMS, new JSONArray(items).toString()).apply();
    }

    public synchronized void add(@NonNull String item) {
        List<String> items = getItems();
        if (!items.contains(item)) {
            items.add(item);
            save(items);
        }
    }

    public synchronized void remove(@NonNull String item) {
        List<String> items = getItems();
        if (items.remove(item)) {
            save(items);
        }
    }

    public synchronized void clear() {
        prefs.edit().remove(KEY_ITEMS).apply();
    }

    public boolean isExcepted(String key) {
        return key != null && getItems().contains(key);
    }
}
