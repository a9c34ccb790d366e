/*
 * Client of the scanner's cloud: POSTs the framed items (each preceded by its 4-byte length) to
 * the server set by setServerName, with the API key and the app headers, and reads the answer
 * back as length-prefixed items. Network failures answer status -1 with the error message.
 * An instance from create is the detection's JSON-RPC client (query: one service call).
 */
package cloud;

import android.content.Context;

import com.bd.android.shared.BDUtils;
import com.lantavia.lambada.shared.velroro.InternetConnectionException;

import accessibility.base.NodeFilterBase;
import cloudconfig.ClientConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CloudClient {

    private static volatile String serverName = "http://127.0.0.1/";
    private static volatile String apiKey = "";

    public static void setServerName(String name) {
        serverName = name;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-App-Package", context.getPackageName());
        headers.put("X-App-Version", String.valueOf(BDUtils.getRunningAppVersionCode(context)));
        return headers;
    }

    public static CloudResponse send(Context context, byte[][] items, byte[] key, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverName).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("X-Api-Key", new String(key, StandardCharsets.UTF_8));
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                for (byte[] item : items) {
                    out.writeInt(item.length);
                    out.write(item);
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return new CloudResponse(status, connection.getResponseMessage(), new byte[0][]);
            }
            return new CloudResponse(status, connection.getResponseMessage(), readItems(connection.getInputStream()));
        } catch (IOException e) {
            return new CloudResponse(-1, e.getMessage(), new byte[0][]);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The detection's JSON-RPC client of the server at baseUrl (cloudconfig.ClientConfig). */
    public static CloudClient create(Context context, String baseUrl, ClientConfig config) {
        return new CloudClient(context.getApplicationContext(), baseUrl, config);
    }

    private final Context context;
    private final String baseUrl;
    private final ClientConfig config;

    private CloudClient(Context context, String baseUrl, ClientConfig config) {
        this.context = context;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.config = config;
    }

    /**
     * POSTs {"id","jsonrpc","method":"query","params":payload} to <baseUrl>/<service> and answers
     * the call's "result"; null when the answer is no JSON or names no result. A failed connection
     * throws InternetConnectionException.
     */
    public JSONObject query(String service, NodeFilterBase payload) throws InternetConnectionException {
        HttpURLConnection connection = null;
        try {
            JSONObject call = new JSONObject().put("id", 1).put("jsonrpc", "2.0").put("method", "query")
                    .put("params", payload.toJson());
            connection = (HttpURLConnection) new URL(baseUrl + service).openConnection();
            connection.setConnectTimeout(config.connectTimeoutMs);
            connection.setReadTimeout(config.readTimeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            for (Map.Entry<String, String> header : getHeaders(context).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (java.io.OutputStream out = connection.getOutputStream()) {
                out.write(call.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject("result");
            }
        } catch (IOException e) {
            throw new InternetConnectionException(String.valueOf(e.getMessage()));
        } catch (JSONException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[][] readItems(InputStream stream) throws IOException {
        ArrayList<byte[]> items = new ArrayList<>();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            all.write(buffer, 0, n);
        }
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(all.toByteArray()));
        while (in.available() >= 4) {
            byte[] item = new byte[in.readInt()];
            in.readFully(item);
            items.add(item);
        }
        return items.toArray(new byte[0][]);
    }
}
