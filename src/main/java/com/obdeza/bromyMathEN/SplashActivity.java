/*
 * Runs the app's launch sequence. When offline, it seeds a default set of sections into the local
 * database if none exist, then opens MainActivity after a delay. When online, and once
 * write-storage permission is held, it runs a chain of network steps, each started from the
 * completion of the one before: fetch a Firebase instance-id token, replace the stored ads, report
 * app or device info, then ask the server for a data version. If that version is higher than the
 * one in shared preferences, a zip is downloaded to external storage and extracted, and
 * server-supplied SQL rebuilds the content tables. TaskComplete is the callback for the JSON
 * requests and picks its branch by an Actions value, while activity fields carry state between
 * steps; failures caught in TaskComplete, the download or the unzip show a download-failed dialog.
 */
package com.obdeza.bromyMathEN;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.obdeza.Entities.Ad;
import com.obdeza.Entities.Animal;
import com.obdeza.Entities.Bird;
import com.obdeza.Entities.Color;
import com.obdeza.Entities.Fruit;
import com.obdeza.Entities.Section;
import com.obdeza.Entities.Vegetables;
import com.obdeza.Utils.DatabaseHelper;
import com.obdeza.Utils.GetJsonTask;
import com.obdeza.Utils.OnTaskComplete;
import com.obdeza.Utils.UnzipUtil;
import com.jaredrummler.android.device.DeviceName;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Progress bar shown during the token fetch and passed to each GetJsonTask as its progress
     * view.
     */
    ProgressBar loading;
    DatabaseHelper databaseHelper;
    /**
     * Server data version from the getVersion response. It is kept here so the later newDataBase
     * step can save it to preferences and derive the versions it passes to onUpgrade.
     */
    int version;
    /**
     * Text from the getVersion response, written to preferences under "about" only after the
     * content tables have been rebuilt.
     */
    String about;
    /**
     * Name of the previous data folder under external storage. That folder and a matching .zip are
     * deleted after a successful rebuild.
     */
    String previousVersionFolder;
    /**
     * Folder the new archive is extracted into, later saved as dataLocation. The download and
     * unzip tasks declare their own fields with this name, so this one is set only in the
     * getVersion branch.
     */
    String extractedFolderLocation;
    /**
     * Spinner dialog created in UnZippingTask.onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog zippingProgressDialog;
    /**
     * Horizontal dialog created in DownloadApplicationData.onPreExecute and updated from its
     * onProgressUpdate.
     */
    ProgressDialog downloadingProgressDialog;
    /**
     * Assigned only on the online path in onCreate. It holds the token, version, about,
     * dataLocation and home_background; the offline path never reads it.
     */
    SharedPreferences sharedPreferences;
    boolean getAds = false;
    boolean getToken = false;


    /**
     * Set by UnZippingTask before the newDataBase request starts, because the database branches
     * append progress lines to its message. Local variables with the same name elsewhere leave
     * this field unchanged.
     */
    MessageFragment messageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        Log.d("aa", "splash on crate");

        setContentView(R.layout.activity_splash);
        loading = findViewById(R.id.loading);

        // One helper instance serves the offline seeding and all database work in the TaskComplete
        // branches.
        databaseHelper = new DatabaseHelper(this);



        // Network availability picks the path: online runs the sync chain, offline works only from
        // local data.
        if (Bromy.isNetworkAvailable(this)) {

            sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);


            // Runtime permission checks exist from API 23. Below that the install-time grant is
            // enough, so the chain starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.v("aa", "Permission is granted2");
                    getVersion();
                } else {
                    Log.v("aa", "Permission is revoked2");
                    // Request code 2 is matched in onRequestPermissionsResult, which resumes with
                    // getVersion when the permission is granted.
                    ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 2);
                }
            } else {
                //permission is automatically granted on sdk<23 upon installation
                getVersion();
            }


        } else {

            // Creates the sections table if it is missing, so the count query below works on a
            // first launch that has never synced.
            databaseHelper.getWritableDatabase().execSQL("create table if not exists " + DatabaseHelper.tableSections + "(id INTEGER PRIMARY KEY, background_pic text, title text, pic text, module text, startColor text, endColor text, ads text)");

            // Seeds only when the table is empty, so rows written by an earlier sync are kept.
            if (databaseHelper.getSections(false).size() == 0) {

                ArrayList<Section> sections = new ArrayList<>();
                // Eight fixed rows, ids 1 to 8. Each has background "1", an asset picture name, a
                // colour pair from resources and an empty ads value.
                sections.add(new Section(1, "1", getString(R.string.letters), "Numbers.png", getString(R.string.letters), getString(R.string.blueStart), getString(R.string.blueEnd), ""));
                sections.add(new Section(2, "1", getString(R.string.fruits), "fruits.png", getString(R.string.fruits), getString(R.string.purpleStart), getString(R.string.purpleEnd), ""));
                sections.add(new Section(3, "1", getString(R.string.vegetables), "vegetables.png", getString(R.string.vegetables), getString(R.string.roseStart), getString(R.string.roseEnd), ""));
                sections.add(new Section(4, "1", getString(R.string.colors), "colors.png", getString(R.string.colors), getString(R.string.greenStart), getString(R.string.greenEnd), ""));
                sections.add(new Section(5, "1", getString(R.string.animals), "animals.png", getString(R.string.animals), getString(R.string.blueStart), getString(R.string.blueEnd), ""));
                sections.add(new Section(6, "1", getString(R.string.birds), "birds.png", getString(R.string.birds), getString(R.string.purpleStart), getString(R.string.purpleEnd), ""));

                sections.add(new Section(7, "1", getString(R.string.findLetterGame), "findNumber.png", getString(R.string.birds), getString(R.string.roseStart), getString(R.string.roseEnd), ""));
                sections.add(new Section(8, "1", getString(R.string.writeLetterGame), "writeNumber.png", getString(R.string.birds), getString(R.string.greenStart), getString(R.string.greenEnd), ""));

                databaseHelper.insertSections(sections, true);
            }

            // The offline launch ends here: MainActivity opens after the splash delay.
            getMainSections();
        }
    }

    /**
     * Storage access is needed because the data archive is downloaded to, and extracted under,
     * external storage.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 2 is handled, matching the request made in onCreate.
        if (requestCode == 2) {
            Log.d("aa", "External storage2");
            // An empty results array means the request was interrupted, and it is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.v("aa", "Permission: " + permissions[0] + "was " + grantResults[0]);
                //resume tasks needing this permission

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This runs from a zero-delay post, so the chain starts after the
                        // permission callback has returned rather than inside it.
                        getVersion();
                    }
                }, 0);

            } else {
                // On denial the chain is not started. Instead a non-cancelable dialog carrying the
                // PermissionDenied action is shown.
                MessageFragment messageFragment = MessageFragment.getInstance(getString(R.string.permissionDenied), MessageFragment.Action.PermissionDenied);
                // Show the dialog.
                messageFragment.setCancelable(false);
                messageFragment.show(getSupportFragmentManager(), getString(R.string.permissionDenied));
            }
        }
    }

    /**
     * Starts the online chain at its first step, the token fetch; the version request itself comes
     * three steps later. It is also called again from the generateAppContent branch when the
     * server reports success, restarting the whole chain.
     */
    void getVersion() {

        try{

            new GetDeviceToken().execute();

        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Obtains the Firebase instance-id token off the main thread, then starts the ads request.
     * Failures are only printed, so the chain goes on even without a new token, and Bromy.token
     * keeps whatever value it already had.
     */
    class GetDeviceToken extends AsyncTask<String,Void,Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work, so the bar shows while the token
            // is fetched.
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... strings) {
            try{
                // Tasks.await blocks this background thread until the instance-id task completes.
                // It cannot be called on the main thread, which is why this runs in
                // doInBackground.
                Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                // On failure nothing is stored; the listener still logs the
                                // current Bromy.token.
                                if (task.isSuccessful() ) {
                                    Bromy.token = task.getResult().getToken();
                                    // commit writes synchronously. The getAds branch later reads
                                    // this value back from the "token" key.
                                    sharedPreferences.edit().putString("token", Bromy.token).commit();
                                }

                                Log.d("aa", " token is  "+Bromy.token);
                            }
                        }));

            }catch (Exception e){e.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The bar is hidden here and then handed to the next request.
            loading.setVisibility(View.GONE);

            // Next step: the ads list, parsed by the getAds branch of TaskComplete.
            new GetJsonTask(SplashActivity.this, loading, GetJsonTask.ProgressType.PROGRESS_BAR
                    , new TaskComplete(Actions.getAds)).execute(Bromy.dataUrl + "mobileads&mobile=anDroid");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only for configuration changes the activity handles itself; it calls through and
        // logs.
        super.onConfigurationChanged(newConfig);

        Log.d("aa", "configuration changed");
    }

    /**
     * Each value tags a GetJsonTask callback, so TaskComplete knows which response it is parsing
     * and which step follows.
     */
    enum Actions {

        getVersion, newDataBase, dataBaseInsert, generateAppContent, getAds, getInfo

    }

    /**
     * Opens MainActivity after Bromy.SplashTime milliseconds, then finishes the splash so Back
     * does not return to it.
     */
    private void getMainSections() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();

            }
        }, Bromy.SplashTime);

    }

    /** Tells the user the content could not be downloaded; its OK closes the app. */
    void contentFailed() {
        // Called from the TaskComplete catch blocks and when the download or the unzip reports
        // failure.
        MessageFragment messageFragment = MessageFragment.getInstance(getString(R.string.downloadFailed), MessageFragment.Action.Info);
        messageFragment.setCancelable(false);
        messageFragment.show(getSupportFragmentManager(), getString(R.string.downloadFailed));
    }

    /**
     * One callback class serves the JSON requests; the Actions value given at construction selects
     * the switch branch. A branch that continues the chain builds the next GetJsonTask with a new
     * TaskComplete, so the steps run one after another. Parsing or SQL exceptions fall to the
     * catches at the end and show the download-failed dialog.
     */
    class TaskComplete implements OnTaskComplete {

        Actions actions;

        public TaskComplete(Actions actions) {
            this.actions = actions;
        }

        @Override
        public void onTaskComplete(String result) {
            try {

                switch (actions) {

                    case getAds:

                        // The response is a JSON array of ad objects. A missing key throws before
                        // the delete below, so the old ads stay in the table.
                        JSONArray adsArray = new JSONArray(result);

                        ArrayList<Ad> ads = new ArrayList<>();

                        for(int j =0;j<adsArray.length();j++){
                            JSONObject objectLevel1 = adsArray.getJSONObject(j);

                            Ad ad = new Ad();

                            // Active is stored as an integer flag: true becomes 1, false becomes
                            // 0.
                            ad.setActive(objectLevel1.getBoolean("Active")?1:0);
                            ad.setType(objectLevel1.getString("Type"));
                            ad.setAppID(objectLevel1.getString("AppID"));
                            ad.setAdUnitID(objectLevel1.getString("AdunitID"));

                            ads.add(ad);
                        }

                        // All old ads are deleted before inserting, so the table mirrors the
                        // latest list; an empty array leaves the table empty.
                        databaseHelper.getWritableDatabase().execSQL("delete from ads");

                        databaseHelper.insertAds(ads, true);

                        // A one-element array lets the anonymous DeviceName callback replace the
                        // URL, since captured locals must be effectively final.
                        final String[] url = {Bromy.appsInfoUrl};
                        // Token saved by GetDeviceToken. If none was ever stored, an empty value
                        // is sent.
                        final String token = sharedPreferences.getString("token","");


                        // The full device report is sent until the getInfo branch records
                        // appInfoSaved as 1. Later launches send only the package name and token.
                        if(!databaseHelper.getSetting("appInfoSaved").equals("1")) {

                            loading.setVisibility(View.VISIBLE);

                            // DeviceName resolves the device details asynchronously, so the
                            // getInfo request is sent only from inside its callback.
                            DeviceName.with(SplashActivity.this).request(new DeviceName.Callback() {
                                @Override public void onFinished(DeviceName.DeviceInfo info, Exception error) {

                                    try {
                                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                        String manufacturer = info.manufacturer;
                                        String marketName = info.marketName;
                                        String model = info.model;
                                        String codename = info.codename;
                                        String name = info.getName();

                                        // Free-text device fields go through Bromy.url_encoding;
                                        // the version code, version name, token, SDK values,
                                        // language and screen size are appended as they are. For
                                        // example, SDK 28 with release 9 gives mobile_os=28,9,
                                        // version=28 and versionRelease=9.
                                        url[0] =  url[0].concat("?package_name=" + getPackageName())
                                            .concat("&version_code=" + pInfo.versionCode)
                                            .concat("&version_name=" + pInfo.versionName)
                                            .concat("&token=" + token)
                                            .concat("&manufacturer=" + Bromy.url_encoding(manufacturer))
                                            .concat("&marketName=" + Bromy.url_encoding(marketName))
                                            .concat("&model=" + Bromy.url_encoding(model))
                                            .concat("&mobile_os=" + Build.VERSION.SDK_INT + "," + Build.VERSION.RELEASE)
                                            .concat("&version=" + Build.VERSION.SDK_INT)
                                            .concat("&versionRelease=" + Build.VERSION.RELEASE)
                                            .concat("&mobile_lang=" + Locale.getDefault().getDisplayLanguage())
                                            .concat("&screen_width=" + getResources().getDisplayMetrics().widthPixels)
                                            .concat("&screen_height=" + getResources().getDisplayMetrics().heightPixels)
                                            .concat("&codeName=" + Bromy.url_encoding(codename) + "&deviceName=" + Bromy.url_encoding(name));

                                    Log.d("aa","url is "+url[0]);

                                    new GetJsonTask(SplashActivity.this, loading, GetJsonTask.ProgressType.PROGRESS_BAR
                                            , new TaskComplete(Actions.getInfo)).execute(url[0]);

                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        } else {

                            // Short form used once the device report has been saved: package name
                            // and token only.
                            url[0] =  url[0].concat("?package_name=" + getPackageName())
                                    .concat("&token=" + token);

                            loading.setVisibility(View.VISIBLE);

                            new GetJsonTask(SplashActivity.this, loading, GetJsonTask.ProgressType.PROGRESS_BAR
                                    , new TaskComplete(Actions.getInfo)).execute(url[0]);

                        }



                        break;

                    case getInfo:

                        // The flag is inserted once, after an info request returns, which switches
                        // later launches to the short URL.
                        if(!databaseHelper.getSetting("appInfoSaved").equals("1")){
                            databaseHelper.getWritableDatabase().execSQL("insert into settings(`key`,`value`) values('appInfoSaved','1')");
                        }

                        // Next step: the data version check, handled by the getVersion branch.
                        new GetJsonTask(SplashActivity.this, loading, GetJsonTask.ProgressType.PROGRESS_BAR
                                , new TaskComplete(Actions.getVersion))
                                .execute(Bromy.dataUrl + "getVersion");

                        break;
                    case getVersion:
                        Log.d("aa", "result is " + result);

                        // This local JSONObject named version shadows the int field, which is why
                        // the field is written as SplashActivity.this.version below.
                        JSONObject version = new JSONObject(result);
                        String background = version.getString("home_background");
                        // home_background is saved whether or not respond is 1.
                        sharedPreferences.edit().putString("home_background",background).commit();

                        // With respond 1 the version fields are read. Any other value sends a
                        // generateAppData request instead.
                        if (version.getInt("respond") == 1) {

                            // Example: server version 5 with a stored 4, or with nothing stored
                            // (which defaults to 0), triggers a download; a stored 5 goes straight
                            // to MainActivity.
                            SplashActivity.this.version = version.getInt("version");

                            about = version.getString("about");

                            previousVersionFolder = version.getString("previousVersionFolder");

                            Log.d("aa", "version is " + sharedPreferences.getInt("version", 0));
                            //if the version from server is bigger than the stored one, download the new data
                            if (SplashActivity.this.version > sharedPreferences.getInt("version", 0)) {

                                // The zip path and the extraction folder are both names from the
                                // response, placed directly under external storage.
                                String zippedPath = Environment.getExternalStorageDirectory() + "/" + version.getString("zippedFileName");
                                extractedFolderLocation = Environment.getExternalStorageDirectory() + "/" + version.getString("extractedFolderName");

                                // Arguments are the URL, the zip path and the extraction folder,
                                // in the order DownloadApplicationData reads them.
                                new DownloadApplicationData().execute(Bromy.dataUrl + "getAppData", zippedPath, extractedFolderLocation);

                            } else {
                                // Already up to date: no download, and MainActivity opens after
                                // the splash delay.
                                getMainSections();
                            }

                        } else {

                            // The generateAppContent branch restarts the chain if the server
                            // reports success.
                            new GetJsonTask(SplashActivity.this, loading, GetJsonTask.ProgressType.PROGRESS_BAR
                                    , new TaskComplete(Actions.generateAppContent))
                                    .execute(Bromy.dataUrl + "generateAppData");
                        }

                        break;
                    case newDataBase:

                        // The old and new versions are passed as version-1 and version, e.g. 4 and
                        // 5 for server version 5, whatever version was stored before.
                        databaseHelper.onUpgrade(databaseHelper.getWritableDatabase(), SplashActivity.this.version - 1, SplashActivity.this.version);
                        // The response carries SQL statements as strings, executed as given,
                        // starting with the sections table create.
                        JSONObject data = new JSONObject(result);

                        databaseHelper.getWritableDatabase().execSQL(data.getString("sqlLiteSectionsCreate"));

                        Log.d("aa", "sections create is " + data.getString("sqlLiteSectionsCreate"));
                        JSONArray jsonArray = data.getJSONArray("sections");
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject section = jsonArray.getJSONObject(i);

                            Log.d("aa", "**" + section.getString("sqlLiteSectionInsert") + "**DROP TABLE IF EXISTS " + section.getString("module"));

                            // For each section, run its insert, then its module table create when
                            // that string is non-empty, then the module's rows.
                            databaseHelper.getWritableDatabase().execSQL(section.getString("sqlLiteSectionInsert"));

                            if (!section.getString("sqlLiteModuleCreate").equals("")) {

                                databaseHelper.getWritableDatabase().execSQL(section.getString("sqlLiteModuleCreate"));
                            }

                            // Rows sit under a key named by the section's own module value: for
                            // example, module "fruits" reads the array at key "fruits". Without
                            // that key no rows are run for the section.
                            if (section.has(section.getString("module"))) {

                                JSONArray moduleRows = section.getJSONArray(section.getString("module"));

                                for (int j = 0; j < moduleRows.length(); j++) {
                                    Log.d("aa", "**" + moduleRows.getString(j) + "**");
                                    databaseHelper.getWritableDatabase().execSQL(moduleRows.getString(j));

                                }
                            } else {

                                Log.d("aa", " no it doesn't have why " + section.getString("module"));

                            }

                            // Appends a done line for this section to the dialog set up by
                            // UnZippingTask. If that field were null this would throw and end in
                            // contentFailed.
                            messageFragment.setMessage(messageFragment.getMessage() + "\n" + getString(R.string.tableDownloadingDone, section.getString("title")));
                        }

                        {

                            // Old data is removed only after all the SQL above has run, so a
                            // failure there keeps the previous files.
                            File previousDataFolder = new File(Environment.getExternalStorageDirectory() + "/" + previousVersionFolder);
                            File previousDataZipFile = new File(Environment.getExternalStorageDirectory() + "/" + previousVersionFolder + ".zip");
                            Log.d("aa", "previousDataFolder " + previousDataFolder);

                            // Deletion runs only when the server named a previous folder.
                            if (!previousVersionFolder.isEmpty()) {
                                Bromy.deleteRecursive(previousDataFolder);
                                Bromy.deleteRecursive(previousDataZipFile);
                            }

                            // The version is saved last. If any step above threw, the stored
                            // version stays lower and the next launch downloads again.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("version", SplashActivity.this.version);
                            editor.putString("about", about);
                            editor.putString("dataLocation", extractedFolderLocation);
                            editor.commit();

                        }


                        break;
                    case dataBaseInsert:

                        // This branch parses typed JSON lists instead of raw SQL: sections, then
                        // Numbers, colors, animals, birds, fruits and vegetables. Each list is
                        // built into entity objects and passed to its own DatabaseHelper insert
                        // method.
                        databaseHelper.onUpgrade(databaseHelper.getWritableDatabase(), SplashActivity.this.version - 1, SplashActivity.this.version);

                        JSONObject sections = new JSONObject(result);
                        JSONArray sectionsArray = sections.getJSONArray("sections");

                        ArrayList<Section> sectionsList = new ArrayList<>();

                        // The dialog text is replaced first; each later table appends one line.
                        messageFragment.setMessage( getString(R.string.tableDownloadingDone,getString(R.string.sections)));

                        for (int i = 0; i < sectionsArray.length(); i++) {

                            JSONObject object = sectionsArray.getJSONObject(i);
                            // Downloaded sections get an empty background and ads set to "1",
                            // unlike the offline defaults.
                            sectionsList.add(new Section(object.getInt("id"), "", object.getString("title"), object.getString("pic"), object.getString("module"), object.getString("startColor"), object.getString("endColor"), "1"));

                        }
                        databaseHelper.insertSections(sectionsList,false);



                        // The same result string is parsed again for each table; the content does
                        // not change between parses.
                        sections = new JSONObject(result);

                        // Keys are case-sensitive: "Numbers" is capitalised, the other table keys
                        // are lower case.
                        JSONArray numbersArray = sections.getJSONArray("Numbers");

                        ArrayList<com.obdeza.Entities.Number> numbersList = new ArrayList<>();

                        messageFragment.setMessage( messageFragment.getMessage()+"\n"+getString(R.string.tableDownloadingDone,getString(R.string.letters)));

                        for (int i = 0; i < numbersArray.length(); i++) {

                            JSONObject object = numbersArray.getJSONObject(i);
                            // Number is fully qualified so it is not confused with
                            // java.lang.Number.
                            com.obdeza.Entities.Number number = new com.obdeza.Entities.Number();
                            number.setId(object.getInt("id"));
                            number.setSectionId(object.getInt("section_id"));
                            number.setNumber(object.getString("Number"));
                            number.setTitle(object.getString("title"));
                            number.setSound(object.getString("sound"));
                            number.setSong(object.getString("song"));
                            number.setPic(object.getString("pic"));
                            number.setBalloonPic(object.getString("balloon_pic"));
                            number.setWriteNumberPic(object.getString("writeNumber_pic"));


                            numbersList.add(number);

                        }

                        databaseHelper.insertNumbers(numbersList, false);

                        sections = new JSONObject(result);

                        JSONArray colorsArray = sections.getJSONArray("colors");

                        ArrayList<Color> colorsList = new ArrayList<>();

                        messageFragment.setMessage( messageFragment.getMessage()+"\n"+getString(R.string.tableDownloadingDone,getString(R.string.colors)));

                        for (int i = 0; i < colorsArray.length(); i++) {

                            JSONObject object = colorsArray.getJSONObject(i);
                            Color color = new Color();
                            color.setId(object.getInt("id"));
                            color.setSectionId(object.getInt("section_id"));
                            color.setTitle(object.getString("title"));
                            color.setSong(object.getString("song"));
                            color.setPic(object.getString("pic"));

                            colorsList.add(color);

                        }

                        databaseHelper.insertColors(colorsList, false);

                        sections = new JSONObject(result);

                        JSONArray animalsArray = sections.getJSONArray("animals");

                        ArrayList<Animal> animalsList = new ArrayList<>();

                        messageFragment.setMessage( messageFragment.getMessage()+"\n"+getString(R.string.tableDownloadingDone,getString(R.string.animals)));

                        for (int i = 0; i < animalsArray.length(); i++) {

                            JSONObject object = animalsArray.getJSONObject(i);
                            Animal animal = new Animal();
                            animal.setId(object.getInt("id"));
                            animal.setSectionId(object.getInt("section_id"));
                            animal.setTitle(object.getString("title"));
                            animal.setSong(object.getString("song"));
                            animal.setPic(object.getString("pic"));
                            animalsList.add(animal);

                        }

                        databaseHelper.insertAnimals(animalsList, false);

                        sections = new JSONObject(result);

                        JSONArray birdsArray = sections.getJSONArray("birds");

                        ArrayList<Bird> birdsList = new ArrayList<>();

                        messageFragment.setMessage( messageFragment.getMessage()+"\n"+getString(R.string.tableDownloadingDone,getString(R.string.birds)));

                        for (int i = 0; i < birdsArray.length(); i++) {

                            JSONObject object = birdsArray.getJSONObject(i);
                            Bird bird = new Bird();
                            bird.setId(object.getInt("id"));
                            bird.setSectionId(object.getInt("section_id"));
                            bird.setTitle(object.getString("title"));
                            bird.setSong(object.getString("song"));
                            bird.setPic(object.getString("pic"));

                            birdsList.add(bird);

                        }

                        databaseHelper.insertBirds(birdsList, false);

                        sections = new JSONObject(result);

                        JSONArray fruitsArray = sections.getJSONArray("fruits");

                        ArrayList<Fruit> fruitsList = new ArrayList<>();

                        messageFragment.setMessage( messageFragment.getMessage()+"\n"+getString(R.string.tableDownloadingDone,getString(R.string.fruits)));

                        for (int i = 0; i < fruitsArray.length(); i++) {

                            JSONObject object = fruitsArray.getJSONObject(i);
                            Fruit fruit = new Fruit();
                            fruit.setId(object.getInt("id"));
                            fruit.setSectionId(object.getInt("section_id"));
                            fruit.setTitle(object.getString("title"));
                            fruit.setSong(object.getString("song"));
                            fruit.setPic(object.getString("pic"));

                            fruitsList.add(fruit);

                        }

                        databaseHelper.insertFruits(fruitsList, false);


                        sections = new JSONObject(result);

                        JSONArray vegetablesArray = sections.getJSONArray("vegetables");

                        ArrayList<Vegetables> vegetablesList = new ArrayList<>();

                        messageFragment.setMessage( messageFragment.getMessage()+"\n"+getString(R.string.tableDownloadingDone,getString(R.string.vegetables)));

                        for (int i = 0; i < vegetablesArray.length(); i++) {

                            JSONObject object = vegetablesArray.getJSONObject(i);
                            Vegetables vegetable = new Vegetables();
                            vegetable.setId(object.getInt("id"));
                            vegetable.setSectionId(object.getInt("section_id"));
                            vegetable.setTitle(object.getString("title"));
                            vegetable.setSong(object.getString("song"));
                            vegetable.setPic(object.getString("pic"));

                            vegetablesList.add(vegetable);

                        }

                        databaseHelper.insertVegetables(vegetablesList, true);

                        //previous data folders to delete

                        File previousDataFolder = new File(Environment.getExternalStorageDirectory() + "/" + previousVersionFolder);
                        File previousDataZipFile = new File(Environment.getExternalStorageDirectory() + "/" + previousVersionFolder + ".zip");
                        Log.d("aa", "previousDataFolder " + previousDataFolder);

                        // Same cleanup as the newDataBase branch, reached only after all the
                        // inserts above succeeded.
                        if (!previousVersionFolder.isEmpty()) {
                            Bromy.deleteRecursive(previousDataFolder);
                            Bromy.deleteRecursive(previousDataZipFile);
                        }

                        // The version is saved after the data, so a failed insert leaves the old
                        // version stored.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("version", SplashActivity.this.version);
                        editor.putString("about", about);
                        editor.putString("dataLocation", extractedFolderLocation);
                        editor.commit();


                        break;
                    case generateAppContent:

                        // respond 1 restarts from the token fetch through getVersion, which
                        // eventually requests the version again. Other values show a
                        // dataFolderNotFound dialog and the chain stops.
                        JSONObject appData = new JSONObject(result);
                        switch (appData.getInt("respond")) {


                            case 1:

                                getVersion();

                                break;
                            default:

                                // This is a local variable; the messageFragment field is
                                // unchanged.
                                MessageFragment messageFragment = MessageFragment.getInstance(getString(R.string.dataFolderNotFound), MessageFragment.Action.Info);
                                messageFragment.setCancelable(false);
                                messageFragment.show(getSupportFragmentManager(), getString(R.string.dataFolderNotFound));

                                break;
                        }
                        break;
                }

            } catch (SQLException s) {
                s.printStackTrace();
                contentFailed();
            } catch (Exception e) {
                e.printStackTrace();
                contentFailed();
            }
        }


    }

    /**
     * Downloads the data archive to a file under a horizontal progress dialog, then hands the file
     * to UnZippingTask. Parameters are the URL, the zip destination path and the extraction
     * folder. Success travels through the result field because doInBackground returns null either
     * way.
     */
    class DownloadApplicationData extends AsyncTask<String, String, String> {

        String result = "";
        String zippedFileLocation = "";
        String extractedFolderLocation = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The horizontal style uses the default maximum of 100, matching the percentages
            // published below.
            downloadingProgressDialog = new ProgressDialog(SplashActivity.this);
            downloadingProgressDialog.setMessage(getString(R.string.downloadingAppFiles));
            downloadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadingProgressDialog.setCancelable(false);

            downloadingProgressDialog.show();

        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            // These are kept in fields because onPostExecute needs them to start the unzip.
            zippedFileLocation = aurl[1];
            extractedFolderLocation = aurl[2];
            try {

                URL url = new URL(aurl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // Length from the response headers, used only to compute the percentage.
                int lengthOfFile = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());
                // The zip path is opened for writing, so an existing file there is overwritten.
                OutputStream output = new FileOutputStream(aurl[1]);

                byte data[] = new byte[1024];

                long total = 0;

                // Reads in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {
                    total += count;

                    // Percentage of bytes received so far. total is a long, so total*100 does not
                    // overflow for large files; for example, 512,000 of 2,048,000 bytes publishes
                    // 25.
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    output.write(data, 0, count);
                }

                output.close();
                input.close();

                // Set only after both streams have closed without error.
                result = "true";
            } catch (Exception e) {
                // Any failure, such as a bad URL or a write error, marks the download as failed.
                result = "false";
                return null;
            }

            return null;
        }

        /**
         * Runs on the main thread and converts the published string back to an int for the dialog.
         */
        protected void onProgressUpdate(String... progress) {
            downloadingProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {

            if (downloadingProgressDialog.isShowing()) {
                downloadingProgressDialog.dismiss();
            }

            // Success starts extraction into the folder the server named; failure shows the
            // download-failed dialog.
            if (result.equalsIgnoreCase("true")) {

                new UnZippingTask().execute(zippedFileLocation, extractedFolderLocation);

            } else {
                contentFailed();
            }
        }
    }

    /**
     * Extracts the downloaded zip into the destination folder under a spinner dialog and marks
     * that folder with .nomedia. It then shows the content progress dialog and requests the SQL
     * content for the newDataBase branch. Arguments are the zip path and the destination folder.
     */
    class UnZippingTask extends AsyncTask<String, Void, Boolean> {

        String extractedFolderLocation = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            zippingProgressDialog = new ProgressDialog(SplashActivity.this);
            zippingProgressDialog.setMessage(getString(R.string.unZippingFile));
            zippingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            zippingProgressDialog.setCancelable(false);

            zippingProgressDialog.show();


        }

        @Override
        protected Boolean doInBackground(final String... args) {
            String filePath = args[0];
            String destinationPath = args[1];
            // Kept in a field so onPostExecute can place the .nomedia file in the same folder.
            extractedFolderLocation = destinationPath;

            File archive = new File(filePath);

            try {
                ZipFile zipfile = new ZipFile(archive);
                // Each entry goes through unzipEntry, which catches its own errors, so one bad
                // entry does not stop the loop.
                for (Enumeration e = zipfile.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    unzipEntry(zipfile, entry, destinationPath);
                }
                zipfile.close();


                // After the entry loop, the archive and destination are also passed to UnzipUtil.
                new UnzipUtil(filePath, destinationPath).unzip();

            } catch (Exception e) {

                // If the archive cannot be opened or UnzipUtil throws, this returns false, which
                // onPostExecute turns into the download-failed dialog.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {


            try {

                if (zippingProgressDialog.isShowing()) {
                    zippingProgressDialog.dismiss();
                }
                // On failure the chain stops here and no content request is sent.
                if (!result) {
                    contentFailed();
                    return;
                }

                // A .nomedia file tells the Android media scanner to skip this folder, so its
                // pictures and sounds stay out of the device's media listings.
                File file = new File(extractedFolderLocation + "/.nomedia");
                if (!file.exists()) {
                    file.createNewFile();
                }


                // Assigned to the field before the request starts, because the newDataBase branch
                // appends lines to it.
                messageFragment = MessageFragment.getInstance(getString(R.string.downloadingContent), MessageFragment.Action.DownloadingContent);
                messageFragment.setCancelable(false);
                messageFragment.show(getSupportFragmentManager(), getString(R.string.downloadingContent));

                // Final network step: the SQL content, handled by the newDataBase branch.
                new GetJsonTask(SplashActivity.this, loading, GetJsonTask.ProgressType.PROGRESS_BAR
                        , new TaskComplete(Actions.newDataBase)).execute(Bromy.dataUrl + "generateAppContent");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * For a directory entry, creates its folder; for a file entry, creates its parent folders,
         * then opens and closes the entry's input and an output file at the resolved path. Every
         * exception, including an entry that resolves outside the destination, is printed and
         * swallowed, so the caller's loop moves on.
         */
        private void unzipEntry(ZipFile zipfile, ZipEntry entry, String destinationPath) {

            try {


                if (entry.isDirectory()) {
                    createDir(resolveEntry(destinationPath, entry.getName()));
                    return;

                }

                File outputFile = resolveEntry(destinationPath, entry.getName());
                // Parent folders are made only when missing; createDir throws if mkdirs fails.
                if (!outputFile.getParentFile().exists()) {
                    createDir(outputFile.getParentFile());
                }

                BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

                outputStream.flush();
                outputStream.close();
                inputStream.close();


            } catch (SecurityException s) {
                s.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Canonicalises both the destination and the joined entry path, then rejects a target that
         * is neither the destination itself nor inside it. Example: destination /sdcard/data with
         * entry ../x resolves to /sdcard/x and throws. Appending the separator also rejects
         * /sdcard/data2/x, which a plain prefix test against /sdcard/data would accept.
         */
        private File resolveEntry(String destinationPath, String entryName) throws IOException {
            File base = new File(destinationPath).getCanonicalFile();
            File target = new File(destinationPath, entryName).getCanonicalFile();
            if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
                throw new IOException("Entry is outside of the target dir: " + entryName);
            }
            return target;
        }

        /**
         * Does nothing for an existing path. A false result from mkdirs becomes a
         * RuntimeException, which unzipEntry catches.
         */
        private void createDir(File dir) {
            if (dir.exists()) {
                return;
            }
            if (!dir.mkdirs()) {
                throw new RuntimeException("Can not create dir " + dir);
            }
        }
    }


}
