/*
 * Mutable holder of optional RIFF stream properties, with null meaning unknown.
 */
package descriptors;

public class RiffInfoHolder {

    public Long channels;

    public Long dataLength;

    public Long sampleRate;

    public Long byteRate;

    public String codecName;

}
