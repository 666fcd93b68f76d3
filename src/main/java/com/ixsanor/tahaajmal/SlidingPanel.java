/*
 * A LinearLayout that fades out when hidden instead of vanishing at once, and keeps its visibility
 * across saved instance state. Calling setVisibility(GONE) on a shown panel starts the fade
 * animation and sets the animating flag. When the animation ends, its listener calls
 * setVisibility(GONE) again, and with the flag set that call hides the view for real and clears
 * the flag. A panel saved mid-fade is recorded as GONE, so it comes back hidden.
 */
package com.ixsanor.tahaajmal;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    /**
     * True from the start of a fade until the next setVisibility call, which is how the listener's
     * own GONE skips the fade branch.
     */
    private boolean animating = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The value is 300 when the attribute is absent.
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * The end callback's GONE reaches setVisibility while animating is true, so it goes straight
     * to super.setVisibility.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation paramAnimation) {
            setVisibility(LinearLayout.GONE);
        }

        public final void onAnimationRepeat(Animation paramAnimation) {
        }

        public final void onAnimationStart(Animation paramAnimation) {
        }
    };

    /**
     * Hiding a shown panel fades it out over animationDuration; the listener's GONE then ends the
     * fade. Showing the panel stops a fade that runs.
     */
    @Override
    public void setVisibility(int visibility) {
        // isShown is false when this view or an ancestor is not visible, so hiding such a panel
        // takes effect at once with no fade.
        if (!animating && visibility == GONE && isShown()) {
            animating = true;
            // The duration is applied on every fade, using the attribute value read in the
            // constructor.
            fadeAnimation.setDuration(animationDuration);
            startAnimation(fadeAnimation);
            return;
        }
        if (animating && visibility != GONE) {
            // Ends the fade at once; once it has begun, its listener's GONE comes first.
            clearAnimation();
        }
        animating = false;
        super.setVisibility(visibility);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // During a fade getVisibility still reports VISIBLE, so the pending GONE is saved instead.
        state.visibility = animating ? GONE : getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The state must be the SavedState built above; any other Parcelable throws
        // ClassCastException.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Calls super directly so a restored GONE never starts a fade or touches animating.
        super.setVisibility(savedState.visibility);
    }

    /**
     * Adds the visibility int after the superclass state in the Parcel; the read in the Parcel
     * constructor must match the write order in writeToParcel.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android uses this creator to rebuild the state from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
