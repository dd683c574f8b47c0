/*
 * Runs a picture-finding game round after round: it names an item, plays a prompt sound and then
 * the item's song, and adds one Balloon view per item to imagesLayout, and the player pops the
 * balloon whose picture matches. newGame picks a random section, that section's items and a random
 * right index. initializingMediaPlayer shows the prompt and launches the balloons. popBalloon
 * judges the pick by balloon id and, once the result sound ends, calls newGame again. One
 * MediaPlayer field is shared by these steps and by the interstitial ad callbacks, and each step
 * releases it through resetMediaPlayer before creating a new one.
 */
package com.obdeza.bromyMathEN;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.obdeza.Entities.Ad;
import com.obdeza.Entities.Balloon;
import com.obdeza.Entities.Item;
import com.obdeza.Entities.Section;
import com.obdeza.Utils.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * A simple {@link Fragment} subclass.
 */
public class FindWordFragment extends Fragment implements Balloon.BalloonListener {
    View view;
    LinearLayout imagesLayout;
    TextView txtHome, txtFindNumber;
    LinearLayout successLayout;
    TextView txtResult;
    SharedPreferences sharedPreferences;
    String dataLocation;
    DatabaseHelper databaseHelper;


    /**
     * Items of the current round, in the order their balloons are laid out; a balloon's id is its
     * index here.
     */
    ArrayList<Item> items = new ArrayList();
    /**
     * Starts as the section passed to getInstance, which supplies the ad flag and background, but
     * newGame replaces it with a random section whose module names the image and song folders.
     */
    Section section;

    /**
     * Index in items of the correct answer, compared with the id of a popped balloon.
     */
    int rightIndex;
    MediaPlayer mediaPlayer;
    /**
     * Whether onAdLoaded paused the player, so that onAdClosed resumes only audio it stopped
     * itself.
     */
    boolean pausedForAd;
    Ad ad;
    RelativeLayout mainLayout;

    public FindWordFragment() {
        // Required empty public constructor
    }


