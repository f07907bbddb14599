/*
 * Receives Firebase instance-token refresh callbacks and saves the newly issued token through
 * PrefManager, so later code can read the current token.
 */
package services.messaging;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import models.PrefManager;

public class InstanceID extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshToken = FirebaseInstanceId.getInstance().getToken();

        PrefManager prefManager = new PrefManager(getApplicationContext());
        prefManager.setToken(refreshToken);
    }
}
