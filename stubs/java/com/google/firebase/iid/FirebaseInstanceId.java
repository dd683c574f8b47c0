// Stand-in for the Firebase Instance ID SDK: hands this install a token made once from a random
// UUID and kept for the life of the process (under the host each process is one install), given
// back through an already-completed Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private static String token;

    private FirebaseInstanceId() {
    }

    /**
     * This needs no FirebaseApp here; the SDK throws IllegalStateException when called before
     * initializeApp.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String current = currentToken();
        InstanceIdResult result = new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        };
        return Tasks.forResult(result);
    }

    private static synchronized String currentToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
