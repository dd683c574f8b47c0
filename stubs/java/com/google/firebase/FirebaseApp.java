// Stand-in for the Firebase SDK (not served by any registry): initializeApp hands back the one
// app instance of this process; there is no Firebase backend here.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    /**
     * This never returns null here; the SDK returns null when no options are found in resources.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
