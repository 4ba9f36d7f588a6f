/*
 * Runs a full-screen home screen: on creation it records root and device-admin status, makes
 * itself the home activity (through device policy when it is device admin, otherwise by briefly
 * enabling TVFakeHome and sending a home intent), hides window chrome and fills its layout. A
 * startup thread and a five-second "Watchdog" timer both call checkApplications, which reloads
 * TVPrefs when the update counter allows, installs or updates listed packages, relaunches
 * autostart apps and refreshes the TVAppView grid. A splash overlay is added on resume and pause
 * and removed by the next touch or key press. Two Back presses within one second ask for the
 * configured password before the activity gives up its home role and finishes.
 */
package com.ralleren.tvlauncher;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TVLauncherActivity extends Activity {

    private static final String TAG = "TVLauncherActivity";
    private TVAppView appView;
    private RelativeLayout baseLayout;
    private TVPrefs preferences;
    private ImageView overlay = null;
    private Bitmap splashScreen = null;
    /**
     * Kept as a field so worker threads and anonymous callbacks can pass this activity wherever a
     * Context is needed.
     */
    private Context context = this;
    /**
     * rooted and deviceAdmin are set once in onCreate; visible follows onResume and onPause and
     * gates keep-alive relaunches; inStatusTask is set around each watchdog tick so a tick does
     * not start while the previous one is still inside checkApplications.
     */
    private boolean rooted = false, deviceAdmin = false, visible = false, inStatusTask = false;
    private Timer statusTimer = null;
    /**
     * Held by showOverlay's worker for the whole check, load and add sequence, so a second
     * showOverlay thread enters only after the first has finished and then finds overlay already
     * set.
     */
    private final Object syncOv = new Object();
    /**
     * Epoch milliseconds of the last touch or resume; the keep-alive rule in checkApplications
     * waits until it is at least 30 seconds old.
     */
    private long lastAction = new Date().getTime();
    ArrayList<TVPrefs.ApplicationPrefs> applicationPrefs = null;
    private TVTimeCounter updateCheckTime = new TVTimeCounter(60000); // 1 minute between checks
    private boolean firstCheck = true, inKeyEvent = false;
    /**
     * Time of the previous Back key-up; the next one must come within 1000 ms to count as a double
     * press, and the initial 0 keeps the first press from ever counting.
     */
    private long lastBackPressed = 0;

    /**
     * Watchdog task scheduled in onCreate; it passes debug false, so autostart apps are launched
     * only after an update or when kept alive and idle.
     */
    class myStatusTask extends TimerTask {
        @Override
        public void run() {
            if (!inStatusTask) {
                inStatusTask = true;
                checkApplications(false);
                inStatusTask = false;
            }
        }
    };

    /**
     * The bitmap is loaded off the UI thread, first from TVPrefs.TVSLIDE_PATH, then, if
     * preferences exist, from the storage directory after a download attempt when there is a
     * network; the bundled R.drawable.tvsplashscreen is the last resort. splashScreen is cached,
     * so the loading steps repeat only until one of them succeeds.
     */
    private void showOverlay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (syncOv) {
                    // Nothing is done while an overlay is already present, which keeps onPause
                    // followed by onResume from stacking two.
                    if (overlay == null) {
                        if (splashScreen == null) {
                            splashScreen = TVUtils.loadBitmap(TVPrefs.TVSLIDE_PATH + "tvsplashscreen.jpg");
                        }
                        // Local copy because the watchdog thread may replace the preferences field
                        // between the null check and its use.
                        TVPrefs p = preferences;

                        if (p != null) {
                            if (splashScreen == null) {
                                // try downloading
                                if (TVUtils.hasNetworkConnection(context)) {
                                    TVUtils.downloadFile(context, baseLayout, TVUtils.getStorageDirectory() + "/tvlauncher/tvsplashscreen.jpg", p.configURL + "tvsplashscreen.jpg", null, false);
                                }
                                // The load runs whether or not the download ran, so without a
                                // network it still picks up a file saved by an earlier download.
                                splashScreen = TVUtils.loadBitmap(TVUtils.getStorageDirectory() + "/tvlauncher/tvsplashscreen.jpg");
                            }
                        }
                        new BlockingOnUIRunnable(TVLauncherActivity.this, new BlockingOnUIRunnableListener() {
                            @Override
                            public void onRunOnUIThread() {
                                overlay = new ImageView(context);
                                // MATCH_PARENT plus all four parent-alignment rules make the image
                                // cover the whole layout.
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                // The opaque blue background shows wherever the image is
                                // transparent or while no image is set.
                                overlay.setBackgroundColor(Color.argb(255, 0, 0, 255));
                                overlay.setLayoutParams(lp);
                                overlay.setScaleType(ImageView.ScaleType.FIT_XY);
                                overlay.setAdjustViewBounds(false);
                                // Added at index getChildCount(), that is last, so it draws above
                                // every other child and gets touches first.
                                baseLayout.addView(overlay, baseLayout.getChildCount());
                                if (splashScreen == null) {
                                    Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.tvsplashscreen);
                                    overlay.setImageBitmap(b);
                                }
                                else {
                                    overlay.setImageBitmap(splashScreen);
                                }
                            }
                        }).startOnUiAndWait();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns true only when an overlay was present and has been removed, so callers can swallow
     * the input that dismissed it.
     */
    private boolean hideOverlay() {
        boolean ret = false;
        // Called on the UI thread, which alone adds and removes the overlay; it takes no syncOv,
        // which showOverlay's thread holds while it downloads and waits for the UI thread.
        if (overlay != null) {
            new BlockingOnUIRunnable(TVLauncherActivity.this, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    baseLayout.removeView(overlay);
                    overlay = null;
                }
            }).startOnUiAndWait();
            ret = true;
        }
        return ret;
    }

    /**
     * Whole seconds by integer division: 29 999 ms gives 29, which still fails the 30 second
     * keep-alive test.
     */
    private long getSecondsSinceLastAction() { return (new Date().getTime() - lastAction) / 1000; }


    /**
     * Every touch refreshes lastAction, which postpones keep-alive relaunches by another 30
     * seconds.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        // set lastaction
        lastAction = new Date().getTime();

        TVLog.i(TAG, "dispatchTouchEvent");

        // hide overlay
        if (hideOverlay()) {
            return true;
        }

        return super.dispatchTouchEvent(event);
    }


    /**
     * Synchronized on the activity, so the startup thread and the watchdog never run it together.
     * When the update counter fires, the pass reloads TVPrefs, installs or updates packages and
     * rebuilds the grid; otherwise it only applies the autostart rule to the current list. debug
     * is true only for the startup call, where it launches every autostart app.
     */
    private synchronized void checkApplications(boolean debug) {
        // check if time to execute procedure
        boolean check = updateCheckTime.check();
        // check if preferences should be reloaded
        if (check == true) {
            try {
                // The old preferences are replaced only if construction succeeds; on an exception
                // the previous ones stay in use.
                preferences = new TVPrefs(context, baseLayout);
                firstCheck = true;
            }
            catch (Exception e) {
                TVLog.e(TAG, e.toString());
            }
        }
        // load applications
        TVPrefs p = preferences;
        if (p != null) {
            applicationPrefs = p.getApplicationPrefs();
            for (int i = 0; i < applicationPrefs.size(); i++) {
                TVPrefs.ApplicationPrefs app = applicationPrefs.get(i);
                // Reset every pass, so one install or update leads to at most one launch.
                app.updated = false;

                // Developer entries are never installed or updated, and installs or updates happen
                // only on reload passes.
                if ((!app.developer) && (check == true)) {
                    if (!TVUtils.isAppInstalled(context, app.intentclass)) {
                        // An empty install name leaves a missing app uninstalled.
                        if (!app.install.isEmpty()) {
                            // Install application
                            TVLog.i(TAG, "First install of " + app.intentclass + " apk " + app.install);
                            // A negative return from downloadFile counts as failure, and the same
                            // file name is fetched again from a fixed fallback server into the
                            // same config path.
                            if (TVUtils.downloadFile(context, baseLayout, preferences.configPath + app.install, preferences.configURL + app.install, null, false) < 0) {
                                TVLog.i(TAG, "APK not found on the actual TVTools server, trying the main download server");
                                TVUtils.downloadFile(context, baseLayout, preferences.configPath + app.install, "http://download.vendor.example/TVSlide-versions/Latest/" + app.install, null, false);
                            }
                            // rootUpdateAPK's result becomes app.updated, which the autostart rule
                            // below reads on this same pass.
                            app.updated = TVUtils.rootUpdateAPK(context, preferences.configPath + app.install, app.intentclass, app.rollback, rooted);
                        }
                    } else {
                        // Update application
                        if (!app.apk.isEmpty()) {
                            // For an installed app, an update is tried on every reload pass
                            // whenever apk names a file.
                            TVUtils.downloadFile(context, baseLayout, preferences.configPath + app.apk, preferences.configURL + app.apk, null, false);
                            app.updated = TVUtils.rootUpdateAPK(context, preferences.configPath + app.apk, app.intentclass, app.rollback, rooted);
                        }
                    }
                }

                // start the application on the first check, after an update, or when kept alive and idle for at least 30s
                if (app.autostart && ((debug) || (app.updated) || (visible && app.keepalive && (getSecondsSinceLastAction() >= 30)))) {
                    try {
                        // getLaunchIntentForPackage takes a package name, so intentclass holds
                        // package names; a null intent, for an app without a launch activity or
                        // not installed, is skipped.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app.intentclass);
                        if (launchIntent != null) {
                            startActivity(launchIntent);
                        }
                    }
                    catch (Exception e) {
                        TVLog.e(TAG, "Failed to start " + app.intentclass + ": " + e.toString());
                    }
                }
            }
            // Only reload passes rebuild the grid from the new list; updateGrid is posted to
            // baseLayout so it runs on the UI thread.
            if (check == true) {
                appView.clearElements();
                appView.addAllExceptSelf(applicationPrefs);
                appView.initApplications(context);
                baseLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        appView.updateGrid();
                    }
                });
            }
        }
    }


    static String[] lockTaskPackages = new String[] {
            "com.ralleren.tvlauncher",
            "com.ralleren.tvslide4droid",
            "com.ralleren.tvservice",
            "com.google.android.dialer",
            "com.android.server.telecom",
            "com.android.phone",
            "com.google.android.apps.tachyon",
            "com.samsung.android.dialer",
            "com.samsung.android.contacts",
            "com.samsung.android.incallui",
            "com.android.systemui",
            "com.teamviewer.host.market",
            "com.android.providers.downloads"
    };

    /**
     * On Lollipop and later it sets the admin's lock-task package list to an empty array;
     * failures, such as a SecurityException when the app is not device owner, are logged as
     * warnings and otherwise ignored.
     */
    public static void registerLockTask(Context context, String pkg) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            TVLog.i(TAG, "Clearing lock tasks");
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName tvLauncher = WildDeviceAdminReceiver.getComponentName(context);
            try {
                devicePolicyManager.setLockTaskPackages(tvLauncher, new String[]{});
            } catch (Exception e) {
                TVLog.w(TAG, "Error setting lock tasks: " + e.toString());
            }
        }
    }

    /**
     * Order matters: status flags come before the home logic, and the home logic before
     * setContentView, because the TVFakeHome branch finishes and returns before any layout, thread
     * or timer is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int usersSupport = 0;

        super.onCreate(savedInstanceState);

        // Initialise TVUtils
        TVUtils.init(this);

        // Check if device is rooted
        rooted = TVUtils.isRooted();
        if (rooted == false) {
            TVLog.w(TAG, "Warning, this device is not rooted");
        }
        // Check if TVLauncher is device admin
        deviceAdmin = TVUtils.isDeviceAdmin(context);
        if (deviceAdmin == false) {
            TVLog.w(TAG, "Warning, TVLaunchers is not administrator");
        }
        // Static copies in TVPrefs let other classes read root and admin status without a
        // reference to this activity.
        TVPrefs.isDeviceAdmin = deviceAdmin;
        TVPrefs.isRooted = rooted;

        // Check if device supports Android multi user profiles
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)) {
            TVLog.w(TAG, "Warning, this device does not support managed users");
            usersSupport = 0;
        }
        else {
            usersSupport = 1;
        }

        TVLog.i(TAG, "Manufacturer: " + Build.BRAND.toLowerCase() + " - Model: " + Build.MODEL.toLowerCase());

        // As device admin on Lollipop or later, ordinary preferred-activity choices for this
        // package are cleared and the persistent preference set below takes over; otherwise the
        // TVFakeHome step runs only when another launcher is the default.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) && (deviceAdmin == true)) {
            getPackageManager().clearPackagePreferredActivities(getPackageName());
        }
        else if (!TVUtils.isMyLauncherDefault(this)) {
            // Enable TVFakeHome, launch the home intent, then disable TVFakeHome again
            PackageManager pm  = getPackageManager();
            ComponentName componentName = new ComponentName(this, TVFakeHome.class);
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            // This instance finishes before setContentView, so it builds no layout and starts
            // neither the startup thread nor the watchdog.
            finish();
            return;
        }

        // Make this activity the persistent default home
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                && (TVPrefs.isDeviceAdmin)) {
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName tvLauncher = WildDeviceAdminReceiver.getComponentName(context);
            // setStatusBarDisabled exists from API 23 and returns false when it could not be
            // applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!devicePolicyManager.setStatusBarDisabled(tvLauncher, true)) {
                    TVLog.i(TAG, "Failed to disable status bar");
                }
                else {
                    TVLog.i(TAG, "Status bar disabled");
                }
            }
            // LOCK_TASK_FEATURE_NONE, available from API 28, turns off every optional system UI
            // feature while in lock task mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                devicePolicyManager.setLockTaskFeatures(tvLauncher,
                        DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
            }
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ComponentName main = new ComponentName(context, TVLauncherActivity.class);
            try {
                // Registers this activity as the persistent preferred home for the admin
                // component, so home intents resolve here without a chooser.
                devicePolicyManager.addPersistentPreferredActivity(tvLauncher, filter, main);
            }
            catch (Exception e) {
                TVLog.w(TAG, "TVLauncher is NOT a device admin");
            }
            // DISALLOW_CREATE_WINDOWS stops windows other than app windows, such as toasts and
            // system popups, from being created.
            devicePolicyManager.addUserRestriction(tvLauncher, UserManager.DISALLOW_CREATE_WINDOWS);

            registerLockTask(context, null);
            // getLockTaskPackages needs API 26; the list is only logged.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String packages[] = null;
                try {
                    packages = devicePolicyManager.getLockTaskPackages(tvLauncher);
                } catch (Exception e) {
                    TVLog.w(TAG, "Error recovering lock tasks: " + e.toString());
                }
                TVLog.i(TAG, "List of Lock Task Packages: ");
                if (packages != null) {
                    for (int i = 0; i < packages.length; i++) {
                        TVLog.i(TAG, packages[i]);
                    }
                }
            }
        }

        // Hides toolbar, sets to full screen, disable sleep mode
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // These three flags let the launcher appear over the lock screen and wake the display when
        // it comes to the front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_tvlauncher);
        baseLayout = findViewById(R.id.baseLayout);
        appView = findViewById(R.id.appview);

        TextView version = findViewById(R.id.textView);
        String v = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            v = " v" + pi.versionName;
        } catch (Exception e) {
            TVLog.e(TAG, e.toString());
        }

        // BuildConfig.TIMESTAMP is read as epoch milliseconds and shown in the version label.
        Date date = new Date(BuildConfig.TIMESTAMP);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy-HH:mm:ss", Locale.ENGLISH);
        String dt = " (" + dateFormat.format(date) + ")";
        // The label joins the version name, build time, the Rooted, Device Admin and (U) markers
        // only when each holds, then the IP and MAC addresses.
        version.setText("TVTools Launcher" + v + dt + (rooted?" - Rooted":"") + (deviceAdmin?" - Device Admin":"") + (usersSupport != 0?" (U)":"") + " - IP: " + TVUtils.getIPAddress(true) + " - MAC: " + TVUtils.getActiveMACAddress());

        // Off the UI thread because the first checkApplications pass may download and install
        // packages; the time zone is set only after that pass, once preferences may exist.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkApplications(true);
                // set timezone
                TVPrefs p = preferences;
                if (p != null) {
                    String zone = p.getTimeZone();
                    if (zone != null) {
                        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                        // The zone is applied only if it exactly matches an available ID, so an
                        // unknown name is ignored; setTimeZone throws a SecurityException without
                        // the time-zone permission, which is caught and logged.
                        String[] tz = TimeZone.getAvailableIDs();
                        for (int i = 0; i < tz.length; i++) {
                            if (tz[i].equals(zone)) {
                                TVLog.i(TAG, "Setting Timezone " + i + ": " + tz[i]);
                                try {
                                    am.setTimeZone(zone);
                                } catch (Exception e) {
                                    TVLog.i(TAG, "Failed to set timezone: " + e.toString());
                                }
                            }
                        }
                    }
                }
            }
        }).start();

        // start application watchdog
        if (statusTimer == null) {
            statusTimer = new Timer("Watchdog");
            // First tick after 5 s, then every 5 s on the timer's own thread; cancelled in
            // onDestroy.
            statusTimer.schedule(new myStatusTask(), 5000, 5000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        TVLog.i(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        TVLog.i(TAG, "onResume");
        // Resetting lastAction on resume makes a kept-alive app wait a full 30 seconds before it
        // is relaunched.
        lastAction = new Date().getTime();
        showOverlay();
        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        TVLog.i(TAG, "onPause");

        // The splash is put up while leaving, so it is already in place on return; visible false
        // stops keep-alive relaunches while another app is in front.
        showOverlay();
        visible = false;
    }

    @Override
    protected void onStop() {
        TVLog.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TVLog.i(TAG, "onDestroy");
        // Cancelling stops further watchdog ticks after the activity is destroyed.
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tvlauncher, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike a touch, the key that removes the overlay is still passed on to super.
     */
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        hideOverlay();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back key-ups always return true; every other key returns false without reaching super.
     */
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        boolean ret = false;

        if (inKeyEvent == false) {
            inKeyEvent = true;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                ret = true;
                // Example: key-ups at 10 000 and 10 700 ms differ by 700, so the prompt opens; at
                // 10 000 and 11 200 it does not, but 11 200 becomes the new reference.
                if ((System.currentTimeMillis() - lastBackPressed) < 1000) {
                    TVLog.i(TAG, "Back pressed, initiating application shutdown.");
                    // Posted to baseLayout so the dialog is built on the UI thread after onKeyUp
                    // returns.
                    baseLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            TVUtils.AlertActions actions = new TVUtils.AlertActions() {
                                @Override
                                public void onOk(String input) {
                                    TVPrefs p = preferences;
                                    String pass = (p != null ? p.getPassword() : "");
                                    // The typed input must match the configured password exactly.
                                    if (input.equals(pass)) {
                                        if ((deviceAdmin == true) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
                                            try {
                                                // stop being the persistent home activity
                                                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                                                ComponentName tvLauncher = WildDeviceAdminReceiver.getComponentName(context);
                                                // Undoes the addPersistentPreferredActivity call
                                                // made in onCreate.
                                                devicePolicyManager.clearPackagePersistentPreferredActivities(tvLauncher, "com.ralleren.tvlauncher");
                                                TVLog.w(TAG, "No longer device admin launcher");
                                            }
                                            catch (Exception e) {
                                                TVLog.i(TAG, "Failed to remove device admin: " + e.toString());
                                            }
                                        }

                                        // Ordinary preferred activities are cleared too, so the
                                        // home intent no longer resolves here by default before
                                        // the activity finishes.
                                        getPackageManager().clearPackagePreferredActivities(getPackageName());
                                        finish();
                                    }
                                    else {
                                        Toast.makeText(context, "Wrong Password", Toast.LENGTH_LONG).show();
                                    }
                                }
                                @Override
                                public void onCancel(String input) {
                                }
                            };
                            TVUtils.alertDialog(context, "TVLauncher", "Quit Application", "Enter Password", "OK", "CANCEL", true, actions, 30);
                        }
                    });
                }
                // Updated on every Back key-up, whether or not the prompt opened.
                lastBackPressed = System.currentTimeMillis();
            }
        }
        inKeyEvent = false;
        return ret;
    }
}
