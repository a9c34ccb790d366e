/*
 * Client of the scanner's cloud: POSTs the framed items (each preceded by its 4-byte length) to
 * the server set by setServerName, with the API key and the app headers, and reads the answer
 * back as length-prefixed items. Network failures answer status -1 with the error message.
 */
package cloud;

import android.content.Context;

import com.bd.android.shared.BDUtils;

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
