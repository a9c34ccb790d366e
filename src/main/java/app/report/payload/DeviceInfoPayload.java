/*
 * Builds a JSON report that adds the Play Store version code, the scan request's label, developer
 * and language, and three hashes to whatever the base class's toJson produces. The version is read
 * when the object is built; the other values are read when toJson runs.
 */
package app.report.payload;

import accessibility.base.NodeFilterBase;

import androidx.annotation.NonNull;

import app.AppContext;
import reporting.ErrorReporter2;
import app.scan.ScanRequest;
import app.vending.PlayStoreInfo;

import org.json.JSONException;
import org.json.JSONObject;

import playstore.scan.ExtraKey;

/**
 * Payload with info about the device (headers, hashes).
 */
public class DeviceInfoPayload extends NodeFilterBase {
    public final ScanRequest info;
    public final ExtraKey hashes;
    public final int playVersion;

    public DeviceInfoPayload(@NonNull AppContext context,
                             @NonNull ScanRequest info,
                             @NonNull ExtraKey hashes) {
        // Obtains PlayStoreInfo from the context and delegates, so the version code is read during
        // construction.
        this(info, hashes, PlayStoreInfo.getInstance(context));
    }

    /**
     * @param info     - The ScanRequest object
     * @param hashes   - The object holding the hashes
     * @param playInfo - Library object that retrieves info about play services (the version)
     */
    public DeviceInfoPayload(@NonNull ScanRequest info,
                             @NonNull ExtraKey hashes,
                             @NonNull PlayStoreInfo playInfo) {
        this.info = info;
        this.hashes = hashes;
        // The version is copied once, so a later Play Store update does not show up in an existing
        // payload.
        this.playVersion = playInfo.getVersionCode();
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        final JSONObject parent = super.toJson();

        // If a put throws, the remaining keys are skipped and the partly filled object is still
        // returned; a null getter result leaves its key out, because org.json put removes the
        // mapping for a null value.
        try {
            parent.put("gpv", playVersion);
            parent.put("label", info.getLabel());
            parent.put("dev", info.getDeveloper());
            parent.put("language", info.getLanguage());
            parent.put("commonHash", hashes.getCommonHash());
            parent.put("developerHash", hashes.getDeveloperHash());
            parent.put("labelHash", hashes.getLabelHash());
        } catch (JSONException exc) {
            ErrorReporter2.getInstance().report(exc);
        }

        return parent;
    }
}
