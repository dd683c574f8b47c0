/*
 * Hosts the app's screens as fragments in R.id.container, starting with SectionsFragment. Each
 * screen replaces the previous one and is added to the back stack. Back on the sections screen
 * opens an exit dialog instead of leaving it.
 */
package com.obdeza.bromyMathEN;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

public class MainActivity extends AppCompatActivity {
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        addNewFragment(new SectionsFragment(),"sections");
    }

    /**
     * Each added fragment replaces the container content and goes on the back stack under the
     * given tag; the screen is kept on from the first call onward.
     */
    void addNewFragment(Fragment fragment, String tag) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("aa","configuration will change");

    }

    @Override
    public void onBackPressed() {
        // The sections screen is itself on the back stack, so a plain back press there would pop
        // it and leave the container empty; showing ExitFragment avoids that.
        if (getSupportFragmentManager().findFragmentById(R.id.container)instanceof SectionsFragment){
            new ExitFragment().show(getSupportFragmentManager(),"exit");
        }
        else
            super.onBackPressed();

    }

}
