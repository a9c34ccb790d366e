/*
 * Keeps one process-wide manager that holds the app context and a logger tag, and takes scan
 * requests from callers on their own thread.
 */
package scan.result;

import androidx.annotation.NonNull;

import app.AppContext;

import scanrequest.ScanRequest;

import logging.TaggedLogger;

import java.util.Objects;

/**
 * Application wide manager for scan requests.
 */
public class ScanManager {
    public final TaggedLogger logManager;
    public final String tag;
    public final AppContext context;
    public static ScanManager instance;

    public ScanManager(@NonNull AppContext context) {
        // Throws NullPointerException before the logger is touched if no context is given.
        context = Objects.requireNonNull(context);

        logManager = TaggedLogger.getInstance();
        tag = logManager.tagFor(this);

        this.context = context;
    }

    public static synchronized ScanManager getInstance(@NonNull AppContext context) {
        //context must be != null only for first time creation
        if (instance == null) {
            // Only the first call uses its context; later calls return the cached manager and
            // ignore their argument.
            instance = new ScanManager(context);
        }

        return instance;
    }

    /**
     * Handles scan request from various callers synchronously.
     * @param request External request
     * @return always null, no time range is produced
     */
    public TimeRange handleRequest(@NonNull ScanRequest request) {
        request.prepare();
        return null;
    }
}
