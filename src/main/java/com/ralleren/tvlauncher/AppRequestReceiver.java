/*
 * Handles broadcast commands named by the "Command" string extra by matching exact strings in an
 * if/else chain. App commands resolve a package's launch intent through the PackageManager, and
 * lock-task commands first pass the package to TVLauncherActivity.registerLockTask. "UpdateAPK",
 * "Reboot" and "RequestINIResult" hand off to TVUtils, the device policy service, or the static
 * TVPrefs.ini field. Commands that match no branch are logged and ignored.
 */
package com.ralleren.tvlauncher;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AppRequestReceiver extends BroadcastReceiver {
    private static final String TAG = "AppRequestReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String cmd = intent.getStringExtra("Command");
        TVLog.i(TAG, "Received AppRequest " + cmd);
        // A missing or empty command returns after logging, so every broadcast still appears in
        // the log.
        if (cmd == null || cmd.isEmpty()) {
            return;
        } else if ("StartApp".equals(cmd)) {
            String appIntent = intent.getStringExtra("AppIntent");
            if (appIntent != null) {
                Intent i = context.getPackageManager().getLaunchIntentForPackage(appIntent);
                // getLaunchIntentForPackage returns null for a package that is absent or has no
                // launcher activity, so this guard keeps null away from startActivity.
                if (i != null) {
                    TVLog.i(TAG, "Restarting " + appIntent);
                    context.startActivity(i);
                } else {
                    TVLog.w(TAG, "Failed to create new Intent for " + appIntent);
                }
            } else {
                TVLog.w(TAG, "Missing intent parameter: StartApp");
            }
        }  else if ("RegisterLockTask".equals(cmd)) {
            String app = intent.getStringExtra("AppIntent");
            if (app != null)
                TVLauncherActivity.registerLockTask(context, app);
        }  else if ("StartLockTask".equals(cmd)) {
            String app = intent.getStringExtra("AppIntent");
            if (app != null) {
                // Registration happens even when no launch intent can be built below.
                TVLauncherActivity.registerLockTask(context, app);
                Intent i = context.getPackageManager().getLaunchIntentForPackage(app);
                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        } else if ("UpdateAPK".equals(cmd)) {
            String packageName = intent.getStringExtra("PackageName");
            String apkPath = intent.getStringExtra("Path");
            TVLog.i(TAG, "Trying to update " + packageName + " from " + apkPath);
            TVLog.i(TAG, "Result: " + TVUtils.updateAPK(context, packageName, apkPath));
        } else if ("Reboot".equals(cmd)) {
            // DevicePolicyManager.reboot exists only from API 24 (N), so on older releases this
            // command does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName admin = WildDeviceAdminReceiver.getComponentName(context);
                dpm.reboot(admin);
            }
        }  else if ("RequestINIResult".equals(cmd)) {
            // Overwrites the shared INI text with whatever arrived, and an absent extra stores
            // null.
            TVPrefs.ini = intent.getStringExtra("INI");
        }
    }
}
