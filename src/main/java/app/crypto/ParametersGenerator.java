package app.crypto;

import org.bouncycastle.crypto.CipherParameters;

/**
 * Base for key derivation: callers first store the seed, salt and iteration count with
 * setParameters, then generate builds parameters for a key size.
 */
public abstract class ParametersGenerator{
	public byte[]	seed;
	public byte[]	salt;
	public int	iterationCount;
	
	/**
		 * set the seed, iteration count, and salt.
		 * 
		 * @param seed
		 *              seed material to use when generating keys.
		 * @param salt
		 *              salt value to use when generating keys.
		 * @param iterationCount
		 *              number of iterations to use when generating keys.
		 */
	public void setParameters(
		byte[]	seed,
		byte[]	salt,
		int		iterationCount){
		// The arrays are stored by reference, so later changes to the caller's seed or salt arrays
		// show through these fields.
		this.seed = seed;
		this.salt = salt;
		this.iterationCount = iterationCount;
	}
	public abstract CipherParameters generate(
		int	keySize		);
}
