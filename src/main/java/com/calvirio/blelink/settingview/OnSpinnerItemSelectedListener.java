/*
 * Callback for a NiceSpinner selection, given the view, position and id.
 */
package com.calvirio.blelink.settingview;

import android.view.View;

import org.angmarch.views.NiceSpinner;

public interface OnSpinnerItemSelectedListener {
    void onItemSelected(NiceSpinner parent, View view, int position, long id);
}
