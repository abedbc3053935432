// Replacement, written for this project, of NiceSpinner from com.github.arcadefire:nice-spinner (served only
// by JitPack): shows the selected entry of a list; a click offers the list and the user's pick is reported.
package org.angmarch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NiceSpinner extends TextView {
    private final List<Object> items = new ArrayList<>();
    private int selectedIndex;
    private OnSpinnerItemSelectedListener listener;

    public NiceSpinner(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        setOnClickListener(v -> {
            CharSequence[] labels = new CharSequence[items.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = String.valueOf(items.get(i));
            }
            new AlertDialog.Builder(getContext()).setSingleChoiceItems(labels, selectedIndex, (dialog, which) -> {
                dialog.dismiss();
                setSelectedIndex(which);
                if (listener != null) {
                    listener.onItemSelected(this, this, which, which);
                }
            }).show();
        });
    }

    public <T> void attachDataSource(List<T> list) {
        items.clear();
        items.addAll(list);
        setSelectedIndex(0);
    }

    /** Shows the entry at position; the listener is not told. */
    public void setSelectedIndex(int position) {
        selectedIndex = position;
        setText(position < items.size() ? String.valueOf(items.get(position)) : "");
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener onSpinnerItemSelectedListener) {
        listener = onSpinnerItemSelectedListener;
    }
}
