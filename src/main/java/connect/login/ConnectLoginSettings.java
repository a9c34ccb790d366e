/*
 * Write side of the account session: what the login flow learns from the cloud (user token,
 * device id, user info, groups, profile, commercial contacts, consent flags, bootstrap tokens) is
 * kept in the same private "connect_session" preferences that ConnectSessionState reads, so a
 * session counts as logged in once a user token and a device id stand there. init must run before
 * getInstance.
 */
package connect.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.bd.android.shared.NotInitializedException;

public final class ConnectLoginSettings {

    private static ConnectLoginSettings sInstance;

    private final Context context;
    private final SharedPreferences prefs;

    private ConnectLoginSettings(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(ConnectSessionState.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new ConnectLoginSettings(context);
        }
    }

    public static ConnectLoginSettings getInstance() {
        if (sInstance == null) {
            throw new NotInitializedException("ConnectLoginSettings not initialized");
        }
        return sInstance;
    }

    private String get(String key) {
        return prefs.getString(key, null);
    }

    private void put(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    // tokens

    public String getUserToken() {
        return get("user_token");
    }

    public void setUserToken(String token) {
        put("user_token", token);
    }

    /** The token a context switch left in the settings, to become the session's token. */
    public String getPendingToken() {
        return get("user_token");
    }

    public void setToken(String token) {
        setUserToken(token);
    }

    public String getRefreshToken() {
        return get("refresh_token");
    }

    public void setRefreshToken(String token) {
        put("refresh_token", token);
    }

    public void setBootstrapToken(String token) {
        put("bootstrap_token", token);
    }

    /** A bootstrap answer's user token is the session's user token. */
    public void setBootstrapUserToken(String token) {
        setUserToken(token);
    }

    // device

    public void setDeviceId(String deviceId) {
        put("device_id", deviceId);
    }

    /** The name the user gave the device, else its model. */
    public String getDeviceName() {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return name == null || name.isEmpty() ? Build.MODEL : name;
    }

    // user info

    public void setUserInfo(String json) {
        put("user_info", json);
    }

    /** Marks the user info just stored as the current settings. */
    public void saveUserInfo() {
        prefs.edit().putLong("settings_timestamp", System.currentTimeMillis()).apply();
    }

    public long getSettingsTimestamp() {
        return prefs.getLong("settings_timestamp", 0L);
    }

    public String getEmail() {
        return get("email");
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public String getUsername() {
        return get("full_name");
    }

    public void setFullName(String fullName) {
        put("full_name", fullName);
    }

    public String getProfileImageUrl() {
        return get("profile_image_url");
    }

    public void setFingerprint(String fingerprint) {
        put("fingerprint", fingerprint);
    }

    public void setUserType(String userType) {
        put("user_type", userType);
    }

    public void setExtId(String extId) {
        put("ext_id", extId);
    }

    public void setOrganizationLevel(int level) {
        prefs.edit().putInt("organization_level", level).apply();
    }

    public void setOrganizationName(String name) {
        put("organization_name", name);
    }

    public void setOrganizationLogo(String logo) {
        put("organization_logo", logo);
    }

    public void setProviderId(String providerId) {
        put("provider_id", providerId);
    }

    public void setTraits(String traits) {
        put("traits", traits);
    }

    public void setUserStatus(String status) {
        put("user_status", status);
    }

    public void setTelemetryMetadata(String metadata) {
        put("telemetry_metadata", metadata);
    }

    // profile and groups

    public void setProfileCode(String profileId) {
        put("profile_code", profileId);
    }

    public void setProfileType(String profileType) {
        put("profile_type", profileType);
    }

    public void setCurrentContextId(String contextId) {
        put("current_context_id", contextId);
    }

    /** The groups as the JSON array ContextRepository reads, or null. */
    public void setGroups(String groupsJson) {
        put("groups", groupsJson);
    }

    public String getContextsJson() {
        return get("groups");
    }

    /** The type of the group whose context is current. */
    public String getGroupType() {
        GroupContext current = ContextRepository.INSTANCE.getCurrentContext();
        return current == null ? null : current.getGroupType();
    }

    public String getUserInfo() {
        return get("user_info");
    }

    public String getUserStatus() {
        return get("user_status");
    }

    public String getProfileType() {
        return get("profile_type");
    }

    public String getProviderId() {
        return get("provider_id");
    }

    public String getOrganizationName() {
        return get("organization_name");
    }

    public String getOrganizationLogo() {
        return get("organization_logo");
    }

    public int getOrganizationLevel() {
        return prefs.getInt("organization_level", 0);
    }

    public String getCommercialWebsite() {
        return get("commercial_website");
    }

    public String getCommercialPhone() {
        return get("commercial_phone");
    }

    public String getCommercialEmail() {
        return get("commercial_email");
    }

    public String getCustomerWebsite() {
        return get("customer_website");
    }

    // commercial contacts and consent

    public void setCommercialWebsite(String website) {
        put("commercial_website", website);
    }

    public void setCommercialPhone(String phone) {
        put("commercial_phone", phone);
    }

    public void setCommercialEmail(String email) {
        put("commercial_email", email);
    }

    public void setCustomerWebsite(String website) {
        put("customer_website", website);
    }

    public void setReceiveThreatsInsights(boolean receive) {
        prefs.edit().putBoolean("receive_threats_insights", receive).apply();
    }

    public void setReceiveNews(boolean receive) {
        prefs.edit().putBoolean("receive_news", receive).apply();
    }

    public void setReceiveOffers(boolean receive) {
        prefs.edit().putBoolean("receive_offers", receive).apply();
    }
}
