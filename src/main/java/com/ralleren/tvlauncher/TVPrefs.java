/*
 * Builds the launcher's configuration once, in the constructor, from two sources read in order:
 * the static INI text for the server folder and key, then the local tvlauncher.xml, refreshed from
 * that folder first when the network is up. The key is parsed before the password is decrypted, so
 * the decryption uses the key from the same INI. When there is no INI or no local file, the
 * constructor returns early and every field keeps its default: empty URL and password, null time
 * zone, no applications.
 */
package com.ralleren.tvlauncher;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher's configuration. The INI that another TVTools app hands over (RequestINIResult)
 * gives the TVTools server folder (ConfigURL) and the password key (Key); that folder's
 * tvlauncher.xml, kept in configPath, gives the quit password, the time zone and the applications.
 */
public class TVPrefs {
    private static final String TAG = "TVPrefs";
    public static final String TVSLIDE_PATH = TVUtils.getStorageDirectory() + "/tvslide/";
    public static boolean isDeviceAdmin = false;
    public static boolean isRooted = false;
    public static String ini = null;
    /**
     * Static and only assigned when the INI has a Key line, so an INI without one leaves the
     * previous key in force for every TVCrypto call that follows.
     */
    public static String key = null;

    public String configPath = TVUtils.getStorageDirectory() + "/tvlauncher/";
    public String configURL = "";
    private String password = "";
    private String timeZone = null;
    /**
     * One entry per application unit, in file order; stays empty when the constructor returns
     * early.
     */
    private final ArrayList<ApplicationPrefs> applicationPrefs = new ArrayList<ApplicationPrefs>();

    public static class ApplicationPrefs {
        public String intentclass = "";
        public String apk = "";
        public String install = "";
        public boolean rollback = false;
        public boolean autostart = false;
        public boolean keepalive = false;
        public boolean developer = false;
        public boolean updated = false;
    }

    public TVPrefs(Context context, View view) throws Exception {
        String settings = ini;
        if (settings == null) {
            TVLog.i(TAG, "No INI yet");
            return;
        }
        for (String line : settings.split("\\r?\\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                String name = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (name.equalsIgnoreCase("ConfigURL")) {
                    configURL = value;
                } else if (name.equalsIgnoreCase("Key")) {
                    key = value;
                }
            }
        }
        // With no network, or when the download fails (downloadFile writes through a temporary
        // file), the copy from an earlier run is read instead.
        if (TVUtils.hasNetworkConnection(context)) {
            // The URL is a plain concatenation, so ConfigURL has to end with its own '/'.
            TVUtils.downloadFile(context, view, configPath + "tvlauncher.xml", configURL + "tvlauncher.xml", null, false);
        }
        File file = new File(configPath + "tvlauncher.xml");
        if (!file.isFile()) {
            TVLog.w(TAG, "No " + file);
            return;
        }
        TVXMLReader xml = new TVXMLReader(file.getPath(), true);
        String pass = xml.getString("password", 0, null, null);
        // An empty tag is kept as "" without calling TVCrypto; anything else is decrypted with the
        // key set above.
        password = pass.isEmpty() ? "" : TVCrypto.decrypt(pass);
        String zone = xml.getString("timezone", 0, null, null);
        timeZone = zone.isEmpty() ? null : zone;
        xml.setUnitName("application");
        int count = xml.countUnits();
        for (int i = 0; i < count; i++) {
            ApplicationPrefs app = new ApplicationPrefs();
            app.intentclass = xml.getString("application", i, null, "intentclass");
            app.apk = xml.getString("application", i, null, "apk");
            app.install = xml.getString("application", i, null, "install");
            // parseBoolean gives true only for "true" in any case; an empty or missing attribute,
            // or any other text, gives false.
            app.rollback = Boolean.parseBoolean(xml.getString("application", i, null, "rollback"));
            app.autostart = Boolean.parseBoolean(xml.getString("application", i, null, "autostart"));
            app.keepalive = Boolean.parseBoolean(xml.getString("application", i, null, "keepalive"));
            app.developer = Boolean.parseBoolean(xml.getString("application", i, null, "developer"));
            applicationPrefs.add(app);
        }
    }

    /**
     * Hands out the internal list itself, so changes a caller makes show in this object.
     */
    public ArrayList<ApplicationPrefs> getApplicationPrefs() {
        return applicationPrefs;
    }

    /** The configured time zone, or null when the file names none. */
    public String getTimeZone() {
        return timeZone;
    }

    /** The decrypted quit password, "" when the file has none, null when it cannot be decrypted. */
    public String getPassword() {
        return password;
    }
}
