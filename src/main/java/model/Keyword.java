/*
 * Pairs a non-null word with a mutable enabled flag, and both take part in equality and hashing,
 * so the same word with different flags gives two unequal keywords.
 */
package model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public class Keyword {
    public final String word;
    public boolean enabled;

    public Keyword(@NonNull final String pWord, final boolean pEnabled) {
        // The constructor throws on a null word, while create returns null for one instead.
        word = Objects.requireNonNull(pWord);
        enabled = pEnabled;
    }

    @Nullable
    public static Keyword create(final String pWord, final boolean pEnabled) {
        if (pWord != null) {
            return new Keyword(pWord, pEnabled);
        }

        return null;
    }

    @NonNull
    public String getWord() {
        return word;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * enabled feeds hashCode, so toggling it while the keyword is held in a hashed set or used as
     * a map key changes where it would be looked up.
     */
    public void setEnabled(final boolean pEnabled) {
        enabled = pEnabled;
    }

    @Override
    public boolean equals(final Object pO) {
        if (this == pO) return true;
        if (pO == null || getClass() != pO.getClass()) return false;
        final var keyword = (Keyword) pO;
        return getWord().contentEquals(keyword.getWord()) && isEnabled() == keyword.isEnabled();
    }

    @Override
    public int hashCode() {
        return Objects.hash(word, enabled);
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString();
    }
}
