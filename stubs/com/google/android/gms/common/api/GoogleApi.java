// Stand-in for Google Play services' common.api.GoogleApi (AAR, not on the class path): doRead builds
// the API's client on the main looper and runs the call on it, answering through the returned Task.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class GoogleApi<O extends Api.ApiOptions> {
    private final Context context;
    private final Api<O> api;
    private final O apiOptions;

    protected GoogleApi(Context context, Api<O> api, O apiOptions, Settings settings) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.api = api;
        this.apiOptions = apiOptions;
    }

    @SuppressWarnings("unchecked")
    protected <A, TResult> Task<TResult> doRead(TaskApiCall<A, TResult> call) {
        TaskCompletionSource<TResult> completionSource = new TaskCompletionSource<>();
        try {
            A client = (A) api.getClientBuilder().buildClient(context, Looper.getMainLooper(), new ClientSettings(),
                    apiOptions, new ConnectionCallbacks() {
                    }, result -> {
                    });
            call.doExecute(client, completionSource);
        } catch (Exception e) {
            completionSource.trySetException(e);
        }
        return completionSource.getTask();
    }

    public static class Settings {
        public static final Settings DEFAULT_SETTINGS = new Settings();
    }
}
