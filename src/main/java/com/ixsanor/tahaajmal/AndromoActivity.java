/*
 * Subclasses supply the layout and several yes/no answers through abstract methods, and onCreate
 * calls them in a fixed order: the layout, then the toolbar lookup, then the Up-arrow decision.
 * ParentChecker gives subclasses a way to answer isParentReachable by asking the package manager
 * about each name in getParentClassNamesArray, and it remembers the result. Once creation has
 * finished, onPostCreate hands the theme's colorPrimary to onToolbarSwatchReady. Menus are built
 * through the three-argument onCreateOptionsMenu. Item selection handles About and Up here before
 * passing anything else to the superclass.
 */
package com.ixsanor.tahaajmal;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: the subclass gives its layout, the toolbar becomes the action bar
 * with an Up arrow when a parent screen is reachable, and every screen's options menu opens the
 * About screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of the screen's parent classes is an activity of this app. The answer
     * cannot change while the app runs, so it is kept per screen class and navigation style.
     */
    static class ParentChecker {
        /**
         * Keyed by screen class name plus navigation style. Entries are only ever added, so each
         * class is probed at most once per style.
         */
        private final Map<String, Boolean> answers = new HashMap<>();

        boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            // The navigation style is part of the key only and plays no part in the probe itself.
            String key = activity.getClass().getName() + "/" + navigationStyle;
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                reachable = false;
                // Every listed name is tried, even after one has resolved. The result is true if
                // at least one name is an activity of this package, and false for an empty array.
                for (String className : activity.getParentClassNamesArray()) {
                    try {
                        // For a component that this app does not declare, getActivityInfo throws
                        // NameNotFoundException, and reachable keeps its value.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        reachable = true;
                    } catch (PackageManager.NameNotFoundException ignored) {
                        // Not a screen of this app.
                    }
                }
                answers.put(key, reachable);
            }
            return reachable;
        }
    }

    /**
     * Null when isToolbarEnabled is false or when the layout has no view with id toolbar, so
     * subclasses must check it before use.
     */
    protected Toolbar toolbar;

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the screen is built with the toolbar's colour and an accent colour, -1 when
     * there is none.
     */
    protected abstract void onToolbarSwatchReady(int rgb, int bodyTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById runs; without it the toolbar lookup finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // This reads whichever action bar is installed, either the toolbar or one from the theme.
        // It is null when neither exists, which the check below covers.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs only after onCreate has completed, so the views set up there exist. The colour
        // comes from the theme attribute, not from the toolbar view.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Adds the About item; a detail screen leaves it to its list screen.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // This is an overload, not the framework callback, and subclasses call it themselves. The
        // superclass's answer decides whether the menu is shown.
        if (!detail) {
            inflater.inflate(R.menu.andromo_options_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true stops any other handler from processing the About item.
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Up only closes this screen, which returns to whatever lies beneath it on the back
            // stack; no parent class is launched.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
