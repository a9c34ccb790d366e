/*
 * Answer of the scanner's cloud: the HTTP status, its message and the answered items.
 */
package cloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class CloudResponse {
    public int status;
    public String message;
    public byte[][] data = new byte[0][];

    public CloudResponse(int status, String message, byte[][] data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    /** The item as a JSON object, or null when it is not one. */
    public static JSONObject parse(byte[] item) {
        if (item == null) {
            return null;
        }
        try {
            return new JSONObject(new String(item, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }
}
