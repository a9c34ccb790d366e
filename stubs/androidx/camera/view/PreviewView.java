// Stand-in for androidx.camera's view.PreviewView (AAR, not on the class path): the view that a layout
// holds for the camera preview; this stand-in shows nothing in it.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PreviewView extends FrameLayout {
    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
