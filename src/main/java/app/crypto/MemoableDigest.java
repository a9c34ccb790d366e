package app.crypto;

import org.bouncycastle.util.Memoable;

/**
 * A digest that adds the Memoable contract from util to ExtendedDigest.
 */
public interface MemoableDigest extends ExtendedDigest, Memoable{}
