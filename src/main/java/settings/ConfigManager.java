/*
 * The on-device message embedding model. Message embedding is on or off as the cloud's control
 * stage says (setEnabled, notifyMsgEmbeddingChanged); while it is on, getEntry names the model
 * installed in the app's files (folder msg_embedding, the newest file there), or null when none is.
 */
package settings;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public class ConfigManager {
    public static final String MODEL_DIR = "msg_embedding";
    public static ConfigManager instance;

    @NonNull
    public final File modelDir;
    public volatile boolean enabled = false;

    public ConfigManager(@NonNull Context context) {
        this.modelDir = new File(context.getFilesDir(), MODEL_DIR);
    }

    public static synchronized ConfigManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new ConfigManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void notifyMsgEmbeddingChanged(boolean enabled) {
        setEnabled(enabled);
    }

    @Nullable
    public Entry getEntry() {
        if (!enabled) return null;
        File[] files = modelDir.listFiles();
        if (files == null) return null;
        File newest = null;
        for (File file : files) {
            if (file.isFile() && (newest == null || file.lastModified() > newest.lastModified())) {
                newest = file;
            }
        }
        return newest == null ? null : new Entry(newest);
    }

    /** One installed model file. */
    public static class Entry {
        @NonNull
        public final File file;

        public Entry(@NonNull File file) {
            this.file = file;
        }

        @NonNull
        public String getModel() {
            return file.getName();
        }
    }
}
