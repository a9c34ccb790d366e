/*
 * A predicate that says whether a target matches, given a Matcher.
 */
package predicate;

public interface MatchPredicate<R> {
    boolean matches(R target, Matcher matcher);
}
