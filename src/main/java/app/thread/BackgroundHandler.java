/*
 * A named background thread with a Handler on its looper; stop ends the thread.
 */
package app.thread;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

public class BackgroundHandler {
    private final HandlerThread thread;
    private final Handler handler;

    public BackgroundHandler(@NonNull String name) {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @NonNull
    public Handler getHandler() {
        return handler;
    }

    public void stop() {
        thread.quitSafely();
    }
}
