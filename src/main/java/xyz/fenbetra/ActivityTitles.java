package xyz.fenbetra;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the title of a screen of the app by its index in the activity class list
 * (R.array.activity_000_classes), whose names are relative to the package.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at the index. An index outside the list (such as -1,
     * "not found"), or a class the manifest does not know, gives the app's label instead.
     *
     * @param context Any context of the app
     * @param index Position in R.array.activity_000_classes
     * @return The title, never null
     */
    public static String get(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index >= 0) && (index < classNames.length)) {
            ComponentName component = new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + classNames[index]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest; the app's label follows
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
