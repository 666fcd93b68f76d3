package com.ixsanor.tahaajmal;

import android.app.Application;

/**
 * Stand-in for the outside push-message service's application base: it registers for no push
 * messages and is a plain Application.
 */
public class AirBopApplication extends Application {
}
