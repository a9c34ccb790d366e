/*
 * Which attachment metadata a message node reports with its text: files and audios. A node hands
 * out a copy through createOptions and takes the edited copy back through apply, as
 * ScanResultManager.setNotifyFlags does.
 */
package app.metadata;

import androidx.annotation.NonNull;

public class MetadataOptions {
    public boolean files;
    public boolean audios;

    @NonNull
    public MetadataOptions createOptions() {
        MetadataOptions copy = new MetadataOptions();
        copy.files = files;
        copy.audios = audios;
        return copy;
    }

    public void apply(@NonNull MetadataOptions options) {
        this.files = options.files;
        this.audios = options.audios;
    }

    public void setFiles(boolean files) {
        this.files = files;
    }

    public void setAudios(boolean audios) {
        this.audios = audios;
    }
}
