/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived skips
 * messages with an empty data payload and hands the rest to sendNotification, using the sent time
 * as a key. sendNotification makes sure a channel exists on Android O and later, and takes the
 * title and text from the UserName and Message fields. It picks the activity to open from
 * ContentId and NotificationTypeId and wraps that activity in a back stack behind MainActivity's
 * parents. The notification id comes from the time field when it is usable.
 */
package services.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import zallarel.sura2.FollowersActivity;
import zallarel.sura2.MainActivity;
import zallarel.sura2.NotificationActivity;
import zallarel.sura2.R;
import zallarel.sura2.VotersByUserActivity;

public class NotificationService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage.getData().size() > 0) {
            // The cast keeps only the low 32 bits of the millisecond send time, which becomes the
            // pending intent's request code further down.
            sendNotification(remoteMessage,  (int)remoteMessage.getSentTime());
        }
    }

    private void sendNotification(RemoteMessage remoteMessage, final int uniqueKey) {

        Intent intent;

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // This id must match the one given to the builder below, or the notification is not
            // shown on O and later.
            NotificationChannel mChannel = new NotificationChannel("my_channel_01", "My Notifications", importance);
            mChannel.setDescription("Channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{1000, 1000});
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_01")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(remoteMessage.getData().get("UserName"))
                .setContentText(remoteMessage.getData().get("Message"));
        notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        notificationBuilder.setVibrate(new long[]{1000, 1000});
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        notificationBuilder.setAutoCancel(true);

        // Any ContentId other than "0" opens NotificationActivity whatever the type, so the type
        // switch only decides routing for messages with no content.
        if (!remoteMessage.getData().get("ContentId").equals("0")) {
            intent = new Intent(this, NotificationActivity.class);
        } else {
            switch (remoteMessage.getData().get("NotificationTypeId")) {
                // Types 5, 7 and 9 to 16 open MainActivity with the "premios" fragment extra, and
                // 1 to 3 open NotificationActivity. Type 4 opens the voters screen and 6 the
                // followers screen. For example, type "6" with ContentId "0" lands on
                // FollowersActivity.
                case "14": case "7": case "16": case "9":
                case "10": case "11": case "12": case "13": case "15":
                    intent = new Intent(this, MainActivity.class);
                    intent.putExtra("fragment", "premios");
                    break;
                case "1": case "2": case "3":
                    intent = new Intent(this, NotificationActivity.class);
                    break;
                case "4":
                    intent = new Intent(this, VotersByUserActivity.class);
                    break;
                case "6":
                    intent = new Intent(this, FollowersActivity.class);
                    break;
                case "5":
                    intent = new Intent(this, MainActivity.class);
                    intent.putExtra("fragment", "premios");
                    break;
                // Unlisted types, such as "8", open MainActivity with no fragment extra.
                default:
                    intent = new Intent(this, MainActivity.class);
                    break;
            }
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // MainActivity's declared parent chain goes in ahead of the target, so pressing Back from
        // the opened screen stays inside the app.
        stackBuilder.addParentStack(MainActivity.class);


        stackBuilder.addNextIntent(intent);
        // Each message's own request code keeps an earlier notification's pending intent alive;
        // FLAG_CANCEL_CURRENT replaces only one with the same code, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                uniqueKey,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT
        );
        notificationBuilder.setContentIntent(resultPendingIntent);

        // A usable "time" value becomes the notification id, so two messages that carry the same
        // time replace one another rather than stacking.
        if(remoteMessage.getData().get("time") != null && !remoteMessage.getData().get("time").equals("undefined")) {
            mNotificationManager.notify((int) Long.parseLong(remoteMessage.getData().get("time")), notificationBuilder.build());
        } else{
            // With no usable time, every such message shares id 0, and each new one replaces the
            // one shown before.
            mNotificationManager.notify(0, notificationBuilder.build());
        }

    }
}
