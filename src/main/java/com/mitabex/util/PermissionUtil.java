/*
 * Checks whether the running app's package name is one of a fixed set, logging a warning when it
 * is not.
 */
package com.mitabex.util;

import android.content.Context;
import android.util.Log;

public class PermissionUtil {

    private static String TAG = "PermissionUtil";
    private static final String[] PERMISSIONED_PACKAGES = {
            "com.namoletter.NamoeBookReader",
            "com.cicsoft.NamoeBookReader",
            "com.mitabex.pubtree.reader.viewer",
            "com.bluentree.likibook",
            "com.citybooks.erokami",
            "com.cicsoft.arabook",
            "kr.hs.dgsw.dbook"
    };

    /**
     * A null context returns false. Otherwise the check passes if any listed name occurs anywhere
     * within the package name, since contains is a substring test, so a package name with an added
     * suffix still matches.
     */
    public static boolean hasPermission(Context context) {
        if (context == null) return false;

        String currentPackageName = context.getPackageName();
        for (String permissionedPackage : PERMISSIONED_PACKAGES) {
            if (currentPackageName.contains(permissionedPackage)) {
                return true;
            }
        }
        Log.w(TAG, "Unauthorized package name");
        return false;
    }
}
