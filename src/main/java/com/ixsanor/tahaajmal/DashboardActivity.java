package com.ixsanor.tahaajmal;

/**
 * Base of the dashboard screens, which are AndromoActivity screens listing other screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
