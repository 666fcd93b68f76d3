package com.ixsanor.tahaajmal;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

@SuppressWarnings("ALL")
public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;


	// ******************
	// **    Methods   **
	// ******************

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Required call through to base class
		super.onCreate(savedInstanceState);

		// Initialize
		setContentView(R.layout.about_layout);

		// Support ToolBar
		toolbar = (Toolbar)this.findViewById(R.id.toolbar);
		// The toolbar becomes the support action bar only when the layout contains it; otherwise
		// the theme's own action bar, if any, is used.
		if (toolbar != null) {
			this.setSupportActionBar(toolbar);
		}

		// Initialize the action bar, if available
		ActionBar supportActionBar = this.getSupportActionBar();
		// Null when neither the toolbar nor the theme supplies an action bar; then no title or up
		// button is set.
		if (supportActionBar != null) {

			// Configure the action bar display options
			supportActionBar.setDisplayShowHomeEnabled(true);
			// Home is shown as an up arrow, so pressing it reaches onOptionsItemSelected as
			// android.R.id.home.
			supportActionBar.setDisplayShowCustomEnabled(false);
			supportActionBar.setHomeButtonEnabled(true);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			// The title resource takes the app name as its format argument.
			supportActionBar.setDisplayShowTitleEnabled(true);

			// Set the Title
			supportActionBar.setTitle(
				this.getString(R.string.about_dialog_title,
						this.getString(R.string.app_name)));
		}

		// Version being used
		TextView textViewAppVersion = (TextView)this.findViewById(R.id.app_version);
		if (textViewAppVersion != null) {
			// Html.fromHtml renders any markup in the formatted version string instead of showing
			// it literally.
			textViewAppVersion.setText(Html.fromHtml(
					this.getString(R.string.about_dialog_app_version, Utils.getVersionName(this))));
		}

		// Developer
		TextView textViewDeveloper = (TextView)this.findViewById(R.id.app_developer);
		if (textViewDeveloper != null) {
			textViewDeveloper.setText(Html.fromHtml(
					this.getString(R.string.about_dialog_developed_by,
							"<b>Example Studio</b>")));
			// Made visible here whatever visibility the layout gives it.
			textViewDeveloper.setVisibility(View.VISIBLE);
		}

		// Build version
		TextView textViewBuildDate = (TextView)this.findViewById(R.id.build_version);
		if (textViewBuildDate != null)
			textViewBuildDate.setText(this.getString(R.string.about_dialog_build_version, "5.0.2/379"));

		// Copyright Year
		TextView textViewCopyright = (TextView)this.findViewById(R.id.copyright);
		if (textViewCopyright != null)
			textViewCopyright.setText(this.getString(R.string.about_dialog_copyright, "2017"));

		// Analytics Notice
		View viewAnalytics = this.findViewById(R.id.analytics_notice);
		// The analytics notice, branding box, logo, banner and custom text are hidden; only the
		// separator is made visible.
		if (viewAnalytics != null) {
			viewAnalytics.setVisibility(View.GONE);
		}

		// Separator line between app info and Andromo branding
		View viewSeparator = this.findViewById(R.id.about_separator);
		if (viewSeparator != null) {
			viewSeparator.setVisibility(View.VISIBLE);
		}

		// Andromo box
		View viewAndromo = this.findViewById(R.id.about_andromo);
		if (viewAndromo != null) {
			viewAndromo.setVisibility(View.GONE);
		}

		// Andromo logo
		View viewLogo = this.findViewById(R.id.andromo_logo);
		if (viewLogo != null) {
			viewLogo.setVisibility(View.GONE);
		}

		// Andromo banner
		View viewBanner = this.findViewById(R.id.andromo_banner);
		if (viewBanner != null) {
			viewBanner.setVisibility(View.GONE);
		}

		// Custom text
		TextView customText = (TextView)this.findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {

			// Back
			case android.R.id.home:
				// finish closes this screen; the item still goes to the superclass, whose result
				// is returned.
				this.finish();
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onStart() {

		// Required call through to base class
		super.onStart();
	}

	@Override
	protected void onStop() {

		// Required call through to base class
		super.onStop();
	}
}
