/*
 * Runs the launcher the way a host would: it installs three apps, passes the text of
 * stubs/tvtools.ini through the RequestINIResult command, then starts the activity. Once the
 * default time zone matches the one named in tvlauncher.xml, it prints the version line, each grid
 * entry with its type, every install session, every started app and the final time zone. Nothing
 * is asserted; the printed lines are the result.
 */
package com.ralleren.tvlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Adapter;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command's example (stubs/start-launcher, outside the default test run): does the host's
 * part against the stand-in TVTools server that the script serves, and prints what the launcher shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {
    @Test
    public void run() throws Exception {
        TestDevice.installApp("com.ralleren.tvslide4droid", 1);
        TestDevice.installApp("com.example.mediaplayer", 1);
        TestDevice.installApp("com.example.weather", 1);
        String ini = new String(Files.readAllBytes(Paths.get("stubs/tvtools.ini")), StandardCharsets.UTF_8);
        TestDevice.command("RequestINIResult", "INI", ini);
        // Read straight from the served folder's copy so the wait below knows which zone the
        // launcher should apply.
        String zone = new TVXMLReader("stubs/tvtools/tvlauncher.xml", true).getString("timezone", 0, null, null);

        ActivityController<TVLauncherActivity> controller = Robolectric.buildActivity(TVLauncherActivity.class).setup();
        TVLauncherActivity launcher = controller.get();
        // Used as the sign that the launcher has finished reading its configuration.
        TestDevice.idleUntil(() -> TimeZone.getDefault().getID().equals(zone));
        System.out.println("launcher version line: " + ((TextView) launcher.findViewById(R.id.textView)).getText());
        Adapter grid = ((TVAppView) launcher.findViewById(R.id.appview)).getAdapter();
        for (int i = 0; i < grid.getCount(); i++) {
            TVAppView.AppListEntry entry = (TVAppView.AppListEntry) grid.getItem(i);
            System.out.println("launcher grid " + (i + 1) + ": " + entry.name + " (type " + entry.type + ")");
        }
        for (PackageInstaller.SessionInfo install : launcher.getPackageManager().getPackageInstaller().getAllSessions()) {
            System.out.println("launcher installed: " + install.getAppPackageName());
        }
        // Each call removes the start it returns, so the loop prints every start once, in order.
        for (Intent started; (started = shadowOf(launcher).getNextStartedActivity()) != null; ) {
            System.out.println("launcher started: " + started.getComponent().getPackageName());
        }
        System.out.println("launcher time zone: " + TimeZone.getDefault().getID());
        // Takes the activity through the rest of its lifecycle so that it stops cleanly.
        controller.pause().stop().destroy();
    }
}
