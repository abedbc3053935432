// Replacement, written for this project, of OnSpinnerItemSelectedListener from
// com.github.arcadefire:nice-spinner (served only by JitPack).
package org.angmarch.views;

import android.view.View;

public interface OnSpinnerItemSelectedListener {
    void onItemSelected(NiceSpinner parent, View view, int position, long id);
}
