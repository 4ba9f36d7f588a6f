/*
 * Tests the configuration path end to end. Setup puts tvlauncher.xml and clock.apk in a temporary
 * folder served over loopback HTTP and installs three launchable packages. It then sends a
 * RequestINIResult INI whose ConfigURL points at that server, and sets the default zone to UTC.
 * firstCheck starts the activity and waits for the zone to become Pacific/Auckland, which shows
 * the configuration was applied. The tests then inspect the app grid, downloads, install sessions,
 * the autostarted app and the quit dialog.
 */
package com.ralleren.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.Adapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The configuration as the launcher loads it: INI from AppRequestReceiver, tvlauncher.xml from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class TVPrefsTest {
    /**
     * player.apk has no file in the served folder, so its download gets a 404. Only clock has an
     * install attribute, and only tvslide4droid is marked autostart.
     */
    private static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tvlauncher>\n"
            + "  <password>i7poxhohpVHzDGDIIDiF+w==</password>\n"
            + "  <timezone>Pacific/Auckland</timezone>\n"
            + "  <application intentclass=\"com.example.player\" apk=\"player.apk\"/>\n"
            + "  <application intentclass=\"com.example.clock\" apk=\"clock.apk\" install=\"clock.apk\"/>\n"
            + "  <application intentclass=\"com.ralleren.tvslide4droid\" autostart=\"true\" keepalive=\"true\"/>\n"
            + "</tvlauncher>\n";

    @Rule
    public TemporaryFolder server = new TemporaryFolder();
    private HttpServer http;
    private ActivityController<TVLauncherActivity> controller;
    /**
     * The tests look in this folder for the downloaded APKs.
     */
    private final String configPath = TVUtils.getStorageDirectory() + "/tvlauncher/";

    @Before
    public void device() throws Exception {
        Files.write(server.getRoot().toPath().resolve("tvlauncher.xml"), CONFIG.getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("stubs/tvtools/clock.apk"), server.getRoot().toPath().resolve("clock.apk"));
        http = TestDevice.serve(server.getRoot());
        TestDevice.installApp("com.ralleren.tvslide4droid", 1);
        TestDevice.installApp("com.example.player", 1);
        TestDevice.installApp("com.example.other", 1);
        TestDevice.command("RequestINIResult", "INI", "[TVTools]\nConfigURL=" + TestDevice.url(http) + "\nKey=demo-key\n");
        // Starting from UTC makes the switch to Pacific/Auckland a change that can be seen.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void stop() {
        // controller is still null if setup or the test failed before firstCheck ran.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Stops the server with no delay so each test gets a new one.
        http.stop(0);
    }

    private void firstCheck() throws Exception {
        controller = TVLauncherActivityTest.start();
        // The timezone from CONFIG is the only readiness signal. If it never changes, idleUntil
        // fails after 10 s.
        TestDevice.idleUntil(() -> TimeZone.getDefault().getID().equals("Pacific/Auckland"));
    }

    /**
     * Each install session here is one that the launcher opened through PackageInstaller.
     */
    private List<PackageInstaller.SessionInfo> installs() {
        return TestDevice.context().getPackageManager().getPackageInstaller().getAllSessions();
    }

    private void quit(String password) throws Exception {
        AlertDialog dialog = TVLauncherActivityTest.pressBackTwice(controller.get());
        TVLauncherActivityTest.answer(dialog, password, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void firstCheckAppliesTheConfiguration() throws Exception {
        firstCheck();
        Adapter grid = ((TVAppView) controller.get().findViewById(R.id.appview)).getAdapter();
        String[] names = {"com.ralleren.tvslide4droid", "com.example.player", "com.example.other"};
        // Expected order: the autostart app as FIRST_APP, the configured player as CONFIG_APP,
        // then the unconfigured installed app as DEFAULT_APP. Clock is not installed, so the grid
        // has three entries.
        int[] types = {TVAppView.FIRST_APP, TVAppView.CONFIG_APP, TVAppView.DEFAULT_APP};
        assertEquals(3, grid.getCount());
        for (int i = 0; i < 3; i++) {
            TVAppView.AppListEntry entry = (TVAppView.AppListEntry) grid.getItem(i);
            assertEquals(names[i], entry.name);
            assertEquals(types[i], entry.type);
        }

        assertTrue("install APK downloaded", new File(configPath + "clock.apk").isFile());
        assertEquals("com.example.clock", installs().get(0).getAppPackageName());
        // The 404 for player.apk must not leave an empty file behind.
        assertFalse("a 404 leaves no file", new File(configPath + "player.apk").exists());

        // Autostart launches tvslide4droid as an activity.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.ralleren.tvslide4droid", started.getComponent().getPackageName());

        // Answering "1234" in the dialog opened by pressing back twice finishes the activity.
        quit("1234");
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void sameVersionIsNotInstalledAgain() throws Exception {
        // Clock is already installed at version 3 before the first check. The APK is still
        // downloaded, but no install session may open.
        TestDevice.installApp("com.example.clock", 3);
        firstCheck();
        assertTrue(new File(configPath + "clock.apk").isFile());
        assertEquals(0, installs().size());
    }

    @Test
    public void brokenConfigurationKeepsThePreviousOne() throws Exception {
        firstCheck();
        // Writes a truncated document that cannot parse.
        Files.write(server.getRoot().toPath().resolve("tvlauncher.xml"), "<tvlauncher><password>".getBytes(StandardCharsets.UTF_8));
        // Clears the history so that only errors from the reload are counted.
        TVLog.resetHistory();
        // Moves the main looper 61 s ahead so tasks delayed up to a minute run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // the watchdog's next check reloads the preferences and logs the parse error
        TestDevice.idleUntil(() -> TVLog.getHistory().size() > 0);
        assertEquals("TVLauncherActivity", TVLog.getHistory().get(0).tag);

        // An empty answer is refused: the password from the earlier good configuration still
        // applies.
        quit("");
        assertFalse(controller.get().isFinishing());
        quit("1234");
        assertTrue(controller.get().isFinishing());
    }
}