    /**
     * The section travels as a Serializable argument so that it is restored with the fragment's
     * arguments, and onCreate reads it back.
     */
    public static FindWordFragment getInstance(Section section) {
        FindWordFragment fragment = new FindWordFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);

        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("ResourceAsColor")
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
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_find_letter, container, false);
        // newGame and the ad lookup both need the helper, so it is created before either runs.
        databaseHelper = new DatabaseHelper(getContext());


        // The interstitial is requested only when the section's ads value is the string "1" and a
        // network is available; without either, the game starts with no ad.
        if (section.getAds().equals("1")) {
            ad = databaseHelper.getAd("full");
            Log.d("aa", "ad data is " + ad.getAppID() + "***" + ad.getAdUnitID());
            if (Bromy.isNetworkAvailable(getContext())) {
                MobileAds.initialize(getContext(), ad.getAppID());
                final InterstitialAd mInterstitialAd = new InterstitialAd(getContext());
                mInterstitialAd.setAdUnitId(ad.getAdUnitID());
                // Create ad request.
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
                // loadAd returns before loading finishes, so this check usually fails; the ad is
                // shown from onAdLoaded instead.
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
                        // Pausing audio that is playing keeps it from playing under the ad;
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
                        // Code to be executed when when the interstitial ad is closed.
                        Log.i("aa", "onAdClosed");
                        if (pausedForAd)
                            togglePlayer();
                    }
                });
            }
        }
        mainLayout = view.findViewById(R.id.mainLayout);
        imagesLayout = view.findViewById(R.id.imagesLayout);
        successLayout = view.findViewById(R.id.successLayout);
        txtResult = view.findViewById(R.id.txtResult);
        txtFindNumber = view.findViewById(R.id.txtFindNumber);

        txtHome = view.findViewById(R.id.txtHome);
        txtHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        // Root folder of downloaded content; background, item image and song paths are all built
        // on it.
        dataLocation = sharedPreferences.getString("dataLocation", "");

        String backgroundLocation = dataLocation + "/sections/images/" + section.getBackgroundImage(); //main folder of the app in the device + sections images folder + file name
        File fileBgImg = new File(backgroundLocation);

        // A missing background file leaves the layout's own background in place.
        if (fileBgImg.exists()) {
            mainLayout.setBackground(Drawable.createFromPath(backgroundLocation));
        }
        newGame();
        return view;
    }

    /**
     * getSections must return at least one section, since Random.nextInt(0) throws
     * IllegalArgumentException. With no items in the chosen module, no prompt or balloons appear
     * and no round starts.
     */
    private void newGame() {
        items.clear();
        ArrayList<Section> sections = databaseHelper.getSections(true);
        section = sections.get(new Random().nextInt(sections.size()));

        items = databaseHelper.getItems(section.getModule(), true);
        if (items.size() > 0) {
            // For example, with 4 items rightIndex is 0 to 3, matching the balloon ids set in
            // launchBalloon.
            rightIndex = new Random().nextInt(items.size());
            Log.d("aa", "rightIndex is " + rightIndex);
            initializingMediaPlayer(items.get(rightIndex));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called by a Balloon; only a finished pop counts, and a detached fragment (null context) is
     * ignored, because getString and MediaPlayer.create need a context.
     */
    @Override
    public void popBalloon(Balloon balloon, boolean finished) {
        if (finished && getContext() != null) {
            // Stops the prompt or song still playing so the result sound is not heard over it.
            resetMediaPlayer();
            // Balloon ids are item indices, so the id equals rightIndex only for the right
            // picture.
            if (balloon.getId() == rightIndex) {
                txtResult.setText(getString(R.string.awesome_checkSquare_solid));
                txtResult.setTextColor(Color.GREEN);
                mediaPlayer = MediaPlayer.create(getContext(), R.raw.right);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        newGame();
                    }
                });
            } else {
                // wrong choice
                txtResult.setText(getString(R.string.awesome_times_rectangle));
                txtResult.setTextColor(Color.RED);
                mediaPlayer = MediaPlayer.create(getContext(), R.raw.error);
                mediaPlayer.start();

                // A wrong pick also moves on to a new round once the error sound ends; there is no
                // retry of the same round.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        newGame();
                    }
                });
            }
            // Clears the prompt and all balloons, so no second pick can be made while the result
            // shows.
            txtFindNumber.setText("");
            imagesLayout.removeAllViews();
            successLayout.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Hides the result layout, launches the balloons, then plays the select_image prompt. When the
     * prompt completes, a second player is created for the item's song under
     * dataLocation/module/songs.
     */
    public void initializingMediaPlayer(final Item item) {
        if (getContext() != null) {
            txtFindNumber.setText(getString(R.string.findWord, item.getTitle()));
            successLayout.setVisibility(View.GONE);

            launchBalloon();

            resetMediaPlayer();
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.select_image);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayerSound) {
                    if (getContext() != null) {
                        Log.d("aa", "completation is called");
                        resetMediaPlayer();
                        mediaPlayer = MediaPlayer.create(getContext(), Uri.parse(dataLocation + "/" + section.getModule() + "/songs/" + item.getSong()));
                        // create gives null for a song that cannot be read; the round goes on silent.
                        if (mediaPlayer != null)
                            mediaPlayer.start();
                    }
                }
            });
            mediaPlayer.start();
        }
    }

    /**
     * Gives each item a Balloon and a motion. Index 0 moves horizontally from the screen width to
     * 0.7 of it: on a 1000-pixel-wide screen, from 1000 to 700. The last index moves horizontally
     * from 0 to 0.15 of the width (150 there). Every index in between moves vertically from the
     * screen height to 100. With one item only the first case applies, and with two there is no
     * vertical balloon.
     */
    private void launchBalloon() {
        for (int i = 0; i < items.size(); i++) {
            int from = 0;
            int to = 0;
            int spaceX = 0;
            Balloon.actions action;

            if (i == 0)  // this is the first item which will be launched from the right side of screen
            {
                action = Balloon.actions.Horizontal;
                from = getResources().getDisplayMetrics().widthPixels;
                to = (int) (getResources().getDisplayMetrics().widthPixels * .7);
            } else if (i == items.size() - 1) {
                // this is the last item which will be launched from distance horizontally
                action = Balloon.actions.Horizontal;
                spaceX = 100;
                to = (int) (getResources().getDisplayMetrics().widthPixels * .15);
            } else {
                // vertical
                action = Balloon.actions.Vertical;
                spaceX = 100;
                from = getResources().getDisplayMetrics().heightPixels;
                to = 100;

            }
            File localFile = new File(dataLocation + "/" + section.getModule() + "/images/" + items.get(i).getPic());
            int size = 100;
            Balloon balloon = new Balloon(getContext(), this, size, localFile, action);
            // The id is the item index that popBalloon compares with rightIndex.
            balloon.setId(i);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each balloon gets a top margin equal to its size (100) and a right margin of spaceX,
            // which is 0 only for the first balloon.
            param.setMargins(0, size, spaceX, 0);
            balloon.setLayoutParams(param);
            imagesLayout.addView(balloon);
            balloon.releaseBalloon(from, to, 1000);
        }


    }

    /**
     * Stops the player if it is playing, releases it and sets the field to null, so a later create
     * starts clean and togglePlayer sees no player.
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

    /**
     * Releases the player when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        resetMediaPlayer();
    }

    // this method will toggle between play and pause music
    public boolean togglePlayer() {
        // Returns true only when playback has just started; pausing, or having no player, returns
        // false.
        if (mediaPlayer == null) {
            return false;
        } else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                return false;
            } else {
                mediaPlayer.start();
                return true;
            }
        }
    }
}
