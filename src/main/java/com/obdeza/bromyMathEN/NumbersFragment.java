/*
 * Shows a section's numbers one at a time, each with its number text, title, image and song, and
 * lets the user step through them with two arrow views. onCreateView may set up an interstitial
 * ad, binds the views, reads the data folder from shared preferences and shows index 0.
 * getNextNumber sets arrow visibility and calls bindViews, which fills the views and starts the
 * song through createSongMediaPlayer. The one mediaPlayer field holds whichever clip plays now,
 * song or tapped sound, and resetMediaPlayer runs before each new clip so the old one is stopped
 * and released. The index next is the only navigation state; arrow clicks and song completion
 * change it.
 */
package com.obdeza.bromyMathEN;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.obdeza.Entities.Ad;
import com.obdeza.Entities.Section;
import com.obdeza.Utils.DatabaseHelper;
import com.obdeza.Utils.FontManager;

import java.io.File;
import java.util.ArrayList;

public class NumbersFragment extends Fragment implements View.OnClickListener {

    /**
     * mediaPlayer is the one current clip. It is null after resetMediaPlayer or when a file could
     * not be opened, so the methods that touch it check for null first.
     */
    MediaPlayer backgroundMediaPlayer, mediaPlayer;
    /**
     * Carries the pause decision from onAdLoaded to onAdClosed, and stays false when no ad loads.
     */
    boolean pausedForAd;
    TextView txtHome, txtLeft, txtRight, txtNumber;
    LinearLayout layoutContent,layoutNumber;
    TextView txtAutoPlay, txtVolume,txtTitle, txtRepeat;
    CheckBox btnAutoPlay;
    RelativeLayout mainLayout;
    SharedPreferences sharedPreferences;
    /**
     * Root folder for section backgrounds and number images, songs and sounds. It is read once in
     * onCreateView, before any path is built.
     */
    String dataLocation;
    ImageView  numberImage, imageHome;
    /**
     * The entry at index next. It is kept so that a tap on the number can save its song position
     * and resume it later.
     */
    com.obdeza.Entities.Number number;
    Section section;
    Ad ad;
    DatabaseHelper databaseHelper;
    /**
     * Index into numbers of the entry shown. The arrows add or subtract one, auto-play advances
     * it, and getNextNumber acts only while it is below numbers.size().
     */
    int next = 0;
    ArrayList<com.obdeza.Entities.Number> numbers = new ArrayList<>();

    public NumbersFragment() {
    }

