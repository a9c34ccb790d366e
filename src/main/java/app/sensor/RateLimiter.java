/*
 * Suppresses repeat SMS alerts within a 3000 ms window, using one instance shared by both SMS
 * sensors. checkRateLimit reads the monotonic SystemClock.elapsedRealtime clock and runs a
 * throttled cleanup. It then checks either the first recipient against recentContents or the
 * sender against recentSenders, recording the time when a message is let through.
 */
package app.sensor;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.AppContext;
import errors.ErrorReporter;
import logging.TaggedLogger;
import sms.SmsMessage;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class RateLimiter {

    public static RateLimiter instance;
    /**
     * Maps a sender, truncated to 100 characters by isSenderLimited, to the time its last message
     * was let through.
     */
    public final ConcurrentHashMap<String, Long> recentSenders = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Long> recentContents = new ConcurrentHashMap<>();
    /**
     * Guards cleanup so only one caller prunes at a time; others skip through tryLock rather than
     * wait.
     */
    public final ReentrantLock cleanupLock = new ReentrantLock();
    private static final long RATE_LIMIT_MS = 3000;
    private static final int CLEANUP_THRESHOLD = 10;
    private static final int MAX_KEY_LENGTH = 100;

    /**
     * Written only while cleanupLock is held.
     */
    public long lastCleanupTime = 0;

    public final TaggedLogger environment;
    public final String tag;

    public static synchronized RateLimiter getInstance(@NonNull AppContext context) {
        if (instance == null) instance = new RateLimiter(context);
        return instance;
    }

    @NonNull
    public final ArrayList<String> collectExpired(@NonNull ConcurrentHashMap<String, Long> map, long currentTime) {
        ArrayList<String> toRemove = new ArrayList<>();
        for (var entry : map.entrySet()) {
            if (currentTime - entry.getValue() > RATE_LIMIT_MS) {
                toRemove.add(entry.getKey());
            }
        }
        return toRemove;
    }

    public final String truncateKey(@NonNull String input) {
        if (input.length() > MAX_KEY_LENGTH) {
            return input.substring(0, MAX_KEY_LENGTH);
        }
        return input;
    }

    /**
     * Runs at most once per 3000 ms and prunes a map only when it holds more than 10 entries.
     * Example: at 9000 with lastCleanupTime 5000, 4000 >= 3000, so cleanup runs and
     * lastCleanupTime becomes 9000. A call at 11000 is then only 2000 later and skips.
     */
    public final void cleanupIfDue(long currentTime) {
        if (cleanupLock.tryLock()) {
            try {
                if (currentTime - lastCleanupTime >= RATE_LIMIT_MS) {
                    lastCleanupTime = currentTime;
                    if (recentSenders.size() > CLEANUP_THRESHOLD) removeExpiredSenders(currentTime);
                    if (recentContents.size() > CLEANUP_THRESHOLD) removeExpiredContents(currentTime);
                }
            } catch (Exception ex) {
                ErrorReporter.getInstance().report(ex);
            } finally {
                cleanupLock.unlock();
            }
        }
    }

    public final void removeExpiredSenders(long currentTime) {
        ArrayList<String> toRemove = collectExpired(recentSenders, currentTime);
        for (String sender : toRemove) {
            recentSenders.remove(sender);
        }
    }

    public final void removeExpiredContents(long currentTime) {
        ArrayList<String> toRemove = collectExpired(recentContents, currentTime);
        for (String content : toRemove) {
            recentContents.remove(content);
        }
    }

    /**
     * The context argument is not stored.
     */
    public RateLimiter(@NonNull AppContext context) {
        this.environment = TaggedLogger.getInstance();
        this.tag = environment.tagFor(this);
    }

    public boolean isRateLimited(@NonNull SmsMessage sms) {
        return checkRateLimit(sms.getSender(), sms.getRecipients());
    }

    public final boolean checkRateLimit(@NonNull String sender, @NonNull Set<String> recipients) {
        final long currentTime = SystemClock.elapsedRealtime();
        cleanupIfDue(currentTime);
        // The loop returns on its first pass, so with any recipients the result comes from the
        // first one the set yields, and the sender is not checked at all.
        if (!recipients.isEmpty()) {
            for (final String recipient : recipients) {
                return isContentLimited(recipient, currentTime);
            }
        }
        // An empty sender is always treated as limited.
        if (sender.isEmpty()) {
            return true;
        }
        if (isSenderLimited(sender, currentTime)) {
            return true;
        }
        // Stores the untruncated sender as well as the truncated key written by isSenderLimited;
        // for senders of 100 characters or fewer both are the same entry.
        recentSenders.put(sender, currentTime);
        return false;
    }

    public final boolean isSenderLimited(@NonNull String sender, long currentTime) {
        String key = truncateKey(sender);
        Long lastTimeValue = recentSenders.get(key);
        // The window is inclusive: a repeat exactly 3000 ms later is still limited, and one 3001
        // ms later is not. A limited hit does not refresh the stored time, so the window runs from
        // the last message let through.
        if (lastTimeValue != null && currentTime - lastTimeValue <= RATE_LIMIT_MS) {
            return true;
        }
        recentSenders.put(key, currentTime);
        return false;
    }

    public final boolean isContentLimited(@NonNull String content, long currentTime) {
        // Content keys are used whole, without truncateKey.
        Long lastTimeValue = recentContents.get(content);
        if (lastTimeValue != null && currentTime - lastTimeValue <= RATE_LIMIT_MS) return true;
        recentContents.put(content, currentTime);
        return false;
    }

}
