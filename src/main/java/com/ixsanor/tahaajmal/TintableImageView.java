/*
 * An ImageView that tints its drawable with the color a ColorStateList gives for the view's
 * current drawable state. The list comes from the tintColors attribute at construction or from
 * setTintList, and the mode defaults to SRC_IN. drawableStateChanged picks the color again only
 * when the list is stateful.
 */
package com.ixsanor.tahaajmal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void updateTint() {
        // A state with no matching color gets TRANSPARENT, which under SRC_IN makes the image
        // fully transparent.
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            // With a null context the view is left untinted.
            if (context == null) return;

            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            int tintListRes = a.getResourceId(R.styleable.TintableImageView_tintColors, 0);

            // A resource id is resolved through AppCompatResources; otherwise the attribute is
            // read directly, which may give null.
            if (tintListRes != 0)
                tintList = AppCompatResources.getColorStateList(context, tintListRes);
            else
                tintList = a.getColorStateList(R.styleable.TintableImageView_tintColors);

            a.recycle();

            updateTint();
        }
        catch (Resources.NotFoundException ignored) { }
    }

    public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        // A null list clears the filter, but the given mode is still stored for later.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        }
        else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful gives the same color in every state, so no refresh is
        // needed.
        if (tintList != null && tintList.isStateful())
            updateTint();
    }
}
