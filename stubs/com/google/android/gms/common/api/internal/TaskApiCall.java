// Stand-in for Google Play services' common.api.internal.TaskApiCall (AAR, not on the class path): a call
// to run on the API client, completing a TaskCompletionSource.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class TaskApiCall<A, ResultT> {
    private final Feature[] features;
    private final int methodKey;

    protected TaskApiCall(Feature[] features, int methodKey) {
        this.features = features;
        this.methodKey = methodKey;
    }

    public abstract void doExecute(A client, TaskCompletionSource<ResultT> completionSource) throws Exception;

    public static <A, ResultT> Builder<A, ResultT> builder() {
        return new Builder<>();
    }

    public static final class Builder<A, ResultT> {
        private RemoteCall<A, TaskCompletionSource<ResultT>> execute;
        private Feature[] features;
        private int methodKey;

        public Builder<A, ResultT> run(RemoteCall<A, TaskCompletionSource<ResultT>> execute) {
            this.execute = execute;
            return this;
        }

        public Builder<A, ResultT> setFeatures(Feature... features) {
            this.features = features;
            return this;
        }

        public Builder<A, ResultT> setMethodKey(int methodKey) {
            this.methodKey = methodKey;
            return this;
        }

        public TaskApiCall<A, ResultT> build() {
            final RemoteCall<A, TaskCompletionSource<ResultT>> call = execute;
            return new TaskApiCall<A, ResultT>(features, methodKey) {
                @Override
                public void doExecute(A client, TaskCompletionSource<ResultT> completionSource) throws Exception {
                    call.accept(client, completionSource);
                }
            };
        }
    }
}
