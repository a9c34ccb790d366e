/*
 * Reads one model's download metadata from a JSON object into immutable fields, with helpers that
 * map absent or JSON-null fields to a default.
 */
package app.model;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class ModelDownloadInfo {

    public final String modelName;
    public final String downloadUrl;
    public final long downloadSize;
    public final long uncompressedSize;
    public final String checksum;

    public ModelDownloadInfo(@NonNull JSONObject modelJsonInfo) {
        this.modelName = readString(modelJsonInfo, "modelName");
        this.downloadUrl = readString(modelJsonInfo, "downloadUrl");
        this.downloadSize = readLong(modelJsonInfo, "downloadSize", 0);
        this.uncompressedSize = readLong(modelJsonInfo, "uncompressedSize", 0);
        this.checksum = readString(modelJsonInfo, "checksum");
    }

    public static long readLong(JSONObject jsonObject, String field, long defaultValue){
        // isNull is true both for a missing key and for an explicit JSON null, so {"downloadSize":
        // null} and {} both give the default 0.
        if (jsonObject.isNull(field))
            return defaultValue;
        else
            return jsonObject.optLong(field, defaultValue);
    }

    public static String readString(JSONObject jsonObject, String field){
        // Absent or null fields become Java null rather than an empty string; any other value is
        // converted with optString, so a number such as 5 becomes "5".
        if (jsonObject.isNull(field))
            return null;
        else
            return jsonObject.optString(field);
    }

}
