/*
 * Base for reports that adds "cs": true to whatever JSON NodeFilterBase produces. A JSONException
 * is logged and the object is returned anyway.
 */
package diagnostics;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import accessibility.base.NodeFilterBase;
import reporting.ErrorReporter2;

public abstract class BaseReport extends NodeFilterBase {
    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject res = super.toJson();

        try {
            res.put("cs", true);
        } catch (JSONException e) {
            ErrorReporter2.getInstance().report(e);
        }

        return res;
    }

    public BaseReport(String[] nodeNames) {
        super(nodeNames);
    }
}
