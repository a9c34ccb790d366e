/*
 * Takes app events, either directly through handleEvent or through enqueue, which hands them to a
 * background EventProcessor that calls handleEvent for each one. Each event passes a time-window
 * duplicate check, the policy blacklist and then createQueuedEvent, which consults the clean-state
 * cache for the event's package. For init-state and app-install events, createQueuedEvent also
 * compares a reduced JSON against the EventStore and drops events whose content is unchanged.
 * Surviving events are written to the LocalDatabase, after the pending queue is drained first
 * unless the policy skips that event type. recentEvents is state shared across threads and is
 * touched only inside the synchronized isDuplicate.
 */
package app.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.lambada.cs.CleanState;

import control.ControlStageConfig;
import app.AppContext;
import boot.BaseWorkQueue;
import mivorio.EventStore;
import mivorio.LocalDatabase;
import mivorio.StoredEvent;
import reporting.ErrorReporter2;
import logging.TaggedLogger;
import packages.CacheEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filters, deduplicates and stores incoming events through a background queue.
 *
 */
public class EventDispatcher
{
  /**
   * Keys kept from the nested extras object when sanitizeJson reduces an event to the fields used
   * for comparison.
   */
  public static final HashSet<String> eventExtraKeys = new HashSet<>(Arrays.asList(new String[]{
      EventField.INTEGER_ACTION.getExtraName(),
      EventField.INTEGER_STATE.getExtraName(),
      EventField.INTEGER_STATUS.getExtraName(),
      EventField.INTEGER_TYPE.getExtraName(),
      EventField.INTEGER_FLAGS.getExtraName(),
      EventField.STRING_ACTION.getExtraName(),
      EventField.STRING_TYPE.getExtraName()}));

  /**
   * Top-level keys kept by sanitizeJson; keysFor returns this shared set unchanged for every event
   * that is not an app install.
   */
  public static final HashSet<String> installKeys = new HashSet<>(Arrays.asList(new String[]{
      EventField.INTEGER_ID.getExtraName(),
      EventField.STRING_PACKAGE_NAME.getExtraName(),
      EventField.BOOLEAN_SYSTEM_APP.getExtraName(),
      EventField.BOOLEAN_APP_PKN_CONFLICT.getExtraName(),
      EventField.ARRAY_POSSIBLE_PACKAGE_NAMES.getExtraName(),
      EventField.STRING_INSTALL_SOURCE.getExtraName(),
      EventField.LONG_INSTALL_TIME.getExtraName()}));

  /**
   * Pairs an event type with its serialized JSON; createQueuedEvent builds it and insertIntoDb
   * writes only the JSON part.
   */
  public static class QueuedEvent
  {
    public final EventType type;
    public final JSONObject json;

    public QueuedEvent(@NonNull EventType type, @NonNull JSONObject json)
    {
      this.type = type;
      this.json = json;
    }

    @NonNull
    public final EventType getType()
    {
      return type;
    }

    @NonNull
    public final JSONObject getJson()
    {
      return json;
    }
  }

  /**
   * Drained in iteration order, and each element is removed before it is inserted, whenever a
   * non-skipped event reaches the database.
   */
  public final ConcurrentLinkedQueue<QueuedEvent> pending = new ConcurrentLinkedQueue<>();

  public final int                    maxEntries = 500;
  public final long                   dedupeWindowMs = 10000L;
  /**
   * Maps an event hashCode to the timestamp first recorded for it. Insertion order decides which
   * entries the trimming in isDuplicate removes first, and the capacity argument only sizes the
   * map.
   */
  public final LinkedHashMap<Integer, Long> recentEvents = new LinkedHashMap<>(1000);
  public final ErrorReporter2         errorReporter = ErrorReporter2.getInstance();
  public final String                 tag;
  public final AppContext             context;
  public final ControlStageConfig     policy;
  public final LocalDatabase          database;
  public final TaggedLogger           logWriter;
  public final EventStore             store;
  public final CleanState             cleanState;

  /**
   * Work items submitted through enqueue are processed on the queue's worker by calling the outer
   * dispatcher's handleEvent.
   */
  public class EventProcessor extends BaseWorkQueue<AppEvent>
  {
    public EventProcessor(@NonNull AppContext context)
    {
      super(context, "EventProcessor", false, 50000, 120);
    }

