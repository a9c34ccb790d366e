// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
package bd;

public interface UDPListener {
    void onUDPSocketOpened(UDPSocketConnMoment moment);
    void onUDPSocketClosed(UDPSocketSummary summary, UDPSocketConnMoment moment);
}
