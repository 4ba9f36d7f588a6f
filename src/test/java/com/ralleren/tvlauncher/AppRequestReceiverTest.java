/*
 * Sends commands through TestDevice.command as a command name plus name/value pairs, on a device
 * where the launcher's admin receiver is device owner, com.example.player is installed and the
 * lock task list holds that player. The tests check that StartApp starts installed apps only and
 * that malformed, unknown and Reboot commands start nothing. They also check that the lock task
 * commands empty the list and that UpdateAPK opens an install session only for a file that exists.
 */
package com.ralleren.tvlauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The commands of the other TVTools apps, broadcast to the exported receiver. */
@RunWith(RobolectricTestRunner.class)
public class AppRequestReceiverTest {
    private final Application app = (Application) TestDevice.context();
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void deviceOwner() throws Exception {
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = WildDeviceAdminReceiver.getComponentName(app);
        // Device-owner status is required for setLockTaskPackages below to succeed.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        // Seeding the list lets each test see whether a command changed it.
        dpm.setLockTaskPackages(admin, new String[]{"com.example.player"});
        TestDevice.installApp("com.example.player", 1);
    }

    /**
     * Every UpdateAPK that gets past updateAPK's file check leaves one session here.
     */
    private List<PackageInstaller.SessionInfo> installs() {
        return app.getPackageManager().getPackageInstaller().getAllSessions();
    }

    @Test
    public void startAppStartsInstalledAppsOnly() throws Exception {
        TestDevice.command("StartApp", "AppIntent", "com.example.player");
        // getNextStartedActivity removes the start it returns, so the assertNull below covers only
        // the commands that follow.
        assertEquals("com.example.player", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // A missing package, no AppIntent, an unknown command name and an empty name must each be
        // ignored.
        TestDevice.command("StartApp", "AppIntent", "com.example.missing");
        TestDevice.command("StartApp");
        TestDevice.command("Unknown", "AppIntent", "com.example.player");
        TestDevice.command("");
        // runs through the device owner's policy manager, which the Robolectric device does not act on
        TestDevice.command("Reboot");
        assertNull(shadowOf(app).getNextStartedActivity());
        // After all those commands, the seeded lock task list is still unchanged.
        assertArrayEquals(new String[]{"com.example.player"}, dpm.getLockTaskPackages(admin));
    }

    @Test
    public void lockTaskCommandsClearTheLockTaskPackages() throws Exception {
        TestDevice.command("RegisterLockTask", "AppIntent", "com.example.player");
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Seeded again because RegisterLockTask just emptied it.
        dpm.setLockTaskPackages(admin, new String[]{"com.example.player"});
        TestDevice.command("StartLockTask", "AppIntent", "com.example.player");
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.player", started.getComponent().getPackageName());
        // An activity started from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void updateApkInstallsThroughAPackageInstallerSession() throws Exception {
        // The relative path names no file, so updateAPK returns before creating a session.
        TestDevice.command("UpdateAPK", "PackageName", "com.example.clock", "Path", "stubs/tvtools/missing.apk");
        assertEquals(0, installs().size());

        TestDevice.command("UpdateAPK", "PackageName", "com.example.clock", "Path", new File("stubs/tvtools/clock.apk").getAbsolutePath());
        assertEquals(1, installs().size());
        assertEquals("com.example.clock", installs().get(0).getAppPackageName());
    }
}
