/*
 * Static helpers that run the simulated device for the tests. context returns the Robolectric
 * application, and idleUntil drives the main looper until a condition holds. installApp registers
 * launchable packages in the shadow package manager, and command broadcasts to AppRequestReceiver.
 * serve and url set up the loopback file server; url needs a started server from serve.
 */
package com.ralleren.tvlauncher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** What the tests do in the host's place: apps on the device, broadcasts, a loopback TVTools server. */
final class TestDevice {
    /**
     * Only static helpers, so no instances.
     */
    private TestDevice() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, as the device would, until the condition holds (10 s at most). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 10000 ms deadline. The condition is checked before each pass, so one that already holds
        // costs just the final idle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test once the deadline has passed while the condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets work on other threads, such as HTTP downloads, move on between looper
            // passes.
            Thread.sleep(10);
        }
        // Runs the tasks that were posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a package with a launcher activity. */
    static void installApp(String packageName, int versionCode) throws Exception {
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A second call for the same package with another version is how tests set an installed
        // version.
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        pm.installPackage(info);
        // The Main activity with a MAIN/LAUNCHER filter lets launcher queries find the package.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Sends a command to AppRequestReceiver as the other TVTools apps do, and lets it run. */
    static void command(String command, String... extras) throws InterruptedException {
        Intent intent = new Intent().setComponent(new ComponentName(context(), AppRequestReceiver.class));
        intent.putExtra("Command", command);
        // Extras come as key and value pairs. For example, ("INI", text) becomes the extra
        // INI=text, and an odd last element is ignored.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        context().sendBroadcast(intent);
        // An always-true condition gives exactly one idle pass, enough for the receiver to run.
        idleUntil(() -> true);
    }

    /** Serves the files of folder on 127.0.0.1; 404 for the others. */
    static HttpServer serve(File folder) throws Exception {
        // Port 0 lets the system pick a free port. Backlog 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath is already decoded, so "/my%20config.xml" finds "my config.xml".
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // Length -1 means no body. A 404 and an empty existing file (still 200) both send
            // none.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        // Ends in "/" so callers can append a file name directly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
