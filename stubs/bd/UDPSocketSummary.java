// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
package bd;

public class UDPSocketSummary {
}
