package com.obdeza.bromyMathEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 to 5: the app started from SplashActivity as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void host() {
        Host.acceptSounds();
    }

    @Test
    public void offlineStartStoresTheDefaultSectionsAndOpensTheHomeScreen() throws Exception {
        Host.networkOff();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Host.waitFor(splash::isFinishing, 10000));
        Activity main = Host.follow(splash);
        assertTrue(main instanceof MainActivity);
        StringBuilder titles = new StringBuilder();
        for (int id : new int[]{R.string.letters, R.string.fruits, R.string.vegetables, R.string.colors,
                R.string.animals, R.string.birds, R.string.findLetterGame, R.string.writeLetterGame})
            titles.append(main.getString(id)).append('\n');
        assertEquals(titles.toString(), Host.texts(main.findViewById(R.id.picker)));
    }
}
