// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
package bd;

public interface ResponseListener {
    void onResponse(byte[] request, ParentalQuery response, String domain, boolean isIpV6) throws java.net.UnknownHostException;
}
