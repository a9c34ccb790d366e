/*
 * Hears of each result CacheManager2 stores for a package (every status but -1).
 */
package app.cache;

import androidx.annotation.NonNull;

public interface CacheListener {
    void onEntryChanged(@NonNull String packageName);
}
