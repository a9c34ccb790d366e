/*
 * Keeps an in-memory map of per-package cache entries, backed by a SQLite table through CacheDao,
 * and fills it by checking packages against a cloud service on a thread pool. getEntry reads the
 * map and, when an entry is missing or needs a recheck, scheduleCheck queues checkPackage.
 * checkPackage first tries to resolve the package locally, then parses the APK and queries the
 * cloud, and ends in putEntry. Every write updates the database row and the map together under one
 * shared write lock, while per-package locks keep two checks of the same package from overlapping.
 * Listeners hear of every stored result except status -1.
 */
package app.cache;

import androidx.annotation.NonNull;

import cloud.CloudClient;

import app.AppContext;

import app.lambada.core.LambadaManager;

import app.report.payload.PrescanPayload;

import cloudconfig.ClientConfig;
import cloudconfig.CloudConstants;

import com.lantavia.antimalware.falx.FalxApkInfo;
import com.lantavia.lambada.scanner.FalxParseNullResultException;
import com.lantavia.lambada.shared.velroro.InternetConnectionException;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import reporting.ErrorReporter2;

import logging.TaggedLogger;

import prefs.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

import time.SyncedTimestamp;

import packages.CacheEntry;
import packages.PackageId;
import packages.PackageRecord;
import packages.PackageRegistry;

public class CacheManager2 {

    /**
     * Caps parallelism at the processor count but never above 8; the executor then runs twice this
     * many threads, so 4 cores give 8 threads and 16 cores give 16.
     */
    public static final int MAX_THREADS = Math.min(Runtime.getRuntime().availableProcessors(), 8);

    /**
     * Lazily built singleton, assigned only inside the synchronized getInstance.
     */
    public static CacheManager2 instance = null;

    /**
     * The copy-on-write set lets putEntry iterate listeners while others add or remove them, and
     * adding the same listener twice keeps only one copy.
     */
    public static final CopyOnWriteArraySet<CacheListener> listeners = new CopyOnWriteArraySet<>();
    public static void addListener(CacheListener l) { listeners.add(l); }
    public static void removeListener(CacheListener l) { listeners.remove(l); }

