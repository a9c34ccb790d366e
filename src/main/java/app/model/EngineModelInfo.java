/*
 * Extends the parent model-info JSON with an engine string, a version number and the current model
 * name; every other key comes from the descriptor-based parent.
 */
package app.model;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import modelinfo.ModelInfo;
import errors.ErrorReporter;
import engine.EngineDescriptor;

public final class EngineModelInfo extends ModelInfo {

    public final int version;
    public final String currentModel;
    @NonNull public final String engine;

    public EngineModelInfo(@NonNull EngineDescriptor descriptor, int version, String currentModel, @NonNull String engine) {
        super(descriptor);

        this.version = version;
        this.currentModel = currentModel;
        this.engine = engine;
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        // The keys are added to the object the parent built, so any parent key named version,
        // engine or currentModel is overwritten here.
        final JSONObject jsonObject = super.toJson();

        try {
            jsonObject.put("version", this.version);
            jsonObject.put("engine", this.engine);
            // With org.json, putting a null currentModel removes the key rather than storing a
            // JSON null.
            jsonObject.put("currentModel", this.currentModel);
        } catch (JSONException e) {
            ErrorReporter.getInstance().report(e);
        }

        return jsonObject;
    }
}
