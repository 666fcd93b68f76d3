package com.ixsanor.tahaajmal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. It can also be bounded by a fraction
 * of the size of a chosen ancestor view.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int constraintViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0 of fitMode sets fitWidth and bit 1 sets fitHeight. Value 3 sets both;
		// the default 0 measures like a plain ImageView.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x01) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x02) == 2;
		// -1 means no constraining ancestor. Both ratios default to 1.0, which also turns off the
		// ancestor search.
		constraintViewId = a.getResourceId(R.styleable.AspectRatioImageView_fitWithin, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_fitWithinRatioX, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_fitWithinRatioY, 1.0f);
		// Every attribute is read before recycle; the TypedArray must not be used after it.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Store measurement spec info
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Calculate total padding
		int totalPaddingH = getPaddingLeft() + getPaddingRight();
		int totalPaddingV = getPaddingTop() + getPaddingBottom();

		// Track calculated values
		double calculatedWidth = MeasureSpec.getSize(widthMeasureSpec) - totalPaddingH;
		// Available content size is the spec size minus padding. For UNSPECIFIED specs the size
		// may be 0, which gives a zero or negative result.
		double calculatedHeight = MeasureSpec.getSize(heightMeasureSpec) - totalPaddingV;

		// Inspect our parent hierarchy to see if there's a constraining view somewhere up the tree
		// (which could be the immediate parent)
		if ((constraintViewId != -1) &&
			((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// The ancestor search runs only when an id is set and at least one ratio differs from
			// 1.0.
			ViewParent viewParent = this.getParent();
			View parent = (viewParent instanceof View) ? (View) viewParent : null;
			while (parent != null) {

				if (parent.getId() == constraintViewId) {

					// Found it, do we have a layout that gives us a size?
					final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {

						// Keep track of the calculated constraints
						double widthConstraint;
						double heightConstraint;

						// The layout parameters do
						if (layoutParams.width > 0) {
							// A fixed layout size takes precedence. MATCH_PARENT and WRAP_CONTENT
							// are negative, so they fall back to the ancestor's last measured
							// size, which is 0 before its first measure. E.g. width 400, ratio 0.5
							// and padding 20 give 180.
							widthConstraint = (layoutParams.width * widthRatio) - totalPaddingH;
						} else {
							widthConstraint = (parent.getMeasuredWidth() * widthRatio) - totalPaddingH;
						}
						if (layoutParams.height > 0) {
							heightConstraint = (layoutParams.height * heightRatio) - totalPaddingV;
						} else {
							heightConstraint = (parent.getMeasuredHeight() * heightRatio) - totalPaddingV;
						}
						// Constraints can only shrink the available size, and a constraint that is
						// not positive is ignored.
						if ((heightConstraint > 0) && (calculatedHeight > heightConstraint)) {
							calculatedHeight = heightConstraint;
						}
						if ((widthConstraint > 0) && (calculatedWidth > widthConstraint)) {
							calculatedWidth = widthConstraint;
						}
					}
					// The search stops at the first ancestor with the id, whether or not it has
					// layout params.
					break;
				}

				// Walk up the hierarchy until we find the target view or run out of views
				viewParent = parent.getParent();
				parent = (viewParent instanceof View) ? (View) viewParent : null;
			}
		}

		// Get an instance of our drawable (if any) so that we can determine the aspect
		// ratio that needs to be maintained.
		final Drawable drawable = getDrawable();
		if (drawable != null) {

			// Keep track if we've done the magic or not
			boolean calculatedValues = false;

			// Are we fitting both the height and width
			if (fitWidth && fitHeight) {

				// The smaller of the two scale factors is used so the image fits inside both
				// limits. E.g. a 300x200 space and a 100x100 drawable give min(3, 2) = 2, so
				// 200x200 plus padding, measured EXACTLY. Drawables with no intrinsic size report
				// -1 and fall through to the plain measure.
				double desiredAspect;
				double originalWidth;
				double originalHeight;
				double desiredWidth;
				double desiredHeight;

				// The drawable has an aspect ratio that we want to maintain
				originalWidth = drawable.getIntrinsicWidth();
				originalHeight = drawable.getIntrinsicHeight();

				// Make sure we have an aspect ratio and that we know the bounds
				if ((originalWidth > 0.0) && (originalHeight > 0.0)) {

					// Calculate the desired aspect ratio
					desiredAspect = Math.min(
							Math.abs(calculatedWidth / originalWidth),
							Math.abs(calculatedHeight / originalHeight));

					// Calculate the desired width and height to match the desired aspect ratio
					desiredWidth = desiredAspect * originalWidth;
					desiredHeight = desiredAspect * originalHeight;

					// No need to recalculate again
					calculatedValues = true;

					// Apply the new desired width and height
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (desiredWidth + 0.5) + totalPaddingH, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (desiredHeight + 0.5) + totalPaddingV, MeasureSpec.EXACTLY));
				}
				// If we couldn't determine the image dimensions, we just act as if not fitting for scaling
			}

			// Fitting only the width?
			else if (fitWidth) {

				// The drawable has an aspect ratio that we want to maintain
				double originalWidth = drawable.getIntrinsicWidth();
				double originalHeight = drawable.getIntrinsicHeight();

				// Make sure we have an aspect ratio
				if (originalWidth > 0.0) {

					// Calculate the desired width and height to match the desired aspect ratio
					double desiredWidth = calculatedWidth;
					// Height follows width by the drawable's ratio. E.g. width 300 with a 100x50
					// image gives 150. Adding 0.5 before the int cast rounds to the nearest pixel.
					// The width spec is passed through unchanged.
					double desiredHeight = (desiredWidth * originalHeight) / originalWidth;

					// No need to recalculate again
					calculatedValues = true;

					// Apply the new desired width and height
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (desiredHeight + 0.5) + totalPaddingV, MeasureSpec.EXACTLY));
				}
				// If we couldn't determine the image dimensions, we just act as if not fitting for scaling
			}

			// Fitting only the height?
			else if (fitHeight) {

				// The drawable has an aspect ratio that we want to maintain
				double originalWidth = drawable.getIntrinsicWidth();
				double originalHeight = drawable.getIntrinsicHeight();

				// Make sure we have an aspect ratio
				if (originalHeight > 0.0) {

					// Calculate the desired width and height to match the desired aspect ratio
					double desiredHeight = calculatedHeight;
					// Same as the width case with the axes swapped: width follows height, and the
					// height spec is passed through unchanged.
					double desiredWidth = (desiredHeight * originalWidth) / originalHeight;

					// No need to recalculate again
					calculatedValues = true;

					// Apply the new desired width and height
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (desiredWidth + 0.5) + totalPaddingH, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				// If we couldn't determine the image dimensions, we just act as if not fitting for scaling
			}

			// We didn't didn't really do anything
			if (!calculatedValues) {
				// Every path that could not work out a size falls back to the parent measure, so a
				// measured dimension is always set.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		// We didn't manage to read the required information for fixing the aspect ratio without
		// screwing up the height and width
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
