/*
 * Keyword that carries a display label, where equality also requires matching labels.
 */
package accessibility;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import model.Keyword;

public class TextRule extends Keyword {
    public final String label;

    public TextRule(@NonNull final String content, final boolean isRegEx, @NonNull final String label) {
        super(content, isRegEx);
        this.label = label;
    }

    @Nullable
    public static TextRule create(@Nullable final String content, @Nullable final String label, final boolean isRegEx) {
        // A null content yields no rule, and a null label defaults to the content, so
        // create("abc", null, false) gets the label "abc".
        return content == null
                ? null
                : new TextRule(content, isRegEx, label == null ? content : label);
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (!(o instanceof TextRule)) {
            return false;
        }

        final TextRule other = (TextRule) o;
        // The label is compared null-safely even though the constructor declares it non-null; the
        // Keyword fields then decide through super.equals.
        if (label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!label.equals(other.label)) {
            return false;
        }
        return super.equals(o);
    }
}
