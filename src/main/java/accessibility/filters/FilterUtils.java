package accessibility.filters;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

public final class FilterUtils {
    private FilterUtils() {
    }

    @NonNull
    public static Set<String> toSet(@NonNull String value) {
        final Set<String> set = new HashSet<>();
        set.add(value);
        return set;
    }
}
