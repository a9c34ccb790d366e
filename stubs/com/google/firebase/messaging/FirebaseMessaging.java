// Stand-in for Firebase messaging's FirebaseMessaging (AAR, not on the class path). With no Firebase
// service to register with, the token is made here, once per process, as a random id.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> completionSource = new TaskCompletionSource<>();
        completionSource.setResult(token);
        return completionSource.getTask();
    }
}
