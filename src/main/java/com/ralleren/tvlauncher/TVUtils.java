/*
 * Static helpers that the launcher calls directly: storage folders, device checks (root, device
 * admin, default home, network), the active IP and MAC address, file download, APK installation
 * and a timed text prompt. getIPAddress and getActiveMACAddress both go through getActiveAddress,
 * so they describe the same interface. downloadFile escapes its URL with makeCorrectURL, opens it
 * with getHttpConnection and streams it with copy. rootUpdateAPK checks the archive and the
 * version numbers, then installs either through su or through updateAPK, which shares copy for
 * writing into the install session.
 */
package com.ralleren.tvlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;

public class TVUtils {
    private static final String TAG = "TVUtils";
    /**
     * isRooted treats the mere existence of any of these files as root; nothing is run.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/vendor/bin/su"
    };

    /**
     * alertDialog calls exactly one of these per dialog: onOk for the positive button, onCancel
     * for the negative button, back, or the timeout.
     */
    public interface AlertActions {
        void onOk(String input);
        void onCancel(String input);
    }

    /** Makes the folders that the launcher and its log write into. */
    public static void init(Context context) {
        // A folder that already exists is left alone; a failed mkdirs is only logged, and the loop
        // goes on with the next folder.
        for (String folder : new String[]{"/tvlauncher", "/tvslide"}) {
            File f = new File(getStorageDirectory() + folder);
            if (!f.isDirectory() && !f.mkdirs()) {
                TVLog.w(TAG, "Cannot create " + f);
            }
        }
    }

    /**
     * TVPrefs builds its configuration and slide paths on this root.
     */
    public static String getStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDeviceAdmin(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isAdminActive(WildDeviceAdminReceiver.getComponentName(context));
    }

