/*
 * A message of the BX channel: its name and its JSON content.
 */
package bx;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class BxMessage {
    public final String name;
    public final JSONObject content;

    public BxMessage(@NonNull String name, JSONObject content) {
        this.name = name;
        this.content = content;
    }

    @NonNull
    @Override
    public String toString() {
        return name + (content != null ? " " + content : "");
    }
}