    /**
     * Builds the singleton on the first call and starts an asynchronous reload, so the map may
     * still be empty right after that call returns; later calls ignore the context they pass.
     */
    @NonNull
    public static synchronized CacheManager2 getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new CacheManager2(
                    TaggedLogger.getInstance(),
                    ErrorReporter2.getInstance(),
                    context,
                    PackageRegistry.getInstance(context),
                    CloudClient.create(context, ClientConfig.getDefault().getServerUrl(), ClientConfig.getDefault()),
                    PrefsStore.getInstance(),
                    new CacheDao(context),
                    createExecutor());
            instance.reloadAsync();
        }
        return instance;
    }

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so the pool never grows past
     * MAX_THREADS * 2 and extra tasks wait in the queue; core threads time out after 30 idle
     * seconds, so an idle pool holds no threads.
     */
    @NonNull
    public static ThreadPoolExecutor createExecutor() {
        ThreadPoolExecutor out;

        out = new ThreadPoolExecutor(
                MAX_THREADS * 2,
                MAX_THREADS * 2,
                30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        out.allowCoreThreadTimeOut(true);

        return out;
    }

    public final ErrorReporter2 errorReporter;
    public final TaggedLogger logger;
    public final String clientId;
    public final AppContext context;
    public final PackageRegistry store;
    public final CloudClient cloudClient;
    /**
     * Despite its name, this is the PrefsStore that parseApkInfo uses to parse APKs and that each
     * PrescanPayload receives.
     */
    public final PrefsStore scanner;
    public final CacheDao cacheDao;
    public final ThreadPoolExecutor executor;

    public CacheManager2(@NonNull TaggedLogger logger,
                  @NonNull ErrorReporter2 errorReporter,
                  @NonNull AppContext context,
                  @NonNull PackageRegistry store,
                  @NonNull CloudClient cloudClient,
                  @NonNull PrefsStore scanner,
                  @NonNull CacheDao cacheDao,
                  @NonNull ThreadPoolExecutor executor)
    {
        this.errorReporter = errorReporter;
        this.logger = logger;
        // Tag passed to the logger when this instance logs errors.
        this.clientId = logger.tagFor(this);
        this.context = context;
        this.store = store;
        this.cloudClient = cloudClient;
        this.scanner = scanner;
        this.cacheDao = cacheDao;
        this.executor = executor;
    }

    /**
     * Mirrors the database rows, keyed by package name; keyLocks holds one lock per package name,
     * created on demand by getKeyLock.
     */
    public final ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ReentrantLock> keyLocks = new ConcurrentHashMap<>();
    /**
     * Static, so every instance shares it; writers hold it while saving a row and updating the
     * map, and readEntry takes the read side.
     */
    public final static ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Get a cache entry for a package.
     */
    public CacheEntry getEntry(@NonNull String pkn, boolean scheduleIfMissing)
    {
        CacheEntry entry = readEntry(pkn);

        // A check is scheduled when the entry is missing and the caller asked for one, or when an
        // existing entry needs a recheck whatever the flag says; force is true only in the second
        // case. The current entry, possibly stale or null, is returned at once without waiting for
        // the check.
        if (
                (entry == null && scheduleIfMissing) ||
                (entry != null && entry.needsRecheck())
        ) {
            scheduleCheck(pkn, entry != null && entry.needsRecheck());
        }

        return entry;
    }

    // Thread-safe cache entry read
    public final CacheEntry readEntry(String pkn)
    {
        CacheEntry entry;
        // The read lock makes the lookup wait while a writer is between saving a row and updating
        // the map.
        rwLock.readLock().lock();
        try {
            entry = entries.get(pkn);
        }
        finally {
            rwLock.readLock().unlock();
        }
        return entry;
    }

    /**
     * Save a cache entry for a package.
     * @param pkn Package name.
     * @param md5 APK md5.
     * @param dexMd5 Dex md5.
     * @param certs Certificate hashes.
     * @param status Status for this entry: -1 for no result, -2 for errors, otherwise the cloud's code.
     *               Listeners are notified for every status except -1.
     * @param ttl Cache time for this result, in seconds.
     */
    public void putEntry(@NonNull String pkn,
                         String md5,
                         String dexMd5,
                         String[] certs,
                         int status,
                         long ttl)
    {
        CacheEntry entry;
        // Stored with the row as its timestamp in seconds, alongside ttl.
        long now = (new SyncedTimestamp()).getSeconds();

        // The database save and the map update happen under the write lock, so readEntry never
        // sees one without the other.
        rwLock.writeLock().lock();
        try {
            entry = cacheDao.save(pkn, md5, dexMd5, certs, status, now, ttl);
            entries.put(pkn, entry);
        } finally {
            rwLock.writeLock().unlock();
        }
        // Listeners run on the caller's thread after the lock is released, so a listener can call
        // readEntry without blocking.
        if (status != -1) {
            for (CacheListener l : listeners) l.onEntryChanged(pkn);
        }
    }

    /**
     * Get the actual number of flagged entries in the local cache.
     * <b>Be careful! Each call will cause O(n) iterations!</b>
     */
    public final int countFlagged() {
        // Iterates the map without taking rwLock; entries changed during the walk may be counted
        // either way.
        int out = 0;
        for (CacheEntry entry : entries.values()) {
            if (entry.isFlagged()) {
                ++out;
            }
        }
        return out;
    }

    /**
     * Number of flagged entries in the local cache.
     */
    public int getFlaggedCount() {
        return countFlagged();
    }

    @NonNull
    public final ReentrantLock getKeyLock(@NonNull String pkn) {
        // putIfAbsent makes concurrent callers for one package agree on a single lock: a caller
        // that loses the race drops its new lock and gets the stored one. Only clearAll removes
        // entries from keyLocks.
        ReentrantLock out = new ReentrantLock();
        ReentrantLock was = keyLocks.putIfAbsent(pkn, out);
        return (was == null) ? out : was;
    }

    /**
     * Get a package's cache entry and store it again with status -1, keeping its other values.
     * @param pkn the package name.
     * @return the updated cache entry, or null on package not cached.
     */
    public CacheEntry getRefreshed(String pkn) {
        // A null name or an uncached package returns null without touching the database.
        if (pkn == null) return null;

        rwLock.writeLock().lock();
        try {
            CacheEntry entry = readEntry(pkn);
            if (entry == null) return null;

            entry = refreshEntry(entry);

            return entry;
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    public final CacheEntry refreshEntry(CacheEntry oldEntry)
    {
        CacheEntry newEntry;

        rwLock.writeLock().lock();
        try {
            // Keeps the timestamp and ttl but sets status -1; unlike putEntry, this path never
            // notifies listeners.
            newEntry = cacheDao.save(
                    oldEntry.packageName,
                    oldEntry.md5,
                    oldEntry.dexMd5,
                    oldEntry.certs,
                    -1,
                    oldEntry.timestamp,
                    oldEntry.ttl);
            entries.put(oldEntry.packageName, newEntry);
        } finally {
            rwLock.writeLock().unlock();
        }
        return newEntry;
    }

    /**
     * Runs refreshAll on a new, unpooled thread and returns at once.
     */
    public void refreshAllAsync() {
        (new Thread() {
            @Override
            public void run() {
                refreshAll();
            }
        }).start();
    }

    public void refreshAll() {
        // Walks the live key set, so keys added during the walk may or may not be visited; each
        // entry is re-read, a key removed meanwhile yields null and is skipped, and only invalid
        // entries are reset to -1.
        for (String key : entries.keySet()) {
            rwLock.writeLock().lock();
            try {
                CacheEntry entry = readEntry(key);
                if (entry != null && !entry.isValid()) {
                    refreshEntry(entry);
                }
            } finally {
                rwLock.writeLock().unlock();
            }
        }
    }

    public boolean isCloudEnabled() {
        return LambadaManager.isEnabled(context);
    }

    public void storeEmptyResult(@NonNull PackageId pid) {
        // Status 0 with ttl 0 and no hashes; since 0 is not -1, listeners are notified.
        putEntry(pid.toString(), null, null, null, 0, 0);
    }

    /**
     * getInstance relies on this so that building the singleton does not wait for the database
     * read.
     */
    public void reloadAsync() {
        (new Thread() {
            @Override
            public void run() {
                reload();
            }
        }).start();
    }

    /**
     * Load the stored rows into memory. Synchronous. You should not call this on your UI thread.
     */
    public void reload()
    {
        CacheEntry entry;

        rwLock.writeLock().lock();
        try {
            // Takes rows from the front of the list until it is empty; getAll has already deleted
            // and left out rows for untracked packages.
            for (ArrayList<CacheEntry> resultList = cacheDao.getAll(); !resultList.isEmpty(); ) {
                entry = resultList.remove(0);
                // Flagged entries are written back with the current time as their timestamp,
                // keeping status and ttl, so their lifetime restarts at every reload.
                if (entry.isFlagged()) {
                    long now = (new SyncedTimestamp()).getSeconds();
                    entry = cacheDao.save(
                            entry.packageName,
                            entry.md5,
                            entry.dexMd5,
                            entry.certs,
                            entry.status,
                            now,
                            entry.ttl);
                }
                // A stored row overwrites any entry already in the map for the same package.
                entries.put(entry.packageName, entry);
            }
        }
        finally {
            rwLock.writeLock().unlock();
        }
    }

    public void removeEntry(@NonNull String pkn)
    {
        rwLock.writeLock().lock();
        try {
            // The row and the map entry are removed together under the write lock; the package's
            // lock stays in keyLocks.
            cacheDao.deleteByPackage(pkn);
            entries.remove(pkn);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Start queueing a package for a cache check.
     */
    public void scheduleCheck(@NonNull final String pkn, final boolean force)
    {
        // An empty name is reported and dropped rather than queued.
        if (pkn.isEmpty()) {
            errorReporter.report(new IllegalArgumentException("empty pkn"));
            return;
        }
        // The call returns before the check starts; results arrive only through putEntry and the
        // listeners.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                checkPackage(pkn, force);
            }
        });
    }

    /**
     * Check a package and cache its status.
     *
     * Cases:
     * Not cached: scan and save results.
     * Cached:
     *      - invalid + force: scan and save results.
     *      - valid, or no force: do nothing.
     */
    public void checkPackage(@NonNull String pkn, boolean force)
    {
        // The per-package lock serializes checks of one package, so a second queued check sees the
        // first one's saved entry and does nothing unless forced on an invalid entry.
        ReentrantLock lock = getKeyLock(pkn);
        lock.lock();
        try {
            FalxApkInfo info;

            CacheEntry entry = readEntry(pkn);

            if (
                    (entry == null) ||                  // package wasn't checked yet
                    (!entry.isValid() && force)         // invalid entry but requested force
            ) {
                // True means no cloud query is needed: the package is ineligible, or it was
                // recorded as an empty result.
                if (resolveLocally(new PackageId(pkn))) {
                    return;
                }

                // Null means no APK path was known or another parse error was already reported;
                // nothing is stored, so a later getEntry can schedule the package again.
                if (null == (info = parseApkInfo(pkn))) {
                    return;
                }

                queryCloud(new PrescanPayload(pkn, info, scanner), pkn, info);
            }
        }
        catch (FalxParseNullResultException fpnrex) {
            // A null parse result is cached as error status -2 for 3600 seconds, under the package
            // name and md5 carried by the exception.
            fpnrex.reportIfGotMd5(errorReporter);
            putEntry(fpnrex.getApkPackageName(),
                     fpnrex.getApkMd5(),
                     null,
                     null,
                     -2,
                     3600);
        }
        catch (JSONException e) {
            // A malformed response, such as one missing "code", is reported and nothing is stored.
            errorReporter.report(e);
        }
        finally {
            // Releases the lock on every path, including the early returns.
            lock.unlock();
        }
    }

    public final void queryCloud(@NonNull PrescanPayload payload,
                            @NonNull String pkn,
                            @NonNull FalxApkInfo info)
            throws JSONException
    {
        JSONObject json;
        try {
            // A connection failure caches status -1 for 21600 seconds, which putEntry does not
            // announce to listeners.
            json = cloudClient.query(CloudConstants.PACKAGE_QUERY, payload);
        }
        catch (InternetConnectionException e) {
            putEntry(pkn,
                     info.c,
                     info.e,
                     info.d,
                     -1,
                     21600);    // 6 hours
            return;
        }

        long ttl;       // time to live of the entry, expressed in seconds
        int status;     // result cached - can be -1 (no result), -2 (error), or server-side status.
        if (json == null) {
            logger.error(clientId, "Failed to decode cloud json response");
            status = -1;
            ttl = 21600;  // 6 hours
        } else {
            // Throws JSONException when "code" is absent, which checkPackage reports.
            status = json.getInt("code");
            // For example, {"code": 3} with no "ttl", for a package the settings do not mark, is
            // stored as status -2 with ttl 21600.
            if (json.has("ttl")) {
                // 'ttl' is returned
                ttl = json.getInt("ttl");   // -> save it
            } else if (context.getSettings().hasNoTtl(pkn)) {
                // no 'ttl' from the cloud -> save with ttl 0
                ttl = 0;
            } else {
                // no 'ttl' from the cloud -> mark as error
                status = -2;
                ttl = 21600;  // 6 hours
            }
        }

        putEntry(pkn, info.c, info.e, info.d, status, ttl);
    }

    public final boolean resolveLocally(@NonNull PackageId id)
    {
        // The registry is loaded on every call, before any lookup.
        store.load();

        // With the cloud enabled, a package the registry deems ineligible is skipped without
        // storing anything.
        if (isCloudEnabled() && !store.isEligible(id)) {
            return true;
        }

        PackageRecord record = store.getRecord(id);

        // A record marked as an empty result is cached as status 0 with ttl 0 through
        // storeEmptyResult.
        if (record != null && record.isEmptyResult()) {
            storeEmptyResult(id);
            return true;
        }
        return false;
    }

    public final FalxApkInfo parseApkInfo(@NonNull String pkn) throws FalxParseNullResultException
    {
        // An unknown APK path yields null without any report.
        String path = context.getSettings().getApkPath(pkn);
        if (path == null) {
            return null;
        }

        try {
            return scanner.parse(path, pkn);

        } catch (Exception e) {
            // Only FalxParseNullResultException propagates, so checkPackage can store status -2;
            // any other exception is reported and yields null.
            if (e instanceof FalxParseNullResultException)
                throw (FalxParseNullResultException) e;

            errorReporter.report(e);
            return null;
        }
    }

    public void clearAll()
    {
        // The table and the map are emptied under the write lock; keyLocks is cleared after the
        // lock is released.
        rwLock.writeLock().lock();
        try {
            cacheDao.deleteAll();
            entries.clear();
        } finally {
            rwLock.writeLock().unlock();
        }

        keyLocks.clear();
    }
}
