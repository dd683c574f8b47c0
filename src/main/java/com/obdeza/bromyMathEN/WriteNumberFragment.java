/*
 * A number-writing practice screen that steps through the numbers loaded from the database,
 * showing each one's image with a drawing sheet over it and playing its sound, while the user
 * picks brush size, colour or eraser. onCreateView may load an interstitial ad when the Section's
 * ads flag is "1", builds a two-column colour palette from R.array.colors, sets the section
 * background from storage, loads the number list and binds the item at index next. txtLeft moves
 * forward and txtRight moves back, and both toggle their own visibility at the ends of the list.
 * bindViews and resetMediaPlayer share the single mediaPlayer, and every file path is built under
 * dataLocation from shared preferences.
 */
package com.obdeza.bromyMathEN;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.obdeza.Utils.PaintView;

import java.io.File;
import java.util.ArrayList;

public class WriteNumberFragment extends Fragment implements View.OnClickListener {
    Section section;
    Ad ad;
    DatabaseHelper databaseHelper;
    String dataLocation;
    MediaPlayer mediaPlayer;
    View view;
    PaintView paintView;
    DisplayMetrics metrics;
    LinearLayout colorsLayout;
    RelativeLayout mainLayout, imagesLayout;
    TextView txtLeft, txtRight, txtHome, txtSize1, txtSize2, txtSize3, txtSize4, txtBrush, txtEraser;

    SharedPreferences sharedPreferences;

    ArrayList<com.obdeza.Entities.Number> numbers = new ArrayList<>();
    /**
     * Index into numbers of the item on screen; it starts at 0 and is kept within the list by
     * getNextItem and the back button.
     */
    int next = 0;

    TypedArray colorsTypedArray;

    /**
     * Stores the section in the arguments bundle so that onCreate can read it back, including when
     * the system recreates the fragment.
     */
    public static WriteNumberFragment getInstance(Section section) {
        WriteNumberFragment fragment = new WriteNumberFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("section", section);
        fragment.setArguments(bundle);
        return fragment;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            section = (Section) getArguments().getSerializable("section");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.fragment_write_letter, container, false);

        databaseHelper = new DatabaseHelper(getContext());

        // Relies on section having been read from the arguments in onCreate; a fragment created
        // without them would have no section here.
        if (section.getAds().equals("1")) {
            ad = databaseHelper.getAd("full");
            Log.d("aa", "ad data is " + ad.getAppID() + "***" + ad.getAdUnitID());
            if (Bromy.isNetworkAvailable(getContext())) {

                MobileAds.initialize(getContext(), ad.getAppID());

                final InterstitialAd mInterstitialAd = new InterstitialAd(getContext());
                mInterstitialAd.setAdUnitId(ad.getAdUnitID());

                AdRequest adreq = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adreq);

                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("aa", "The interstitial wasn't loaded yet.");
                }


