package com.ralleren.tvlauncher;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/** An application shown in the launcher's grid. */
public class TVApplicationInfo {
    public CharSequence title;
    public CharSequence packageName;
    public Intent intent;
    public Drawable icon;

    /** Makes intent a MAIN/LAUNCHER intent that starts this component with these flags. */
    public final void setActivity(ComponentName className, int launchFlags) {
        // A new Intent on each call, so an intent handed out before is left as it was.
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        // setFlags replaces rather than adds, so launchFlags become the intent's only flags.
        intent.setFlags(launchFlags);
    }
}
