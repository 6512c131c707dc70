package com.mivorio.dev335074.app408184;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app here, with Robolectric as its host: `mvn -B test -Dtest=AppStart`. With the
 * stub server running and every track lasting a minute on the stood-in media decoder, it launches
 * each launcher activity the manifest declares, lets it bind, load its playlist and auto-play,
 * and writes a picture of it to target/screens/<Activity>.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {
    @Test
    public void start() throws IOException {
        TestSupport.stubServer();
        AppHost host = new AppHost(60000);
        AudioService audio = host.service(AudioService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        File folder = new File("target/screens");
        folder.mkdirs();
        for (ResolveInfo screen : screens) {
            Intent intent = new Intent(launcher).setClassName(host.app, screen.activityInfo.name);
            ActivityController<? extends Activity> controller;
            try {
                controller = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Activity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            host.runUntil(() -> audio.isPlaying() && list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            View decor = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            File file = new File(folder, activity.getClass().getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(activity.getClass().getSimpleName() + ": " + list.getAdapter().getItemCount() + " tracks, playing \""
                    + audio.getNowPlayingText() + "\", picture in " + file);
            // Playback stops before the next screen starts, so that it auto-plays its own list.
            host.app.startService(new Intent(audio.getStopAction(), null, host.app, AudioService.class));
            controller.pause().stop().destroy();
            host.run();
        }
        host.stop();
    }
}
