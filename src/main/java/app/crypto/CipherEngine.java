/*
 * Contract for a block cipher: call init once with direction and key parameters, then call
 * processBlock for each block of getBlockSize bytes, reading from inOff and writing at outOff.
 */
package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;

public interface CipherEngine {
	/**
	 * forEncryption chooses encrypting when true and decrypting when false; unsuitable parameters
	 * are reported with IllegalArgumentException.
	 */
	void init(boolean forEncryption, CipherParameters params)
		throws IllegalArgumentException;

	/**
	 * return the block size for this cipher (in bytes).
	 * @return the block size for this cipher in bytes.
	 */
	int getBlockSize();

	/**
	 * process a single block using the basic cipher algorithm.
	 * 
	 * @param in
	 *            the array containing the input data.
	 * @param inOff
	 *            offset into the in array the data starts at.
	 * @param output
	 *            the array the output data will be copied into.
	 * @param outOff
	 *            the offset into the output byte array the output will start
	 *            at.
	 * @exception DataLengthException
	 *                if the block cannot be processed.
	 * @return the number of bytes processed and produced.
	 */
	int processBlock(byte[] in, int inOff, byte[] output, int outOff)
		throws DataLengthException, IllegalStateException;
}
