/*
 * Shows the home screen of sections as a bubble picker, with an optional bottom banner ad and
 * looping background music. onCreateView reads the data folder from shared preferences and loads
 * the "bottom" ad row and the section list through DatabaseHelper. It then builds one bubble per
 * section. Choosing a bubble releases the music and, 500 ms later, asks MainActivity to open a
 * fragment chosen by the section's module. The mediaPlayer field is shared by the player methods
 * and lifecycle hooks; resetMediaPlayer sets it to null, so the others either recreate it or skip
 * it. The autoplay choice lives in the settings table under backgroundVoiceAutoPlay, where "2"
 * means off.
 */
package com.obdeza.bromyMathEN;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.igalata.bubblepicker.BubblePickerListener;
import com.igalata.bubblepicker.adapter.BubblePickerAdapter;
import com.igalata.bubblepicker.model.BubbleGradient;
import com.igalata.bubblepicker.model.PickerItem;
import com.igalata.bubblepicker.rendering.BubblePicker;
import com.obdeza.Entities.Ad;
import com.obdeza.Entities.Section;
import com.obdeza.Utils.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;

public class SectionsFragment extends Fragment implements View.OnClickListener {

    RelativeLayout mainLayout;
    RelativeLayout adsLayout;
    BubblePicker picker;
    RelativeLayout layoutInfo;
    DatabaseHelper databaseHelper;
    Ad ad;
    TextView txtToggleMusic;
    // Player
    MediaPlayer mediaPlayer;
    /**
     * Records whether music was playing when onPause ran, so onResume restarts only a player the
     * user had running and leaves one they had paused.
     */
    boolean playingOnPause;
    SharedPreferences sharedPreferences;
    /**
     * Base folder for section files; the home background and each section picture are looked up
     * under its "/sections/images/" subfolder.
     */
    String dataLocation;


