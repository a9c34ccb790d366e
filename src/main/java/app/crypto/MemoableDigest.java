package app.crypto;

import util.Memoable;

/**
 * A digest that adds the Memoable contract from util to ExtendedDigest.
 */
public interface MemoableDigest extends ExtendedDigest, Memoable{}
