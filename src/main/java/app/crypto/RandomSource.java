package app.crypto;

import java.security.SecureRandom;

/**
 * Gives code that needs random values a SecureRandom through get.
 */
public interface RandomSource{
	/**
	 * Get a reference to the shared SecureRandom instance.
	 * @return	 shared SecureRandom instance.
	 */
	SecureRandom get();
}
