// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
package bd;

public interface TCPListener {
    void onTCPSocketOpened(TCPSocketConnMoment moment);
    void onTCPSocketClosed(TCPSocketSummary summary, TCPSocketConnMoment moment);
}
