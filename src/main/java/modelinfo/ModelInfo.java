/*
 * Base of the model-info JSON: the payload base (rules.RuleBase) over an engine descriptor, whose
 * version it writes; subclasses add their keys on top of toJson.
 */
package modelinfo;

import androidx.annotation.NonNull;

import engine.EngineDescriptor;
import rules.RuleBase;

public abstract class ModelInfo extends RuleBase {
    public ModelInfo(@NonNull EngineDescriptor descriptor) {
        super(descriptor);
    }
}
