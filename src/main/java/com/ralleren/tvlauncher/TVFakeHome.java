/*
 * An Activity that adds no behaviour of its own to the platform's Activity.
 */
package com.ralleren.tvlauncher;

import android.app.Activity;

public class TVFakeHome extends Activity {
}
