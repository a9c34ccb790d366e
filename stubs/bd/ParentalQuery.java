// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
// The cloud's answer for one domain, as "name:0x<hex>" fields (categories as "0x<hex>").
package bd;

public class ParentalQuery {
    public byte[] domain = new byte[0];
    public byte[] decisionMaker;
    public long decisionMakerLen;
    public byte[] blockedReason;
    public long blockedReasonLen;
    public byte[] status;
    public long statusLen;
    public byte[] categories;
    public long categoriesLen;
}
