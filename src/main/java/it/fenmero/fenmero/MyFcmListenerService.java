/*
 * Receives Firebase Cloud Messaging data messages and turns each into a system notification.
 * onMessageReceived hands the data map to the map overload, which reads seven known keys and swaps
 * missing ones (except "message") for empty strings. The string overload then makes sure the
 * channel exists and builds the tap intent and the notification. The static counter
 * NOTIFICATION_INTERNAL_ID, shared by every instance in the process, serves as both PendingIntent
 * request code and notification id.
 */
package it.fenmero.fenmero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "MyFcmListenerService";
    /**
     * Starts at 0 in each new process; each notification uses the current value and then
     * increments it, so successive notifications get ids 0, 1, 2 and do not replace each other.
     */
    public static int NOTIFICATION_INTERNAL_ID;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> message = remoteMessage.getData();
        if (message != null) {
            sendNotification(message);
        } else {
            // Fallback: posts a fixed body and title, with null for the last three ids, which
            // routes the tap to MainActivity.
            sendNotification("empty from MyFcmListenerService", "abc", "", "", null, null,null);
        }
    }

    private void sendNotification(Map<String, String> message) {
        // Unlike the other keys, "message" is not defaulted, so the notification text may be null.
        String messagePart = message.get("message");
        String link_url = message.get("link_url");
        if (link_url==null) {link_url="";}
        String title = message.get("title");
        if (title==null) {title="";}
        String idEventoDelGiorno = message.get("idEventoDelGiorno");
        if (idEventoDelGiorno==null) {idEventoDelGiorno="";}
        String idEventoPerBachecaLive = message.get("idEventoPerBachecaLive");
        if (idEventoPerBachecaLive==null) {idEventoPerBachecaLive="";}
        String idPostPerBachecaLive = message.get("idPostPerBachecaLive");
        if (idPostPerBachecaLive==null) {idPostPerBachecaLive="";}
        String idMediaPerBachecaLive = message.get("idMediaPerBachecaLive");
        if (idMediaPerBachecaLive==null) {idMediaPerBachecaLive="";}

        sendNotification(messagePart,link_url,title,idEventoDelGiorno, idEventoPerBachecaLive,idPostPerBachecaLive,idMediaPerBachecaLive);
    }

    private void sendNotification(String messageBody, String link_url, String title, String idEventoDelGiorno, String idEventoPerBachecaLive, String idPostPerBachecaLive, String idMediaPerBachecaLive) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(notificationManager);
        Intent intent;
        // Null and empty are treated alike, so only a non-empty id opens BachecaEventoActivity.
        if (idEventoPerBachecaLive==null||idEventoPerBachecaLive.isEmpty()) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, BachecaEventoActivity.class);
        }
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // If the target activity is already on top it receives the intent through onNewIntent; if
        // it sits lower in the task, the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // *** metto tutto in un array
        ArrayList<String> myArrayStrings = new ArrayList<>();
        // The index order (0 body, 1 title, 2 link, 3 idEventoDelGiorno, 4 to 6 the bacheca ids)
        // is what a reader of this extra must rely on, so keep it fixed.
        myArrayStrings.add(0,messageBody);
        myArrayStrings.add(1,title);
        myArrayStrings.add(2,link_url);
        myArrayStrings.add(3,idEventoDelGiorno);
        myArrayStrings.add(4, idEventoPerBachecaLive);
        myArrayStrings.add(5, idPostPerBachecaLive);
        myArrayStrings.add(6, idMediaPerBachecaLive);
        intent.putStringArrayListExtra("myNotificationArrayStrings", myArrayStrings);
        // Using the counter as request code keeps each PendingIntent distinct, so a new one does
        // not match an earlier one and reuse its extras; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_INTERNAL_ID /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        // Lollipop and later get a small icon, an accent color and a large icon; older versions
        // get only the colored small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.notifica_small);
            notificationBuilder.setColor(Color.rgb(27,151,214));
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notifica_large));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.notifica_small_colore);
       }
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(messageBody);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setShowWhen(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the id registered in createNotificationChannel, or Android O and later
            // will not show the notification.
            notificationBuilder.setChannelId(getString(R.string.channel_id));
        }
        // Post-increment: this notification uses the old value and the next one gets the value
        // plus one.
        notificationManager.notify(NOTIFICATION_INTERNAL_ID++ /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Runs before every notification; registering an existing id again does not create a duplicate
     * channel.
     */
    private void createNotificationChannel(NotificationManager notificationManager){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.channel_id);
            String channelName = getString(R.string.channel_name);
            String channelDescription = getString(R.string.channel_description);
            int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, channelImportance);
            mChannel.setDescription(channelDescription);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

}
