// Stand-in for Crashlytics' CommonUtils (see FirebaseCrashlytics): the root check that the app calls.
package com.google.firebase.crashlytics.internal.common;

import android.os.Build;

import java.io.File;

public class CommonUtils {
    /** A build signed with test keys, or an su binary or Superuser app in the usual places. */
    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        for (String path : new String[]{"/system/app/Superuser.apk", "/system/xbin/su", "/system/bin/su", "/sbin/su"}) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
