package com.obdeza.bromyMathEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdeza.Utils.DatabaseHelper;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;

import appserver.AppServer;

/**
 * Jobs 1 to 6: the app started from SplashActivity as a user starts it, and the profile dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    AppServer server;
    HttpServer front;

    @Before
    public void host() {
        Host.acceptSounds();
    }

    @After
    public void stopServer() {
        // Either server may be null: the offline and permission tests start none, and only front()
        // starts the second one.
        if (server != null)
            server.stop();
        if (front != null)
            front.stop(0);
    }

    FragmentActivity download(boolean withMedia) throws Exception {
        server = Host.startServer(withMedia);
        return Host.download(withMedia);
    }

    @Test
    public void offlineStartStoresTheDefaultSectionsAndOpensTheHomeScreen() throws Exception {
        Host.networkOff();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits up to 10 s for the splash screen to finish before following it to the next
        // activity.
        assertTrue(Host.waitFor(splash::isFinishing, 10000));
        Activity main = Host.follow(splash);
        assertTrue(main instanceof MainActivity);
        StringBuilder titles = new StringBuilder();
        // The expected text is each of these eight built-in titles followed by a newline, in this
        // order.
        for (int id : new int[]{R.string.letters, R.string.fruits, R.string.vegetables, R.string.colors,
                R.string.animals, R.string.birds, R.string.findLetterGame, R.string.writeLetterGame})
            titles.append(main.getString(id)).append('\n');
        assertEquals(titles.toString(), Host.texts(main.findViewById(R.id.picker)));
    }

    @Test
    public void firstStartOnlineDownloadsTheContentAndItsOkOpensTheProfile() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        photo.getParentFile().mkdirs();
        // createNewFile must return true, so the file did not exist before this test.
        assertTrue(photo.createNewFile());
        FragmentActivity splash = download(true);
        // the server has no previous version folder to delete; the user's own files stay
        assertTrue(photo.exists());
        // the server built its content when asked (getVersion answered 0 first), then served it
        assertTrue(server.generated());
        assertEquals("com.obdeza.bromyMathEN", server.appInfos().get(0).get("package_name"));
        assertEquals(Bromy.token, server.appInfos().get(0).get("token"));
        DatabaseHelper db = new DatabaseHelper(splash);
        assertEquals(1, db.getAd("bottom").getActive());
        assertEquals(6, db.getNumbers(splash).size());
        assertEquals(9, db.getSections(false).size());
        SharedPreferences preferences = splash.getSharedPreferences(splash.getString(R.string.app_name), 0);
        assertTrue(new File(preferences.getString("dataLocation", ""), "Numbers/images/one.png").length() > 0);
        assertFalse(preferences.getString("about", "").isEmpty());

        DialogFragment message = Host.dialog(splash, splash.getString(R.string.downloadingContent));
        String text = ((TextView) message.getView().findViewById(R.id.txtMessage)).getText().toString();
        // Passing text as the assertion message shows the whole dialog text when the check fails.
        assertTrue(text, text.contains(splash.getString(R.string.tableDownloadingDone, "Numbers")));
        assertTrue(text, text.contains(splash.getString(R.string.tableDownloadingDone, "Vegetables")));
        message.getView().findViewById(R.id.layoutOk).performClick();
        assertTrue(Host.waitFor(() -> Host.dialog(splash, "") instanceof UserProfileFragment, 5000));
    }

    @Test
    public void startWithTheCurrentVersionOpensTheHomeScreenWithTheServersSections() throws Exception {
        // A complete first download is done before this fresh SplashActivity starts.
        download(true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Host.waitFor(splash::isFinishing, 20000));
        Activity main = Host.follow(splash);
        assertTrue(main instanceof MainActivity);
        String titles = Host.texts(main.findViewById(R.id.picker));
        // Sections now come from the server rather than the built-in list, so only the first two
        // titles and the last one are checked.
        assertTrue(titles, titles.startsWith("Numbers\nFind the number\n") && titles.endsWith("Vegetables\n"));
        // The home background must be a bitmap loaded from the downloaded content.
        assertTrue(main.findViewById(R.id.mainLayout).getBackground() instanceof BitmapDrawable);
    }

    /** A server in front of the stand-in, with the app's dataUrl pointed at it. */
    void front(HttpHandler handler) throws Exception {
        server = Host.startServer(true);
        // Port 0 lets the system pick a free port, which is read back below to build the dataUrl.
        front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", handler);
        front.start();
        Bromy.dataUrl = "http://127.0.0.1:" + front.getAddress().getPort() + "/api.php?action=";
    }

    @Test
    public void firstStartFollowsTheServersRedirect() throws Exception {
        front(ex -> {
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + server.port() + ex.getRequestURI());
            ex.sendResponseHeaders(301, -1);
            ex.close();
        });
        // as with a redirect to another scheme, which the connection does not follow itself
        HttpURLConnection.setFollowRedirects(false);
        try {
            Host.download(true);
        } finally {
            // true is the default for HttpURLConnection.
            HttpURLConnection.setFollowRedirects(true);
        }
        assertEquals(server.dataUrl(), Bromy.dataUrl);
    }

    /** getAppData answered with status and body, every other call passed on to the stand-in. */
    void downloadAnswers(int status, byte[] body) throws Exception {
        front(ex -> {
            int code = status;
            byte[] answer = body;
            if (!ex.getRequestURI().toString().contains("action=getAppData")) {
                HttpURLConnection call = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + ex.getRequestURI()).openConnection();
                call.setRequestMethod(ex.getRequestMethod());
                code = call.getResponseCode();
                answer = call.getInputStream().readAllBytes();
            }
            ex.sendResponseHeaders(code, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        // Storage is granted so the start goes on to the download instead of stopping at the
        // permission message.
        Host.grantStorage();
        FragmentActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String failed = splash.getString(R.string.downloadFailed);
        assertTrue(Host.waitFor(() -> Host.dialog(splash, failed) != null, 30000));
        // The downloading dialog must not appear when the zip could not be used.
        assertNull(Host.dialog(splash, splash.getString(R.string.downloadingContent)));
        // The version stays at its 0 default, so a failed download is not recorded as installed
        // content.
        assertEquals(0, splash.getSharedPreferences(splash.getString(R.string.app_name), 0).getInt("version", 0));
        Host.dialog(splash, failed).getView().findViewById(R.id.layoutOk).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failedDownloadShowsAMessageAndOkClosesTheApp() throws Exception {
        // The error case: getAppData answers with status 500.
        downloadAnswers(500, "server error".getBytes());
    }

    @Test
    public void downloadThatIsNoZipShowsAMessageAndOkClosesTheApp() throws Exception {
        // A status of 200 with a body that cannot be opened as a zip must fail in the same way as
        // an error status.
        downloadAnswers(200, "not a zip".getBytes());
    }

    @Test
    public void refusedStoragePermissionShowsTheMessageAndOkClosesTheApp() {
        FragmentActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The refusal is delivered directly to the activity instead of through a system prompt.
        splash.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // Lets the message dialog be shown before it is looked up.
        Host.waitFor(() -> false, 200);
        DialogFragment message = Host.dialog(splash, splash.getString(R.string.permissionDenied));
        message.getView().findViewById(R.id.layoutOk).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void serverWithoutMediaShowsDataFolderNotFoundAndOkClosesTheApp() throws Exception {
        FragmentActivity splash = download(false);
        assertFalse(server.generated());
        Host.dialog(splash, splash.getString(R.string.dataFolderNotFound)).getView().findViewById(R.id.layoutOk).performClick();
        assertTrue(splash.isFinishing());
    }

    /** The profile dialog that the "downloading content" message's OK opens. */
    UserProfileFragment profile(FragmentActivity splash) {
        Host.dialog(splash, splash.getString(R.string.downloadingContent)).getView().findViewById(R.id.layoutOk).performClick();
        Host.waitFor(() -> Host.dialog(splash, "") != null, 5000);
        return (UserProfileFragment) Host.dialog(splash, "");
    }

    @Test
    public void profileRefusesAnEmptyNameAndAnAgeOfZero() throws Exception {
        FragmentActivity splash = download(true);
        UserProfileFragment profile = profile(splash);
        TextView message = profile.getView().findViewById(R.id.txtMessage);
        ((EditText) profile.getView().findViewById(R.id.txtName)).setText("  ");
        // A name of only spaces counts as no name.
        profile.getView().findViewById(R.id.layoutOk).performClick();
        assertEquals(splash.getString(R.string.noName), message.getText().toString());
        ((EditText) profile.getView().findViewById(R.id.txtName)).setText("Sara");
        profile.getView().findViewById(R.id.layoutOk).performClick();
        // With a name but the age bar untouched, OK is still refused, now for the age.
        assertEquals(splash.getString(R.string.noAge), message.getText().toString());
        // the age bar never goes below 2
        ((SeekBar) profile.getView().findViewById(R.id.seekBar)).setProgress(1);
        assertEquals(2, profile.age);
    }

    @Test
    public void profileIsSavedAtTheServerAndLocallyThenTheHomeScreenOpens() throws Exception {
        FragmentActivity splash = download(true);
        UserProfileFragment profile = profile(splash);
        ((EditText) profile.getView().findViewById(R.id.txtName)).setText("Sara");
        ((SeekBar) profile.getView().findViewById(R.id.seekBar)).setProgress(5);
        profile.getView().findViewById(R.id.layoutOk).performClick();
        assertTrue(Host.waitFor(splash::isFinishing, 20000));
        DatabaseHelper db = new DatabaseHelper(splash);
        Map<String, String> user = server.user(db.getSetting("id"));
        assertEquals("Sara", user.get("name"));
        assertEquals("5", user.get("age"));
        assertEquals(Bromy.token, user.get("token"));
        assertEquals("Sara", db.getSetting("name"));
        assertEquals("5", db.getSetting("age"));
        // The status the server sent back is shown in the dialog.
        assertFalse(((TextView) profile.getView().findViewById(R.id.txtMessage)).getText().toString().isEmpty());
        assertTrue(Host.follow(splash) instanceof MainActivity);
    }

    @Test
    public void profileClosedWhileItIsSavedLeavesTheSplashScreen() throws Exception {
        FragmentActivity splash = download(true);
        UserProfileFragment profile = profile(splash);
        ((EditText) profile.getView().findViewById(R.id.txtName)).setText("Sara");
        ((SeekBar) profile.getView().findViewById(R.id.seekBar)).setProgress(5);
        profile.getView().findViewById(R.id.layoutOk).performClick();
        // Cancels the dialog right after OK, while the save is still running.
        profile.getDialog().cancel();
        Host.waitFor(() -> false, 2000);
        assertNull(Host.dialog(splash, ""));
        // Cancelling during the save neither keeps a dialog open nor finishes the splash screen.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void profileCancelOpensTheHomeScreen() throws Exception {
        FragmentActivity splash = download(true);
        profile(splash).getView().findViewById(R.id.layoutCancel).performClick();
        // Cancel skips the profile and still moves on, finishing the splash screen.
        assertTrue(splash.isFinishing());
        assertTrue(Host.follow(splash) instanceof MainActivity);
    }
}
