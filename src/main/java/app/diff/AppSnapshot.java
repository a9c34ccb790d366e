/*
 * Captures one package's activities, activity aliases, alias labels, alias icon target keys and
 * launch status, and compares two such snapshots as set differences. fromApp builds a snapshot
 * from package manager data plus a cached display label. diffTargets and diffLabels pass a pair of
 * sets to diff, which returns a SetDiff holding what appeared and what disappeared. A SetDiff can
 * also treat its entries as hexadecimal numbers and drop added/removed pairs that lie within a
 * given bit distance, so near-identical values are not reported as changes.
 */
package app.diff;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;

import com.lantavia.lambada.cs.CleanState;

import boot.NameEncoder;
import boot.SettingsHolder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.AppContext;
import packages.CacheEntry;
import errors.ErrorReporter;
import logging.TaggedLogger;
import prefs.PrefsStore;
import runtime.RuntimeInfo;

import org.json.JSONArray;

public class AppSnapshot {

    @NonNull
    public final String packageName;
    public final String label;
    @NonNull
    public final Set<String> activityNames;
    @NonNull
    public final Set<String> aliasNames;
    @NonNull
    public final Set<String> targetKeys;
    @NonNull
    public final Set<String> labels;
    public final boolean launchable;

    /**
     * Result of comparing two sets. valid is false when the sets were equal, and both lists are
     * then empty rather than null.
     */
    public static class SetDiff {

        @NonNull
        public final List<String> added;

        @NonNull
        public final List<String> removed;

        public final boolean valid;

        public SetDiff() {
            this(false, null, null);
        }

        public SetDiff(@NonNull List<String> added, @NonNull List<String> removed) {
            this(true, added, removed);
        }

        /**
         * Null lists are replaced with empty mutable lists, so added and removed are never null
         * and removeNear can change them in place.
         */
        public SetDiff(boolean valid, List<String> added, List<String> removed) {

            this.valid = valid;

            if (added == null) {
                added = new ArrayList<>();
            }
            this.added = added;

            if (removed == null) {
                removed = new ArrayList<>();
            }
            this.removed = removed;
        }

        /**
         * Both strings are parsed as hexadecimal, so any other character throws
         * NumberFormatException. The result is the number of differing bits: "ff" and "0f" xor to
         * f0, which gives 4.
         */
        public long hammingDistance(String a, String b) {
            return new BigInteger(a, 16).xor(new BigInteger(b, 16)).bitCount();
        }

        /**
         * Returns -1 when the diff is invalid or either side is empty. Otherwise it returns the
         * smallest bit distance over every removed/added pair, starting from the distance of the
         * first pair.
         */
        public long minDistance() {
            if (!valid || !hasAdded() || !hasRemoved()) {
                return -1;
            }

            long result = hammingDistance(removed.get(0), added.get(0));
            for (int i = 0; i < removed.size(); i++) {
                for (int j = 0; j < added.size(); j++) {
                    result = Math.min(result, hammingDistance(removed.get(i), added.get(j)));
                }
            }
            return result;
        }

        public boolean isValid() {
            return valid;
        }

        /**
         * Drops every removed and added entry that has some partner on the other side within dst
         * bits. For example, removed ["a0"], added ["a1","ff"], dst 1: a0 and a1 differ by 1 bit
         * so both go, while a0 and ff differ by 6, leaving added ["ff"] and removed empty.
         */
        public void removeNear(int dst) {
            if (!valid || !hasAdded() || !hasRemoved()) {
                return;
            }

            // Matches are collected first and removed after both loops, so one entry can pair with
            // several partners and the lists are not changed while they are being iterated.
            Set<String> blacklist = new HashSet<>();
            for (String s : removed) {
                for (String t : added) {
                    if (hammingDistance(s, t) <= dst) {
                        blacklist.add(s);
                        blacklist.add(t);
                    }
                }
            }

            added.removeAll(blacklist);
            removed.removeAll(blacklist);
        }

        public boolean hasAdded() {
            return added.size() > 0;
        }

        public boolean hasRemoved() {
            return removed.size() > 0;
        }

        public JSONArray getAddedJson() {
            return new JSONArray(added);
        }

        public JSONArray getRemovedJson() {
            return new JSONArray(removed);
        }
    }

