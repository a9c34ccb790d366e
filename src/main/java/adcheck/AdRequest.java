/*
 * The body of an ad check (telsafen.AdChecker, endpoint lambada/android/ad): the ad seen in a
 * social app, as its own toJson writes it.
 */
package adcheck;

import androidx.annotation.NonNull;

import cloudapi.DeduplicationStore;

import errors.ErrorReporter;

import model.AlertEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequest implements DeduplicationStore {
    @NonNull
    public final AlertEvent ad;

    public AdRequest(@NonNull AlertEvent ad) {
        this.ad = ad;
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        try {
            return ad.toJson();
        } catch (JSONException ex) {
            ErrorReporter.getInstance().report(ex);
            return new JSONObject();
        }
    }
}
