/*
 * Keeps connection settings in the private "bd.connect" SharedPreferences file: the dispatch
 * server list as a JSON array string, a benchmark interval, the last environment name and refresh
 * time, and a client UUID generated on first use. Callers must call initInstance with a Context
 * before getInstance, which otherwise returns null. All writes use apply, so they reach memory at
 * once and disk in the background.
 */
package app.connect;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.settings.AppSettings;

import com.bd.android.shared.velroro.BdCloudComm;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ConnectPrefs {
    /**
     * Set by the first initInstance call; later calls ignore their Context and return this same
     * object.
     */
    public static ConnectPrefs instance = null;

    public Context context = null;
    public SharedPreferences prefs = null;
    public String productId;


    public static synchronized ConnectPrefs initInstance(Context ctx) {
        if (instance == null) {
            instance = new ConnectPrefs(ctx);
        }

        return instance;
    }


    public static synchronized ConnectPrefs getInstance() {
        return instance;
    }


    public ConnectPrefs(Context ctx) {
        context = ctx;
        prefs = ctx.getSharedPreferences("bd.connect", Context.MODE_PRIVATE);
        // Read once at construction, so later changes to the server URL are not seen by
        // getProductId.
        productId = AppSettings.INSTANCE.getServerUrl();

        // Remove the stored client_id entry
        if (prefs.contains("client_id") )
            prefs.edit().remove("client_id").apply();
    }

    public int getBenchmarkInterval() {
        // Returns 3600 when no interval has been stored.
        return prefs.getInt("dispatch_benchmark_interval", 3600);
    }


    public void setBenchmarkInterval(int benchmarkInterval) {
        prefs.edit().putInt("dispatch_benchmark_interval", benchmarkInterval).apply();
    }


    public Context getContext() {
        return context;
    }


    public String getProductId() {
        return productId;
    }


    public List<String> getDispatchList() {
        List<String> dspList = new LinkedList<>();
        JSONArray jsArr;
        try {
            // A missing key parses as "[]" and gives an empty list; only a malformed stored string
            // makes this method return null.
            jsArr = new JSONArray(prefs.getString("dispatch_list", "[]"));
        } catch (JSONException je) {
            return null;
        }
        for (int i = 0; i < jsArr.length(); i++) {
            try {
                dspList.add(jsArr.getString(i));
            } catch (JSONException e) {
                // An entry that cannot be read is logged and skipped, so the returned list can be
                // shorter than the stored array.
                BdCloudComm.reporterLog("jsonException when reading server list from prefs: " + e.getMessage());
            }
        }

        return dspList;
    }


    public void setDispatchList(CopyOnWriteArrayList<String> dspList) {
        // Elements are stored in list order, and getDispatchList reads them back in that same
        // order.
        JSONArray jsArr = new JSONArray(dspList);
        prefs.edit().putString("dispatch_list", jsArr.toString()).apply();
    }


    public String getLastEnvironmentName() {
        if (!prefs.contains("dispatch_last_environment_name"))
            return null;

        return prefs.getString("dispatch_last_environment_name", null);
    }

    public void setLastEnvironmentName(@NonNull String environment) {
        prefs.edit().putString("dispatch_last_environment_name", environment).apply();
    }

    public long getLastRefreshTime() {
        // Returns 0 when no refresh time has been stored.
        return prefs.getLong("dispatch_last_refresh_time", 0);
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        prefs.edit().putLong("dispatch_last_refresh_time", lastRefreshTime).apply();
    }

    /**
     * Synchronized so that two first calls on this object cannot each generate and store a
     * different UUID; after that the stored value is returned unchanged.
     */
    public synchronized String getClientUuid() {
        if (!prefs.contains("client_uuid")) {
            String newUuid = UUID.randomUUID().toString();
            prefs.edit().putString("client_uuid", newUuid).apply();
        }

        // apply updates the in-memory values at once, so a UUID written just above is read back
        // here.
        return prefs.getString("client_uuid", null);
    }
}
