// Stand-in for androidx.appcompat's view.ContextThemeWrapper (AAR, not on the class path): the framework's.
package androidx.appcompat.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
