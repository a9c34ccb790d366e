// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
// A string handed across the Go bridge.
package backend;

public class Gostr {
    public final String s;

    Gostr(String s) {
        this.s = s;
    }

    public String getS() {
        return s;
    }

    @Override
    public String toString() {
        return s;
    }
}
