/*
 * Sets KDLog's debug flag once at process start, based on whether the installed package carries
 * the debuggable flag.
 */
package com.obdemex.pristontalemtw;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.game.common.KDLog;

public class KingdomApplication extends Application {

    private static final String TAG = KingdomApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        KDLog.setDebug(isDebuggable(this));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the app's own ApplicationInfo. If the package lookup fails,
     * it returns false, so debug logging stays off.
     */
    private boolean isDebuggable(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            ApplicationInfo info = manager.getApplicationInfo(
                    context.getPackageName(), 0);
            return ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
