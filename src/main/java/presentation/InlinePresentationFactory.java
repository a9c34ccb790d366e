/*
 * Takes the server configuration handed to LambadaManager.submitConfig and applies it to the
 * detection's control stage configuration.
 */
package presentation;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import app.AppContext;
import control.ControlStageConfig;

public class InlinePresentationFactory {
    private static InlinePresentationFactory instance;

    private final AppContext context;

    public InlinePresentationFactory(@NonNull AppContext context) {
        this.context = context;
    }

    public static synchronized InlinePresentationFactory getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new InlinePresentationFactory(context);
        }
        return instance;
    }

    public void applyConfig(@NonNull JSONObject json) {
        ControlStageConfig.getInstance(context).apply(json);
    }
}
