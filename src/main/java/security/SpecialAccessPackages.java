/*
 * The word lists of the notification checks, read from the resources: the words that ask for
 * credentials, and the starts of a browser's download-complete text.
 */
package security;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.AppContext;
import boot.StringPatterns;
import resources.StringResources;

public class SpecialAccessPackages {
    private static SpecialAccessPackages instance;

    private final List<String> credentialKeywords;
    private final List<String> downloadCompletePrefixes;

    public SpecialAccessPackages(@NonNull AppContext context) {
        credentialKeywords = StringPatterns.getStringList(StringResources.appAnomalyCredentialKeywords);
        downloadCompletePrefixes = StringPatterns.getStringList(StringResources.appAnomalyDownloadCompletePrefixes);
    }

    public static synchronized SpecialAccessPackages getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new SpecialAccessPackages(context);
        }
        return instance;
    }

    /** The credential words among the given words. */
    @NonNull
    public List<String> getMatchingPackagesFrom(@NonNull Set<String> words) {
        List<String> hits = new ArrayList<>();
        for (String keyword : credentialKeywords) {
            if (words.contains(keyword)) {
                hits.add(keyword);
            }
        }
        return hits;
    }

    @NonNull
    public List<String> getSystemPackages() {
        return downloadCompletePrefixes;
    }
}