    /**
     * Packs the section into the arguments bundle, so it is restored with the fragment and read
     * back in onCreate.
     */
    public static NumbersFragment getInstance(Section section) {
        NumbersFragment f = new NumbersFragment();

        Bundle bundle = new Bundle();

        bundle.putSerializable("section", section);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // section must be set here, because onCreateView reads its ads flag and background image.
        if (getArguments() != null) {
            section = (Section) getArguments().getSerializable("section");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_letters, container, false);

        // Keeps the screen on during playback by setting the flag on the host activity's window.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        databaseHelper = new DatabaseHelper(getContext());
        // Ads run only when the section's ads field is the string "1" and a network is available.
        // The ad record keyed "full" supplies the app and unit IDs.
        if (section.getAds().equals("1")) {
            ad = databaseHelper.getAd("full");
            Log.d("aa", "ad data is " + ad.getAppID() + "***" + ad.getAdUnitID());
            if (Bromy.isNetworkAvailable(getContext())) {
                MobileAds.initialize(getContext(), ad.getAppID());

                final InterstitialAd mInterstitialAd = new InterstitialAd(getContext());
                mInterstitialAd.setAdUnitId(ad.getAdUnitID());
                mInterstitialAd.loadAd(new AdRequest.Builder().build());


                // Shows the ad at once only if it is already loaded; otherwise onAdLoaded shows it
                // when loading finishes.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("aa", "The interstitial wasn't loaded yet.");
                }

                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        Log.i("aa", "onAdLoaded");
                        // Pauses the song, if it is playing, before the interstitial covers the
                        // screen; onAdClosed plays on only what was paused here.
                        pausedForAd = mediaPlayer != null && mediaPlayer.isPlaying();
                        if (pausedForAd)
                            togglePlayer();
                        mInterstitialAd.show();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                        Log.i("aa", "onAdFailedToLoad" + errorCode);
                    }

                    @Override
                    public void onAdOpened() {
                        // Code to be executed when the ad is displayed.
                        Log.i("aa", "onAdOpened");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        // Code to be executed when the user has left the app.
                        Log.i("aa", "onAdLeftApplication");
                    }

                    @Override
                    public void onAdClosed() {
                        // Code to be executed when the interstitial ad is closed.
                        Log.i("aa", "onAdClosed");
                        // Pairs with the pause in onAdLoaded.
                        if (pausedForAd)
                            togglePlayer();
                    }
                });

            }
        }

        // Loads the full list once, and its order fixes what the arrows step through.
        numbers = databaseHelper.getNumbers(getContext());

        mainLayout = view.findViewById(R.id.mainLayout);
        txtHome = view.findViewById(R.id.txtHome);
        txtHome.setOnClickListener(this);


        layoutNumber = view.findViewById(R.id.layoutNumber);
        layoutNumber.setOnClickListener(this);

        btnAutoPlay = view.findViewById(R.id.btnAutoPlay);
        btnAutoPlay.setTypeface(FontManager.getTypeface(getContext(), FontManager.Fonts.DroidArabicKufiBold));

        txtVolume = view.findViewById(R.id.txtVolume);
        txtVolume.setOnClickListener(this);

        txtRepeat = view.findViewById(R.id.txtRepeat);
        txtRepeat.setOnClickListener(this);

        //get location of internal memory
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        dataLocation = sharedPreferences.getString("dataLocation", "");

        String imageLocation = dataLocation + "/sections/images/" + section.getBackgroundImage();
        File backgroundImage = new File(imageLocation);

        if (backgroundImage.exists()) {
            mainLayout.setBackground(Drawable.createFromPath(imageLocation));
        }



        // This empty player is released by resetMediaPlayer when the first entry is bound, or in
        // onDetach if the list is empty.
        mediaPlayer = new MediaPlayer();
        //bind views
        txtNumber = view.findViewById(R.id.txtNumber);
        txtTitle = view.findViewById(R.id.txtTitle);
        numberImage = view.findViewById(R.id.NumberImage);
        txtLeft = view.findViewById(R.id.txtLeft);
        txtLeft.setOnClickListener(this);
        txtRight = view.findViewById(R.id.txtRight);
        txtRight.setOnClickListener(this);
        txtAutoPlay = view.findViewById(R.id.txtAutoPlay);
        txtAutoPlay.setOnClickListener(this);


        // The setting value "2" turns auto-play off. Any other value leaves the checkbox in the
        // state the layout gives it.
        String numbersVoiceAutoPlay = new DatabaseHelper(getContext()).getSetting("NumbersVoiceAutoPlay");

        if (numbersVoiceAutoPlay.equals("2")) {
            btnAutoPlay.setChecked(false);
        }


        // Runs last because it writes to the views and builds paths from dataLocation, both set
        // above. With an empty list it does nothing.
        getNextNumber();

        return view;

    }

    /**
     * Releases the current clip, then, for a valid index, fills the text, title and image and
     * starts the song. The image is set only when its file exists, so a missing file leaves the
     * previous number's image showing. Exceptions are printed and swallowed, which can leave the
     * screen partly updated.
     */
    void bindViews() {

        resetMediaPlayer();
        try {

            if (next < numbers.size()) {


                number = numbers.get(next);
                // Resets the volume label to the playing icon, to match the song that starts
                // below.
                txtVolume.setText(getString(R.string.awesome_volume));

                txtNumber.setText(number.getNumber());
                txtTitle.setText(number.getTitle());


                //get number image
                File file = new File(dataLocation + "/Numbers/images/" + number.getPic());

                if (file.exists())
                    numberImage.setImageURI(Uri.fromFile(file));

                Log.d("aa", dataLocation + "/Numbers/songs/" + number.getSong());
                // Position 0 starts the song from the beginning.
                createSongMediaPlayer(0);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * MediaPlayer.create returns null when the file cannot be opened; the song is then skipped.
     */
    private void createSongMediaPlayer(final int currentPosition) {
        mediaPlayer = MediaPlayer.create(getContext(),
                Uri.parse(dataLocation + "/Numbers/songs/" + number.getSong()));
        if (mediaPlayer == null) return;

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {

                // With auto-play on, a finished song advances. At the last index, next becomes
                // numbers.size() and getNextNumber ignores it.
                if (btnAutoPlay.isChecked()) {
                    next++;
                    getNextNumber();
                }

                // Runs after the auto-play step, so next equals numbers.size() only when that step
                // has just passed the end. With 5 numbers, finishing index 4 gives 5, and
                // contentRepeat "1" wraps it to 0 and shows the first number. With auto-play off,
                // next stays below the size and nothing repeats.
                if(databaseHelper.getSetting("contentRepeat").equals("1") && next == numbers.size()){
                    next = 0;
                    getNextNumber();
                }
            }
        });


        // Only a resumed song seeks; a fresh one starts at 0.
        if (currentPosition > 0)
            mediaPlayer.seekTo(currentPosition);

        mediaPlayer.start();
    }

    @Override
    public void onClick(View v) {
        // txtLeft moves forward (next++) and txtRight moves back (next--). Each releases the
        // current clip first, so two clips never overlap.
        switch (v.getId()) {
            case R.id.txtHome:
                resetMediaPlayer();
                getActivity().onBackPressed();
                break;
            case R.id.txtLeft:
                resetMediaPlayer();
                next++;
                getNextNumber();

                break;
            case R.id.layoutNumber:
                // Saves how far the song had played in the number object, so the sound's
                // completion handler can resume it. For example, a song at 4200 ms is tapped, the
                // sound plays, and then the song is recreated and seeks to 4200.
                if (mediaPlayer != null)
                    number.setCurrentPosition(mediaPlayer.getCurrentPosition());


                resetMediaPlayer();
                mediaPlayer = MediaPlayer.create(getContext(),
                        Uri.parse(dataLocation + "/Numbers/sounds/" + number.getSound()));
                // A sound that cannot be read gives null; the tap then plays nothing.
                if (mediaPlayer == null) break;
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        resetMediaPlayer();
                        // The song resumes only when the volume label shows the playing icon, so a
                        // user who muted with txtVolume does not get the song back.
                        if (txtVolume.getText().toString().trim().equals(getString(R.string.awesome_volume)))
                            createSongMediaPlayer(number.getCurrentPosition());
                    }
                });

                mediaPlayer.start();

                break;


            case R.id.txtAutoPlay:
                // The text label toggles the checkbox too, so both views control auto-play; the
                // completion handler reads only the checkbox.
                btnAutoPlay.setChecked(!btnAutoPlay.isChecked());
                break;

            case R.id.txtRight:
                resetMediaPlayer();
                next--;
                getNextNumber();


                break;
            case R.id.txtVolume:
                // togglePlayer returns true only when it started playback, so the label shows the
                // off icon both after a pause and when there is no player.
                boolean isPlaying = togglePlayer();

                txtVolume.setText(isPlaying ? getString(R.string.awesome_volume) : getString(R.string.awesome_volumeOff));
                break;
            case R.id.txtRepeat:
                // Replays whichever clip is current, song or tapped sound, from the start. Nothing
                // happens when no clip is held.
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                }
                break;
        }
    }

    /**
     * Sets arrow visibility for the current index and binds it. Index 0 hides the back arrow and
     * the last index hides the forward one; a one-item list shows neither.
     */
    private void getNextNumber() {
        // An index at or past the size, such as numbers.size() after auto-play passes the end, is
        // ignored, and the screen keeps the last entry.
        if (next < numbers.size()) {
            Log.d("aa", "next is " + next);
            if (next == 0) {
                Log.d("aa", "ana hena w correct");
                txtRight.setVisibility(View.GONE);
                txtLeft.setVisibility(numbers.size() > 1 ? View.VISIBLE : View.GONE);
            } else if (next == numbers.size() - 1) {
                txtRight.setVisibility(View.VISIBLE);
                txtLeft.setVisibility(View.GONE);
            } else {
                txtRight.setVisibility(View.VISIBLE);
                txtLeft.setVisibility(View.VISIBLE);
            }
            bindViews();
        }
    }

    /**
     * Stops and releases the player and clears the field, so later null checks see that nothing is
     * loaded. The null check lets it be called repeatedly.
     */
    void resetMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Pauses a playing clip and returns false, restarts a paused or finished one and returns true,
     * and returns false when there is no player. onClick uses the result for the volume label, and
     * the ad listener uses it to pause and resume.
     */
    public boolean togglePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                return false;
            } else
                mediaPlayer.start();
            return true;
        }

        return false;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the current clip when the fragment leaves its activity, so playback does not go
        // on afterward.
        resetMediaPlayer();

    }

}
