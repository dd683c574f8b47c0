package com.obdeza.bromyMathEN;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdeza.Entities.Setting;
import com.obdeza.Utils.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

/**
 * The host's part, for the launcher and the tests: the media player knows the app's sounds, the
 * server stand-in runs with the app pointed at it, the network can be off, the user grants the
 * storage permission, and the main looper runs while the app's background tasks work.
 */
class Host {

    static void acceptSounds() {
        // -Dlog=true sends Robolectric's log to standard output.
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        // Every media source gets a 100 ms duration and no preparation delay. Any path can play,
        // and songs end quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Starts the server stand-in, with or without its media folder, and points the app at it. */
    static AppServer startServer(boolean withMedia) throws IOException {
        // Without media, the media folder is target/no-media instead.
        AppServer server = new AppServer(new File("stubs/server/content.json"),
                new File(withMedia ? "stubs/server/media" : "target/no-media"));
        server.start();
        Bromy.dataUrl = server.dataUrl();
        Bromy.appsInfoUrl = server.appsInfoUrl();
        Bromy.otherAppsUrl = server.otherAppsUrl();
        return server;
    }

    static void networkOff() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager manager = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wifi and mobile are both marked disconnected, and no network is active.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            manager.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        manager.setActiveNetworkInfo(null);
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper, 50 ms of its clock at a time, until done or millis of real time pass. */
    static boolean waitFor(BooleanSupplier done, long millis) {
        // millis counts real time while the looper clock advances 50 ms per pass, so the two
        // clocks diverge.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean())
                return true;
            try {
                // The real pause gives background threads time to finish work that the looper then
                // delivers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and reports not done.
                return false;
            }
        }
        // One last check is made after time runs out.
        return done.getAsBoolean();
    }

    /** The activity that activity started, created and resumed as the system would, or null. */
    static Activity follow(Activity activity) throws ClassNotFoundException {
        // This consumes the next started intent, so each call follows at most one activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null)
            return null;
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() creates, starts, resumes and shows the activity.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * A first start against the running server stand-in, up to the "downloading content" message
     * (or, when the server has no media, the "data folder not found" message).
     */
    static FragmentActivity download(boolean withMedia) {
        grantStorage();
        FragmentActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String tag = splash.getString(withMedia ? R.string.downloadingContent : R.string.dataFolderNotFound);
        // The check reads as (version > 0) == withMedia. With media, the stored version must be
        // set; without, it must stay 0.
        if (!waitFor(() -> dialog(splash, tag) != null
                && splash.getSharedPreferences(splash.getString(R.string.app_name), 0).getInt("version", 0) > 0 == withMedia, 30000))
            throw new AssertionError("no message " + tag);
        return splash;
    }

    /** The home screen after a first start that downloaded the server's content, with these settings stored first. */
    static MainActivity home(Setting... settings) {
        download(true);
        // Settings are inserted after the download and before MainActivity starts, so it sees
        // them.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).insertSettings(new ArrayList<>(Arrays.asList(settings)), false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The dialogs on screen now. */
    static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                shown.add(dialog);
        return shown;
    }

    /** The visible texts under view, one per line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view and all its children are skipped. isShown also needs every ancestor
        // visible and attached.
        if (!view.isShown())
            return;
        // Empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
