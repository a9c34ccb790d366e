/*
 * Implements the account privacy operations as synchronous JSON requests to the connect/overflow
 * service. Every call first takes the app id from EvroVioProvider and builds headers with
 * ApiHeaders, returning -110 or -101 when either is missing. The response is then mapped: a
 * non-200 HTTP code is returned as is, a missing result body yields the JSON-RPC error code, and
 * the result's status field picks the outcome, with -101 for anything unhandled. fetchAccounts and
 * checkRemote feed leak summaries through applyLeaks, which rewrites the leak lists of Account
 * objects built by parseAccounts or passed in by the caller.
 */
package accountprivacy;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.velroro.BdCloudComm;
import com.bd.android.shared.velroro.BdCloudCommResponse;
import com.lantavia.accountprivacy.sdk.commands.Account;
import com.lantavia.accountprivacy.sdk.commands.ExtensionsKt;
import com.lantavia.accountprivacy.sdk.commands.Leak;
import com.lantavia.evrovio.sdk.core.EvroVioProvider;

import connect.login.ApiHeaders;

import privacy.prefs.PrivacyPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDataSource implements AccountPrivacyService {

    private static final String TAG = "RemoteDataSource";

    /*error codes*/
    private static final int ERR_NO_LEAK = 0;
    /**
     * Status returned by applyLeaks when at least one account's leak list was replaced.
     */
    private static final int ERR_LEAK_UPDATED = 161;
    /**
     * checkRemote returns this instead of 0 when a status 0 check changes no account's leaks.
     */
    private static final int ERR_NO_LEAK_FEATUE_DISABLED = 162;
    /**
     * Returned by discardLeak when the leak has no name or its payload cannot be built, before any
     * request is sent.
     */
    private static final int ERR_LEAK_NOT_MARKED = 163;

    @Override
    public Result<Void> addAccount(String emailAddress) {
        return new Result<>(null, sendAccountCommand("add", emailAddress, null));
    }

    @Override
    public Result<CheckStatus> checkAccounts(List<Account> accounts) {
        return checkRemote(accounts);
    }

    @Override
    public Result<Void> removeAccount(String emailAddress) {
        return new Result<>(null, sendAccountCommand("remove", emailAddress, null));
    }

    @Override
    public Result<Void> validateAccount(String emailAddress, String pin) {
        return new Result<>(null, sendAccountCommand("validate", emailAddress, pin));
    }

    @Override
    public Result<Void> resendValidation(String emailAddress) {
        return new Result<>(null, sendAccountCommand("resend_validation", emailAddress, null));
    }

    @Override
    public Result<Void> discardLeak(Leak leak, boolean excludeFromPostUpdate) {
        BdCloudComm request = new BdCloudComm();
        JSONObject data = new JSONObject();

        String appId = getAppId();
        if (appId == null) {
            return new Result<>(null, -110);
        }

        JSONObject headers = ApiHeaders.create(appId);
        if (headers == null)
            return new Result<>(null, -101);

        try {
            // A nameless leak is rejected with 163 before any network call, although the app id
            // and headers are still checked first.
            if (leak.getName() == null) {

                return new Result<>(null, ERR_LEAK_NOT_MARKED);
            }
            data.put("leak", leak.getName());
            data.put("date", leak.getTimestamp());
            data.put("email", leak.getEmail());
            // When excludeFromPostUpdate is false, the request carries undo_solved_leak 1; when
            // true, the key is left out.
            if (!excludeFromPostUpdate) {
                data.put("undo_solved_leak", 1);
            }
        } catch (JSONException e) {
            BDUtils.logDebugError(TAG, e.getMessage());
            return new Result<>(null, ERR_LEAK_NOT_MARKED);
        }

        // request returns the response directly, so this blocks the calling thread for the whole
        // round trip; a null response ends in -101.
        BdCloudCommResponse response = request.request("connect/overflow", "discard", data, headers);

        if (response != null) {
            final int httpCode = response.getHttpResponseCode();
            if (httpCode != 200) {

                return new Result<>(null, httpCode);
            }

            final JSONObject result = response.getResultResponse();
            if (result == null) {
                final int errCode = response.getErrorCodeFromJsonRPC();

                return new Result<>(null, errCode);
            }

            // Only status 0 counts as success; any other status, or none, falls through to -101.
            final int code = result.optInt("status", -1);
            switch (code) {
                case 0:

                    return new Result<>(null, 0);
            }

        }

        return new Result<>(null, -101);
    }

    /**
     * Returns an empty list for null input. Entries that are not objects or lack a non-empty email
     * or state are skipped. Only the states validated and pending become accounts, created with
     * true and false respectively, and each gets its own empty ArrayList that applyLeaks can later
     * fill.
     */
    public final List<Account> parseAccounts(JSONArray json) {
        final List<Account> ret = new LinkedList<>();
        if (json == null)
            return ret;

        for (int i = 0; i < json.length(); ++i) {
            String email = null, state = null;
            try {
                JSONObject obj = json.getJSONObject(i);
                if (obj != null) {
                    email = obj.getString("email");
                    state = obj.getString("state");
                }
            } catch (JSONException ignored) {
            }

            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(state))
                continue;

            Account acc = null;
            List<Leak> leaks = new ArrayList<>();
            if (TextUtils.equals(state, "validated")) {
                acc = ExtensionsKt.createAccount(null, email, true, leaks, Boolean.TRUE);
            } else if (TextUtils.equals(state, "pending")) {
                acc = ExtensionsKt.createAccount(null, email, false, leaks, Boolean.TRUE);
            }

            if (acc != null)
                ret.add(acc);
        }

        return ret;
    }

    /**
     * Returns null when EvroVioProvider has no app id, which callers turn into -110.
     */
    public final String getAppId() {
        String appId = null;

        if (EvroVioProvider.INSTANCE.getAppId() != null)
            appId = EvroVioProvider.INSTANCE.getAppId();

        return appId;
    }

    /**
     * The accounts list is not sent; it is only updated in place from the returned summary. Status
     * 0 yields 161 or 162 from applyLeaks, and status 1 yields a CheckStatus with its time and
     * code 1. Anything else, including a missing status left at Integer.MIN_VALUE, ends in -101.
     */
    public final Result<CheckStatus> checkRemote(List<Account> accounts) {
        BdCloudComm request = new BdCloudComm();

        String appId = getAppId();
        if (appId == null)
            return new Result<>(null, -110);

        JSONObject headers = ApiHeaders.create(appId);
        if (headers == null)
            return new Result<>(null, -101);

        BdCloudCommResponse response = request.request("connect/overflow", "check", null, headers);
        if (response != null) {
            final int httpCode = response.getHttpResponseCode();
            if (httpCode != 200) {

                return new Result<>(null, httpCode);
            }

            final JSONObject result = response.getResultResponse();
            if (result == null) {
                final int errCode = response.getErrorCodeFromJsonRPC();

                return new Result<>(null, errCode);
            }

            int code = Integer.MIN_VALUE;
            try {
                code = result.getInt("status");
            } catch (JSONException e) {
                BDUtils.logDebugError(TAG, e.getMessage());
            }

            switch (code) {
                case 0: {
                    JSONArray summary = null;
                    try {
                        // A missing summary leaves null, which applyLeaks treats as no changes,
                        // giving 162.
                        summary = result.getJSONArray("summary");
                    } catch (JSONException e) {
                        BDUtils.logDebugError(TAG, e.getMessage());
                    }
                    code = applyLeaks(summary, accounts);

                    // Maps 0 (no leak list changed) to 162, so a successful check never reports 0.
                    if (code == 0)
                        code = ERR_NO_LEAK_FEATUE_DISABLED;

                    return new Result<>(null, code);
                }
                case 1: {
                    // optInt gives 0 when time is absent.
                    final int time = result.optInt("time");

                    return new Result<>(new CheckStatus(time), 1);
                }
            }

        }

        return new Result<>(null, -101);
    }

    /**
     * Both limits are saved to PrivacyPrefs only when positive, so a zero or missing limit keeps
     * the stored value. The code is 0 whenever a 200 result arrives, whatever applyLeaks reports.
     */
    public final Result<List<Account>> fetchAccounts() {
        BdCloudComm request = new BdCloudComm();

        String appId = getAppId();
        if (appId == null)
            return new Result<>(null, -110);

        JSONObject headers = ApiHeaders.create(appId);
        if (headers == null)
            return new Result<>(null, -101);

        BdCloudCommResponse response = request.request("connect/overflow", "list", null, headers);
        if (response != null) {
            final int httpCode = response.getHttpResponseCode();
            if (httpCode != 200) {

                return new Result<>(null, httpCode);
            }

            final JSONObject result = response.getResultResponse();
            if (result == null) {
                final int errCode = response.getErrorCodeFromJsonRPC();

                return new Result<>(null, errCode);
            }

            int limit = 0;
            try {
                limit = result.getInt("inventory_limit");
                if (limit > 0)
                    PrivacyPrefs.setInventoryLimit(limit);
            } catch (JSONException e) {
                BDUtils.logDebugError(TAG, e.getMessage());
            }

            try {

                limit = result.getInt("scan_limit");
                if (limit > 0)
                    PrivacyPrefs.setScanLimit(limit);
            } catch (JSONException e) {
                BDUtils.logDebugError(TAG, e.getMessage());
            }

            JSONArray inventory = null;
            JSONArray summary = null;

            // Both arrays are read in one try, so a missing inventory also leaves summary null,
            // while a missing summary still keeps the parsed inventory.
            try {
                inventory = result.getJSONArray("inventory");
                summary = result.getJSONArray("summary");
            } catch (JSONException e) {
                BDUtils.logDebugError(TAG, e.getMessage());
            }

            List<Account> accounts = parseAccounts(inventory);

            applyLeaks(summary, accounts);

            return new Result<>(accounts, 0);
        }

        return new Result<>(null, -101);
    }

    /**
     * Returns an int status instead of a Result. Email and pin are added only when non-null, with
     * the pin under the key code, and a JSONException while building is logged and the request is
     * still sent.
     */
    public final int sendAccountCommand(@NonNull String command, String email, String pin) {
        BdCloudComm request = new BdCloudComm();
        JSONObject data = new JSONObject();

        String appId = getAppId();
        if (appId == null)
            return -110;

        JSONObject headers = ApiHeaders.create(appId);
        if (headers == null)
            return -101;

        try {
            if (email != null) {
                data.put("email", email);
            }
            if (pin != null) {
                data.put("code", pin);
            }
        } catch (JSONException e) {
            BDUtils.logDebugError(TAG, e.getMessage());
        }

        BdCloudCommResponse response = request.request("connect/overflow", command, data, headers);
        if (response != null) {
            final int httpCode = response.getHttpResponseCode();
            if (httpCode != 200) {

                return httpCode;
            }

            final JSONObject result = response.getResultResponse();
            if (result == null) {
                final int errCode = response.getErrorCodeFromJsonRPC();

                return errCode;
            }

            final int code = result.optInt("status", -1);
            switch (code) {
                case 0:
                    return 0;
            }

        }

        return -101;
    }

    /**
     * Not found is signalled by Integer.MIN_VALUE rather than -1, and applyLeaks compares against
     * that value.
     */
    public final int indexOfEmail(List<Account> accounts, String email) {
        for (int i = 0; i < accounts.size(); ++i) {
            if (TextUtils.equals(accounts.get(i).getEmail(), email))
                return i;
        }

        return Integer.MIN_VALUE;
    }

    @Override
    public Result<List<Account>> list() {
        return fetchAccounts();
    }

    /**
     * Matches by Leak.equals, so what counts as a duplicate depends on that method.
     */
    public final boolean containsLeak(List<Leak> list, Leak leak) {
        for (Leak l : list) {
            if (l.equals(leak))
                return true;
        }

        return false;
    }

    /**
     * Groups summary entries by email, dropping entries without an email or leak name and repeats
     * that compare equal, then updates matching accounts. A missing date becomes Long.MIN_VALUE
     * and a missing solved flag becomes 0. Emails with no account in the list are ignored, and
     * accounts absent from the summary keep their leaks.
     */
    public int applyLeaks(JSONArray summary, List<Account> accounts) {
        int status = ERR_NO_LEAK;

        if (summary != null) {
            Map<String, List<Leak>> map = new HashMap<>();
            for (int i = 0; i < summary.length(); ++i) {
                String email = null, leakId = null;
                long timestamp = Long.MIN_VALUE;
                int markAsRead = 0;
                try {
                    JSONObject obj = summary.getJSONObject(i);
                    if (obj != null) {
                        email = obj.getString("email");
                        leakId = obj.getString("leak");
                        timestamp = obj.optLong("date", Long.MIN_VALUE);
                        markAsRead = obj.optInt("solved", 0);
                    }
                } catch (JSONException ignored) {
                }

                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(leakId))
                    continue;

                Leak newleak = new Leak();
                newleak = ExtensionsKt.createLeak(newleak, leakId, email, timestamp, null, markAsRead);

                if (!map.containsKey(email))
                    map.put(email, new LinkedList<>());

                if (!containsLeak(map.get(email), newleak)) {
                    map.get(email).add(newleak);
                }
            }

            Iterator<String> it = map.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                int index = indexOfEmail(accounts, key);
                if (Integer.MIN_VALUE == index)
                    continue;

                List<Leak> remote = map.get(key);
                List<Leak> local = accounts.get(index).getLeaks();
                // Replacement happens only when the remote set has a leak the local list lacks:
                // local [A] with remote [A, B] becomes [A, B] and sets 161, while local [A, B]
                // with remote [A] stays unchanged.
                if (!local.containsAll(remote)) {
                    local.clear();
                    local.addAll(remote);
                    status = ERR_LEAK_UPDATED;
                }
            }

            map.clear();
        }

        return status;
    }

}
