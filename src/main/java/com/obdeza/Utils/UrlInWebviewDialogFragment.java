/*
 * GetInstance stores the title and url in the fragment arguments, which the framework keeps when
 * it re-creates the fragment. onCreateView reads them back, sets the title text and hands the url,
 * the web view and the progress bar to Bromy.loadWebView.
 */
package com.obdeza.Utils;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdeza.bromyMathEN.Bromy;
import com.obdeza.bromyMathEN.R;

/**
 * Dialog that shows a title and a web page; the page appears once it has loaded.
 */
public class UrlInWebviewDialogFragment extends DialogFragment {

    public static UrlInWebviewDialogFragment GetInstance(String title, String url) {
        UrlInWebviewDialogFragment fragment = new UrlInWebviewDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        fragment.setArguments(args);
        // STYLE_NO_TITLE with theme 0 drops the dialog's own title bar, leaving txtTitle from the
        // layout as the only heading.
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_url_webview, container, false);
        ((TextView) view.findViewById(R.id.txtTitle)).setText(getArguments().getString("title"));
        ProgressBar loading = view.findViewById(R.id.loading);
        Bromy.loadWebView(getArguments().getString("url"), view.findViewById(R.id.webView), loading);
        return view;
    }
}