    @Override
    public void process(AppContext context, AppEvent event)
    {
      handleEvent(event);
    }
  }

  public final EventProcessor processor;

  public EventDispatcher(@NonNull AppContext context, @NonNull ControlStageConfig policy)
  {
    this(
      context,
      policy,
      TaggedLogger.getInstance(),
      LocalDatabase.getInstance(context),
      EventStore.getInstance(context),
      CleanState.getInstance(context));
  }

  /**
   * logWriter must be assigned before tag, because the tag is derived from it; the processor is
   * created last, after every field it relies on is set.
   */
  public EventDispatcher(
    @NonNull AppContext context,
    @NonNull ControlStageConfig policy,
    @NonNull TaggedLogger logWriter,
    @NonNull LocalDatabase database,
    @NonNull EventStore store,
    @NonNull CleanState cleanState)
  {
    this.logWriter = logWriter;
    this.tag = this.logWriter.tagFor(this);
    this.context = context;
    this.policy = policy;
    this.database = database;
    this.store = store;
    this.cleanState = cleanState;
    this.processor = new EventProcessor(this.context);
  }

  /**
   * A null event is ignored. The cache check runs before the blacklist, so an event that the
   * blacklist later drops is still recorded in recentEvents.
   */
  public final void handleEvent(AppEvent event)
  {
    if (event == null) {
      return;
    }

    // avoid bombarding the database with the same events over and over again
    if (isDuplicate(event)) {
      logWriter.debug(tag, "Event already found in cache. Will drop " + event.getType());
      return;
    }

    if (policy.isBlacklisted(event)) {
      logWriter.debug(tag, "Event not interesting enough. Will drop " + event.getType());
      return;
    }

    QueuedEvent queuedEvent = createQueuedEvent(event);

    if (queuedEvent != null) {
      // flush pending events first, unless the policy skips this event type
      if (!policy.isFgSkipEvent(queuedEvent.getType())) {
        // The queue's iterator is weakly consistent, so events added by other threads during this
        // loop may or may not be flushed in this pass.
        Iterator<QueuedEvent> iterator = pending.iterator();
        while (iterator.hasNext()) {
          QueuedEvent pendingEvent = iterator.next();
          iterator.remove();
          if (pendingEvent != null) {
            insertIntoDb(pendingEvent);
          }
        }
      }

      insertIntoDb(queuedEvent);
    }
  }

  public final void insertIntoDb(QueuedEvent queuedEvent)
  {
    logWriter.debug(tag, String.format("inserting event %s into local db", queuedEvent.getType()));
    database.insert(queuedEvent.getJson());
  }

  /**
   * Returns null both when the key is absent and when its value is an empty string, so callers
   * only see non-empty package names.
   */
  public final String getPackageName(@NonNull JSONObject json)
  {
    String packageNameKey = EventField.STRING_PACKAGE_NAME.getExtraName();

    if (!json.has(packageNameKey)) {
      return null;
    }

    String packageName = json.optString(packageNameKey, null);

    if (packageName == null || packageName.isEmpty()) {
      return null;
    }

    return packageName;
  }

  /**
   * Looks up stored events by the event's numeric type id. Without a package name the first
   * candidate is taken; with one, only a candidate whose package matches exactly is returned.
   */
  public StoredEvent findCandidate(@NonNull AppEvent event, @NonNull JSONObject json)
  {
    ArrayList<StoredEvent> candidates = getCandidates(event);

    if (candidates == null || candidates.isEmpty()) {
      return null;
    }

    String packageName = getPackageName(json);

    if (packageName == null) {
      return candidates.get( 0 );
    }

    return findByPackageName(packageName, candidates);
  }

  /**
   * Entries that are null, have a null payload, or make getString throw (for example when the key
   * is missing) are skipped rather than failing the search.
   */
  @Nullable
  public final StoredEvent findByPackageName(@NonNull String packageName, @NonNull List<StoredEvent> candidates)
  {
    for (StoredEvent ev : candidates) {
      if (ev == null) {
        continue;
      }

      JSONObject evJson = ev.payload;
      if (evJson == null) {
        continue;
      }

      String evPackage;
      try {
        evPackage = evJson.getString(EventField.STRING_PACKAGE_NAME.getExtraName());
      }
      catch (Exception e) {
        continue;
      }

      if (packageName.equals(evPackage)) {
        return ev;
      }
    }

    return null;
  }

