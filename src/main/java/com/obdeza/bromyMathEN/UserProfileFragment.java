/*
 * Collects a user's name and age in a title-less dialog, registers the user with a remote service,
 * then stores the profile locally and opens MainActivity. Pressing OK reads and checks the name
 * and age. It then either reuses the cached Bromy.token or first fetches a Firebase instance-ID
 * token through GetDeviceToken, whose callback calls createUserProfile. That method chains two
 * GetJsonTask requests: "getIp" supplies an ip that is sent with the token, encoded name and age
 * to "saveUsers", and that reply's id is saved with the name and age. The age field is shared by
 * the seek bar listener, the OK check and the request builder.
 */
package com.obdeza.bromyMathEN;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.obdeza.Entities.Setting;
import com.obdeza.Utils.DatabaseHelper;
import com.obdeza.Utils.GetJsonTask;
import com.obdeza.Utils.OnTaskComplete;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Reads the saved "name" and "age" settings to prefill the form; an empty string from
     * getSetting is treated as no saved value.
     */
    DatabaseHelper databaseHelper;
    EditText txtName, txtAge;
    TextView txtMessage, txtProgress;
    LinearLayout layoutOk, layoutCancel;
    SeekBar seekBar;
    /**
     * Filled with the trimmed name only when OK is pressed; the request URL and the delayed local
     * save both read it later, so it must be set before createUserProfile runs.
     */
    String name = "";
    /**
     * Mirrors the seek bar progress; OK rejects 0 as no age chosen, and once the bar moves the
     * listener keeps the value at 2 or more.
     */
    int age;
    ProgressBar loading;

    @SuppressLint("WrongConstant")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title style must be set before the base class builds the dialog, otherwise the
        // dialog would keep a title bar.
        setStyle(STYLE_NO_TITLE, 0);
        return super.onCreateDialog(savedInstanceState);
    }

    @SuppressLint({"InflateParams", "WrongConstant"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);

        databaseHelper = new DatabaseHelper(getContext());

        setStyle(STYLE_NO_TITLE, 0);

        // Firebase is initialised here so that GetDeviceToken can ask FirebaseInstanceId for a
        // token later.
        FirebaseApp.initializeApp(getContext().getApplicationContext());

        loading = view.findViewById(R.id.loading);

        txtName = view.findViewById(R.id.txtName);
        txtName.setOnClickListener(this);
        txtName.setText(databaseHelper.getSetting("name"));

        //When the enter key is pressed, it will hide the keyboard.
        txtName.setOnEditorActionListener(new DoneOnEditorActionListener());

        txtAge = view.findViewById(R.id.txtAge);
        txtAge.setOnClickListener(this);

        txtMessage = view.findViewById(R.id.txtMessage);

        layoutCancel = view.findViewById(R.id.layoutCancel);
        layoutCancel.setOnClickListener(this);

        layoutOk = view.findViewById(R.id.layoutOk);
        layoutOk.setOnClickListener(this);

        seekBar = view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        // Reads the starting progress directly, since the listener only fires on later changes; a
        // saved age applied below goes through the listener and overwrites both age and the
        // progress label.
        age = seekBar.getProgress();

        txtProgress = view.findViewById(R.id.txtProgress);
        txtProgress.setText(getString(R.string.theAgeIs, age));

        String ageSetting = databaseHelper.getSetting("age");
        // The stored age must be a decimal integer, because both branches parse it with
        // Integer.parseInt.
        if (!ageSetting.equals("")) {
            txtAge.setText(getString(R.string.age, Integer.parseInt(ageSetting)));
            seekBar.setProgress(Integer.parseInt(databaseHelper.getSetting("age")));
        }

        return view;
    }

    /**
     * Runs "getIp" first and, only when its reply has respond equal to 1, builds the "saveUsers"
     * request from that reply's ip, the token, the URL-encoded name and the age; any other respond
     * value ends the chain without a message.
     */
    private void createUserProfile(String token) {
        new GetJsonTask(getContext(), loading, GetJsonTask.ProgressType.PROGRESS_BAR, new OnTaskComplete() {
            @Override
            public void onTaskComplete(String result) {
                // The dialog may have been closed while the request ran.
                if (getActivity() == null) return;
                try {
                    final JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("respond") == 1) {
                        new GetJsonTask(getContext(),loading, GetJsonTask.ProgressType.PROGRESS_BAR, new OnTaskComplete() {
                            @Override
                            public void onTaskComplete(String result) {
                                if (getActivity() == null) return;
                                try {
                                    final JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.getInt("respond") == 1) {
                                        // Shows the server's status text as a success message
                                        // before the delayed save below.
                                        Bromy.messageToUser(getContext(), true, jsonObject.getString("status"), txtMessage);

                                        // Waits 1000 ms so the status message stays visible before
                                        // the activity is replaced.
                                        new Handler().postDelayed(new Runnable() {
                                            // Using handler with postDelayed called runnable run method
                                            @Override
                                            public void run() {
                                                if (getActivity() == null) return;
                                                DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
                                                ArrayList<Setting> data = new ArrayList<>();
                                                try {
                                                    data.add(new Setting("name", name));
                                                    data.add(new Setting("age", age + ""));
                                                    // The id comes from the saveUsers reply, which is
                                                    // the inner jsonObject captured by this runnable.
                                                    data.add(new Setting("id", jsonObject.getString("id")));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                databaseHelper.insertSettings(data, true);
                                                // Opens MainActivity and finishes the host activity,
                                                // so the profile dialog does not stay in the back
                                                // stack.
                                                getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                                                getActivity().finish();
                                            }
                                        }, 1000);
                                    } else {
                                        Bromy.messageToUser(getContext(), false, getString(R.string.errorInUser), txtMessage);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Bromy.messageToUser(getContext(), false, getString(R.string.errorInUser), txtMessage);
                                }

                            }
                        }).execute(Bromy.dataUrl + "saveUsers"
                                + "&token=" + token
                                + "&ip=" + jsonObject.getString("ip")
                                + "&name=" + Bromy.url_encoding(name)
                                + "&age=" + age);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Bromy.messageToUser(getContext(), false, getString(R.string.errorInUser), txtMessage);
                }
            }
        }).execute(Bromy.dataUrl + "getIp");
    }

    @Override
    public void onClick(View v) {
        // Cancel skips registration entirely; OK validates the name first and then the age,
        // showing only the first failing check in red.
        switch (v.getId()) {
            case R.id.layoutCancel:
                getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
                break;
            case R.id.layoutOk:
                name = txtName.getText().toString().trim();
                if (name.equals("")) {
                    txtMessage.setTextColor(Color.RED);
                    txtMessage.setText(getString(R.string.noName));
                } else if (age == 0) {
                    txtMessage.setTextColor(Color.RED);
                    txtMessage.setText(getString(R.string.noAge));
                } else {
                    txtMessage.setText("");
                    // An empty Bromy.token means no token has been fetched yet in this process, so
                    // one is requested before registering.
                    if (Bromy.token.equals("")) {
                        new GetDeviceToken().execute();
                    } else {
                        createUserProfile(Bromy.token);
                    }
                }
                break;
        }
    }

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Clamps the bar to a minimum of 2: setProgress(2) calls this listener again with 2,
            // and that second call updates age and the label. For example, dragging to 1 leaves
            // the bar at 2 and age at 2.
            if (progress < 2) {
                seekBar.setProgress(2);
            } else {
                age = progress;
                txtProgress.setText(getString(R.string.theAgeIs, progress));
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    // When the enter key is pressed, it will hide the keyboard.
    class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action is consumed; returning false for any other action lets the
            // default editor handling run.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager inputManager = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }

            return false;
        }
    }

    //To get token
    class GetDeviceToken extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings) {

            // Only registers a completion listener; the token request is asynchronous, so the
            // background task returns at once and the listener, which Play Services tasks run on
            // the main thread by default, starts createUserProfile later.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            try {
                                // On failure the exception is only logged and no request is made.
                                if (!task.isSuccessful()) {
                                    Log.d("aa", "getInstanceId failed", task.getException());
                                    return;
                                }
                                // Caching the token in Bromy.token lets later OK presses go
                                // straight to createUserProfile.
                                Bromy.token = task.getResult().getToken();
                                Log.d("aa", " token received");
                                createUserProfile(Bromy.token);
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
            return null;
        }
    }
}
