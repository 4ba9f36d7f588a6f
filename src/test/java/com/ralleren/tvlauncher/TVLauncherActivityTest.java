/*
 * Robolectric tests of the launcher activity. Before each test, RequestINIResult is sent with no
 * INI, so the launcher starts without configuration and with an empty quit password. The tests
 * cover the layout and version line, the overlay that onResume adds and any touch or key removes,
 * starting apps from the grid, handing off when another app is the default home, and the options
 * menu. They also cover the quit dialog that a double BACK opens and the kiosk setup done for a
 * device owner. start and pressBackTwice are static so that other tests can reuse them.
 */
package com.ralleren.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TVLauncherActivityTest {
    private ActivityController<TVLauncherActivity> controller;

    @Before
    public void noConfiguration() throws Exception {
        TestDevice.command("RequestINIResult");
    }

    @After
    public void destroy() {
        // Tests that build their own controller leave this field null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the launcher and waits for the overlay that onResume shows. */
    static ActivityController<TVLauncherActivity> start() throws Exception {
        ActivityController<TVLauncherActivity> c = Robolectric.buildActivity(TVLauncherActivity.class).setup();
        RelativeLayout base = c.get().findViewById(R.id.baseLayout);
        // Three children means the two base views plus the overlay; idleUntil keeps running
        // pending work until this holds.
        TestDevice.idleUntil(() -> base.getChildCount() == 3);
        return c;
    }

    private RelativeLayout base() {
        return controller.get().findViewById(R.id.baseLayout);
    }

    @Test
    public void startsWithLayoutAndVersionLine() throws Exception {
        controller = start();
        TVLauncherActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.appview) instanceof TVAppView);
        String line = ((TextView) activity.findViewById(R.id.textView)).getText().toString();
        // The version and the build stamp's digit layout are fixed; the IP and MAC parts are
        // checked on the next line.
        assertTrue(line, line.matches("TVTools Launcher v5\\.00b10 \\(\\d\\d/\\d\\d/\\d\\d-\\d\\d:\\d\\d:\\d\\d\\) - IP: .* - MAC: .*"));
        // Compared with TVUtils' own results, which are "" when there is no address, so the line
        // can end with "MAC: ".
        assertTrue(line, line.endsWith(" - IP: " + TVUtils.getIPAddress(true) + " - MAC: " + TVUtils.getActiveMACAddress()));
    }

    /** The thread that waits in BlockingOnUIRunnable for the UI thread (10 s at most). */
    private static Thread waitingForTheUiThread() throws InterruptedException {
        // Polls every thread's stack every 10 ms for a frame of startOnUiAndWait and fails with
        // "timed out" after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (Arrays.toString(thread.getValue()).contains("startOnUiAndWait")) {
                    return thread.getKey();
                }
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void overlayCoversTheGridUntilATouchOrAKey() throws Exception {
        controller = start();
        TVLauncherActivity activity = controller.get();
        // Index 2 is the overlay, the last child added.
        ImageView overlay = (ImageView) base().getChildAt(2);
        assertNotNull("built-in splash shown", overlay.getDrawable());
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);

        long now = SystemClock.uptimeMillis();
        // The touch is consumed and removes the overlay, leaving the two base views.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertEquals(2, base().getChildCount());

        // A pause and resume runs onResume again, which brings the overlay back.
        controller.pause().resume();
        TestDevice.idleUntil(() -> base().getChildCount() == 3);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(2, base().getChildCount());

        // a touch while the overlay's thread waits for the UI thread goes on at once
        controller.pause();
        Thread waiting = waitingForTheUiThread();
        // were the touch to wait for that thread, this lets it go after 5 s
        CompletableFuture.runAsync(waiting::interrupt, CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS));
        long before = System.currentTimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Finishing well before the 5 s interrupt shows that the touch did not wait on the blocked
        // thread.
        assertTrue("the touch waited for the overlay's thread", System.currentTimeMillis() - before < 5000);
        // Idling runs the queued UI work, after which the overlay is back.
        TestDevice.idleUntil(() -> base().getChildCount() == 3);
        controller.resume();
    }

    @Test
    public void gridStartsTheChosenApp() throws Exception {
        TestDevice.installApp("com.example.player", 1);
        controller = start();
        TVAppView grid = controller.get().findViewById(R.id.appview);
        // The grid fills asynchronously; the one entry is the installed player.
        TestDevice.idleUntil(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        assertEquals("com.example.player", shadowOf(controller.get()).getNextStartedActivity().getComponent().getPackageName());
        // A long press shows the entry's package name as a toast instead of starting it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals("com.example.player", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherDefaultHomeMakesTheSystemAskAgain() throws Exception {
        ComponentName other = new ComponentName("com.example.home", "com.example.home.Main");
        TestDevice.installApp("com.example.home", 1);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(TestDevice.context().getPackageManager()).addIntentFilterForActivity(other, home);
        ComponentName fakeHome = new ComponentName(TestDevice.context(), TVFakeHome.class);

        // an activity that finishes in onCreate is destroyed without being resumed
        ActivityController<TVLauncherActivity> created = Robolectric.buildActivity(TVLauncherActivity.class).create();
        // With a second HOME activity installed, the launcher is not the resolved home, so
        // onCreate finishes, starts a HOME intent and leaves TVFakeHome disabled.
        assertTrue(created.get().isFinishing());
        assertTrue(shadowOf(created.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                TestDevice.context().getPackageManager().getComponentEnabledSetting(fakeHome));
        // Destroyed here because the controller field, which the @After method cleans up, is not
        // set in this test.
        created.destroy();
    }

    @Test
    public void optionsMenuHasSettings() throws Exception {
        controller = start();
        // The PopupMenu only supplies a real Menu for the activity to fill.
        Menu menu = new PopupMenu(controller.get(), base()).getMenu();
        assertTrue(controller.get().onCreateOptionsMenu(menu));
        assertEquals(R.id.action_settings, menu.getItem(0).getItemId());
        assertEquals("Settings", menu.getItem(0).getTitle().toString());
        assertTrue(controller.get().onOptionsItemSelected(menu.getItem(0)));
    }

    /** BACK twice within a second: the quit dialog. */
    static AlertDialog pressBackTwice(TVLauncherActivity activity) throws Exception {
        // Cleared so that the wait below only sees a dialog opened by these presses.
        ShadowAlertDialog.reset();
        for (int i = 0; i < 2; i++) {
            // Each press is a DOWN then an UP; both presses happen at once, well inside the
            // one-second window.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        TestDevice.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void answer(AlertDialog dialog, String password, int button) {
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(button).performClick();
        // Runs the work the click posts, such as the toast or finish, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quitNeedsThePassword() throws Exception {
        controller = start();
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A predicate that is true at once makes a single idle pass, so any dialog the lone UP
        // opened would exist by now.
        TestDevice.idleUntil(() -> true);
        assertEquals("one BACK opens nothing", null, ShadowAlertDialog.getLatestAlertDialog());

        AlertDialog dialog = pressBackTwice(controller.get());
        assertTrue(dialog.isShowing());
        // A wrong password shows the toast and the activity stays.
        answer(dialog, "guess", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().isFinishing());

        // The negative button takes the onCancel path and also keeps the activity.
        answer(pressBackTwice(controller.get()), "", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(controller.get().isFinishing());

        dialog = pressBackTwice(controller.get());
        // 31 s of main-looper time runs past the dialog's timeout, which cancels the unanswered
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse("unanswered, it closes", dialog.isShowing());
        assertFalse(controller.get().isFinishing());

        // "" matches the empty password that TVPrefs holds without an INI, so the activity
        // finishes.
        answer(pressBackTwice(controller.get()), "", AlertDialog.BUTTON_POSITIVE);
        assertTrue("no configuration: empty password", controller.get().isFinishing());
    }

    @Test
    public void deviceOwnerBecomesTheKioskHome() throws Exception {
        Context context = TestDevice.context();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = WildDeviceAdminReceiver.getComponentName(context);
        ShadowDevicePolicyManager shadowDpm = shadowOf(dpm);
        // Admin and owner are set before start so that the launcher sees them while starting up.
        shadowDpm.setActiveAdmin(admin);
        shadowDpm.setDeviceOwner(admin);

        controller = start();
        assertTrue(TVPrefs.isDeviceAdmin);
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> homes = new ArrayList<>();
        // The launcher must be the persistent preferred HOME activity, so HOME always goes to it.
        shadowOf(context.getPackageManager()).getPersistentPreferredActivities(filters, homes, context.getPackageName());
        assertEquals(new ComponentName(context, TVLauncherActivity.class), homes.get(0));
        assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
        // LOCK_TASK_FEATURE_NONE enables none of the system UI features while in lock task.
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_NONE, dpm.getLockTaskFeatures(admin));
        UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // The launcher is expected to set the user restriction DISALLOW_CREATE_WINDOWS.
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CREATE_WINDOWS));
    }
}