  @Nullable
  public final ArrayList<StoredEvent> getCandidates(@NonNull AppEvent event)
  {
    return store.findByEventId(event.getType().getIntId());
  }

  /**
   * Returns null to drop the event. The clean-state lookup is skipped for LMB_FALX_INFECTED_SCAN,
   * so for that type entry stays null and the policy branch below does nothing.
   */
  @Nullable
  public final QueuedEvent createQueuedEvent(@NonNull AppEvent event)
  {
    String packageName = event.getPackageName();

    JSONObject json = event.toJson(context);

    CacheEntry entry = null;
    if (packageName != null) {
      if (!event.getType().equals(EventType.LMB_FALX_INFECTED_SCAN)) {
        entry = cleanState.lookup(packageName, true, !event.isInitState());
      }

      // unless the policy lets the event through, the clean state entry decides whether it is kept
      if (!policy.isWhitelisted(event) && entry != null) {
        // With clean state enabled, an entry must be explicitly allowed to survive. Otherwise only
        // blocked entries are dropped, so an entry that is neither allowed nor blocked passes in
        // that mode alone.
        if (policy.isCleanStateEnabled()) {
          if (!entry.isAllowed()) {
            return null;
          }
        }
        else {
          if (entry.isBlocked()) {
            return null;
          }
        }
      }
    }

    // Only init-state and app-install events go through the comparison against previously stored
    // state.
    if (event.isInitState() || event.getType().equals(EventType.LMB_GLOBAL_APP_INSTALL)) {
      if (isRedundant(event, json)) {
        logWriter.verbose(tag, String.format("dropping event (initial state unchanged since last init): %s", event.getType()));
        return null;
      }
    }

    return new QueuedEvent(event.getType(), json);
  }

  /**
   * Only events for which the policy's isAlwaysAllowed returns false are deduplicated; always-allowed
   * events return false and are never recorded. Example: the same hash seen at t=1000 and again at t=9000
   * gives 8000 <= 10000, so the second is a duplicate. Because the stored time stays 1000, a third
   * copy at t=12000 gives 11000 and is accepted and re-recorded.
   */
  public final synchronized boolean isDuplicate(AppEvent event)
  {
    if (policy.isAlwaysAllowed(event)) {
      return false;
    }

    // drop events identical to one seen within dedupeWindowMs; when the cache grows too big,
    // the oldest entries are removed
    if (recentEvents.size() > maxEntries) {
      // Trimming happens only once the map exceeds 500 entries, and then removes the first
      // maxEntries / 10 = 50 keys, so 501 entries drop to 451.
      Iterator<Integer> iterator = recentEvents.keySet().iterator();

      int i = 0;
      while (iterator.hasNext() && i++ < maxEntries / 10) {
        iterator.next();
        iterator.remove();
      }
    }

    // Two different events with equal hashCode values share one slot, so either can suppress the
    // other inside the window.
    int eventCleanHash = event.hashCode();

    Long lastSeen = recentEvents.get(eventCleanHash);
    if (lastSeen != null && event.getTimestamp() - lastSeen <= dedupeWindowMs) {
      return true;
    }

    recentEvents.put(eventCleanHash, event.getTimestamp());

    return false;
  }

  public boolean matchesStored(@NonNull StoredEvent candidate, @NonNull JSONObject json)
  {
    if (candidate.payload == null) {
      return false;
    }

    return sameContent(json, candidate.payload);
  }

  /**
   * Keys are sorted so the same key set always produces the same insertion order, which the string
   * comparison in sameContent depends on. A key whose get throws is reported and left out.
   */
  @NonNull
  public final LinkedHashMap<String, Object> filterKeys(@NonNull JSONObject json, @NonNull HashSet<String> keys)
  {
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    ArrayList<String> hKeys = new ArrayList<>(keys);
    Collections.sort(hKeys);

    for (String key: hKeys)
    {
      if (json.has(key))
      {
        try
        {
          map.put(key, json.get(key));
        }
        catch (JSONException ex)
        {
          errorReporter.report(ex);
        }
      }
    }

    return map;
  }

