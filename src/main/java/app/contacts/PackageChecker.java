/*
 * Reports whether a package is installed by asking the given PackageManager for its info: success
 * means installed, and NameNotFoundException means not.
 */
package app.contacts;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {

    private Context context;

    public PackageChecker(Context context) {
        this.context = context;
    }

    public boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        boolean found;
        try {
            packageManager.getPackageInfo(packageName, 0);
            found = true;
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }
}
