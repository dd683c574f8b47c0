/*
 * Application class that installs multidex and holds shared static state and helpers for the app's
 * screens. Network calls go through connect, which POSTs to a URL, keeps session cookies in the
 * static cookies list between calls, and follows a permanent redirect while moving dataUrl to the
 * new host. The other static helpers check connectivity, delete files, show messages, URL-encode
 * text, set up a WebView and detect large screens; they keep no state of their own.
 */
package com.obdeza.bromyMathEN;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class Bromy extends MultiDexApplication {
    public static String token = "";
    public static String dataUrl = "https://app.example/api/api.php?action=";
    public static String appsInfoUrl = "https://apps.example/apps/info.php";
    public static String infoUrl = "";
    public static String otherAppsUrl = "https://app.example";
    public static int SplashTime = 2000;
    public static int messageTime = 4000;
    /**
     * True until the first connect call; that call stores the response's Set-Cookie headers, and
     * every later call sends them back instead.
     */
    public static boolean is_first = true;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files once the base context is attached, before any other app
        // code needs classes from them.
        MultiDex.install(this);
    }
    /**
     * Null until the first connect call, and stays null if that response set no cookies, in which
     * case later calls send none.
     */
    public static List<String> cookies;

    /**
     * Returns the whole response body with a newline after each line, or an empty string if any
     * exception is thrown, so callers cannot tell a failure from an empty body.
     */
    public static String connect(String url){
        Log.e("aa" , url);

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        StringBuilder contents = new StringBuilder();

        try {
            URL data_url = new URL(url);
            urlConnection = (HttpURLConnection) data_url.openConnection();

            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");


            urlConnection.setRequestMethod("POST");

            //Cookie setting
            if(is_first)
            {
                // Reading the header fields sends the request, so the first call's cookies come
                // from the same response whose status is read below.
                cookies = urlConnection.getHeaderFields().get("Set-Cookie");
                is_first = false;
            }else {
                if(cookies != null) {
                    for (String c : cookies) {
                        // Only the name=value part of each stored cookie is sent back: "sid=abc;
                        // Path=/" becomes "sid=abc".
                        urlConnection.addRequestProperty("Cookie", c.split(";", 2)[0]);
                    }
                }
            }
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();
            int status = urlConnection.getResponseCode();
            Log.d("aa" , "code is " + status);
            // On a 301 (one the connection does not follow itself, such as http to https) the
            // request is sent again to the Location given. When url starts with dataUrl and the
            // new location ends with the same action, dataUrl moves there for every later call.
            if(status == HttpURLConnection.HTTP_MOVED_PERM){
                // Example: with url equal to dataUrl + "list", sub_data is "list"; a Location that
                // resolves to ".../v2/api.php?action=list" then sets dataUrl to
                // ".../v2/api.php?action=".
                String sub_data = url.replace(dataUrl , "");
                // Location is resolved against the request URL, so a relative value works as well
                // as an absolute one.
                String location = new URL(data_url, urlConnection.getHeaderField("Location")).toString();
                if (location.endsWith(sub_data)) dataUrl = location.substring(0, location.length() - sub_data.length());
                return connect(location);
            }
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                contents.append(line + "\n");
            }
            return contents.toString();
        } catch (IOException e) {
            System.out.println("failed to download IO");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) urlConnection.disconnect();
        }
        // Reached only after an exception, once the finally block has closed the reader and the
        // connection.
        return "";
    }

    /**
     * True as soon as any network reports CONNECTED; false when the service is missing or none is
     * connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connec = (ConnectivityManager) context
                .getSystemService(CONNECTIVITY_SERVICE);
        if (connec == null) return false;

        android.net.NetworkInfo[] info = connec.getAllNetworkInfo();
        if (info != null)
            for (int i = 0; i < info.length; i++)
                if (info[i].getState() == android.net.NetworkInfo.State.CONNECTED)
                    return true;
        return false;
    }

    /**
     * Children are deleted first so that each directory is already empty when its own delete runs.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    public static void toast(Context context, String message){
        Toast.makeText(context , message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Green text marks success (state true) and red marks failure; the same message is also shown
     * as a short toast.
     */
    public static void messageToUser(Context context, boolean state, String message, TextView messageText){
        if(state){
            messageText.setTextColor(ActivityCompat.getColor(context, R.color.greenEnd));
        }else{
            messageText.setTextColor(Color.RED);
        }
        messageText.setTextSize(15);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(message);
        toast(context , message);
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the fallback text is not expected to
     * be returned.
     */
    public static String url_encoding(String text){
        try {
            return URLEncoder.encode(text , "utf-8");
        }catch (UnsupportedEncodingException e){
            return "error in encoding";
        }
    }

    /**
     * The WebView is made visible and the progress bar hidden only when a page finishes loading;
     * any exception during setup is only printed.
     */
    public static void loadWebView(final String url , WebView webView, final ProgressBar progressBar){
        try{
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.d("aa" , "onPageFinished calling");
                    view.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            });
            webView.loadUrl(url);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Masks screenLayout down to its size bits, so both large and xlarge screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
