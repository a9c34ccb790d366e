// Stand-in for androidx.fragment's FragmentManager (AAR, not on the class path).
package androidx.fragment.app;

public class FragmentManager {
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction();
    }
}
