/*
 * Base request that adds device counters and telephony country data to the JSON built by
 * BaseRequest. The no-argument and subId constructors collect every value from singletons at
 * construction time, so a request reflects the state when it was created, not when toJson runs.
 * toJson nests the counters under config and the countries under tel. Subclasses extend it by
 * calling super.toJson and adding keys to the result.
 */
package app.report;

import androidx.annotation.NonNull;

import app.AppContext;

import app.alert.AppInfo;

import app.consent.ControlModeProvider;

import boot.AppSettings;

import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;

import request.BaseRequest;

import telephony.CountryProvider;

import errors.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

import app.calls.CallScreeningManager;

public abstract class ReportRequest extends BaseRequest {
    @NonNull
    public final String id;

    public final int falseMatches;
    public final int positiveMatches;
    public final int launchCount;
    public final int appLaunchCount;

    public final String networkCountry;
    public final String simCountry;

    public ReportRequest() {
        // A null subId is passed on to CountryProvider.getNetworkCountryIso as is.
        this(null);
    }

    public ReportRequest(Integer subId) {
        this(
                AppSettings.getInstance().getId(),
                ControlModeProvider.getInstance().getFalseMatches(),
                ControlModeProvider.getInstance().getPositiveMatches(),
                ZenlaVexObserverLogic.getInstance(AppContext.requireInstance()).getAlertListenerCount(),
                ZenlaVexObserverLogic.getInstance(AppContext.requireInstance()).getAdListenerCount(),
                CountryProvider.getNetworkCountryIso(subId),
                CountryProvider.getSimCountryIso(),
                ZenlaVexObserverLogic.getInstance(AppContext.requireInstance()).exportKeys()
        );
    }

    public ReportRequest(@NonNull String id, int falseMatches, int positiveMatches, int launchCount,
                         int appLaunchCount, String networkCountry, String simCountry, String[] keys){
        // AppInfo supplies the version info, and the keys go to BaseRequest before this class's
        // fields are set.
        super(AppInfo.getInstance(), keys);

        this.id = id;
        this.falseMatches = falseMatches;
        this.positiveMatches = positiveMatches;
        this.launchCount = launchCount;
        this.appLaunchCount = appLaunchCount;
        this.networkCountry = networkCountry;
        this.simCountry = simCountry;
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject mainJson = super.toJson();

        try{
            JSONObject configNode = new JSONObject();
            configNode.put("fm", falseMatches);
            configNode.put("pm", positiveMatches);
            configNode.put("lc", launchCount);
            configNode.put("alc", appLaunchCount);

            JSONObject countryNode = new JSONObject();
            countryNode.put("nci", networkCountry);
            countryNode.put("sci", simCountry);

            // Subclasses can override isDurationEnabled to leave dur_call out of the tel node.
            if (isDurationEnabled()) {
                countryNode.put("dur_call", hasActiveCalls());
            }

            // The nodes are attached only after both are fully built, so a JSONException while
            // filling them leaves mainJson with only what BaseRequest put in.
            mainJson.put("_id", id);
            mainJson.put("config", configNode);
            mainJson.put("tel", countryNode);
        } catch (JSONException ex) {
            ErrorReporter.getInstance().report(ex);
        }

        return mainJson;
    }

    public boolean isDurationEnabled() {
        return true;
    }

    /**
     * This method is final, so subclasses cannot replace the call check; any exception is reported
     * and treated as no active call.
     */
    public final boolean hasActiveCalls() {
        boolean inCall = false;
        try {
            Set<String> calls = CallScreeningManager.getInstance().getActiveCalls();
            inCall = (calls != null && !calls.isEmpty());
        } catch (Exception ex) {
            ErrorReporter.getInstance().report(ex);
        }
        return inCall;
    }
}
