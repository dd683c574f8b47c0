/*
 * Drives the settings screen and the purchase test screen under Robolectric against a local
 * AppServer that is started before each test and stopped after it. Each settings test opens the
 * home screen with the given stored settings, clicks the info layout to reach settings, then
 * clicks views through click(), which pauses after each click so posted work can run. Saved values
 * are checked twice: in the local DatabaseHelper, and in the server's user record looked up by the
 * id the app stores once the server answers. Purchase tests read Robolectric's captured log
 * through logged() and the test-only purchase list of BillingClient.
 */
package com.obdeza.bromyMathEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.obdeza.Entities.Setting;
import com.obdeza.PurchasingTestActivity;
import com.obdeza.Utils.DatabaseHelper;
import com.obdeza.Utils.UrlInWebviewDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import appserver.AppServer;

/**
 * Jobs 13 and 15: the settings screen reached from the home screen's info button, and the purchase
 * test screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    AppServer server;
    MainActivity main;

    @Before
    public void host() throws Exception {
        Host.acceptSounds();
        BillingClient.resetForTest();
        server = Host.startServer(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void openSettings(Setting... settings) {
        main = Host.home(settings);
        main.findViewById(R.id.layoutInfo).performClick();
        // The condition is never true, so its result is ignored and the call only lets up to 100
        // ms pass for the screen change to settle.
        Host.waitFor(() -> false, 100);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        Host.waitFor(() -> false, 100);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Builds a purchase from JSON holding the remove_ads product id and the given token, e.g.
     * removingAds("token-1") gives {"productId":"remove_ads","purchaseToken":"token-1"}.
     */
    static Purchase removingAds(String token) throws Exception {
        return new Purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"" + token + "\"}");
    }

    /**
     * Exact match against every message Robolectric has captured from the log so far; a message
     * that only contains the text does not count.
     */
    static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.equals(message))
                return true;
        return false;
    }

    @Test
    public void settingsAreSavedLocallyAndAtTheServer() {
        // contentRepeat "1" means the box starts checked, which is confirmed below before anything
        // is changed.
        openSettings(new Setting("name", "Sara"), new Setting("age", "4"), new Setting("contentRepeat", "1"));
        assertEquals("Sara", text(R.id.txtName));
        assertEquals(main.getString(R.string.age, 4), text(R.id.txtAge));
        assertTrue(((CheckBox) main.findViewById(R.id.btnContentRepeat)).isChecked());
        ((EditText) main.findViewById(R.id.txtName)).setText("Omar");
        ((SeekBar) main.findViewById(R.id.seekBar)).setProgress(6);
        // Each click flips one toggle once: NumbersVoiceAutoPlay goes to on, and contentRepeat
        // goes from its stored 1 to off.
        click(R.id.btnNumbersVoiceAutoPlay);
        click(R.id.btnContentRepeat);
        // The id setting stays empty until the server's answer is stored, so the 5 s wait below
        // marks the end of the save.
        click(R.id.layoutEdit);
        DatabaseHelper db = new DatabaseHelper(main);
        assertTrue(Host.waitFor(() -> !db.getSetting("id").isEmpty(), 5000));
        assertEquals("Omar", db.getSetting("name"));
        assertEquals("6", db.getSetting("age"));
        // toggles are stored as 1 (on) or 2 (off)
        assertEquals("1", db.getSetting("NumbersVoiceAutoPlay"));
        assertEquals("2", db.getSetting("contentRepeat"));
        Map<String, String> user = server.user(db.getSetting("id"));
        assertEquals("Omar", user.get("name"));
        assertEquals("6", user.get("age"));
        assertEquals("1", user.get("NumbersVoiceAutoPlay"));
        assertEquals("2", user.get("contentRepeat"));
        assertFalse(text(R.id.txtMessage).isEmpty());
    }

    @Test
    public void anEmptyNameStillSavesAtTheServerAndTheAgeStaysAtLeastTwo() {
        openSettings();
        ((SeekBar) main.findViewById(R.id.seekBar)).setProgress(1);
        // Progress 1 shows as age 2, while progress 6 gave age 6 in the test above, so the bar's
        // age never drops below 2.
        assertEquals(main.getString(R.string.age, 2), text(R.id.txtAge));
        click(R.id.layoutEdit);
        DatabaseHelper db = new DatabaseHelper(main);
        assertTrue(Host.waitFor(() -> !db.getSetting("id").isEmpty(), 5000));
        assertEquals("2", server.user(db.getSetting("id")).get("age"));
    }

    @Test
    public void aboutShowsTheDownloadedTextAndOtherAppsShowsTheServersPage() {
        openSettings();
        click(R.id.txtInfo);
        // The preferences file is named after app_name and opened with mode 0 (private); the About
        // text must already have been stored there.
        String about = main.getSharedPreferences(main.getString(R.string.app_name), 0).getString("about", "");
        assertFalse(about.isEmpty());
        DialogFragment message = Host.dialog(main, main.getString(R.string.about));
        assertEquals(about, ((TextView) message.getView().findViewById(R.id.txtMessage)).getText().toString());
        // Closes About so the next click reaches the settings screen and the next dialog lookup
        // finds the new one.
        message.getView().findViewById(R.id.layoutOk).performClick();
        click(R.id.txtOtherApps);
        DialogFragment apps = Host.dialog(main, main.getString(R.string.otherApps));
        assertTrue(apps instanceof UrlInWebviewDialogFragment);
        assertEquals(main.getString(R.string.otherApps), ((TextView) apps.getView().findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(Bromy.otherAppsUrl, shadowOf((WebView) apps.getView().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void rateOpensTheStoreAndHomeGoesBack() {
        openSettings();
        click(R.id.layoutRatting);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link carries the app's package id.
        assertEquals("market://details?id=com.obdeza.bromyMathEN", store.getDataString());
        click(R.id.txtHome);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SectionsFragment);
    }

    @Test
    public void removeAdsShowsProcessingAndStartsThePurchaseFlow() {
        openSettings();
        click(R.id.txtDeleteAds);
        String processing = main.getString(R.string.processing);
        assertTrue(Host.dialog(main, processing).getDialog().isShowing());
        assertTrue(logged("Launching purchase flow for remove_ads (inapp)"));
        // Gives the billing flow 300 ms to report its end before the log is checked.
        Host.waitFor(() -> false, 300);
        assertTrue(logged("Purchase flow cancelled by the user"));
        assertTrue(BillingClient.getPurchasesForTest().isEmpty());
        // Once the flow ends, the processing dialog must go away within 5 s.
        assertTrue(Host.waitFor(() -> Host.dialog(main, processing) == null, 5000));
    }

    @Test
    public void purchaseTestScreenStartsTheFlowAndConsumesEveryPurchase() throws Exception {
        // One pending remove_ads purchase, which the screen is expected to consume.
        BillingClient.addPurchaseForTest(removingAds("token-1"));
        Robolectric.buildActivity(PurchasingTestActivity.class).setup();
        // An empty list shows the purchase was consumed; the flow must still be launched
        // afterwards.
        assertTrue(Host.waitFor(() -> BillingClient.getPurchasesForTest().isEmpty(), 3000));
        assertTrue(Host.waitFor(() -> logged("Launching purchase flow for remove_ads (inapp)"), 3000));
    }
}
