// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
// Route table answered by Bridge.svcRoute.
package backend;

public class Tab {
}
