package com.mivorio.dev335074.app408184;

import android.content.Context;

/** The app's name, as the label of its manifest. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameId) {
        return nameId > 0 ? context.getString(nameId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
