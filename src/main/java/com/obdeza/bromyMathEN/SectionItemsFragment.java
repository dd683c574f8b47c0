/*
 * Plays through the items of one section's module, showing each item's title and image and playing
 * its song, with arrow views to step back and forth. onCreateView loads the items, may set up an
 * interstitial ad, may start looping background music, reads the auto-play and repeat settings and
 * shows index 0. getNextItem sets arrow visibility and calls bindViews, which replaces mediaPlayer
 * with the item's song; the song's completion handler moves next according to auto-play and
 * repeatContent. Two players are held: mediaPlayer, released by resetMediaPlayer before each new
 * song, and backgroundMediaPlayer, released in onDetach.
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
import com.obdeza.Entities.Item;
import com.obdeza.Entities.Section;
import com.obdeza.Utils.DatabaseHelper;
import com.obdeza.Utils.FontManager;

import java.io.File;
import java.util.ArrayList;

public class SectionItemsFragment extends Fragment implements View.OnClickListener {

    /**
     * backgroundMediaPlayer loops the bundled start music and exists only when the setting allows
     * it. mediaPlayer is the current item's song and is replaced on each bind.
     */
    MediaPlayer backgroundMediaPlayer, mediaPlayer;
    TextView txtHome, txtLeft, txtRight;
    TextView txtAutoPlay, txtVolume, txtTitle, txtItem, txtRepeat;
    CheckBox btnAutoPlay;
    RelativeLayout mainLayout, layoutBoard, layoutHome;
    LinearLayout layoutContent;
    ImageView imageBoard, itemImage, imageHome;
    SharedPreferences sharedPreferences;
    /**
     * Root folder of the content. Item files live under dataLocation/<module>/images and
     * dataLocation/<module>/songs.
     */
    String dataLocation;
    Section section;
    Ad ad;
    DatabaseHelper databaseHelper;
    TextView txtContentRepeat;
    /**
     * Index into items of the item shown.
     */
    int next = 0;
    /**
     * A value of 1 turns on wrap-around to the first item. It is parsed from the contentRepeat
     * setting and stays 0 when that setting is empty.
     */
    int repeatContent = 0;
    ArrayList<Item> items = new ArrayList<>();

    public SectionItemsFragment() {
    }

    /**
     * Packs the section into the arguments bundle, so it is restored with the fragment and read in
     * onCreate.
     */
    public static SectionItemsFragment getInstance(Section section) {
        SectionItemsFragment f = new SectionItemsFragment();

        Bundle bundle = new Bundle();

        bundle.putSerializable("section", section);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // section must be set here, because onCreateView reads its module, ads flag and background
        // image.
        if (getArguments() != null) {
            section = (Section) getArguments().getSerializable("section");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_item, container, false);
        mainLayout = view.findViewById(R.id.mainLayout);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        databaseHelper = new DatabaseHelper(getContext());
        // Items are read first because getNextItem at the end of this method depends on the list.
        // The module name also forms the file paths in bindViews.
        items = databaseHelper.getItems(section.getModule(),false);
        // Ads need the section's ads field to be "1" and the "full" ad record to have getActive()
        // == 1. No network check is made here.
        if (section.getAds().equals("1")) {
            ad = databaseHelper.getAd("full");

            if (ad.getActive() == 1) {
                Log.d("aa", "ad data is " + ad.getAppID() + "***" + ad.getAdUnitID());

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
                        // Shows the ad as soon as it loads, without pausing the item song.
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
                    }
                });
            }
        }

        txtHome = view.findViewById(R.id.txtHome);
        txtHome.setOnClickListener(this);

        btnAutoPlay = view.findViewById(R.id.btnAutoPlay);
        btnAutoPlay.setTypeface(FontManager.getTypeface(getContext(), FontManager.Fonts.DroidArabicKufiBold));

        txtAutoPlay = view.findViewById(R.id.txtAutoPlay);
        txtAutoPlay.setOnClickListener(this);

        txtVolume = view.findViewById(R.id.txtVolume);
        txtVolume.setOnClickListener(this);

        txtRepeat = view.findViewById(R.id.txtRepeat);
        txtRepeat.setOnClickListener(this);

        //get location of internal memory

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        dataLocation = sharedPreferences.getString("dataLocation", "");
        String backgroundImageLocation = dataLocation + "/sections/images/" + section.getBackgroundImage();

        File backgroundImage = new File(backgroundImageLocation);

        if (backgroundImage.exists()) {
            mainLayout.setBackground(Drawable.createFromPath(backgroundImageLocation));
        }

        // This empty player is released by resetMediaPlayer when the first item is bound, or in
        // onDetach if items is empty.
        mediaPlayer = new MediaPlayer();

        String playVoice = databaseHelper.getSetting("backgroundSectionsVoice");
        // play background sound
        if (playVoice.equals("1")) {
            // Loops until onDetach releases it, and keeps playing underneath the item songs.
            backgroundMediaPlayer = MediaPlayer.create(getContext(), R.raw.start_music);
            backgroundMediaPlayer.setLooping(true);
            backgroundMediaPlayer.start();
        }

        //bind views
        txtTitle = view.findViewById(R.id.txtTitle);
        itemImage = view.findViewById(R.id.itemImage);
        txtLeft = view.findViewById(R.id.txtLeft);
        txtLeft.setOnClickListener(this);
        txtRight = view.findViewById(R.id.txtRight);
        txtRight.setOnClickListener(this);


        // Auto-play is checked only when the setting is "1". Other values leave the checkbox in
        // its layout state.
        if (databaseHelper.getSetting("sectionsVoiceAutoPlay").equals("1")) {
            btnAutoPlay.setChecked(true);
        }

        // The setting must hold an integer when it is not empty, because Integer.parseInt throws
        // NumberFormatException on anything else.
        if (!databaseHelper.getSetting("contentRepeat").equals(""))
            repeatContent = Integer.parseInt(databaseHelper.getSetting("contentRepeat"));


        txtContentRepeat = view.findViewById(R.id.txtContentRepeat);
        // The repeat indicator is made visible only for value 1; otherwise it keeps its layout
        // visibility.
        if (repeatContent == 1)
            txtContentRepeat.setVisibility(View.VISIBLE);

        // Runs last because it writes to the views and builds paths from dataLocation and the
        // module, all set above.
        getNextItem();

        return view;
    }

    /**
     * Releases the previous song, then, for a valid index, sets the title, image and song and
     * starts it. Exceptions are printed and swallowed, so the screen can be left partly updated.
     */
    void bindViews() {
        resetMediaPlayer();
        //play the body
        try {
            if (next < items.size()) {


                Item item = items.get(next);
                txtVolume.setText(getString(R.string.awesome_volume));
                txtTitle.setText(item.getTitle());

                // An empty pic name skips the image, as does a missing file, and itemImage then
                // keeps the previous item's picture.
                if (!item.getPic().equals("")) {
                    //get item image
                    File file = new File(dataLocation + "/" + section.getModule() + "/images/" + item.getPic());

                    if (file.exists())
                        itemImage.setImageURI(Uri.fromFile(file));
                }

                mediaPlayer = MediaPlayer.create(getContext(),
                        Uri.parse(dataLocation + "/" + section.getModule() + "/songs/" + item.getSong()));

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        if (btnAutoPlay.isChecked()) {
                            next++;
                            // With repeat on, the step past the last item wraps to 0. Otherwise
                            // next equals size and getNextItem ignores it.
                            if (next == items.size() && repeatContent == 1)
                                next = 0;
                            getNextItem();
                        } else {
                            // Without auto-play the item does not advance, except that finishing
                            // the last item with repeat on jumps back to 0. With 3 items and
                            // auto-play off, finishing index 2 shows index 0, while finishing
                            // index 1 leaves the screen on item 1.
                            if (next == items.size() - 1 && repeatContent == 1) {
                                next = 0;
                                getNextItem();
                            }
                        }

                    }
                });

                mediaPlayer.start();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // txtLeft moves forward (next++) and txtRight moves back (next--). Each releases the song
        // first, so two songs never overlap; the background music is not touched.
        switch (v.getId()) {
            case R.id.txtHome:
                resetMediaPlayer();
                getActivity().onBackPressed();
                break;

            case R.id.txtLeft:
                resetMediaPlayer();
                next++;
                getNextItem();


                break;
            case R.id.txtRight:
                resetMediaPlayer();
                next--;
                getNextItem();
                break;
            case R.id.txtAutoPlay:
                // The text label toggles the checkbox too, and the song completion handler reads
                // only the checkbox.
                btnAutoPlay.setChecked(!btnAutoPlay.isChecked());
                break;

            case R.id.txtVolume:
                // togglePlayer returns true only when it started playback, so the label shows the
                // off icon after a pause and also when there is no player.
                boolean isPlaying = togglePlayer();

                txtVolume.setText(isPlaying ? getString(R.string.awesome_volume) : getString(R.string.awesome_volumeOff));
                break;
            case R.id.txtRepeat:
                // Replays the current item song from the start. Nothing happens when no song is
                // held.
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                }
                break;
        }
    }

    /**
     * Sets arrow visibility from the index and binds it. A one-item list shows neither arrow.
     */
    private void getNextItem() {
        // An index at or past the size is ignored. With 3 items, next 2 shows txtRight and hides
        // txtLeft, and next 1 shows both.
        if (next < items.size()) {
            if (next == 0) {
                txtRight.setVisibility(View.GONE);
                txtLeft.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
            } else if (next == items.size() - 1) {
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
     * Stops and releases the song player and clears the field, so the null checks in togglePlayer
     * and onClick see that nothing is loaded.
     */
    void resetMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Pauses a playing song and returns false, restarts a paused or finished one and returns true,
     * and returns false when there is no player. onClick uses the result to pick the volume label.
     */
    public boolean togglePlayer() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            return false;
        } else if (mediaPlayer != null) {
            mediaPlayer.start();
            return true;
        }

        return false;


    }


    @Override
    public void onDetach() {
        super.onDetach();


        // Releases the item song and, when it was started, the looping background music, so
        // neither keeps playing once the fragment leaves its activity.
        resetMediaPlayer();
        if (backgroundMediaPlayer != null) {
            backgroundMediaPlayer.stop();
            backgroundMediaPlayer.release();
            backgroundMediaPlayer = null;
        }

    }

}
