/*
 * Allows a caller when its uid is the system's or this process's own, or when its package is this
 * app's or one of CarHelper's car packages. Any other caller is logged with its package and uid
 * and refused.
 */
package com.sollavo.v2.auto;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.sollavo.v2.auto.utils.CarHelper;

/**
 * Decides which apps may browse the media service: the system, this app and the car apps.
 */
public class PackageValidator {
    private static final String TAG = "PackageValidator";

    /**
     * Read once at construction and compared with the calling package on each check.
     */
    private final String mOwnPackageName;

    public PackageValidator(Context context) {
        mOwnPackageName = context.getPackageName();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (callingUid == Process.SYSTEM_UID || callingUid == Process.myUid()
                || mOwnPackageName.equals(callingPackage) || CarHelper.isValidCarPackage(callingPackage)) {
            return true;
        }
        Log.w(TAG, "Caller not allowed: " + callingPackage + " uid=" + callingUid);
        return false;
    }
}
