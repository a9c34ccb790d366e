/*
 * Frames the scanner's cloud items: one kind byte ('q' query, 'r' report) before the payload.
 */
package cloud;

public class CloudEncoder {

    private static byte[] frame(byte kind, byte[] payload) {
        byte[] item = new byte[payload.length + 1];
        item[0] = kind;
        System.arraycopy(payload, 0, item, 1, payload.length);
        return item;
    }

    public static byte[] encodeQuery(byte[] payload) {
        return frame((byte) 'q', payload);
    }

    public static byte[] encodeReport(byte[] payload) {
        return frame((byte) 'r', payload);
    }
}
