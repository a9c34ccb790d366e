/*
 * One change seen on the shared storage: its code (FileSystemListener.EVENT_*), the file's path
 * and its extension (lower case, with the dot; empty without one).
 */
package filesystem;

import androidx.annotation.NonNull;

import java.util.Locale;

public class FileSystemEvent {
    public final int type;
    public final String path;

    public FileSystemEvent(int type, @NonNull String path) {
        this.type = type;
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getExtension() {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot).toLowerCase(Locale.ROOT) : "";
    }
}
