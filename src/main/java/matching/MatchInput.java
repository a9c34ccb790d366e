/*
 * The input a MatcherFactory builds a MatchPredicate from; callers read nothing of it.
 */
package matching;

public interface MatchInput {
}
