// Stand-in for Google Play services' GoogleApiClient: holds the APIs it was built with and their
// options. The Play services here are the stand-ins in this source root, always present, so a
// client connects at once; enableAutoManage connects it on build() and stopAutoManage ends that.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    private final Context mContext;
    private final Map<Api<?>, Object> mApis;
    private FragmentActivity mAutoManageActivity;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mApis = new HashMap<>(builder.mApis);
        mAutoManageActivity = builder.mAutoManageActivity;
    }

    public Context getContext() {
        return mContext;
    }

    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) mApis.get(api);
    }

    // no Play services here: the sign-in runs in its stand-in activity, so there is nothing to connect
    public void connect() {
    }

    public void disconnect() {
    }

    public void stopAutoManage(FragmentActivity activity) {
        if (mAutoManageActivity != null && mAutoManageActivity != activity) {
            throw new IllegalStateException("The client is auto-managed by another activity");
        }
        mAutoManageActivity = null;
    }

    public static final class Builder {
        private final Context mContext;
        private final Map<Api<?>, Object> mApis = new HashMap<>();
        private FragmentActivity mAutoManageActivity;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            mAutoManageActivity = activity;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(this);
            if (mAutoManageActivity != null) client.connect();
            return client;
        }
    }
}
