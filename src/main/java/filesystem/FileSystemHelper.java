/*
 * Watches the shared storage (its root, Download and the screenshot folders) with FileObservers
 * for the listeners started on it, and hands each listener the changes whose code and extension it
 * asked for. The observers run while at least one listener is started.
 */
package filesystem;

import android.os.Environment;
import android.os.FileObserver;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.AppContext;

public final class FileSystemHelper {
    private static final String[] WATCHED_DIRS = {"", "Download", "DCIM/Screenshots", "Pictures/Screenshots"};
    private static final int MASK = FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_TO
            | FileObserver.CLOSE_WRITE | FileObserver.OPEN;

    private static final List<FileSystemListener> listeners = new CopyOnWriteArrayList<>();
    private static final List<FileObserver> observers = new ArrayList<>();

    private FileSystemHelper() {
    }

    /** The root of the shared storage. */
    public static String getMountPoint() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static synchronized void startMonitoring(@NonNull FileSystemListener listener, @NonNull AppContext context) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (!observers.isEmpty()) {
            return;
        }
        for (String dir : WATCHED_DIRS) {
            final File folder = dir.isEmpty() ? new File(getMountPoint()) : new File(getMountPoint(), dir);
            if (!folder.isDirectory()) {
                continue;
            }
            FileObserver observer = new FileObserver(folder, MASK) {
                @Override
                public void onEvent(int event, String path) {
                    if (path != null) {
                        deliver(event & FileObserver.ALL_EVENTS, new File(folder, path).getAbsolutePath());
                    }
                }
            };
            observer.startWatching();
            observers.add(observer);
        }
    }

    public static synchronized void stopMonitoring(@NonNull FileSystemListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            for (FileObserver observer : observers) {
                observer.stopWatching();
            }
            observers.clear();
        }
    }

    private static int code(int event) {
        switch (event) {
            case FileObserver.CREATE:
                return FileSystemListener.EVENT_CREATED;
            case FileObserver.DELETE:
                return FileSystemListener.EVENT_DELETED;
            case FileObserver.MOVED_TO:
                return FileSystemListener.EVENT_MOVED_IN;
            case FileObserver.CLOSE_WRITE:
                return FileSystemListener.EVENT_WRITTEN;
            case FileObserver.OPEN:
                return FileSystemListener.EVENT_OPENED;
            default:
                return 0;
        }
    }

    static void deliver(int event, @NonNull String path) {
        int code = code(event);
        if (code == 0) {
            return;
        }
        FileSystemEvent fsEvent = new FileSystemEvent(code, path);
        for (FileSystemListener listener : listeners) {
            if (listener.getMonitoredEventTypes().contains(code)
                    && listener.getMonitoredFileExtensions().contains(fsEvent.getExtension())) {
                listener.onFileSystemEvent(fsEvent);
            }
        }
    }
}
