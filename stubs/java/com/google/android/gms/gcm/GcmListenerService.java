// Stand-in for Google Cloud Messaging's GcmListenerService: a Service that takes the intents GCM
// delivers (action com.google.android.c2dm.intent.RECEIVE, the message's data as extras with the
// sender under "from") and, one by one on a worker thread, calls onMessageReceived(from, data)
// with the data extras (GCM's own "google.*" bookkeeping keys removed). It stops itself when the
// intents it was given are done.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private ExecutorService mExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleIntent(intent);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) return;
        Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        String from = data.getString("from");
        data.remove("from");
        for (String key : data.keySet().toArray(new String[0])) {
            if (key.startsWith("google.")) data.remove(key);
        }
        onMessageReceived(from, data);
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