  /**
   * The candidate's payload is replaced in place, so the caller's StoredEvent object is changed as
   * well as returned.
   */
  @NonNull
  public StoredEvent sanitizeStored(@NonNull StoredEvent candidate)
  {
    if (candidate.payload != null)
    {
      candidate.payload = sanitizeJson(candidate.payload);
    }

    return candidate;
  }

  /**
   * Keeps the top-level keys chosen by keysFor plus an extras object filtered by eventExtraKeys.
   * If extras is missing or not an object, getJSONObject throws, the error is reported, and the
   * result has no extras key.
   */
  @NonNull
  public JSONObject sanitizeJson(@NonNull JSONObject json)
  {
    JSONObject jsonMap = new JSONObject();

    try
    {
      for (Map.Entry<String, Object> entry : filterKeys(json, keysFor(json)).entrySet())
      {
        jsonMap.put(entry.getKey(), entry.getValue());
      }
    }
    catch (JSONException ex)
    {
      errorReporter.report(ex);
    }

    try
    {
      JSONObject jsonExtras = json.getJSONObject(EventField.JSON_EXTRAS.getExtraName());
      jsonMap.put(EventField.JSON_EXTRAS.getExtraName(), new JSONObject(filterKeys(jsonExtras, eventExtraKeys)));
    }
    catch (JSONException ex)
    {
      errorReporter.report(ex);
    }

    return jsonMap;
  }

  public final void deleteStored(@NonNull StoredEvent candidate)
  {
    store.delete(Collections.singletonList(candidate.id));
  }

  /**
   * An id of -1 is used when the key is absent. For install events the union is built in a copy,
   * so the shared static installKeys is never modified.
   */
  @NonNull
  public final HashSet<String> keysFor(@NonNull JSONObject json)
  {
    if (json.optInt(EventField.INTEGER_ID.getExtraName(), -1) == EventType.LMB_GLOBAL_APP_INSTALL.getIntId())
    {
      HashSet<String> set = new HashSet<>(installKeys);
      set.add(EventField.LONG_UPDATE_TIME.getExtraName());
      return set;
    }

    return installKeys;
  }

  /**
   * Compares serialized forms, so the same data stored with a different key order or number
   * formatting counts as different.
   */
  public final boolean sameContent(@NonNull JSONObject a, @NonNull JSONObject b)
  {
    return a.toString().equals(b.toString());
  }

  /**
   * Returns true when the sanitized content is already in the store, or when the matching stored
   * candidate has identical sanitized content. A failed deep copy returns false, so the event is
   * kept.
   */
  public boolean isRedundant(AppEvent event, JSONObject json)
  {
    JSONObject copy;
    try {
      copy = new JSONObject(json.toString());
    }
    catch (JSONException e) {
      errorReporter.report(e);
      copy = null;
    }

    if (copy == null) {
      return false;
    }

    // keep only the keys relevant for the comparison
    JSONObject sanitized = sanitizeJson(copy);

    boolean isRedundant = false;

    // NB: the store receives only already sanitized jsons
    try
    {
      isRedundant = store.contains(sanitized);
    }
    catch (Exception ex)
    {
      errorReporter.report(ex);
    }

    // An exact hit returns early without touching the store, so nothing is deleted or re-added.
    if (isRedundant)
    {
      return true;
    }

    // look for a stored event of the same type (and the same package, if there is one)
    StoredEvent storedEvent = findCandidate(event, sanitized);

    if (storedEvent != null)
    {
      // we need to sanitize the stored entry as well before comparing
      storedEvent = sanitizeStored(storedEvent);

      isRedundant = matchesStored(storedEvent, sanitized);

      // the old entry is replaced by the sanitized version added below
      deleteStored(storedEvent);
    }

    // Always runs on this path, replacing any deleted candidate, so the next identical init state
    // is caught by the contains check.
    store.add(sanitized);

    return isRedundant;
  }

  /**
   * Submission only; filtering and insertion happen later on the processor's worker through
   * handleEvent.
   */
  public synchronized void enqueue(AppEvent event)
  {
    processor.submit(event);
  }
}
