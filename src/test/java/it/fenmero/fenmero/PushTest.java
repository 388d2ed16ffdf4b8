/*
 * Feeds data messages to the FCM listener service and token refreshes to the token service, then
 * reads the results from Robolectric's shadows. The messaging test checks the notification
 * channel, the text of each notification and the intent each tap opens. A message with board keys
 * opens BachecaEventoActivity, and one with a link and day event opens MainActivity. The token
 * test checks that a refreshed token is always stored, but topic subscriptions follow only once a
 * subscription id is saved.
 */
package it.fenmero.fenmero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void messagesBecomeNotificationsThatOpenTheBoardOrTheApp() {
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        // The first message carries the board keys idEventoPerBachecaLive and
        // idPostPerBachecaLive; the second carries link_url and idEventoDelGiorno.
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Nuovo post degli sposi", "title", "Festa",
                "idEventoPerBachecaLive", "502", "idPostPerBachecaLive", "p7")));
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Il fotolibro e' pronto", "title", "Studio",
                "link_url", "www.example.it", "idEventoDelGiorno", "501")));

        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Posting creates the "fenmero_notifiche" channel, shown to the user as "Notifiche".
        assertEquals("Notifiche", manager.getNotificationChannel("fenmero_notifiche").getName().toString());
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(2, shown.size());
        // The notifications are read in the order they were posted.
        Notification toBoard = shown.get(0), toApp = shown.get(1);
        assertEquals("fenmero_notifiche", toBoard.getChannelId());
        assertEquals("Festa", toBoard.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nuovo post degli sposi", toBoard.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(toBoard.contentIntent).getSavedIntent();
        assertEquals(BachecaEventoActivity.class.getName(), tap.getComponent().getClassName());
        // Same seven slots as MainActivity reads: message, title, link, day event, board event,
        // board post, and one more; absent keys become empty strings.
        assertEquals(Arrays.asList("Nuovo post degli sposi", "Festa", "", "", "502", "p7", ""),
                tap.getStringArrayListExtra("myNotificationArrayStrings"));
        tap = shadowOf(toApp.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Arrays.asList("Il fotolibro e' pronto", "Studio", "www.example.it", "501", "", "", ""),
                tap.getStringArrayListExtra("myNotificationArrayStrings"));
        // Each notification gets its own PendingIntent request code.
        assertNotEquals(shadowOf(toBoard.contentIntent).getRequestCode(), shadowOf(toApp.contentIntent).getRequestCode());
    }

    @Test
    public void newTokenIsKeptAndOnceSubscribedTheTopicsFollow() {
        // The FirebaseMessaging instance is shared, so topics left by an earlier test are cleared
        // first.
        FirebaseMessaging.getInstance().getSubscribedTopics().clear();
        TokenRefreshListenerService service = Robolectric.setupService(TokenRefreshListenerService.class);
        String token = FirebaseInstanceId.getInstance().getToken();

        // With no idSottoscrizione saved, the token is kept under lastTokenId but no topic is
        // joined.
        service.onTokenRefresh();
        assertEquals(token, app.getSimpleValueFromLocalAppDB("lastTokenId"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());

        app.addSimpleValueToLocalAppDB("idSottoscrizione", "12");
        app.addSimpleValueToLocalAppDB("isAdmin", "true");
        service.onTokenRefresh();
        // Subscription 12 with isAdmin "true" yields "fenmero_" + id, "fenmero_ALL_USERS" + id and
        // "fenmero_ALL_ADMIN" + id, in the order the topic collection returns them.
        assertEquals(Arrays.asList("fenmero_12", "fenmero_ALL_USERS12", "fenmero_ALL_ADMIN12"),
                List.copyOf(FirebaseMessaging.getInstance().getSubscribedTopics()));
    }
}
