/*
 * Takes a security and device-state snapshot once, in the long constructor, and toJson writes it
 * over the base fields. The snapshot covers hardware sections, permission names, the activation
 * range and timestamps, clean-state values, malware-found flags, a feature flag and protection
 * status, all read from the passed services. The short constructor supplies those services as
 * singletons. submitReport builds a UsageReport from screen timestamps and the threat count and
 * asks ReportSender whether it counts as malware found.
 */
package diagnostics;

import androidx.annotation.NonNull;

import com.lantavia.lambada.cs.CleanState;
import com.lantavia.lambada.service.LambadaObserverLogic;

import app.AppContext;
import app.screen.ScreenStateMonitor;
import scan.ScanStatus;
import boot.AppSettings;
import boot.PermissionGuard;
import boot.SystemInfo;
import control.ControlStageConfig;
import flags.FeatureFlags;
import json2.SafeJsonObject;
import reporting.ErrorReporter2;
import security.AdvancedProtectionChecker;
import reports.ReportSender;
import reports.UsageReport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityStateReport extends BaseReport {

    public final JSONObject hardware;
    public final JSONArray permissions;
    public final boolean sendingDisabled;
    public final boolean lantaviaScan;
    public final long minTimestamp;
    public final long maxTimestamp;
    public final boolean lantaviaAlert;
    public final boolean inCleanState;
    public final int cleanMacState;
    public final boolean accessibilityMalwareFound;
    public final boolean accessibilityEverMalware;
    public final ErrorReporter2 logger;
    public final boolean googlePlayScan;
    /**
     * Boxed so null can mean no answer. A null value is left out of the JSON.
     */
    public final Boolean apmStatus;

    @NonNull
    public SafeJsonObject buildSections(
            @NonNull AppContext context,
            @NonNull SystemInfo sysInfo,
            @NonNull PermissionGuard permGuard
    ) {
        // Returns an object with keys c (cpu), m (memory), s (storage), b (boot) and n (permission
        // counts). The sections are attached only after all are filled, so a JSONException while
        // filling them returns an empty object.
        SafeJsonObject res = new SafeJsonObject();

        try {
            SafeJsonObject cpuSection = new SafeJsonObject();
            SafeJsonObject memSection = new SafeJsonObject();
            SafeJsonObject storageSection = new SafeJsonObject();
            SafeJsonObject bootSection = new SafeJsonObject();
            SafeJsonObject permSection = new SafeJsonObject();

            String[] abis = sysInfo.getAbis();
            // Passes null when the ABI list is unavailable.
            cpuSection.putArray("a", abis != null ? new JSONArray(abis) : null);
            cpuSection.put("c", sysInfo.getCpuCount());
            cpuSection.put("f", sysInfo.getCpuGhz());

            memSection.put("t", sysInfo.getMemGb());
            storageSection.put("t", sysInfo.getStorageGb());
            bootSection.put("p", sysInfo.getIntProperty(context));

            permSection.put("tc", permGuard.queryInt(context));
            permSection.put("ta", permGuard.queryCount(context));
            permSection.put("m", permGuard.queryBool(context, false));

            res.putObject("c", cpuSection);
            res.putObject("m", memSection);
            res.putObject("s", storageSection);
            res.putObject("b", bootSection);
            res.putObject("n", permSection);
        } catch (JSONException e) {
            this.logger.report(e);
        }


        return res;
    }

    @NonNull
    public UsageReport buildEvent(@NonNull AppContext context,
                                  @NonNull ScreenStateMonitor screenMonitor,
                                  long threatsFound) {
        // A missing screen timestamp is sent as 0.
        Long screenOff = screenMonitor.getScreenOffTimestamp();
        Long screenOn = screenMonitor.getScreenOnTimestamp();
        return new UsageReport.Builder(context)
                .setScreenOffTime(screenOff != null ? screenOff : 0)
                .setScreenOnTime(screenOn != null ? screenOn : 0)
                .setThreatsFound(threatsFound)
                .build();
    }

    public JSONArray getPermissionNames(@NonNull LambadaObserverLogic observer,
                                        @NonNull AppSettings userSettings) {
        String[] appPerms = null;
        // Any exception from getWorkerNames is logged and makes this return null, so permissions
        // becomes null.
        try {
            appPerms = observer.getWorkerNames();
        } catch (Exception e) {
            this.logger.report(e);
        }
        if (appPerms == null) {
            return null;
        }

        JSONArray res = new JSONArray();
        for (int i = 0; i < appPerms.length; i++) {
            // Strips the standard prefix: "android.permission.CAMERA" becomes "CAMERA", and other
            // names stay unchanged.
            res.put(appPerms[i].startsWith("android.permission.") ? appPerms[i].substring("android.permission.".length()) : appPerms[i]);
        }

        return res;
    }

    public boolean submitReport(@NonNull AppContext context,
                                @NonNull ScreenStateMonitor screenMonitor,
                                @NonNull ReportSender reportSender,
                                long threatsFound) {
        return reportSender.isMalwareFound(this.buildEvent(context, screenMonitor, threatsFound));
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject payload = super.toJson();

        try {
            // Always the CONTROL status id, whatever the report's contents.
            payload.put("s", ScanStatus.CONTROL.getId());
            payload.put("sendingDisabled", sendingDisabled);
            payload.put("inCleanState", inCleanState);
            payload.put("cmac", cleanMacState);
            payload.put("bx_scan", lantaviaScan);
            payload.put("bx_alert", lantaviaAlert);
            payload.put("gplay_scan", googlePlayScan);

            if (accessibilityMalwareFound) {
                payload.put("acc_mf", true);
            }

            if (accessibilityEverMalware) {
                payload.put("acc_ever_mf", true);
            }

            if (this.apmStatus != null) {
                payload.put("apm", this.apmStatus);
            }

            // permissions can be null, and JSONObject.put with a null value removes the key, so
            // "mp" is then absent.
            payload.put("mp", permissions);
            payload.put("hw", hardware);

            payload.put("min", minTimestamp);
            payload.put("max", maxTimestamp);
        } catch (JSONException e) {
            this.logger.report(e);
        }

        return payload;
    }

    public SecurityStateReport(@NonNull AppContext context, long threatsFound) {
        this(
                context,
                threatsFound,
                ControlStageConfig.getInstance(context),
                CleanState.getInstance(context),
                LambadaObserverLogic.getInstance(context),
                ScreenStateMonitor.getInstance(context),
                ReportSender.getInstance(),
                AppSettings.getInstance(),
                SystemInfo.getInstance(),
                PermissionGuard.getInstance(),
                AdvancedProtectionChecker.getInstance(),
                ErrorReporter2.getInstance()
        );
    }

    public SecurityStateReport(
            @NonNull AppContext context,
            long threatsFound,
            @NonNull ControlStageConfig controlConfig,
            @NonNull CleanState cleanState,
            @NonNull LambadaObserverLogic observer,
            @NonNull ScreenStateMonitor screenMonitor,
            @NonNull ReportSender reportSender,
            @NonNull AppSettings userSettings,
            @NonNull SystemInfo sysInfo,
            @NonNull PermissionGuard permGuard,
            @NonNull AdvancedProtectionChecker apmChecker,
            @NonNull ErrorReporter2 logger
    ) {
        // The same worker names also feed getPermissionNames below. This call is outside that
        // method's try block.
        super(observer.getWorkerNames());

        // Must come first, because buildSections and getPermissionNames report errors through
        // logger.
        this.logger = logger;
        this.hardware = buildSections(context, sysInfo, permGuard);
        this.permissions = getPermissionNames(observer, userSettings);
        this.sendingDisabled = controlConfig.isActivationRangeEmpty();
        this.lantaviaScan = controlConfig.isBxScanEnabled();
        this.minTimestamp = controlConfig.getMinActivationState().getValue();
        this.maxTimestamp = controlConfig.getMaxActivationState().getValue();
        this.lantaviaAlert = observer.isFeatureEnabled();
        this.inCleanState = cleanState.isInCleanState();
        this.cleanMacState = cleanState.getCleanMacState();
        // Every construction builds a new UsageReport and queries ReportSender, so the flag
        // reflects the current threat count.
        this.accessibilityMalwareFound = submitReport(context, screenMonitor, reportSender, threatsFound);
        this.accessibilityEverMalware = reportSender.wasMalwareEverFound(context);
        this.googlePlayScan = FeatureFlags.isGooglePlayScanEnabled();
        this.apmStatus = apmChecker.isProtectionEnabled(context);
    }
}
