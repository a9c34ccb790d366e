package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;

/**
 * Message authentication code contract: init with key parameters, update with data, then doFinal
 * writes the code into out at outOff.
 */
public interface Mac
{
    int doFinal(byte[] out, int outOff)
        throws DataLengthException, IllegalStateException;
    int getMacSize();
    void init(CipherParameters params)
        throws IllegalArgumentException;
    void update(byte[] in, int inOff, int len)
        throws DataLengthException, IllegalStateException;
}
