/*
 * Keeps accessibility nodes whose class name is not in a fixed set of names. The names arrive as
 * varargs and are copied into a HashSet, so duplicates collapse. A node with no class name always
 * matches.
 */
package accessibility.filters;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;

// filter out node objets with class name specified.

public class ClassNameExcludeFilter extends NodeMatcher {

    @NonNull
    public final HashSet<String> excludedClassNames;

    public ClassNameExcludeFilter(@NonNull String... excludedClassNames) {
        Objects.requireNonNull(excludedClassNames);
        this.excludedClassNames = new HashSet<>(Arrays.asList(excludedClassNames));
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info) {
        final CharSequence className = info.getClassName();
        if (className == null) {
            return true;
        }
        // The comparison is exact and case-sensitive, against the String form of the class name.
        return !excludedClassNames.contains(className.toString());
    }
}
