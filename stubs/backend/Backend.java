// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
package backend;

public abstract class Backend {
    public static Gostr strOf(String s) {
        return new Gostr(s == null ? "" : s);
    }
}
