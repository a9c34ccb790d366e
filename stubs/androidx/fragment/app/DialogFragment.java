// Stand-in for androidx.fragment's DialogFragment (AAR, not on the class path): a Fragment that shows
// its view in a Dialog of its theme.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private Dialog dialog;

    public int getTheme() {
        return 0;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(requireContext(), getTheme());
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);
        return dialog;
    }

    /** Attaches to the manager's activity, builds the dialog with the fragment's view and shows it. */
    public void show(FragmentManager manager, String tag) {
        host = manager.host;
        onCreate(null);
        Dialog shown = onCreateDialog(null);
        view = onCreateView(LayoutInflater.from(shown.getContext()), null, null);
        if (view != null) {
            shown.setContentView(view);
            onViewCreated(view, null);
        }
        shown.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
