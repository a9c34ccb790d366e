// Stand-in for androidx.fragment's FragmentTransaction (AAR, not on the class path): its operations run
// on the main looper after commit(), as in FragmentManager.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final List<Runnable> ops = new ArrayList<>();

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(fragment::performRemove);
        return this;
    }

    public int commit() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable op : ops) {
                op.run();
            }
        });
        return -1;
    }
}
