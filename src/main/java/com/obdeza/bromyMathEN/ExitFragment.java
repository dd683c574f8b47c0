/*
 * Exit confirmation dialog with two clickable layouts: one only closes the dialog, the other
 * finishes the host activity and stops the audio of a SectionsFragment if one is in the container.
 */
package com.obdeza.bromyMathEN;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ExitFragment extends DialogFragment implements View.OnClickListener{
    LinearLayout layoutDismiss, layoutOk;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style is set before super builds the dialog, so the dialog is created without a
        // title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exit, container,
                false);
        layoutDismiss = view.findViewById(R.id.layoutDismiss);
        layoutDismiss.setOnClickListener(this);
        layoutOk = view.findViewById(R.id.layoutOk);
        layoutOk.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layoutDismiss:
                dismiss();
                break;
            case R.id.layoutOk:
                // finish only schedules the end of the activity, so its fragment manager can still
                // be queried on the next line.
                getActivity().finish();
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
                // The container fragment is asked to reset its media player only when it is a
                // SectionsFragment; any other fragment is left alone.
                if (fragment instanceof SectionsFragment) {
                    ((SectionsFragment) fragment).resetMediaPlayer();
                }
                break;
        }
    }
}
