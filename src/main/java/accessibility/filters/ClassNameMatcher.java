/*
 * Keeps only nodes of the given class: every node whose class name differs (or is missing) is
 * filtered out.
 */
package accessibility.filters;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.Objects;

public class ClassNameMatcher extends NodeMatcher {
    @NonNull
    public final String className;

    public ClassNameMatcher(@NonNull String className) {
        Objects.requireNonNull(className);
        this.className = className;
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info) {
        final CharSequence name = info.getClassName();
        return name == null || !className.equals(name.toString());
    }
}