                // The listener shows the ad from onAdLoaded, which covers a load that finishes
                // after the isLoaded check above.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        Log.i("aa", "onAdLoaded");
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
                    }
                });
            }
        }

        mainLayout = view.findViewById(R.id.mainLayout);

        txtHome = view.findViewById(R.id.txtHome);
        txtHome.setOnClickListener(this);

        txtSize1 = view.findViewById(R.id.txtSize1);
        txtSize1.setOnClickListener(this);

        txtSize2 = view.findViewById(R.id.txtSize2);
        txtSize2.setOnClickListener(this);

        txtSize3 = view.findViewById(R.id.txtSize3);
        txtSize3.setOnClickListener(this);

        txtSize4 = view.findViewById(R.id.txtSize4);
        txtSize4.setOnClickListener(this);

        mediaPlayer = new MediaPlayer();

        imagesLayout = view.findViewById(R.id.imagesLayout);

        colorsTypedArray = getResources().obtainTypedArray(R.array.colors);

        paintView = view.findViewById(R.id.paintView);

        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        paintView.clear = 0;
        paintView.init(metrics);

        colorsLayout = view.findViewById(R.id.colorsLayout);

        // The outer loop does not advance i; the inner loop adds up to two colours per row and
        // advances i itself. For example, 5 colours give rows of 2, 2 and 1.
        for (int i = 0; i < colorsTypedArray.length(); ) {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (int j = 1; j <= 2 && i < colorsTypedArray.length(); j++, i++) {
                // This is a colour resource id, not a colour value; getColor resolves it, and the
                // click listener keeps the id and resolves it again.
                final int color = colorsTypedArray.getResourceId(i, 0);
                Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888); // this creates a MUTABLE bitmap
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getResources().getColor(color));
                paint.setAntiAlias(true);

                // For the 100 by 100 bitmap this gives min(100, 50) = 50, so the swatch is a
                // circle of radius 45 centred at (50, 50).
                int radius = Math.min(canvas.getWidth(), canvas.getHeight() / 2);
                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius - 5, paint);

                ImageView imageView = new ImageView(getContext());
                imageView.setImageBitmap(bitmap);
                imageView.setOnClickListener(new onColorClickListener(color));
                linearLayout.addView(imageView);
            }
            colorsLayout.addView(linearLayout);
        }
        // The typed array is no longer needed here because each listener already holds its
        // resource id.
        colorsTypedArray.recycle();

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        // Root folder under which the section background, the number images and the sounds are
        // looked up.
        dataLocation = sharedPreferences.getString("dataLocation", "");

        String imageLocation = dataLocation + "/sections/images/" + section.getBackgroundImage();
        File imageFile = new File(imageLocation);
        if (imageFile.exists()) {
            mainLayout.setBackground(Drawable.createFromPath(imageLocation));
        }

        txtLeft = view.findViewById(R.id.txtLeft);
        txtLeft.setOnClickListener(this);

        txtRight = view.findViewById(R.id.txtRight);
        txtRight.setOnClickListener(this);
        // Hidden at start because next is 0 and this button moves back.
        txtRight.setVisibility(View.INVISIBLE);

        txtBrush = view.findViewById(R.id.txtBrush);
        txtBrush.setOnClickListener(this);

        txtEraser = view.findViewById(R.id.txtEraser);
        txtEraser.setOnClickListener(this);

        // This local helper shadows the field of the same name and is used only to load the number
        // list.
        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
        numbers = databaseHelper.writeNumber(getContext());
        Log.d("aa", numbers.size() + "");

        bindViews();

        return view;
    }

    /**
     * Stops any playing sound, then for the item at next sets its image behind a new drawing sheet
     * and plays its sound; an index outside the list leaves the screen unchanged.
     */
    void bindViews() {
        resetMediaPlayer();
        try {
            if (next < numbers.size()) {
                com.obdeza.Entities.Number number = numbers.get(next);
                // The image and the fresh sheet from resetView are applied only when a picture
                // name is set and the file exists, so otherwise the previous image and strokes
                // stay.
                if (!number.getWriteNumberPic().equals("")) {
                    File file = new File(dataLocation + "/writeNumber/images/" + number.getWriteNumberPic());
                    Log.d("aa", file.getPath());
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                        imagesLayout.setBackground(drawable);
                        resetView();
                    }
                }

                // MediaPlayer.create returns null when it cannot open the sound, and the exception
                // from start is then caught below.
                mediaPlayer = MediaPlayer.create(getContext(), Uri.parse(dataLocation + "/Numbers/sounds/" + number.getSound()));
                mediaPlayer.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Discards the old sheet with its strokes and adds a new PaintView initialised with the same
     * display metrics.
     */
    private void resetView() {
        imagesLayout.removeAllViews();
        paintView = new PaintView(getContext());
        paintView.init(metrics);
        imagesLayout.addView(paintView);
    }

    /**
     * Stops and releases the player and then nulls it, so a second call does nothing.
     */
    void resetMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDetach() {
        // Placed after the base call, so the player is released every time the fragment detaches.
        super.onDetach();
        // Frees the sound when the screen leaves its activity.
        resetMediaPlayer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtHome:
                getActivity().onBackPressed();
                break;
            case R.id.txtSize1:
                // The brush size, eraser and colour settings change the sheet on screen, which
                // resetView replaces with a fresh one.
                paintView.BRUSH_SIZE = 10;
                break;
            case R.id.txtSize2:
                paintView.BRUSH_SIZE = 20;
                break;
            case R.id.txtSize3:
                paintView.BRUSH_SIZE = 30;
                break;
            case R.id.txtSize4:
                paintView.BRUSH_SIZE = 40;
                break;
            case R.id.txtLeft:
                // Stops the current sound before moving forward; getNextItem binds the next item
                // and starts its sound.
                resetMediaPlayer();
                getNextItem();
                break;
            case R.id.txtRight:
                resetMediaPlayer();

                // At index 0 there is nothing earlier to show, so this only stops the sound.
                if (next == 0) {
                    //not do anything
                } else {
                    // Leaving the last item shows the forward button again, and reaching index 0
                    // hides this one. With 3 items, going back from 2 to 1 shows txtLeft, and from
                    // 1 to 0 hides txtRight.
                    if (next == numbers.size() - 1)
                        txtLeft.setVisibility(View.VISIBLE);
                    next -= 1;
                    if (next == 0)
                        txtRight.setVisibility(View.GONE);

                    bindViews();
                }
                break;
            case R.id.txtBrush:
                resetView();
                break;
            case R.id.txtEraser:
                // Sets the sheet's clear flag to 1; choosing a colour or moving forward sets it
                // back to 0.
                paintView.clear = 1;
                break;
        }
    }

    /**
     * With an empty list size - 1 is -1, so the first branch matches and nothing happens.
     * Otherwise next grows by one unless it is already the last index, in which case the same item
     * is bound again and its sound replays. With 3 items, 0 to 1 shows txtRight and 1 to 2 hides
     * txtLeft.
     */
    private void getNextItem() {

        paintView.clear = 0;
        if (next > numbers.size() - 1) {
        } else {
            if (next < (numbers.size() - 1))
                next += 1;

            bindViews();
            if (next == numbers.size() - 1)
                txtLeft.setVisibility(View.INVISIBLE);
            if (next == 1)
                txtRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds one palette colour as a resource id and applies it to the current sheet when its
     * swatch is tapped.
     */
    class onColorClickListener implements View.OnClickListener {

        int color;

        public onColorClickListener(int color) {

            this.color = color;
        }

        @Override
        public void onClick(View v) {

            Log.d("aa", " is color  " + getResources().getColor(color));
            paintView.clear = 0;
            // Changes the colour of the sheet on screen only; resetView replaces that sheet with a
            // new PaintView.
            paintView.DEFAULT_COLOR = getResources().getColor(color);
        }
    }
}