    public static boolean isMyLauncherDefault(Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY resolves what a HOME intent would start. When several homes exist and
        // none is chosen, the result is the system chooser, whose package differs from ours, so
        // this gives false.
        ResolveInfo info = activity.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && activity.getPackageName().equals(info.activityInfo.packageName);
    }

    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network, which counts as no
        // connection.
        return info != null && info.isConnected();
    }

    /** The first address of an interface that is up, other than loopback; "" when there is none. */
    public static String getIPAddress(boolean useIPv4) {
        InetAddress address = getActiveAddress(useIPv4);
        if (address == null) {
            return "";
        }
        String ip = address.getHostAddress();
        // IPv6 addresses can carry a scope after '%'; for example "fe80::1%wlan0" is returned as
        // "fe80::1".
        int zone = ip.indexOf('%');
        return zone < 0 ? ip : ip.substring(0, zone);
    }

    /** The MAC of the interface that holds the IPv4 address that getIPAddress shows; "" when unknown. */
    public static String getActiveMACAddress() {
        InetAddress address = getActiveAddress(true);
        try {
            // A null address, or no interface that holds it, ends with "" through the mac null
            // check.
            NetworkInterface intf = address == null ? null : NetworkInterface.getByInetAddress(address);
            byte[] mac = intf == null ? null : intf.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // Each byte becomes two upper-case hex digits, joined by colons; %02X prints a
                // negative byte unsigned, so bytes 0x00, 0x1A, 0xFF give "00:1A:FF".
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            TVLog.w(TAG, "MAC address: " + e);
            return "";
        }
    }

    private static InetAddress getActiveAddress(boolean useIPv4) {
        try {
            // Interfaces and addresses are scanned in enumeration order, and the first match wins.
            // Any exception, such as a SocketException from the enumeration, is logged and leads
            // to null.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!intf.isUp() || intf.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                    // The comparison with useIPv4 selects IPv4 addresses when true and any other
                    // family (IPv6) when false.
                    if (!address.isLoopbackAddress() && ((address instanceof Inet4Address) == useIPv4)) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            TVLog.w(TAG, "IP address: " + e);
        }
        return null;
    }

    /** The decoded image, or null when the file is missing or not an image. */
    public static Bitmap loadBitmap(String path) {
        if (!new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /** The URL, with what a raw URL cannot hold (such as spaces) escaped. */
    public static URL makeCorrectURL(String url) throws MalformedURLException, URISyntaxException {
        URL u = new URL(url);
        return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef()).toURL();
    }

    public static HttpURLConnection getHttpConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Fetches url into path through a temporary file, so that a failed download leaves no broken
     * file. Returns the number of bytes written, or -1 on any failure. view, progressMessage and
     * showProgress are for a progress display that no caller asks for: nothing is shown.
     */
    public static int downloadFile(Context context, View view, String path, String url, String progressMessage, boolean showProgress) {
        File target = new File(path);
        // The temporary file sits next to the target as path + ".part". The finally block deletes
        // it: after a successful rename it no longer exists, and after a failure the partial data
        // is removed.
        File tmp = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            // A path with no parent folder makes getParentFile null; the resulting exception is
            // caught and the method returns -1.
            target.getParentFile().mkdirs();
            connection = getHttpConnection(makeCorrectURL(url));
            // Both limits are 5 s. The read limit applies to each read, not to the whole transfer,
            // so a stalled server ends the download with -1 without limiting how long a slow one
            // takes.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            // Any status other than 200, including 304, counts as a failure.
            if (code != HttpURLConnection.HTTP_OK) {
                TVLog.w(TAG, "Download of " + url + " failed: HTTP " + code);
                return -1;
            }
            int size;
            // Both streams are closed before the rename, so the target only ever receives a
            // complete file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                size = copy(in, out);
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("Cannot move " + tmp + " to " + target);
            }
            TVLog.i(TAG, "Downloaded " + url + " (" + size + " bytes)");
            return size;
        } catch (Exception e) {
            TVLog.w(TAG, "Download of " + url + " failed: " + e);
            return -1;
        } finally {
            tmp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static int copy(InputStream in, OutputStream out) throws IOException {
        // Reads 16 KiB at a time until read returns -1; the count returned is the total number of
        // bytes written.
        byte[] buffer = new byte[16384];
        int size = 0, len;
        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
            size += len;
        }
        return size;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Installs the APK at apkPath when it holds packageName in another version than the installed
     * one (a lower one only with rollback), or when the app is not installed: through su and pm on a
     * rooted device, else through updateAPK. True only when it installed.
     */
    public static boolean rootUpdateAPK(Context context, String apkPath, String packageName, boolean rollback, boolean rooted) {
        PackageManager pm = context.getPackageManager();
        // An unreadable path skips parsing and is treated like a file that is not an APK, as is an
        // archive whose package name differs from packageName.
        PackageInfo apk = new File(apkPath).canRead() ? pm.getPackageArchiveInfo(apkPath, 0) : null;
        if (apk == null || !packageName.equals(apk.packageName)) {
            TVLog.w(TAG, apkPath + " is not an APK of " + packageName);
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(packageName, 0);
            // With version 5 installed: an APK of version 5 gives false; version 4 gives false
            // unless rollback is set; version 6 installs. The version numbers are only compared
            // when the app is installed; otherwise the app is always installed.
            if (apk.versionCode == installed.versionCode || (apk.versionCode < installed.versionCode && !rollback)) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed yet: install it
        }
        TVLog.i(TAG, "Installing " + packageName + " version " + apk.versionCode + " from " + apkPath);
        if (!rooted) {
            // Here true only means that the session was committed, not that the installation
            // finished.
            return updateAPK(context, packageName, apkPath);
        }
        try {
            // -r replaces the installed app and -d, added only with rollback, allows a lower
            // version. The path is quoted because the whole command is one shell string for su -c.
            // waitFor blocks until pm exits, and exit status 0 means success.
            Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", "pm install -r " + (rollback ? "-d " : "") + "\"" + apkPath + "\""});
            return p.waitFor() == 0;
        } catch (Exception e) {
            TVLog.w(TAG, "su pm install failed: " + e);
            return false;
        }
    }

    /** Installs the APK silently through a PackageInstaller session; true when the session was committed. */
    public static boolean updateAPK(Context context, String packageName, String apkPath) {
        File apk = new File(apkPath);
        // This check comes before createSession, so a missing file leaves no session behind, as
        // AppRequestReceiverTest expects.
        if (!apk.isFile()) {
            TVLog.w(TAG, "No APK at " + apkPath);
            return false;
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.Session session = null;
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            int id = installer.createSession(params);
            session = installer.openSession(id);
            // The session entry is named after the package and sized to the file; fsync before the
            // stream closes makes sure the bytes are stored before the commit.
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite(packageName, 0, apk.length())) {
                copy(in, out);
                session.fsync(out);
            }
            // Using the session id as the request code gives each install its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras to the broadcast that
            // AppRequestReceiver gets.
            PendingIntent status = PendingIntent.getBroadcast(context, id, new Intent(context, AppRequestReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(status.getIntentSender());
            session.close();
            return true;
        } catch (Exception e) {
            TVLog.w(TAG, "Install of " + packageName + " failed: " + e);
            if (session != null) {
                // Abandoning releases a session that was opened but never committed.
                session.abandon();
            }
            return false;
        }
    }

    /**
     * Asks for a text: ok calls actions.onOk, cancel (the button, back, or no answer within
     * timeoutSeconds) calls actions.onCancel, each with the text typed.
     */
    public static void alertDialog(Context context, String title, String message, String hint, String ok, String cancel,
                                   boolean password, final AlertActions actions, int timeoutSeconds) {
        final EditText input = new EditText(context);
        input.setHint(hint);
        // The password variation hides the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        actions.onOk(input.getText().toString());
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        actions.onCancel(input.getText().toString());
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        actions.onCancel(input.getText().toString());
                    }
                })
                .create();
        // Bound to the main looper, so the timeout runs on the UI thread whichever thread posted
        // it.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // cancel() rather than dismiss(), so the OnCancelListener runs and onCancel gets
                // the typed text.
                dialog.cancel();
            }
        };
        // Every close — either button, back or the timeout — removes the pending timeout, so it
        // never acts on a dialog that is already gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                handler.removeCallbacks(timeout);
            }
        });
        dialog.show();
        // The multiplication is done in long; 30 seconds gives 30000 ms.
        handler.postDelayed(timeout, timeoutSeconds * 1000L);
    }
}
