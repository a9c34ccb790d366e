/*
 * Settings of the detection's cloud client: the server it asks (the "scanCloudUrl" value of the
 * bundled config.json, else DEFAULT_SERVER_URL) and the request timeouts.
 */
package cloudconfig;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.AppContext;

public final class ClientConfig {
    public static final String DEFAULT_SERVER_URL = "https://127.0.0.1:18443";

    public final String serverUrl;
    public final int connectTimeoutMs;
    public final int readTimeoutMs;

    public ClientConfig(String serverUrl, int connectTimeoutMs, int readTimeoutMs) {
        this.serverUrl = serverUrl;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    public static ClientConfig getDefault() {
        String url = DEFAULT_SERVER_URL;
        try (InputStream in = AppContext.requireInstance().getAssets().open("config.json")) {
            url = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optString("scanCloudUrl", url);
        } catch (Exception e) {
            // no bundled setting: the default stays
        }
        return new ClientConfig(url, 15000, 30000);
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
