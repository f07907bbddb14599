// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID SDK; the
// served one is androidx-based): the service the host calls when the token is made or changed.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
