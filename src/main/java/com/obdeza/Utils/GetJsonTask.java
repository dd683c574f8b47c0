/*
 * Fetches a string off the UI thread with Bromy.connect on the task's first argument and hands it
 * to an OnTaskComplete callback. Before the work, it shows either a progress bar or a horizontal
 * progress dialog, as chosen by ProgressType. After the callback, it hides whichever one it
 * showed. AsyncTask runs doInBackground on a worker thread and the other callbacks on the UI
 * thread.
 */
package com.obdeza.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.obdeza.bromyMathEN.Bromy;

public class GetJsonTask extends AsyncTask<String, Integer, String> {
    Context context;
    ProgressBar loading;
    OnTaskComplete onTaskComplete;
    ProgressType progressType;
    ProgressDialog progressDialog;

    public GetJsonTask(Context context, ProgressBar loading, ProgressType progressType, OnTaskComplete onTaskComplete) {
        this.context = context;
        this.loading = loading;
        this.onTaskComplete = onTaskComplete;
        this.progressType = progressType;

    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        // A progress bar is shown only when both a bar and PROGRESS_BAR are given.
        if (loading != null && progressType == ProgressType.PROGRESS_BAR) {
            loading.setVisibility(View.VISIBLE);
        } else if (progressType != null && progressType == ProgressType.PROGRESS_DIALOG) {
            // This is the only place the dialog is created, so progressDialog stays null in the
            // bar mode and when progressType is null.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Uploading. Please wait...");
            progressDialog.setMax(100);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }


    }

    public enum ProgressType {
        PROGRESS_BAR, PROGRESS_DIALOG
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Only params[0] is used. Any exception is printed, and an empty string then reaches
            // onTaskComplete.
            return Bromy.connect(params[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        Log.d("aa", progress[0] + "");
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The callback runs before the progress bar or dialog is hidden.
        onTaskComplete.onTaskComplete(result);
        if (loading != null && progressType == ProgressType.PROGRESS_BAR)
            loading.setVisibility(View.INVISIBLE);
        else if (progressType != null && progressType == ProgressType.PROGRESS_DIALOG) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    boolean showProgress(Integer... s) {
        // publishProgress queues the values for onProgressUpdate on the UI thread. The method
        // returns true in every case.
        publishProgress(s);
        return true;
    }


}