    @NonNull
    public static AppSnapshot fromApp(@NonNull List<ActivityInfo> appActivities, @NonNull List<ResolveInfo> resolveInfos, @NonNull String packageName,
                               @NonNull AppContext appContext, @NonNull PrefsStore prefsStore) {
        PackageManager pm = appContext.getPackageManager();
        Set<String> activityNames = new HashSet<>();
        Set<String> aliasNames = new HashSet<>();
        Set<String> targetKeys = new HashSet<>();
        Set<String> labels = new HashSet<>();
        Set<Integer> icons = new HashSet<>();

        // Entries with a targetActivity are aliases and feed aliasNames, labels and targetKeys.
        // All other entries go to activityNames.
        for (ActivityInfo activityInfo : appActivities) {
            String name = activityInfo.name;

            // activity aliases
            if (activityInfo.targetActivity != null) {
                aliasNames.add(name);

                // alias labels
                try {
                    // A failure while loading a label is reported and does not stop processing of
                    // this alias or of the remaining activities.
                    CharSequence chars = activityInfo.loadLabel(pm);
                    String label = chars != null ? chars.toString() : null;

                    if (label != null) {
                        labels.add(label);
                    }
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(e);
                }

                try {
                    // The label is added before this check, so an alias that shares an icon with
                    // an earlier alias still contributes its label but no target key. Which alias
                    // keeps the key depends on the order of appActivities.
                    if (icons.contains(activityInfo.icon)) {
                        // ignore the alias if another alias already uses that icon

                        continue;
                    }

                    icons.add(activityInfo.icon);
                    // A null key from the prefs store is left out of targetKeys.
                    String targetName = prefsStore.getIconTargetKey(packageName, activityInfo);
                    if (targetName != null) {
                        targetKeys.add(targetName);
                    }
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(e);
                }
            } else {
                activityNames.add(name);
            }
        }

        boolean launchable = false;
        String displayName = null;

        // The display label comes from the cached entry, not from the package manager, and stays
        // null when no entry exists.
        CleanState state = CleanState.getInstance(AppContext.requireInstance());
        CacheEntry entry = state.getEntry(packageName, false);
        if (entry != null) {
            displayName = entry.label;
        }

        // The app counts as launchable when any resolved activity belongs to this package.
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                launchable = true;
                break;
            }
        }


        return new AppSnapshot(packageName, displayName, launchable, activityNames, aliasNames, targetKeys, labels);
    }

    /**
     * The sets are stored as given, without copying, so later changes to them by the caller show
     * through the public fields.
     */
    public AppSnapshot(@NonNull String packageName, String label, boolean launchable,
                        @NonNull Set<String> activityNames,
                        @NonNull Set<String> aliasNames,
                        @NonNull Set<String> targetKeys,
                        @NonNull Set<String> labels) {
        this.packageName = packageName;
        this.label = label;
        this.launchable = launchable;
        this.activityNames = activityNames;
        this.aliasNames = aliasNames;
        this.labels = labels;
        this.targetKeys = targetKeys;
    }

    @NonNull
    public SetDiff diff(@NonNull Set<String> before, @NonNull Set<String> now, int mask) {
        if (mask != 0) {
            before = encodeNames(before, mask);
            now = encodeNames(now, mask);
        }
        if (before.equals(now)) {
            return new SetDiff();
        }

        // Copies are taken so that removeAll does not alter the caller's sets.
        HashSet<String> set = new HashSet<>(before);
        HashSet<String> subtracted = new HashSet<>(now);

        set.removeAll(now);
        subtracted.removeAll(before);

        return new SetDiff(new ArrayList<>(subtracted), new ArrayList<>(set));
    }

    @NonNull
    public SetDiff diffTargets(@NonNull AppSnapshot other) {
        // Target keys are compared as stored, with no encoding.
        return diff(targetKeys, other.targetKeys, 0);
    }

    @NonNull
    public SetDiff diffLabels(@NonNull AppSnapshot other) {
        // Labels are encoded with mask 318 before comparison. The SetDiff distance methods only
        // work on the result if the encoded strings are hexadecimal.
        return diff(labels, other.labels, 318);
    }

    /**
     * Returns a copy, so callers cannot change the snapshot's set through it. The alias and label
     * getters behave the same way.
     */
    @NonNull
    public Set<String> getActivityNames() {
        return new HashSet<>(activityNames);
    }

    @NonNull
    public Set<String> getAliasNames() {
        return new HashSet<>(aliasNames);
    }

    @NonNull
    public Set<String> getLabels() {
        return new HashSet<>(labels);
    }

    public String getLabel() {
        return label;
    }

    /**
     * Each name is encoded separately with a new encoder. Two names that encode to the same string
     * collapse into one entry.
     */
    public Set<String> encodeNames(@NonNull Set<String> names, int mask) {
        Set<String> raw = new HashSet<>();
        for (String s : names) {
            String result = new NameEncoder(RuntimeInfo.getInstance(), SettingsHolder.getInstance(), s, ErrorReporter.getInstance(), TaggedLogger.getInstance())
                    .setMask(mask)
                    .encode();
            raw.add(result);
        }

        return raw;
    }

    public boolean isLaunchable() {
        return launchable;
    }

    /**
     * A class name matches whether it belongs to a plain activity or to an alias.
     */
    public boolean containsActivity(@NonNull String cls) {
        return activityNames.contains(cls) || aliasNames.contains(cls);
    }
}
