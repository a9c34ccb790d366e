/*
 * Base rule for node filters, tying each instance to the shared LambadaVersion instance and an
 * optional list of version strings; toJson adds nothing to RuleBase.
 */
package accessibility.base;

import androidx.annotation.NonNull;

import app.lambada.core.LambadaVersion;

import org.json.JSONObject;

import rules.RuleBase;

public abstract class NodeFilterBase extends RuleBase {

    public NodeFilterBase(String[] versions) {
        super(LambadaVersion.getInstance(), versions);
    }

    public NodeFilterBase() {
        super(LambadaVersion.getInstance());
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        return super.toJson();
    }
}
