/*
 * Base report payload that adds a record id and an rcs flag to the JSON built by LambadaUrlReport.
 * It also gives subclasses putNumber for adding an encoded phone number. Subclasses override
 * buildTextJson, call this version first and then add their own keys, so every payload carries _id
 * and rcs.
 */
package alert2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import app.AppContext;
import app.report.LambadaUrlReport;

import boot.AppSettings;

import reporting.ErrorReporter2;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * See {@link LambadaUrlReport}
 */
public abstract class AlertPayload extends LambadaUrlReport {
    @NonNull
    public final String recordId;
    @NonNull
    public final LambadaUrl url2;
    public final boolean rcs;

    public AlertPayload(
            @NonNull final AppContext context,
            @NonNull final String recordId,
            @NonNull final UUID uuid,
            final String packageName,
            @NonNull final LambadaUrl url,
            final int urlCount,
            final boolean rcs,
            final boolean isSync
    ) {
        // Delegates with a null SIM slot index.
        this(context, recordId, uuid, packageName, url, urlCount, rcs, isSync, null);
    }

    public AlertPayload(
            @NonNull final AppContext context,
            @NonNull final String recordId,
            @NonNull final UUID uuid,
            final String packageName,
            @NonNull final LambadaUrl url,
            final int urlCount,
            final boolean rcs,
            final boolean isSync,
            @Nullable final Integer simSlotIndex
    ) {
        // The same url goes to the parent and is also kept in url2.
        super(context, null, url, urlCount, uuid, isSync, simSlotIndex);
        this.recordId = recordId;
        this.url2 = url;
        this.rcs = rcs;
    }

    @NonNull
    @Override
    public JSONObject buildTextJson() {
        JSONObject r = new JSONObject();
        // A JSONException is reported, not thrown, and the object is returned with whatever keys
        // were added before it.
        try {
            r = super.buildTextJson();
            r.put("_id", recordId);
            r.put("rcs", rcs);
        } catch (final JSONException e) {
            ErrorReporter2.getInstance().report(e);
        }
        return r;
    }

    public JSONObject putNumber(
            @NonNull final JSONObject data,
            @NonNull final String phone,
            @Nullable final String countryCode
    ) throws JSONException {

        // The number is encoded through AppSettings before it is stored. cc is put as given, and
        // org.json's put with a null value removes the key, so a null country code leaves no cc.
        data.put("nr", AppSettings.getInstance().encodeValue(phone, appContext));
        data.put("cc", countryCode);
        // data is modified in place and returned, so callers can reassign the result.
        return data;
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString();
    }
}
