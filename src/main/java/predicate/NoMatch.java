/*
 * Supplies a predicate that never matches and a factory that always hands back that same shared
 * instance. The unchecked casts to any R work because matches ignores its arguments.
 */
package predicate;

import matching.MatchInput;

public class NoMatch<R> implements MatchPredicate<R> {

  /**
   * Shared across all type arguments; it has no state, so one instance serves every R.
   */
  public static final NoMatch<?> NO_MATCH = new NoMatch<>();
  public static final MatcherFactory<?> NO_MATCH_FACTORY = new NoMatchFactory<>();

  @Override
  public boolean matches(R target, Matcher matcher) {
    return false;
  }

  @SuppressWarnings("unchecked")
  public static <R> MatcherFactory<R> factory() {
    return (MatcherFactory<R>) NO_MATCH_FACTORY;
  }

  public static class NoMatchFactory<R> implements MatcherFactory<R> {

    @SuppressWarnings("unchecked")
    @Override
    public MatchPredicate<R> createMatcher(MatchInput input, boolean performLooserCheck) {
      // Ignores the input and the looser-check flag; every call returns the same never-matching
      // predicate.
      return (MatchPredicate<R>) NO_MATCH;
    }
  }
}
