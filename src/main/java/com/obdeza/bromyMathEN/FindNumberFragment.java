/*
 * Runs a number-finding game round by round: newGame loads the numbers from the database and picks
 * one as the target, then initializingMediaPlayer shows the prompt, launches one balloon per
 * number and plays a quiz sound followed by the target's own sound. Balloon pops come back through
 * popBalloon, which ends the round on the target balloon and removes any other. A single
 * MediaPlayer field is shared by every sound step and is reset before each new one is created.
 * When the section's ads flag is set and a network is up, an interstitial ad is loaded and game
 * audio is paused while it shows.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.obdeza.Entities.Ad;
import com.obdeza.Entities.Balloon;
import com.obdeza.Entities.Number;
import com.obdeza.Entities.Section;
import com.obdeza.Utils.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class FindNumberFragment extends Fragment implements Balloon.BalloonListener {
    View view;
    /**
     * Comes from the arguments bundle; onCreateView reads its ads flag and background image, so
     * the fragment must be made through getInstance.
     */
    Section section;
    /**
     * The one player in use; each sound step calls resetMediaPlayer before creating a new one, so
     * at most one sound plays at a time.
     */
    MediaPlayer mediaPlayer;
    /**
     * Set in onAdLoaded so that onAdClosed resumes only audio that the ad paused.
     */
    boolean pausedForAd;
    /**
     * Root folder for section, number and balloon files, read from shared preferences; when
     * nothing was stored it is empty and the built paths start at "/".
     */
    String dataLocation;
    RelativeLayout mainLayout;
    TextView txtFindNumber, txtHome;
    /**
     * Index in numbers of the target; each balloon gets its list index as id, so popBalloon
     * compares the two.
     */
    int rightIndex;
    DatabaseHelper databaseHelper;
    LinearLayout imagesLayout, successLayout;
    SharedPreferences sharedPreferences;
    Ad ad;

    ArrayList<Number> numbers = new ArrayList<>();

    /**
     * Putting the section in the arguments bundle lets onCreate read it back, also when the system
     * recreates the fragment.
     */
    public static FindNumberFragment getInstance(Section section) {
        FindNumberFragment fragment = new FindNumberFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            section = (Section) getArguments().getSerializable("section");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_find_letter, container, false);
        // Keeps the screen on while the game is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        databaseHelper = new DatabaseHelper(getContext());

        // The ads flag is compared as the string "1"; any other value skips the whole ad block.
        if (section.getAds().equals("1")) {
            ad = databaseHelper.getAd("full");
            Log.d("aa", "ad data is " + ad.getAppID() + "***" + ad.getAdUnitID());
            if (Bromy.isNetworkAvailable(getContext())) {
                MobileAds.initialize(getContext(), ad.getAppID());
                final InterstitialAd mInterstitialAd = new InterstitialAd(getContext());
                mInterstitialAd.setAdUnitId(ad.getAdUnitID());
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
                // loadAd works asynchronously, so right after the request isLoaded is normally
                // false and the ad is shown from onAdLoaded instead.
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
                        // Game audio that is playing is paused while the interstitial is up, and
                        // onAdClosed plays on only what was paused here.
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
                        if (pausedForAd)
                            togglePlayer();
                    }
                });
            }
        }
        imagesLayout = view.findViewById(R.id.imagesLayout);
        successLayout = view.findViewById(R.id.successLayout);
        txtFindNumber = view.findViewById(R.id.txtFindNumber);
        txtHome = view.findViewById(R.id.txtHome);
        txtHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        mainLayout = view.findViewById(R.id.mainLayout);
        // Preferences file named after the app name string; dataLocation must have been stored
        // there for the file paths below to resolve.
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        dataLocation = sharedPreferences.getString("dataLocation", "");
        //set up background
        String path = dataLocation + "/sections/images/" + section.getBackgroundImage();
        // If the image file is missing the layout keeps its own background.
        if (new File(path).exists()){
            mainLayout.setBackground(Drawable.createFromPath(path));
        }
        // Starts the first round; the views and dataLocation above must be set first, because
        // newGame and launchBalloon use them.
        newGame();
        return view;
    }

    /**
     * Loads this round's numbers and picks the target at random: with four numbers nextInt gives 0
     * to 3. With no numbers nothing is launched and the screen stays empty.
     */
    private void newGame() {
        if (getContext() != null) {
            numbers = databaseHelper.findNumber(getContext());
            if (numbers.size() > 0) {
                rightIndex = new Random().nextInt(numbers.size());
                Log.d("aa", "rightIndex is " + rightIndex);
                initializingMediaPlayer(numbers.get(rightIndex));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void popBalloon(Balloon balloon, boolean correct) {
        // Pops reported with correct false are ignored.
        if (correct) {
            if (getContext() != null) {
                // Target hit: the prompt and every balloon are cleared, the success layout is
                // shown and the success sound plays; only when that sound finishes does a new
                // round start.
                if (balloon.getId() == rightIndex) {
                    txtFindNumber.setText("");
                    imagesLayout.removeAllViews();
                    successLayout.setVisibility(View.VISIBLE);
                    resetMediaPlayer();
                    mediaPlayer = MediaPlayer.create(getContext(), R.raw.right);
                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            numbers.clear();
                            newGame();
                        }
                    });
                } else {
                    //wrong sound
                    resetMediaPlayer();
                    mediaPlayer = MediaPlayer.create(getContext(), R.raw.balloon_pop);
                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                        }
                    });
                    // Only the wrong balloon is removed, so the player can keep trying with the
                    // rest.
                    imagesLayout.removeView(balloon);
                }
            }
        }

    }

    /**
     * Starts a round for the given target: sets the prompt, hides the success layout, launches one
     * balloon per number, then plays the quiz sound and, when it ends, the number's sound file.
     * numbers must already hold this round's list, since launchBalloon reads it.
     */
    public void initializingMediaPlayer(final Number number) {
        if (getContext() != null) {
            txtFindNumber.setText(getString(R.string.findLetter, number.getNumber()));
            successLayout.setVisibility(View.GONE);
            launchBalloon();
            resetMediaPlayer();
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.quiz);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The fragment may have left its activity while the quiz sound played; then
                    // the second sound is not started.
                    if (getContext() != null) {
                        Log.d("aa", "completation is called");
                        resetMediaPlayer();
                        mediaPlayer = MediaPlayer.create(getContext(), Uri.parse(dataLocation + "/Numbers/sounds/" + number.getSound()));
                        // create gives null for a sound that cannot be read; the round goes on silent.
                        if (mediaPlayer == null) return;
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {

                            }
                        });
                    }
                }
            });
            mediaPlayer.start();
        }
    }

    /**
     * Returns true when the player was resumed, and false when it was paused or there is no
     * player.
     */
    public boolean togglePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                return false;
            } else {
                mediaPlayer.start();
                return true;
            }
        }
        return false;
    }

    /**
     * Places one balloon per number. On a 1080-pixel-wide phone the first balloon runs from 1080
     * to 680 (1080 × 0.63, truncated) and the last from 0 to 270; on a 1600-pixel tablet they run
     * 1600 to 1120 and 0 to 160. Every balloon in between uses the vertical action, from screen
     * height down to 100, with a right margin of 50.
     */
    private void launchBalloon() {
        for(int i = 0; i < numbers.size(); i++)
        {
            int fromX;
            int toX;
            int margin;
            Balloon.actions action;
            // With a single number only this branch runs, so that balloon takes the first
            // position.
            if(i == 0)
            {
                if(Bromy.isTablet(getContext())){
                    action = Balloon.actions.Horizontal;
                    fromX = getResources().getDisplayMetrics().widthPixels;
                    toX = (int) (getResources().getDisplayMetrics().widthPixels * 0.7);
                }else {
                    action = Balloon.actions.Horizontal;
                    fromX = getResources().getDisplayMetrics().widthPixels;
                    toX = (int) (getResources().getDisplayMetrics().widthPixels * 0.63);
                }
                margin = 0;
            }else if (i == numbers.size() - 1) {
                if(Bromy.isTablet(getContext()))
                {
                    action = Balloon.actions.Horizontal;
                    fromX = 0;
                    toX = (int) (getResources().getDisplayMetrics().widthPixels * 0.1);
                }else {
                    action = Balloon.actions.Horizontal;
                    fromX = 0;
                    toX = getResources().getDisplayMetrics().widthPixels / 4;
                }
                margin = 0;
            }else{
                fromX = getResources().getDisplayMetrics().heightPixels;
                toX = 100;
                margin = 50;
                action = Balloon.actions.Vertical;
            }
            File image = new File(dataLocation + "/findNumber/images/" + numbers.get(i).getBalloonPic());
            Balloon balloon = new Balloon(getContext(), this, 100, image, action);
            // The id is the list index, which popBalloon compares against rightIndex.
            balloon.setId(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 100, margin, 0);
            balloon.setLayoutParams(params);
            imagesLayout.addView(balloon);
            balloon.releaseBalloon(fromX, toX, 1000);
        }
    }

    /**
     * Stops the current sound if it is playing, releases the player and clears the field; does
     * nothing when there is no player.
     */
    void resetMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the player when the fragment leaves its activity, so no sound keeps playing
        // after the screen is gone.
        resetMediaPlayer();
    }

}
