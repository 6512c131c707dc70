package com.mivorio.dev335074.app408184;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the screen's content and toolbar, logs the screen view,
 * navigates up to a parent screen when one is reachable, and schedules the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_DELAY_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Finds the parent screen named by a screen's getParentClassNamesArray(). */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * @param variant the UI style the caller is built in; the app has the one style
         * @return true when a class the screen names as its parent is an activity of this app
         */
        public boolean isReachable(Activity activity, String variant) {
            return findParent(activity) != null;
        }

        static String findParent(Activity activity) {
            if (activity instanceof MivorioActivity) {
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not a screen of this app
                    }
                }
            }
            return null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the window itself; otherwise the status bar takes the theme's dark primary colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout, which holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen always shows the Up arrow. */
    protected abstract boolean isDetailActivity();

    /**
     * Called once the screen is built, with the colours of the toolbar's swatch, or -1 for each
     * when there is none.
     */
    protected abstract void onToolbarSwatchReady(int vibrant, int textColor);

    /** Class names of the screens Up may lead to, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark);
            if (statusBarColor != 0) {
                getWindow().setStatusBarColor(statusBarColor);
            }
        }
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No swatch is taken from artwork, so the screen derives its colours from its theme.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * @param showMenu whether the menu the screen inflated is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
