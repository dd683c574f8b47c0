/*
 * Shows a titleless dialog with a message and an OK area; the Action passed in decides what the
 * dialog shows and what OK does. Info and PermissionDenied end the activity, DownloadingContent
 * opens the user profile dialog, and DownloadDone and About just dismiss. About replaces the
 * passed message with the text stored under "about" in the app's shared preferences.
 */
package com.obdeza.bromyMathEN;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MessageFragment extends DialogFragment implements View.OnClickListener {
    TextView txtMessage;
    String message;
    Action action;
    LinearLayout layoutOk;
    SharedPreferences sharedPreferences;
    ProgressBar loading;


    public MessageFragment() {
        // Required empty public constructor
    }


    /**
     * The message and action travel as arguments so they are restored with the fragment; the
     * no-title style is set here, before the dialog is created.
     */
    public static MessageFragment getInstance(String message, Action action) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putSerializable("action", action);
        fragment.setArguments(args);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            message = getArguments().getString("message");
            action = (Action) getArguments().getSerializable("action");

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

        loading = view.findViewById(R.id.loading);
        txtMessage = view.findViewById(R.id.txtMessage);
        setMessage(message);

        layoutOk = view.findViewById(R.id.layoutOk);
        layoutOk.setOnClickListener(this);

        // action must be non-null, since a switch on null throws NullPointerException, so the
        // fragment has to be made through getInstance. The loading bar is hidden only for
        // DownloadingContent and Info; the other actions leave it as the layout sets it.
        switch (action) {
            case DownloadDone:
                break;
            case PermissionDenied:
                break;
            case DownloadingContent:
            case Info:
                loading.setVisibility(View.GONE);
                break;

            case About:
                // About ignores the message argument and shows the stored about text, or an empty
                // text if none was saved.
                setMessage(sharedPreferences.getString("about",""));
                break;
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layoutOk) {
            switch (action) {
                case Info:
                case PermissionDenied:
                    getActivity().finish();
                    break;
                case DownloadingContent:
                    // show the user profile
                        UserProfileFragment userProfileFragment = new UserProfileFragment();
                        userProfileFragment.show(getActivity().getSupportFragmentManager(), "");
                    break;
                case DownloadDone:
                case About:
                    // close this fragment
                    this.dismiss();
                    break;
            }
        }
    }

    /**
     * txtMessage is only set in onCreateView, so this and getMessage work only after the view is
     * created.
     */
    public void setMessage(String message) {
        txtMessage.setText(message);
    }

    public String getMessage() {
        return txtMessage.getText().toString();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume, when the dialog window exists, to make it 75% of the screen width:
        // 1080 pixels give 810. Its height wraps the content.
        Window window = getDialog().getWindow();
        window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * .75), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    enum Action {About, DownloadingContent, DownloadDone, PermissionDenied, Info}
}
