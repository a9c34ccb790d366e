/*
 * Client of the scam alert cloud: posts a request's JSON to <server>/<endpoint name> and reads the
 * JSON answer. A client made disabled sends nothing and answers null. An answer that is not a JSON
 * object, or a status other than 200, gives null; a request that cannot reach the server throws
 * InternetConnectionException, after one more try when resending is allowed.
 */
package cloudapi;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.lambada.shared.velroro.InternetConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import json2.SafeJsonObject;
import org.json.JSONException;

public class CloudClient {
    private static final int TIMEOUT_MS = 15000;

    @NonNull
    public final Context context;
    @NonNull
    public final String server;
    public final boolean enabled;

    public CloudClient(@NonNull Context context, @NonNull String server, boolean enabled) {
        this.context = context;
        this.server = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        this.enabled = enabled;
    }

    @NonNull
    public static CloudClient create(@NonNull Context context, @NonNull String server, boolean enabled) {
        return new CloudClient(context, server, enabled);
    }

    @Nullable
    public SafeJsonObject post(@NonNull DeduplicationPolicy endpoint, @NonNull DeduplicationStore request, boolean allowsResend)
            throws InternetConnectionException {
        if (!enabled) return null;
        byte[] body = request.toJson().toString().getBytes(StandardCharsets.UTF_8);
        try {
            return send(endpoint.getName(), body);
        } catch (IOException e) {
            if (!allowsResend) throw new InternetConnectionException(e.getMessage());
            try {
                return send(endpoint.getName(), body);
            } catch (IOException again) {
                throw new InternetConnectionException(again.getMessage());
            }
        }
    }

    @Nullable
    private SafeJsonObject send(@NonNull String path, @NonNull byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-App-Package", context.getPackageName());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    all.write(buffer, 0, n);
                }
                return new SafeJsonObject(new String(all.toByteArray(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                return null;
            }
        } finally {
            connection.disconnect();
        }
    }
}
