// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
package intra;

public class SocketSummary {
    private final String target;

    public SocketSummary(String target) {
        this.target = target;
    }

    public String getTarget() { return target; }
}
