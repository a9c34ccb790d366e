/*
 * The matcher a MatchPredicate is asked with; callers read nothing of it.
 */
package predicate;

public interface Matcher {
}
