package com.ixsanor.tahaajmal;

/**
 * The attribute arrays of the custom views, declared in res/values/attrs.xml.
 */
final class Styleables {
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    static final int[] SlidingPanel = R.styleable.SlidingPanel;
    static final int[] TintableImageView = R.styleable.TintableImageView;

    private Styleables() {
    }
}
