package com.mivorio.dev335074.app408184;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ProxySelector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: the host, launching a screen, and working its views and menus. */
abstract class ScreenHarness<A extends AppCompatActivity> {
    private final Class<A> type;
    private ProxySelector proxies;
    AppHost host;
    AudioService audio;
    ActivityController<A> controller;
    A screen;

    ScreenHarness(Class<A> type) {
        this.type = type;
    }

    @Before
    public void startHost() throws IOException {
        proxies = TestSupport.routeArraysToStub();
        host = new AppHost(5000);
        audio = host.service(AudioService.class);
    }

    @After
    public void stopHost() {
        host.stop();
        ProxySelector.setDefault(proxies);
    }

    void launch(Intent intent) {
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        host.run();
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    /** Whether the user lets the app change system settings. */
    void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * Takes a sound request (context group 1 to 3) through the permission steps: the user confirms,
     * allows changing settings in the screen that opens, and grants storage access.
     */
    void grantSoundPermissions(int group) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent writeSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(writeSettings, Activity.RESULT_OK, null);
        assertEquals(group, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(group, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
    }

    /** The entry of the given group in a row's context menu, or null. */
    MenuItem entry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++) {
            found = menu.getItem(i).getGroupId() == group ? menu.getItem(i) : found;
        }
        return found;
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    void contextMenu(int position, int group) {
        if (group == 6) {
            // Robolectric's showDialog prepares only a new dialog, so the last info dialog goes.
            screen.removeDialog(2);
        }
        MenuItem picked = entry(position, group);
        assertNotNull("no entry of group " + group, picked);
        screen.onContextItemSelected(picked);
        host.run();
    }
}
