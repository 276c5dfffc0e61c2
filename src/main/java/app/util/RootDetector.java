/*
 * Device checks: whether a VPN is the active network's transport, and whether the device appears
 * rooted. isRooted tries to start su, then falls back to isSuInstalledByFind, which runs a
 * file-system search and then checks a fixed list of paths. The fallback's answer is stored under
 * "rooting.device".
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;

import app.core.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class RootDetector {
    private static final String externalStoragePath = Environment.getExternalStorageDirectory() + "";
    private static final String[] suBinaryPaths = {"/system/bin/su", "/system/xbin/su", "/system/app/SuperUser.apk", "/data/data/com.noshufou.android.su"};

    private static boolean isSuInstalledByFind() {
        boolean containsSu = false;
        Process process = null;
        try {
            // Only the first output line is examined. If no output is ready yet, only the path
            // fallback decides.
            process = Runtime.getRuntime().exec("find / -name su");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (!reader.ready()) {
                return anyFileExists(suBinaryPaths);
            }
            String line = reader.readLine();
            // Any exception, including one from a null line, leaves containsSu false, so the path
            // list is checked after the finally block.
            containsSu = line.contains("/su");
        } catch (Exception e) {
        } finally {
            if (process != null) {
                // Ends the search and closes its streams.
                process.destroy();
            }
        }
        if (!containsSu) {
            return anyFileExists(suBinaryPaths);
        }
        return containsSu;
    }

    public static boolean isVpnConnected() {
        boolean hasVpnTransport;
        try {
            // getActiveNetwork needs API 23, so older systems report no VPN.
            if (Build.VERSION.SDK_INT < 23) {
                return false;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities == null) {
                return false;
            }
            // 4 is NetworkCapabilities.TRANSPORT_VPN
            hasVpnTransport = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            return hasVpnTransport;
        } catch (Exception ex) {
            // Any exception reads as no VPN.
            return false;
        }
    }

    private static boolean anyFileExists(String... filePaths) {
        boolean anyFileExists = false;
        for (String filePath : filePaths) {
            File targetFile = new File(filePath);
            // Only regular files count; an existing directory at a listed path does not.
            if (targetFile.exists() && targetFile.isFile()) {
                anyFileExists = true;
                break;
            }
        }
        return anyFileExists;
    }

    public static boolean isRooted() {
        // The key defaults to true, so checks run until a false result is stored; after that,
        // every call returns false without checking again.
        if (!Prefs.getBoolean("rooting.device", true)) {
            return false;
        }
        try {
            // Starting su without an exception counts as rooted. The process output is never read,
            // and the process is ended at once.
            Runtime.getRuntime().exec("su").destroy();
            return true;
        } catch (Exception ex) {
            boolean result = isSuInstalledByFind();
            // Only the fallback result is stored; the su success path returns true without writing
            // it.
            Prefs.putBoolean("rooting.device", result);
            return result;
        }
    }
}
