/*
 * Builds a clickable icon-and-text button entirely in the constructor from XML attributes. The
 * itb_icon_position value picks one of four layouts to inflate, and each layout must hold an
 * ImageView with id icon and a TextView with id button_text. The same value later decides which
 * side of the text gets the icon margin. The background is a StateListDrawable of three rounded
 * GradientDrawables made by shape, all sharing one radius. Every attribute falls back to a library
 * resource, and the TypedArray is recycled only after the last read.
 */
package com.brameno.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A button with an icon and a text, the icon left of, above, right of or below the text (itb_icon_position).
 * Colours, radius, padding, icon size and text come from the itb_* attributes, else from the defaults in
 * this library's resources. The attributes are read through the app's styleable: aapt gives them other ids
 * than this library's R lists.
 */
public class ImageTextButton extends FrameLayout {
    /**
     * Indexed by itb_icon_position: 0 left, 1 top, 2 right, 3 bottom. Any other value throws
     * ArrayIndexOutOfBoundsException at inflation.
     */
    private static final int[] LAYOUTS = {R.layout.layout_image_text_button_left, R.layout.layout_image_text_button_top,
            R.layout.layout_image_text_button_right, R.layout.layout_image_text_button_bottom};

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, com.calvirio.blelink.R.styleable.ImageTextButton);
        int position = a.getInt(R.styleable.ImageTextButton_itb_icon_position, 0);
        // Inflated with attachToRoot true, so the layout's views become children of this
        // FrameLayout and the findViewById calls below find them.
        LayoutInflater.from(context).inflate(LAYOUTS[position], this, true);

        float radius = a.getDimension(R.styleable.ImageTextButton_itb_radius, res.getDimension(R.dimen.default_radius));
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so order matters: a disabled
        // button keeps the disabled colour even while pressed, and the empty state set, which
        // matches everything, must come last.
        background.addState(new int[]{-android.R.attr.state_enabled},
                shape(a.getColor(R.styleable.ImageTextButton_itb_bg_disabled, res.getColor(R.color.default_bg_disabled)), radius));
        background.addState(new int[]{android.R.attr.state_pressed},
                shape(a.getColor(R.styleable.ImageTextButton_itb_bg_pressed, res.getColor(R.color.default_bg_pressed)), radius));
        background.addState(new int[0],
                shape(a.getColor(R.styleable.ImageTextButton_itb_bg, res.getColor(R.color.default_bg)), radius));
        setBackground(background);
        // One value for all four sides; this padding sits between the background edge and the
        // inflated layout.
        int padding = a.getDimensionPixelSize(R.styleable.ImageTextButton_itb_padding, res.getDimensionPixelSize(R.dimen.default_padding));
        setPadding(padding, padding, padding, padding);
        setMinimumHeight(res.getDimensionPixelSize(R.dimen.default_height));

        ImageView icon = findViewById(R.id.icon);
        Drawable drawable = a.getDrawable(R.styleable.ImageTextButton_itb_icon);
        icon.setImageDrawable(drawable != null ? drawable : res.getDrawable(R.drawable.ic_vertical_align_bottom_white_48dp));
        // -1 marks "not set". A size of 0 or less also falls back, to the separate default width
        // and height.
        int iconSize = a.getDimensionPixelSize(R.styleable.ImageTextButton_itb_icon_size, -1);
        ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
        iconParams.width = iconSize > 0 ? iconSize : res.getDimensionPixelSize(R.dimen.default_icon_width);
        iconParams.height = iconSize > 0 ? iconSize : res.getDimensionPixelSize(R.dimen.default_icon_height);

        TextView text = findViewById(R.id.button_text);
        text.setText(a.getString(R.styleable.ImageTextButton_itb_text));
        text.setTextColor(a.getColor(R.styleable.ImageTextButton_itb_text_color, res.getColor(R.color.default_text_color)));
        // getDimension already returns pixels, so the size is set in px; passing it as sp would
        // scale it a second time.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                a.getDimension(R.styleable.ImageTextButton_itb_text_size, res.getDimension(R.dimen.default_text_size)));
        int margin = a.getDimensionPixelSize(R.styleable.ImageTextButton_itb_icon_text_marggin,
                res.getDimensionPixelSize(R.dimen.default_text_margin));
        MarginLayoutParams textParams = (MarginLayoutParams) text.getLayoutParams();
        // Only the side of the text that faces the icon gets the margin: with position 0 the icon
        // is on the left, so the text gets a left margin; position 1 gives a top margin, and so
        // on.
        textParams.setMargins(position == 0 ? margin : 0, position == 1 ? margin : 0,
                position == 2 ? margin : 0, position == 3 ? margin : 0);
        a.recycle();
        // Without this the FrameLayout takes no clicks and never enters the pressed state that the
        // background reacts to.
        setClickable(true);
    }

    /**
     * Each state gets its own drawable, because a GradientDrawable holds only one colour.
     */
    private static GradientDrawable shape(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }
}
