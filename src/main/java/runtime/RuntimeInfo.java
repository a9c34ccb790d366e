/*
 * The running process as the encoders see it: one shared instance.
 */
package runtime;

public class RuntimeInfo {
    private static RuntimeInfo instance;

    public static synchronized RuntimeInfo getInstance() {
        if (instance == null) {
            instance = new RuntimeInfo();
        }
        return instance;
    }
}
