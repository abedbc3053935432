/*
 * Builds a horizontal settings row in code: a title that takes the spare width, a grey text on the
 * right, and a NiceSpinner only when android:entries is set. Row clicks and spinner selections go
 * to listeners set after construction. The spinner methods need entries in the layout, because
 * mSpinner stays null without them.
 */
package com.calvirio.blelink.settingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvirio.blelink.R;

import org.angmarch.views.NiceSpinner;

import java.util.Arrays;

/**
 * One settings row: a title (app:leftText), a text on the right, and, when the layout gives it
 * android:entries, a NiceSpinner over those entries. A click on the row goes to OnLSettingItemClick.
 */
public class SettingView extends LinearLayout {
    private final TextView tvRight;
    private NiceSpinner mSpinner;
    private OnLSettingItemClick mOnLSettingItemClick;

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Converts 16 dp to pixels for this display, for example 32 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingView);
        TextView tvTitle = new TextView(context);
        tvTitle.setText(a.getString(R.styleable.SettingView_leftText));
        tvTitle.setTextColor(Color.BLACK);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Width 0 with weight 1 gives the title all the space the other children leave, which
        // pushes them to the end of the row.
        addView(tvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        tvRight = new TextView(context);
        tvRight.setTextColor(Color.GRAY);
        // Added with LinearLayout's default params, so it wraps its content.
        addView(tvRight);

        CharSequence[] entries = a.getTextArray(R.styleable.SettingView_android_entries);
        if (entries != null) {
            mSpinner = new NiceSpinner(context);
            // Arrays.asList wraps the entries array without copying it.
            mSpinner.attachDataSource(Arrays.asList(entries));
            addView(mSpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Recycled only after the last attribute read.
        a.recycle();

        setOnClickListener(v -> {
            if (mOnLSettingItemClick != null) {
                // The row has no checked state, so every click passes false.
                mOnLSettingItemClick.click(false);
            }
        });
    }

    public void setRightText(String text) {
        tvRight.setText(text);
    }

    public void setmOnLSettingItemClick(OnLSettingItemClick onLSettingItemClick) {
        mOnLSettingItemClick = onLSettingItemClick;
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        // Adapts the given listener to NiceSpinner's own listener type. This throws
        // NullPointerException when the layout gave no entries.
        mSpinner.setOnSpinnerItemSelectedListener(listener::onItemSelected);
    }

    /**
     * Shows the entry at index without telling the listener.
     */
    public void setSpinnerSelect(int index) {
        mSpinner.setSelectedIndex(index);
    }

    public interface OnLSettingItemClick {
        void click(boolean isChecked);
    }
}
