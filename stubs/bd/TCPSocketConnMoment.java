// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
package bd;

public class TCPSocketConnMoment {
    private final String remoteAddr;
    private final long moment;

    public TCPSocketConnMoment(String remoteAddr, long moment) {
        this.remoteAddr = remoteAddr;
        this.moment = moment;
    }

    public String getRemoteAddr() { return remoteAddr; }
    public long getMoment() { return moment; }
}
