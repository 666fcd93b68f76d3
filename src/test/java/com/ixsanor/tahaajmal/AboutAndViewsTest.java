/*
 * Robolectric tests that drive real activities and views. They cover the options menu opening the
 * About activity, with its texts and hidden sections, and a preferences fragment hosted in
 * Audio94106. They also cover the application's static context and the measuring, tinting, fading
 * and state saving of three custom views. Shared helpers build a fresh activity for each view
 * test, make bitmaps at the display density, and read text views by id.
 */
package com.ixsanor.tahaajmal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The About screen, the preferences fragment, the application start and the custom views.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutAndViewsTest {

    @Test
    public void theOptionsMenuOpensAboutWithItsLinesAndAWorkingUpArrow() {
        // Clicking the about item under Robolectric only records the started intent, which the
        // next line reads back.
        Activity tracks = TestSupport.launch(Audio94106.class).get();
        shadowOf(tracks).clickMenuItem(R.id.about);
        Intent open = shadowOf(tracks).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), open.getComponent().getClassName());

        // The About activity is built from that recorded intent and set up through resume, because
        // a recorded start launches nothing by itself.
        ActivityController<AndromoAboutActivity> controller = Robolectric.buildActivity(AndromoAboutActivity.class, open).setup();
        AndromoAboutActivity about = controller.get();
        Toolbar toolbar = about.findViewById(R.id.toolbar);
        assertEquals("About Taha Ajmal", toolbar.getTitle());
        assertNotNull("the Up arrow", toolbar.getNavigationIcon());
        // The version line is compared with Utils.getVersionName, so the test does not depend on a
        // fixed version string.
        assertEquals("Version " + Utils.getVersionName(about), text(about, R.id.app_version));
        assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.0.2/379", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        // Each of these optional sections must be hidden, while the separator stays visible.
        for (int hidden : new int[]{R.id.analytics_notice, R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text}) {
            assertEquals(View.GONE, about.findViewById(hidden).getVisibility());
        }
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());

        // Selecting the home item, which is what the Up arrow sends, must finish the activity.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void thePreferencesFragmentShowsInAScreenOfTheApp() {
        Audio94106 tracks = TestSupport.launch(Audio94106.class).get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so it is already resumed inside the
        // running activity when checked.
        tracks.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isResumed());
        assertNotNull(fragment.getListView());
    }

    @Test
    public void theApplicationStartsWithItsContext() {
        assertTrue(TestSupport.app() instanceof AndromoApplication);
        // The static context must be the very application object Robolectric created.
        assertSame(TestSupport.app(), AndromoApplication.getContext());
    }

    @Test
    public void anAspectRatioImageKeepsItsRatioWithinItsConstrainingAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With fitMode width alone, the view takes the exact 300 px width and derives its height
        // from the drawable's ratio: 300 * 50 / 100 = 150.
        AttributeSet widthOnly = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width").build();
        AspectRatioImageView image = new AspectRatioImageView(activity, widthOnly);
        image.setImageDrawable(drawable(100, 50));
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());

        // The ancestor's id matches the fitWithin reference. Its 400x200 size with both ratios at
        // 0.5 gives a 200x100 bound, and the square drawable is expected to fit it as 100x100,
        // under 300 px AT_MOST specs.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
        AttributeSet within = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width|height")
                .addAttribute(R.attr.fitWithin, "@id/recycler")
                .addAttribute(R.attr.fitWithinRatioX, "0.5")
                .addAttribute(R.attr.fitWithinRatioY, "0.5").build();
        AspectRatioImageView bounded = new AspectRatioImageView(activity, within);
        bounded.setImageDrawable(drawable(100, 100));
        ancestor.addView(bounded);
        bounded.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(100, bounded.getMeasuredWidth());
        assertEquals(100, bounded.getMeasuredHeight());
    }

    @Test
    public void aTintableImageTakesItsTintAndFollowsItsState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A tintColors attribute must already appear as a PorterDuffColorFilter of that colour
        // right after construction.
        AttributeSet red = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColors, "#FFFF0000").build();
        TintableImageView image = new TintableImageView(activity, red);
        assertEquals(Color.RED, ((PorterDuffColorFilter) image.getColorFilter()).getColor());

        // The state list maps selected to green and every other state to blue. Changing the
        // selection must refresh the filter without another setTintList call.
        image.setTintList(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}}, new int[]{Color.GREEN, Color.BLUE}),
                PorterDuff.Mode.SRC_IN);
        assertEquals(Color.BLUE, ((PorterDuffColorFilter) image.getColorFilter()).getColor());
        image.setSelected(true);
        assertEquals(Color.GREEN, ((PorterDuffColorFilter) image.getColorFilter()).getColor());
    }

    @Test
    public void hidingASlidingPanelFadesItOutForItsDurationThenItIsGone() {
        SlidingPanel panel = slidingPanel();
        // Hiding starts a fade: the panel still reports VISIBLE until the main looper runs the 500
        // ms animation. The elapsed uptime must then fall between 500 and 599 ms.
        long start = SystemClock.uptimeMillis();
        panel.setVisibility(View.GONE);
        assertEquals("fading", View.VISIBLE, panel.getVisibility());
        TestSupport.idle();
        assertEquals(View.GONE, panel.getVisibility());
        long fade = SystemClock.uptimeMillis() - start;
        assertTrue("faded for " + fade + " ms", fade >= 500 && fade < 600);

        panel.setVisibility(View.VISIBLE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Showing the panel again mid-fade must cancel the pending hide, so idling afterwards
        // leaves it visible.
        panel.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
        TestSupport.idle();
        assertEquals("showing stops the fade", View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void aSlidingPanelKeepsItsVisibilityThroughASaveAndRestore() {
        SlidingPanel panel = slidingPanel();
        // The state is saved right after setVisibility(GONE), while the fade still reports
        // VISIBLE. The saved state must therefore hold the requested visibility.
        panel.setVisibility(View.GONE);
        SparseArray<Parcelable> saved = new SparseArray<>();
        panel.saveHierarchyState(saved);
        // A fresh panel with the same id is what lets restoreHierarchyState match the saved entry.
        SlidingPanel restored = slidingPanel();
        restored.restoreHierarchyState(saved);
        assertEquals(View.GONE, restored.getVisibility());
    }

    private static SlidingPanel slidingPanel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Builds the panel with a 500 ms animationDuration and an id, so its state can be saved.
        // It then idles so pending main-looper work has run before a test starts.
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
        panel.setId(R.id.recycler);
        activity.setContentView(panel);
        TestSupport.idle();
        return panel;
    }

    private static BitmapDrawable drawable(int width, int height) {
        // Setting the target density to the display density keeps the intrinsic size equal to the
        // bitmap's pixels, so the ratio arithmetic in the tests holds.
        BitmapDrawable drawable = new BitmapDrawable(TestSupport.app().getResources(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        drawable.setTargetDensity(TestSupport.app().getResources().getDisplayMetrics().densityDpi);
        return drawable;
    }

    private static String text(Activity activity, int id) {
        // The cast is unchecked, so the id must belong to a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
