package app.crypto;

/**
 * A Digest that also reports the length of its internal buffer in bytes.
 */
public interface ExtendedDigest extends Digest{
	/**
	 * return the size, in bytes, of the internal buffer used by this digest.
	 * @return the size, in bytes, of the internal buffer used by this digest.
	 */
	int getByteLength();
}
