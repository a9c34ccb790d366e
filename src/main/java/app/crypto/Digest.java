package app.crypto;

/**
 * Message digest contract: feed bytes with update, then doFinal writes the result into out from
 * outOff and returns an int count.
 */
public interface Digest{
	String getAlgorithmName();
	int getDigestSize();

	/**
	 * update the message digest with a block of bytes.
	 * 
	 * @param in
	 *            the byte array containing the data.
	 * @param inOff
	 *            the offset into the byte array where the data starts.
	 */
	void update(
		byte[]	in,
		int		inOff,
		int		len);
	int doFinal(byte[] out, int outOff);

	/**
	 * reset the digest back to it's initial state.
	 */
	void reset();
}
