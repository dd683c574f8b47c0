/*
 * Each test starts the server with media in the before step, builds the home screen through
 * Host.home (which first runs a full download), then drives the screens by clicks and waits on the
 * main looper through Host.waitFor. Section screens are reached by tapping the picker text equal
 * to the section title. Media checks compare a player's data source with the downloaded file's
 * Uri, built from the dataLocation preference. unreadable registers an IOException for a file so
 * the player fails on it, which lets tests reach the skip paths.
 */
package com.obdeza.bromyMathEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.obdeza.Entities.Item;
import com.obdeza.Entities.Section;
import com.obdeza.Entities.Setting;
import com.obdeza.Utils.DatabaseHelper;
import com.obdeza.Utils.PaintView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import appserver.AppServer;

/**
 * Jobs 7 to 12 and 14: the home screen and the screens its bubbles open, on the server's content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    AppServer server;
    MainActivity main;

    @Before
    public void host() throws Exception {
        Host.acceptSounds();
        // Started with media so that Host.home's first start downloads content; the after step
        // stops it.
        server = Host.startServer(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The settings are written after the download and before MainActivity is built, so they are
     * already in the database when the screen opens.
     */
    void openHome(Setting... settings) {
        main = Host.home(settings);
    }

    Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly; it
     * returns null when none matches, and open then fails with a NullPointerException.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the bubble of a section and returns the screen it opens. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T open(String title) {
        withText(main.findViewById(R.id.picker), title).performClick();
        // Waits up to 3 s of real time for the container to hold a fragment other than
        // SectionsFragment. The cast below is unchecked, so asking for the wrong T fails with
        // ClassCastException at the caller's assignment.
        assertTrue(Host.waitFor(() -> !(current() instanceof SectionsFragment), 3000));
        return (T) current();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The downloaded file at this path under the content folder, as the player sees it. */
    DataSource file(String path) {
        // The Uri is plain concatenation of the preference and the path, so the path must start
        // with a slash.
        String dataLocation = main.getSharedPreferences(main.getString(R.string.app_name), 0).getString("dataLocation", "");
        return DataSource.toDataSource(main, Uri.parse(dataLocation + path));
    }

    /** Whether player was made for the downloaded file at this path under the content folder. */
    boolean plays(MediaPlayer player, String path) {
        // A null player counts as not playing this file rather than failing.
        return player != null && file(path).equals(shadowOf(player).getDataSource());
    }

    /** The player cannot read the downloaded file at this path, as when it is missing or damaged. */
    void unreadable(String path) {
        ShadowMediaPlayer.addException(file(path), new IOException("unreadable"));
    }

    @Test
    public void homeScreenShowsTheSectionsTheBannerAndKeepsTheMusicChoice() {
        openHome();
        // Host.texts ends each visible non-empty text with a newline, and split drops the trailing
        // empty piece, so this counts the picker's 9 texts.
        assertEquals(9, Host.texts(main.findViewById(R.id.picker)).split("\n").length);
        assertTrue(((ViewGroup) main.findViewById(R.id.adsLayout)).getChildAt(0) instanceof AdView);
        SectionsFragment home = (SectionsFragment) current();
        MediaPlayer music = home.mediaPlayer;
        assertTrue(music.isPlaying() && music.isLooping());
        View toggle = main.findViewById(R.id.txtToggleMusic);
        toggle.performClick();
        assertFalse(music.isPlaying());
        assertEquals(main.getString(R.string.awesome_volumeOff), text(R.id.txtToggleMusic));
        toggle.performClick();
        // Turning the music back on must resume the same player rather than make a new one.
        assertSame(music, home.mediaPlayer);
        assertTrue(music.isPlaying());
        // The stored choice reads "1" after turning on and "2" after turning off.
        assertEquals("1", new DatabaseHelper(main).getSetting("backgroundVoiceAutoPlay"));
        toggle.performClick();
        assertEquals("2", new DatabaseHelper(main).getSetting("backgroundVoiceAutoPlay"));
        main.findViewById(R.id.layoutInfo).performClick();
        Host.waitFor(() -> false, 100);
        assertTrue(current() instanceof SettingsFragment);
        // the next visit keeps the music off
        ActivityController<MainActivity> visit = Robolectric.buildActivity(MainActivity.class).setup();
        main = visit.get();
        home = (SectionsFragment) current();
        assertNull(home.mediaPlayer);
        assertEquals(main.getString(R.string.awesome_volumeOff), text(R.id.txtToggleMusic));
        // turned on it loops; leaving the app pauses it, coming back plays it on, closing frees it
        main.findViewById(R.id.txtToggleMusic).performClick();
        music = home.mediaPlayer;
        assertTrue(music.isPlaying() && music.isLooping());
        visit.pause().stop();
        assertFalse(music.isPlaying());
        visit.start().resume();
        assertTrue(music.isPlaying());
        visit.pause().stop().destroy();
        // After destroy the home screen's player field is null.
        assertNull(home.mediaPlayer);
    }

    @Test
    public void exitDialogIsDismissedOrClosesTheApp() {
        openHome();
        main.onBackPressed();
        Host.waitFor(() -> false, 100);
        // The dialog fragment is found by its tag "exit"; dismissing removes it and leaves the
        // activity running.
        Host.dialog(main, "exit").getView().findViewById(R.id.layoutDismiss).performClick();
        Host.waitFor(() -> false, 100);
        assertNull(Host.dialog(main, "exit"));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        Host.waitFor(() -> false, 100);
        Host.dialog(main, "exit").getView().findViewById(R.id.layoutOk).performClick();
        assertTrue(main.isFinishing());
        // Confirming the exit also leaves the home screen with no player.
        assertNull(((SectionsFragment) current()).mediaPlayer);
    }

    @Test
    public void sectionItemsShowEachItemWithItsPictureAndSongBetweenTheArrows() {
        openHome();
        // Colors opens on Red, the first item, with its right arrow hidden; three taps on the left
        // arrow reach Yellow, the last item, where the left arrow hides and the right one shows.
        SectionItemsFragment items = open("Colors");
        assertEquals("Red", text(R.id.txtTitle));
        assertNotNull(((ImageView) main.findViewById(R.id.itemImage)).getDrawable());
        assertTrue(plays(items.mediaPlayer, "/colors/songs/red.wav"));
        assertEquals(View.GONE, main.findViewById(R.id.txtRight).getVisibility());
        for (int i = 0; i < 3; i++)
            main.findViewById(R.id.txtLeft).performClick();
        assertEquals("Yellow", text(R.id.txtTitle));
        assertEquals(View.GONE, main.findViewById(R.id.txtLeft).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtRight).getVisibility());
        main.findViewById(R.id.txtRight).performClick();
        assertEquals("Blue", text(R.id.txtTitle));
        // The volume control pauses and resumes the same item's player and switches its icon.
        main.findViewById(R.id.txtVolume).performClick();
        assertFalse(items.mediaPlayer.isPlaying());
        assertEquals(main.getString(R.string.awesome_volumeOff), text(R.id.txtVolume));
        main.findViewById(R.id.txtVolume).performClick();
        assertTrue(items.mediaPlayer.isPlaying());
    }

    @Test
    public void autoPlayGoesOnAfterEachSongAndContentRepeatStartsAgain() {
        // contentRepeat set to "1" makes the repeat control visible on item screens.
        openHome(new Setting("contentRepeat", "1"));
        open("Animals");
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtContentRepeat).getVisibility());
        // without auto-play the first song ends and the item stays
        Host.waitFor(() -> false, 300);
        assertEquals("Cat", text(R.id.txtTitle));
        main.findViewById(R.id.txtAutoPlay).performClick();
        main.findViewById(R.id.txtRepeat).performClick();
        ArrayList<String> seen = new ArrayList<>();
        // Records each change of title; with auto-play and repeat on, the four animals play in
        // order and the fifth title is Cat again.
        assertTrue(Host.waitFor(() -> {
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text(R.id.txtTitle)))
                seen.add(text(R.id.txtTitle));
            return seen.size() == 5;
        }, 10000));
        assertEquals(Arrays.asList("Cat", "Dog", "Lion", "Elephant", "Cat"), seen);
    }

    @Test
    public void numbersShowEachNumberAndATapPlaysItsSoundThenTheSong() {
        openHome(new Setting("NumbersVoiceAutoPlay", "2"));
        NumbersFragment numbers = open("Numbers");
        assertEquals("1", text(R.id.txtNumber));
        assertEquals("One", text(R.id.txtTitle));
        assertNotNull(((ImageView) main.findViewById(R.id.NumberImage)).getDrawable());
        main.findViewById(R.id.layoutNumber).performClick();
        assertTrue(plays(numbers.mediaPlayer, "/Numbers/sounds/one.wav"));
        // A tap plays the number's sound first, and once it ends the player moves on to that
        // number's song.
        assertTrue(Host.waitFor(() -> plays(numbers.mediaPlayer, "/Numbers/songs/one_song.wav"), 3000));
        // a sound or a song that cannot be read is skipped
        unreadable("/Numbers/sounds/two.wav");
        unreadable("/Numbers/songs/three_song.wav");
        main.findViewById(R.id.txtLeft).performClick();
        main.findViewById(R.id.layoutNumber).performClick();
        assertNull(numbers.mediaPlayer);
        main.findViewById(R.id.txtLeft).performClick();
        assertEquals("Three", text(R.id.txtTitle));
        main.findViewById(R.id.layoutNumber).performClick();
        assertTrue(plays(numbers.mediaPlayer, "/Numbers/sounds/three.wav"));
        assertTrue(Host.waitFor(() -> numbers.mediaPlayer == null, 3000));
    }

    @Test
    public void findTheNumberRemovesAWrongBalloonAndARightOneStartsTheNextRound() {
        openHome();
        FindNumberFragment game = open("Find the number");
        ViewGroup balloons = main.findViewById(R.id.imagesLayout);
        // Four balloons; each balloon's id equals its item's index, which is how the right one is
        // found after a wrong one has been removed.
        assertEquals(4, balloons.getChildCount());
        assertEquals(main.getString(R.string.findLetter, game.numbers.get(game.rightIndex).getNumber()), text(R.id.txtFindNumber));
        // Before any removal child positions follow the item order, so position 0 or 1, whichever
        // is not rightIndex, is a wrong balloon.
        View wrong = balloons.getChildAt(game.rightIndex == 0 ? 1 : 0);
        wrong.performClick();
        // A wrong tap removes only that balloon and shows no success.
        assertEquals(3, balloons.getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.successLayout).getVisibility());
        for (int i = 0; i < balloons.getChildCount(); i++)
            if (balloons.getChildAt(i).getId() == game.rightIndex) {
                balloons.getChildAt(i).performClick();
                break;
            }
        // The right balloon shows success and clears every balloon; a new round of four follows
        // within 3 s.
        assertEquals(View.VISIBLE, main.findViewById(R.id.successLayout).getVisibility());
        assertEquals(0, balloons.getChildCount());
        assertTrue(Host.waitFor(() -> balloons.getChildCount() == 4, 3000));
    }

    @Test
    public void findTheWordJudgesTheBalloonOfARandomSection() {
        openHome();
        // songs that cannot be read leave the round silent after the instruction
        DatabaseHelper db = new DatabaseHelper(main);
        for (Section section : db.getSections(true))
            for (Item item : db.getItems(section.getModule(), false))
                unreadable("/" + section.getModule() + "/songs/" + item.getSong());
        FindWordFragment game = open("Find the word");
        ViewGroup balloons = main.findViewById(R.id.imagesLayout);
        assertTrue(Host.waitFor(() -> game.mediaPlayer == null, 3000));
        assertEquals(3, balloons.getChildCount());
        // The chosen section is never one of the number modules or this game itself.
        assertFalse(Arrays.asList("Numbers", "findNumber", "writeNumber", "findWord").contains(game.section.getModule()));
        assertEquals(main.getString(R.string.findWord, game.items.get(game.rightIndex).getTitle()), text(R.id.txtFindNumber));
        // A wrong tap shows the cross and clears the round; the next round brings three balloons
        // again.
        balloons.getChildAt(game.rightIndex == 0 ? 1 : 0).performClick();
        assertEquals(main.getString(R.string.awesome_times_rectangle), text(R.id.txtResult));
        assertEquals(0, balloons.getChildCount());
        assertTrue(Host.waitFor(() -> balloons.getChildCount() == 3, 3000));
        // rightIndex is read again here because each round picks its own answer.
        balloons.getChildAt(game.rightIndex).performClick();
        assertEquals(main.getString(R.string.awesome_checkSquare_solid), text(R.id.txtResult));
    }

    /**
     * Sends a down, a move and an up along one horizontal line, a straight stroke from fromX to
     * toX at height y.
     */
    static void stroke(View sheet, float fromX, float toX, float y) {
        sheet.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * Draws the view into a fresh bitmap and reads one pixel as an ARGB int, where 0 means fully
     * transparent.
     */
    static int pixel(View sheet, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(sheet.getWidth(), sheet.getHeight(), Bitmap.Config.ARGB_8888);
        sheet.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void writeTheNumberDrawsOnTheSheetOverItsTracingPicture() {
        openHome();
        WriteNumberFragment write = open("Write the number");
        ViewGroup holder = main.findViewById(R.id.imagesLayout);
        assertTrue(holder.getBackground() instanceof BitmapDrawable);
        PaintView sheet = (PaintView) holder.getChildAt(0);
        assertSame(write.paintView, sheet);
        main.findViewById(R.id.txtSize3).performClick();
        // txtSize3 selects a 30-pixel brush.
        assertEquals(30, sheet.BRUSH_SIZE);
        // the second colour of the palette
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.colorsLayout)).getChildAt(0)).getChildAt(1).performClick();
        // The colour resource at index 1 of the colors array, the one the tapped swatch should
        // set.
        int red = main.getResources().getColor(main.getResources().obtainTypedArray(R.array.colors).getResourceId(1, 0));
        Host.waitFor(() -> false, 100);
        stroke(sheet, 10, 200, 50);
        // Pixel (100, 50) lies on the stroke from x 10 to 200 at y 50, so it takes the chosen
        // colour.
        assertEquals(red, pixel(sheet, 100, 50));
        main.findViewById(R.id.txtEraser).performClick();
        stroke(sheet, 10, 200, 50);
        // The eraser stroke over the same line leaves that pixel at 0, fully transparent, because
        // the tracing picture is the holder's background and not part of the sheet's bitmap.
        assertEquals(0, pixel(sheet, 100, 50));
        main.findViewById(R.id.txtBrush).performClick();
        // Choosing the brush puts a new PaintView both into the holder and into write.paintView.
        assertNotSame(sheet, holder.getChildAt(0));
        assertSame(write.paintView, holder.getChildAt(0));
        // On the first number the right arrow is invisible; the left arrow moves to Two, shows the
        // right arrow and plays Two's sound.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txtRight).getVisibility());
        main.findViewById(R.id.txtLeft).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtRight).getVisibility());
        assertTrue(plays(write.mediaPlayer, "/Numbers/sounds/two.wav"));
    }
}
