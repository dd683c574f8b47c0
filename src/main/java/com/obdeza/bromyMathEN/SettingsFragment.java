/*
 * Shows the settings screen: five audio and repeat checkboxes, a name field and an age seek bar,
 * plus links to the about dialog, other apps, ad removal and store rating. onCreateView fills each
 * control from the settings table through DatabaseHelper, where "1" means on. Tapping layoutEdit
 * writes every value back to the local table. When a network is available it also sends them to
 * the server with GetJsonTask and stores any id the reply holds. The BillingManager built in
 * onCreateView runs the ad-removal purchase, and MyBillingUpdateListener consumes each purchase it
 * receives.
 */
package com.obdeza.bromyMathEN;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.obdeza.Entities.Setting;
import com.obdeza.Utils.BillingManager;
import com.obdeza.Utils.DatabaseHelper;
import com.obdeza.Utils.GetJsonTask;
import com.obdeza.Utils.OnTaskComplete;
import com.obdeza.Utils.UrlInWebviewDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment implements View.OnClickListener{

    TextView txtHome, txtName, txtAge, txtInfo, txtOtherApps,txtMessage,txtDeleteAds;
    ImageView btnImage;
    SeekBar seekBar;
    /**
     * Age last taken from the seek bar; it stays 0 until the bar is moved or a save reads a
     * non-zero progress.
     */
    int age;
    /**
     * Stays empty until a save finds a non-blank name, and is then sent to the server as the
     * user's name.
     */
    String name = "";
    CheckBox btnBackgroundVoiceAutoPlay, btnNumbersVoiceAutoPlay, btnContentRepeat, btnSectionsVoiceAutoPlay, btnBackgroundSectionsVoice;
    LinearLayout layoutEdit,layoutRatting;
    ProgressBar loading;
    BillingManager billingManager ;


    public SettingsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        loading = v.findViewById(R.id.loading);
        //1-Billing Initilation
        billingManager = new BillingManager(getActivity(), new MyBillingUpdateListener());
        //2-Image
        btnImage = v.findViewById(R.id.btnImage);
        btnImage.setOnClickListener(this);
        //3-Background Sounds
        btnBackgroundVoiceAutoPlay = v.findViewById(R.id.btnBackgroundVoiceAutoPlay);
        btnBackgroundVoiceAutoPlay.setOnClickListener(this);
        // Each checkbox is checked only when its stored value is exactly "1"; "2", a missing row
        // or any other value leaves it unchecked. The key spellings, including the capital N in
        // NumbersVoiceAutoPlay, must match the ones onClick writes.
        if (dbHelper.getSetting("backgroundVoiceAutoPlay").equals("1"))
            btnBackgroundVoiceAutoPlay.setChecked(true);
        //4-Numbers Voice
        btnNumbersVoiceAutoPlay = v.findViewById(R.id.btnNumbersVoiceAutoPlay);
        btnNumbersVoiceAutoPlay.setOnClickListener(this);
        if (dbHelper.getSetting("NumbersVoiceAutoPlay").equals("1"))
            btnNumbersVoiceAutoPlay.setChecked(true);
        //5-Sections Voice
        btnSectionsVoiceAutoPlay = v.findViewById(R.id.btnSectionsVoiceAutoPlay);
        btnSectionsVoiceAutoPlay.setOnClickListener(this);
        if (dbHelper.getSetting("sectionsVoiceAutoPlay").equals("1"))
            btnSectionsVoiceAutoPlay.setChecked(true);
        //6-Background Section Voice
        btnBackgroundSectionsVoice = v.findViewById(R.id.btnBackgroundSectionsVoice);
        btnBackgroundSectionsVoice.setOnClickListener(this);
        if (dbHelper.getSetting("backgroundSectionsVoice").equals("1"))
            btnBackgroundSectionsVoice.setChecked(true);
        //7-Repeat Content
        btnContentRepeat = v.findViewById(R.id.btnContentRepeat);
        btnContentRepeat.setOnClickListener(this);
        if (dbHelper.getSetting("contentRepeat").equals("1"))
            btnContentRepeat.setChecked(true);

        //8-Edit user info
        layoutEdit = v.findViewById(R.id.layoutEdit);
        layoutEdit.setOnClickListener(this);
        //9-Home
        txtHome =  v.findViewById(R.id.txtHome);
        txtHome.setOnClickListener(this);
        //10-Name
        txtName =  v.findViewById(R.id.txtName);
        txtName.setText(dbHelper.getSetting("name"));
        //11-Age
        txtAge =  v.findViewById(R.id.txtAge);
        seekBar = v.findViewById(R.id.seekBar);
        String ageSetting=dbHelper.getSetting("age");
        // A stored age sets both the label and the bar; Integer.parseInt throws
        // NumberFormatException if the stored value is not a whole number.
        if (!ageSetting.equals("")) {
            txtAge.setText(getString(R.string.age, Integer.parseInt(ageSetting)));
            seekBar.setProgress(Integer.parseInt(dbHelper.getSetting("age")));
        }
        // The listener is attached after setProgress, so restoring the stored age does not run it
        // and the age field stays 0 until the user moves the bar.
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        //     12-Message
        txtMessage =  v.findViewById(R.id.txtMessage);
        //         13-Info
        txtInfo =  v.findViewById(R.id.txtInfo);
        txtInfo.setOnClickListener(this);
        //         14-Other apps

        txtOtherApps =  v.findViewById(R.id.txtOtherApps);
        txtOtherApps.setOnClickListener(this);
        //         15-Delete ads

        txtDeleteAds =  v.findViewById(R.id.txtDeleteAds);
        txtDeleteAds.setOnClickListener(this);
        //         16-App ratting

        layoutRatting =  v.findViewById(R.id.layoutRatting);
        layoutRatting.setOnClickListener(this);
        return v;
    }

    /**
     * Keeps the age at 2 or more: dragging to 1 or 0 resets progress to 2, which calls this
     * listener again with 2, and that call updates age and the label. A starting progress of 0 is
     * not corrected, because the listener runs only on changes.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            if (progress < 2) {
                seekBar.setProgress(2);
            } else {
                age = progress;
                txtAge.setText(getString(R.string.age, age));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    public void onClick(View v) {
        // Each toggle starts at 2, meaning off, and becomes 1 only when its checkbox is checked;
        // the local save and the server request both use these codes.
        int backgroundVoiceAutoPlay = 2, numbersVoiceAutoPlay = 2, sectionsVoiceAutoPlay = 2, backgroundSectionsVoice = 2, contentRepeat = 2;
        switch (v.getId()) {
            case R.id.btnImage:
                // The back arrow and the home link both just go back through the activity.
                getActivity().onBackPressed();

                break;
            case R.id.layoutEdit:
                ArrayList<Setting> settings=new ArrayList<>();
                // The name is saved only when it is non-blank after trimming; otherwise no name
                // row is written and the name field keeps its earlier value.
                if (!txtName.getText().toString().trim().equals("")) {
                    name = txtName.getText().toString().trim();
                    settings.add(new Setting("name", name));
                }
                // Age is saved only when the bar is not at 0, so an untouched bar with no stored
                // age writes no age row.
                if (seekBar.getProgress() != 0) {
                    age = seekBar.getProgress();
                    settings.add(new Setting("age", age + ""));
                }
                if (btnBackgroundVoiceAutoPlay.isChecked())
                    backgroundVoiceAutoPlay = 1;
                settings.add(new Setting("backgroundVoiceAutoPlay", backgroundVoiceAutoPlay + ""));
                if (btnNumbersVoiceAutoPlay.isChecked())
                    numbersVoiceAutoPlay = 1;
                settings.add(new Setting("NumbersVoiceAutoPlay", numbersVoiceAutoPlay + ""));
                if (btnSectionsVoiceAutoPlay.isChecked())
                    sectionsVoiceAutoPlay = 1;
                settings.add(new Setting("sectionsVoiceAutoPlay", sectionsVoiceAutoPlay + ""));
                if (btnBackgroundSectionsVoice.isChecked())
                    backgroundSectionsVoice = 1;
                settings.add(new Setting("backgroundSectionsVoice", backgroundSectionsVoice + ""));
                if (btnContentRepeat.isChecked())
                    contentRepeat = 1;
                settings.add(new Setting("contentRepeat", contentRepeat + ""));
                //save in local db
                final DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
                String toggleKeys = "'backgroundVoiceAutoPlay','NumbersVoiceAutoPlay','sectionsVoiceAutoPlay','backgroundSectionsVoice','contentRepeat'";
                // Only the five toggle keys are deleted before insertSettings writes the new list,
                // so their old rows are cleared; name and age are not in the delete list.
                databaseHelper.getWritableDatabase().execSQL("delete from settings where `key`  in (" + toggleKeys + ") ");
                databaseHelper.insertSettings(settings,false);
                //save in server
                if (Bromy.isNetworkAvailable(getContext())) {
                    try {
                        // The reply is parsed as JSON. An "id" in it is stored as a setting so
                        // later requests send it, and the "status" text is shown in txtMessage. A
                        // reply that is not JSON, or that has no status, only prints a
                        // JSONException.
                        GetJsonTask getJsonTask = new GetJsonTask(getContext(), loading, GetJsonTask.ProgressType.PROGRESS_BAR, new OnTaskComplete() {
                            public void onTaskComplete(String result) {
                                try {
                                    JSONObject finalResultJsonObject= new JSONObject(result);
                                    if (finalResultJsonObject.has("id")){
                                        databaseHelper.insertSettings(new ArrayList<Setting>(){{
                                            add(new Setting("id",finalResultJsonObject.getString("id")));
                                        }},true);
                                    }
                                    Bromy.messageToUser(getContext(),true,finalResultJsonObject.getString("status"),txtMessage);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Name is URL-encoded; an empty name field sends an empty name. Age is
                        // sent as 0 if the bar was never moved.
                        getJsonTask.execute(Bromy.dataUrl + "updateUserSettings&backgroundVoiceAutoPlay=" + backgroundVoiceAutoPlay + "&NumbersVoiceAutoPlay=" + numbersVoiceAutoPlay + "&sectionsVoiceAutoPlay=" + sectionsVoiceAutoPlay + "&backgroundSectionsVoice=" + backgroundSectionsVoice + "&contentRepeat=" + contentRepeat + "&id=" + databaseHelper.getSetting("id") + "&name=" + Bromy.url_encoding(name) + "&age=" + age);
                    } catch (Exception e) {
                        // Any failure building or starting the request is printed; the local save
                        // above has already been done and stays.
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.txtHome:
                getActivity().onBackPressed();
                break;
            case R.id.txtInfo:
                // Opens the about text as a dialog, tagged with the same string as its title.
                DialogFragment fragment = MessageFragment.getInstance(getString(R.string.about), MessageFragment.Action.About);
                fragment.show(getActivity().getSupportFragmentManager(), getString(R.string.about));
                break;
            case R.id.txtOtherApps:
                // Opens the other-apps page in a web view dialog.
                DialogFragment webViewFragment = UrlInWebviewDialogFragment.GetInstance(getString(R.string.otherApps), Bromy.otherAppsUrl);
                webViewFragment.show(getActivity().getSupportFragmentManager(), getString(R.string.otherApps));
                break;
            case R.id.txtDeleteAds:
                final DialogFragment messageFragment = MessageFragment.getInstance(getString(R.string.processing),MessageFragment.Action.Info);
                messageFragment.show(getActivity().getSupportFragmentManager(), getString(R.string.processing));
                // The processing message is closed after 2000 ms by this handler, whatever stage
                // the purchase flow has reached by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageFragment.dismiss();
                    }
                }, 2000);
                String removingAdsId=getString(R.string.removingAdsId);
                // Starts an in-app purchase for the product whose ID is held in the removingAdsId
                // string resource.
                billingManager.initiatePurchaseFlow(removingAdsId, null,
                        BillingClient.SkuType.INAPP);
                break;
            case R.id.layoutRatting:
                // Rating is offered only online; the market URI opens the store app, and the catch
                // opens the store's web page when no app handles that URI.
                if (Bromy.isNetworkAvailable(getContext())) {
                    Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // These flags open the store in its own task and keep it off the back stack,
                    // so returning leads back to this screen.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // Fall back to the store web page
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                    }
                }
                break;
        }
    }


    /**
     * Asks for existing purchases once billing setup finishes, and consumes every purchase
     * delivered to onPurchasesUpdated by its token, so the product can be bought again;
     * onConsumeFinished ignores the result.
     */
    public class MyBillingUpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            billingManager.queryPurchases();
        }

        @Override
        public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {

        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            Log.d("aa", "here2-" + purchases.size());
            for (Purchase purchase : purchases) {
                Log.d("aa", purchase.getPurchaseToken() + "**********" + purchase.getOriginalJson());
                // Consuming runs asynchronously; its result would arrive in onConsumeFinished,
                // which does nothing with it.
                billingManager.consumeAsync(purchase.getPurchaseToken());

            }
        }
    }
}
