// Stand-in for androidx.viewbinding's ViewBinding (AAR, not on the class path).
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
