// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
// Global tunnel settings; they are only kept.
package settings;

public abstract class Settings {
    private static volatile int dnsMode;
    private static volatile int blockMode;
    private static volatile int ptMode;

    public static void setTunMode(int dnsMode, int blockMode, int ptMode) {
        Settings.dnsMode = dnsMode;
        Settings.blockMode = blockMode;
        Settings.ptMode = ptMode;
    }

    public static void setDialerOpts(int strat, int retry, int timeout, boolean keepAlive) {
    }

    public static int getBlockMode() {
        return blockMode;
    }
}
