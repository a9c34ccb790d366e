/*
 * Describes int[] for an array pool: each element takes 4 bytes, so an array of length 256 counts
 * as 1024 bytes.
 */
package util.pool;

public final class IntegerArrayAdapter implements ArrayPool<int[]> {

    @Override
    public int getElementSize() {
        return 4;
    }

    @Override
    public int getArrayLength(int[] pArray) {
        return pArray.length;
    }

    @Override
    public int[] newArray(int length) {
        return new int[length];
    }

    @Override
    public String getName() {
        return "IntegerArrayPool";
    }
}