    public SectionsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v=inflater.inflate(R.layout.fragment_sections, container, false);
        mainLayout =v.findViewById(R.id.mainLayout);
         // Preferences come from a file named after the app_name string; dataLocation must be set
         // here, before the adapter runs, because getItem builds picture paths from it.
         sharedPreferences= getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
         dataLocation=sharedPreferences.getString("dataLocation","");
        String filePath= dataLocation+"/sections/images/"+sharedPreferences.getString("home_background","");
        // The background is replaced only when the file exists, so a missing or unset
        // home_background keeps the layout's own background.
        if (new File(filePath).exists()) {
            mainLayout.setBackground(Drawable.createFromPath(filePath));
        }
        databaseHelper=new DatabaseHelper(getContext());
         // The "bottom" ad row decides whether a banner is shown: getActive() equal to 1 runs all
         // the ad setup below, and any other value skips it.
         ad= databaseHelper.getAd("bottom");
        if (ad.getActive()==1){
            adsLayout=v.findViewById(R.id.adsLayout);
            // The Mobile Ads SDK is initialized with the row's app ID before the AdView is created
            // and given the row's ad unit ID.
            MobileAds.initialize(getContext(), ad.getAppID());
            final AdView adView = new AdView(getContext());
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(ad.getAdUnitID());
            adsLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // Every callback here only logs or calls super; a failed load leaves adsLayout holding
            // an empty banner view.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Log.d("aa","onAdClosed ");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.d("aa","onAdFailedToLoad"+errorCode );
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    Log.d("aa", "Ad has has loaded to load");
                }
            });
            RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The params center the banner in adsLayout; set after addView, they replace the
            // params the view got when it was added.
            adView.setLayoutParams (params);
        }
        // The list is final so that the adapter and the delayed selection handler both read it;
        // bubble position i is sections index i.
        final ArrayList<Section> sections=databaseHelper.getSections(false);
        Log.d("aa"," sections isze is "+sections.size());
        // The font is loaded from assets once and shared by every bubble.
        final Typeface droidTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/DroidArabicKufi.otf");
        // The images array is read by bubble position, so a bundled section's picture must sit at
        // the same index as the section in the list.
        final TypedArray images = getResources().obtainTypedArray(R.array.images);
        picker =  v.findViewById(R.id.picker);
        picker.setAdapter(new BubblePickerAdapter() {

            @Override
            public int getTotalCount() {
                return sections.size();
            }

            @Override
            public PickerItem getItem(int position) {
                final PickerItem item = new PickerItem();
                item.setTitle(sections.get(position).getTitle());
                // Start and end colors are stored as strings and parsed with Color.parseColor into
                // a top-to-bottom gradient; a string it cannot parse throws
                // IllegalArgumentException.
                item.setGradient(new BubbleGradient(Color.parseColor(sections.get(position).getStartColor()), Color.parseColor(sections.get(position).getEndColor()), BubbleGradient.VERTICAL));
                item.setTypeface(droidTypeface);
                item.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                Drawable drawable;
                Bitmap mybitmap;
                // A drawable flag of exactly "1" takes both the background and the icon source
                // from the bundled images array; any other value reads the file named by getPic
                // under the data folder.
                if (sections.get(position).getDrawable().equals("1")) {
                    drawable = ContextCompat.getDrawable(getContext(), images.getResourceId(position, 0));
                    // get bitmap
                    mybitmap= BitmapFactory.decodeResource(getResources(), images.getResourceId(position, 0));
                }
                else{
                    String picPath=dataLocation+"/sections/images/"+sections.get(position).getPic();
                    File imgFile = new  File(picPath).getAbsoluteFile();
                    mybitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    drawable = Drawable.createFromPath(picPath);
                }
                // The full-size drawable becomes the bubble background, while the separately
                // decoded bitmap is reduced to the icon below.
                item.setBackgroundImage(drawable);
                // Scale down the image
                final int scaledSizeInPixels = 100;
                // The icon is always forced to 100 by 100 pixels with filtering, whatever the
                // source shape; a 400 by 200 image is squashed to 100 by 100.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(mybitmap, scaledSizeInPixels, scaledSizeInPixels, true);
                item.setIcon(new BitmapDrawable(getResources(), scaledBitmap));
                item.setIconOnTop(true);
                return item;
            }
        });
        images.recycle();
        picker.setBubbleSize(60);
        picker.setListener(new BubblePickerListener() {
            @Override
            public void onBubbleSelected(final PickerItem item) {
                 // The music is stopped and released as soon as a bubble is picked, so it does not
                 // play on under the next screen.
                 resetMediaPlayer(); // Reset playerMedia
                // Open the section after a short delay
                final Handler handler = new Handler();
                // After the 500 ms delay the section is found again by title; with two sections of
                // the same title, the first one in the list is opened.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing opens once the screen has left its activity.
                        if (getActivity() == null) return;
                        for (Section section:sections){
                            if (section.getTitle().equals(item.getTitle()) ){
                                // The module value picks the screen: the tableNumbers constant,
                                // "findNumber", "findWord" and "writeNumber" each open their own
                                // fragment, and every other value opens the section's item list
                                // through getItems.
                                if (section.getModule().equals(DatabaseHelper.tableNumbers)){
                                    ((MainActivity)getActivity()).addNewFragment(NumbersFragment.getInstance(section),section.getTitle());
                                }
                                else if (section.getModule().equals("findNumber")){
                                    ((MainActivity)getActivity()).addNewFragment(FindNumberFragment.getInstance(section),section.getTitle());
                                }
                                else if (section.getModule().equals("findWord")){
                                    ((MainActivity)getActivity()).addNewFragment(FindWordFragment.getInstance(section),section.getTitle());
                                }
                                else if (section.getModule().equals("writeNumber")){
                                    ((MainActivity)getActivity()).addNewFragment(WriteNumberFragment.getInstance(section),section.getTitle());
                                }
                                else
                                    getItems(section);

                                // Stops at the first matching title, so only one fragment is added
                                // per selection.
                                break;
                            }
                        }
                    }
                }, 500);

                Log.d("aa", item.getTitle() + " selected");
            }

            @Override
            public void onBubbleDeselected(PickerItem item) {

            }
        });
        txtToggleMusic =  v.findViewById(R.id.txtToggleMusic);
        txtToggleMusic.setOnClickListener(this);
        initializingMediaPlayer();
        layoutInfo =  v.findViewById(R.id.layoutInfo);
        layoutInfo.setOnClickListener(this);
        return v;
    }

    /** Called for initialize player setting*/
    public  void initializingMediaPlayer(){
        // check if user allow autoplay or not
        DatabaseHelper db=new DatabaseHelper(getContext());
        // A value of "2" means autoplay is off: the label shows volume off and no player is made,
        // so mediaPlayer stays null until the first toggle creates it; any other value starts the
        // music.
        String apVoice=db.getSetting("backgroundVoiceAutoPlay");
        if (apVoice.equals("2")){
            txtToggleMusic.setText(getString(R.string.awesome_volumeOff));
            return;
        }
        // The player loops; togglePlayer pauses and resumes this same player.
        mediaPlayer = MediaPlayer.create(getContext(),R.raw.start_music);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
        txtToggleMusic.setText(getString(R.string.awesome_volume));
    }
    /** Called when toggele music*/
    public void togglePlayer(){
        String apVoice;
        if (mediaPlayer!=null){
            // Pause keeps the player, and resume starts the same one again where it stopped.
            if (mediaPlayer.isPlaying()){
                mediaPlayer.pause();
                txtToggleMusic.setText(getString(R.string.awesome_volumeOff));
                // apVoice holds the new state to store, "2" for paused and "1" for playing, the
                // same codes initializingMediaPlayer reads.
                apVoice="2";
            }
            else{
                mediaPlayer.start();
                txtToggleMusic.setText(getString(R.string.awesome_volume));
                apVoice="1";
            }
        }
        else {
            // With no player, because autoplay was off or the player was released, a new looping
            // player is created and started.
            mediaPlayer = MediaPlayer.create(getContext(),R.raw.start_music);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
            txtToggleMusic.setText(getString(R.string.awesome_volume));
            apVoice="1";
        }
        String sql;
        // An existing row is updated and a missing one inserted, so this key keeps a single row;
        // getSetting returning an empty string is taken to mean the row does not exist.
        if (!databaseHelper.getSetting("backgroundVoiceAutoPlay").equals(""))
            sql="update settings set value='"+apVoice+"' where `key`='backgroundVoiceAutoPlay'";
        else
            sql="insert into  settings (`key`,`value`) values ('backgroundVoiceAutoPlay','"+apVoice+"') ";
        databaseHelper.getWritableDatabase().execSQL(sql);

    }
    /**
     * Stops and releases the player and clears the field, so togglePlayer later builds a new one
     * and onPause and onResume skip it; a second call does nothing because of the null check.
     */
    void resetMediaPlayer(){
        if (mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }
    /** Leaving the app pauses the music; coming back plays it on from there. */
    @Override
    public void onPause() {
        super.onPause();
        // The flag is set on every pause, so it always reflects the latest pause rather than an
        // earlier one.
        playingOnPause = mediaPlayer != null && mediaPlayer.isPlaying();
        if (playingOnPause)
            mediaPlayer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check covers a player released between pause and resume, for example by a
        // bubble selection or the settings link.
        if (playingOnPause && mediaPlayer != null)
            mediaPlayer.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the player when the fragment leaves its activity, so the music does not outlive
        // the screen.
        resetMediaPlayer();
    }

    /**
     * Opens the item list for a section whose module matches none of the dedicated screens.
     */
    void getItems(Section section){
        ((MainActivity)getActivity()).addNewFragment(SectionItemsFragment.getInstance(section),section.getTitle());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txtToggleMusic:
                togglePlayer();
                break;
            case R.id.layoutInfo:
                // The music is released before the settings screen opens, so it does not keep
                // playing there.
                resetMediaPlayer();
                ((MainActivity)getActivity()).addNewFragment(new SettingsFragment(),getString(R.string.settings));
                break;

        }
    }

}
