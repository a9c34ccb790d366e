/*
 * Builds a MatchPredicate from a MatchInput, with a flag for a looser check.
 */
package predicate;

import matching.MatchInput;

public interface MatcherFactory<R> {

  MatchPredicate<R> createMatcher(MatchInput matchInput, boolean performLooserCheck);
}
