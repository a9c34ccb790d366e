/*
 * The shared set of keywords the text analysis counts in a message (TextAnalyzer's "ic"). Empty
 * until keywords are added.
 */
package keywords;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import model.Keyword;

public class KeywordStore {
    private static KeywordStore instance;
    public final Set<Keyword> keywords = new CopyOnWriteArraySet<>();

    public static synchronized KeywordStore getInstance() {
        if (instance == null) {
            instance = new KeywordStore();
        }
        return instance;
    }

    @NonNull
    public Set<Keyword> getKeywords() {
        return keywords;
    }
}
