package it.fenmero.fenmero;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * This service listens for token refreshes, stores the new token
 * and hands it to the application for sending to the server.
 * It relies on Firebase Cloud Messaging service.
 *
 */
public class TokenRefreshListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        System.out.println("***Refreshed token received");

        tokenReceived(refreshedToken);
    }

    /**
     * A null token is ignored. A changed token is saved, and it is sent to the server only once a
     * subscription id of 0 or more exists.
     */
    private void tokenReceived(String refreshedToken) {
        if(refreshedToken != null) {
            MyApplication thisApp = (MyApplication)this.getApplication();

            String tok = thisApp.getSimpleValueFromLocalAppDB("lastTokenId");
            if(tok == null || !tok.equals(refreshedToken)) {
                // save last token:
                thisApp.addSimpleValueToLocalAppDB("lastTokenId", refreshedToken);
            }

            // With no subscription yet, the token is only stored locally under "lastTokenId".
            if(thisApp.getIdSottoscrizioneFotografo() >= 0 && refreshedToken != null) {

                try {
                    thisApp.sendTokenToServerAndSubscribeToTopicsIfNeeded(this, refreshedToken);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.d("Registration Token", "" + e.getMessage());
                }
            }
        }
    }
}
