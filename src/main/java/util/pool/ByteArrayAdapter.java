/*
 * Describes byte[] for an array pool: each element takes 1 byte, so a length-n array counts as n
 * bytes.
 */
package util.pool;

public final class ByteArrayAdapter implements ArrayPool<byte[]> {

    @Override
    public int getElementSize() {
        return 1;
    }

    @Override
    public int getArrayLength(byte[] pArray) {
        return pArray.length;
    }

    @Override
    public byte[] newArray(int length) {
        return new byte[length];
    }

    @Override
    public String getName() {
        return "ByteArrayPool";
    }
}
