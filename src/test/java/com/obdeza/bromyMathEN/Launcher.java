/*
 * One test method drives a polling loop. Each pass advances the main looper for about 300 ms,
 * switches to any activity just started, and builds a text snapshot of the screen and its shown
 * dialogs; only a snapshot that differs from the last one is printed and saved. The run ends after
 * six seconds without change or after the seconds property (60 by default), then stops the server
 * if one was started.
 */
package com.obdeza.bromyMathEN;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import appserver.AppServer;

/**
 * Starts the app in its host as a user starts it: SplashActivity first, online against the server
 * stand-in (or with the network off when -Doffline=true). It follows each activity the app opens,
 * and each time the screen changes prints its visible texts and saves a PNG of it (and of each
 * dialog) in target/screens/. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Host.acceptSounds();
        AppServer server = null;
        if (Boolean.getBoolean("offline"))
            Host.networkOff();
        else
            server = Host.startServer(true);
        Host.grantStorage();
        File screens = new File("target/screens");
        screens.mkdirs();
        // Old shots are deleted first so that numbering from 1 does not mix with files from a
        // previous run.
        for (File old : screens.listFiles())
            old.delete();

        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String last = "";
        int shot = 0;
        long quietSince = System.currentTimeMillis();
        long end = quietSince + Long.getLong("seconds", 60) * 1000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 6000) {
            // The condition never turns true, so this simply runs the looper and the background
            // work for 300 ms of real time.
            Host.waitFor(() -> false, 300);
            Activity next = Host.follow(activity);
            if (next != null)
                activity = next;
            StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName()
                    + (activity.isFinishing() ? " (finished)" : "") + "\n" + Host.texts(activity.getWindow().getDecorView()));
            for (Dialog dialog : Host.dialogs())
                screen.append("-- dialog\n").append(Host.texts(dialog.getWindow().getDecorView()));
            // An unchanged screen skips the rest, so quietSince keeps ageing and the loop can end
            // once the screen settles.
            if (screen.toString().equals(last))
                continue;
            last = screen.toString();
            quietSince = System.currentTimeMillis();
            shot++;
            System.out.print(last);
            save(activity.getWindow().getDecorView(), new File(screens, shot + "-" + activity.getClass().getSimpleName() + ".png"));
            // Dialog shots share the screen's shot number and count up from 1 within it.
            int d = 0;
            for (Dialog dialog : Host.dialogs())
                save(dialog.getWindow().getDecorView(), new File(screens, shot + "-dialog" + (++d) + ".png"));
        }
        if (server != null)
            server.stop();
    }

    private static void save(View view, File file) throws Exception {
        // Views not yet laid out are skipped, since createBitmap would reject a zero side.
        if (view.getWidth() == 0 || view.getHeight() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
