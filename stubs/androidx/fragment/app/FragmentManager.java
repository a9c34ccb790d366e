// Stand-in for androidx.fragment's FragmentManager (AAR, not on the class path).
package androidx.fragment.app;

public class FragmentManager {
    final FragmentActivity host;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction();
    }
}
