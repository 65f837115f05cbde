/*
 * Turns incoming Firebase Cloud Messaging pushes into notifications and keeps topic subscriptions
 * in step with token changes. onMessageReceived passes each message to showMessageNotification,
 * which merges the notification and data payloads into a title and body. Discussion messages then
 * go to showDiscussionNotification as chat-style notifications. Other messages map order status
 * titles to localized text and are posted as plain notifications. Both paths register channels
 * through createChannel and route taps to OnClickBroadcastReceiver, with extras naming what to
 * open. onNewToken stores the token for non-anonymous users and restores the saved country and
 * zones before updating subscriptions.
 */
package project.iobird.menutiumandroid.services;

import app.screens.FeedContainerFragment;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import app.imaging.GlideApp;

import app.auth.AppUtils;

import app.data.Region;

import java.util.Map;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.controls.OnClickBroadcastReceiver;
import project.iobird.menutiumandroid.models.Country;

public class MyFcmListenerService extends FirebaseMessagingService {

  /**
   * Cached by createChannel and reassigned in showMessageNotification. It can be null until the
   * first channel is created.
   */
  public NotificationManager notificationManager;
  /**
   * Id and request code for discussion notifications, cycling through 32560 to 32659. All these
   * values fit in a short, whose maximum is 32767.
   */
  public short notificationIdCounter = 32560;
  public final Gson gson = new Gson();

  public final void showDiscussionNotification(Map<String, String> messageData, Person sender){
    // updatedAt is parsed as the message timestamp in milliseconds. A missing or non-numeric value
    // throws, and the caller's catch records it, so nothing is shown.
    NotificationCompat.MessagingStyle.Message message = new NotificationCompat.MessagingStyle.Message(messageData.get("lastMessage"), Long.parseLong(messageData.get("updatedAt")), sender);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createChannel(getString(R.string.discussion_messages_channel), getString(R.string.discussion_messages_channel_name), NotificationManager.IMPORTANCE_HIGH, false, null, null, true);
    }

    Intent notificationIntent = new Intent(this, OnClickBroadcastReceiver.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    notificationIntent.putExtra("discussion_id", messageData.get("discussionId"));
    notificationIntent.putExtra("NAVIGATION_DISCUSSION", true);
    notificationIntent.putExtra("FRAGMENT_LAUNCHED", FeedContainerFragment.class.getName());
    // Using the counter as request code gives each discussion notification its own PendingIntent.
    // FLAG_UPDATE_CURRENT replaces extras only when the counter comes back round.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notificationIdCounter, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.discussion_messages_channel))
      .setSmallIcon(R.drawable.notification_icon)
      .setColor(getResources().getColor(R.color.colorSecondary))
      .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.app_icon))
      .setStyle(new NotificationCompat.MessagingStyle(sender).addMessage(message))
      .setContentIntent(pendingIntent)
      .setAutoCancel(true).build();

    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationIdCounter, notification);
  }

  /**
   * On API 26 and later, builds and registers a channel. Sound settings apply only when sound is
   * true, and vibration can only be switched on here, never off. Below API 26 it does nothing,
   * leaving the builder settings in charge.
   */
  public final void createChannel(String channelId, String channelName, int importance, boolean sound, Uri soundUri, AudioAttributes audioAttributes, boolean vibration){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
      if(sound){
        channel.setSound(soundUri, audioAttributes);
      }
      if (vibration) {
        channel.enableVibration(true);
      }
      channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

      // Fetches the system NotificationManager the first time a channel is created, then reuses
      // it.
      if(notificationManager != null){
        notificationManager.createNotificationChannel(channel);
      }else{
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
      }
    }
  }


  @SuppressLint("StringFormatInvalid")
  public final void showMessageNotification(RemoteMessage message){
    // Advances the discussion id before parsing. From 32659 it reaches 32660 and wraps to 32560,
    // so ids repeat every 100 messages and an old notification with the same id is replaced.
    notificationIdCounter++;
    if (notificationIdCounter == 32660) {
      notificationIdCounter = 32560;
    }
    try {

      String notificationTitle;
      String notificationBody;
      String screen = "";
      String storeId = "";
      Map<String, String> messageData = message.getData();

      // With a notification payload, its title (or the app name) and its body are used, and
      // non-empty data title and body override them. A data-only message takes the data fields
      // directly. Either way the title ends up non-null and storeId comes from the data.
      if (message.getNotification() != null) {
        if (message.getNotification().getTitle() != null) {
          notificationTitle = message.getNotification().getTitle();
        }else{
          notificationTitle = getResources().getString(R.string.app_name);
        }

        notificationBody = message.getNotification().getBody();

        //ADDITIONAL DATA FROM PAYLOAD DATA
        //region
        if (!messageData.isEmpty()) {
          storeId = messageData.get("storeId");
          if (!TextUtils.isEmpty(messageData.get("title"))) {
            notificationTitle = messageData.get("title");
          }
          if (!TextUtils.isEmpty(messageData.get("body"))) {
            notificationBody = messageData.get("body");
          }
        }
        //endregion
      } else {//{data: {title: "your title", body: "your message"}}
        if (messageData.get("title") != null) {
        notificationTitle = messageData.get("title");
        }else{
          notificationTitle = getResources().getString(R.string.app_name);
        }
        notificationBody = messageData.get("body");
        storeId = messageData.get("storeId");
      }

      // Discussion messages skip the status switch and the null-body check. They read
      // lastMessageAuthorName, lastMessage and updatedAt from the data.
      if(messageData.containsKey("subject") && messageData.get("subject").equals("discussion_message")){
        String lastMessageAuthorPhoto = null;
        try{
          lastMessageAuthorPhoto = messageData.get("lastMessageAuthorPhoto");
        }catch (Exception ignored){}
        String lastMessageAuthorName = messageData.get("lastMessageAuthorName");
        // Drops the last word of the author name: "Ana Maria Lopez" becomes "Ana Maria", and a
        // one-word name is kept. A missing name throws here and is recorded by the outer catch.
        if (lastMessageAuthorName.indexOf(" ") >= 0) {
          lastMessageAuthorName = lastMessageAuthorName.substring(0, lastMessageAuthorName.lastIndexOf(" "));
        }

        Person sender = new Person.Builder().setName(lastMessageAuthorName).build();
        // The avatar is fetched only when the message has a notificationTo value other than
        // delivery_partner and a non-empty photo link. Otherwise the sender has no icon.
        if(messageData.containsKey("notificationTo") && !messageData.get("notificationTo").equals("delivery_partner") && !TextUtils.isEmpty(lastMessageAuthorPhoto)){

          try {
            // submit().get() blocks until the image loads, which is allowed because
            // onMessageReceived runs off the main thread. Any failure is recorded, and the
            // notification still goes out from finally.
            Bitmap bitmap = GlideApp.with(getApplicationContext()).asBitmap().apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH)).load(lastMessageAuthorPhoto).submit().get();
            if(bitmap != null){

              IconCompat personIcon = IconCompat.createWithBitmap(bitmap);
              sender = new Person.Builder().setName(lastMessageAuthorName).setIcon(personIcon).setImportant(true).build();
            }
          }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
          }finally {
            //Once image is processed or not prepare notif
            showDiscussionNotification(messageData, sender);
          }
        }else{
          showDiscussionNotification(messageData, sender);
        }

      }else{

        // Non-discussion messages without a body are dropped.
        if(null == notificationBody){
          return;
        }

        // Known status titles become localized titles and bodies, most of them formatting the
        // pushed body into a template. "canceled" builds its body from the cancel_reason value.
        // "received" and unknown titles keep the pushed text and set no screen.
        switch (notificationTitle) {
          case "validated":
            screen = FeedContainerFragment.class.getName();
            notificationTitle = getApplicationContext().getString(R.string.notification_validated_title);
            notificationBody = getResources().getString(R.string.notification_validated_body, notificationBody);
            break;
          case "received":
            break;
          case "canceled":
            screen = FeedContainerFragment.class.getName();
            notificationTitle = getApplicationContext().getString(R.string.notification_cancelled_title);

            String orderHashCode = messageData.get("cancel_reason");
            notificationBody = AppUtils.getOrderCancelReasonMessage(getApplicationContext(), orderHashCode);
            break;
          case "in_progress":
            screen = FeedContainerFragment.class.getName();
            notificationTitle = getApplicationContext().getString(R.string.notification_in_progress_title);
            notificationBody = getResources().getString(R.string.notification_in_progress_body, notificationBody);
            break;
          case "picked":
            screen = FeedContainerFragment.class.getName();
            notificationTitle = getApplicationContext().getString(R.string.notification_picked_title);
            notificationBody = getResources().getString(R.string.notification_picked_body, notificationBody);
            break;
          case "delivered":
            screen = FeedContainerFragment.class.getName();
            notificationTitle = getApplicationContext().getString(R.string.notification_delivered_title);
            notificationBody = getResources().getString(R.string.notification_delivered_body, notificationBody);
            break;
        }
        int messageType;
        // NotificationManager.IMPORTANCE_HIGH exists from API 24. Older devices get the low value,
        // which also lowers the builder priority below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          messageType = NotificationManager.IMPORTANCE_HIGH;
        } else {
          messageType = NotificationManager.IMPORTANCE_LOW;
        }

        AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = getApplicationContext().getString(R.string.default_notification_channel_id);
        String silentChannelId = getApplicationContext().getString(R.string.silent_notification_channel_id);

        // Only the normal ringer mode uses the default channel. Silent and vibrate both use the
        // silent channel.
        String finalChannelId = audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ? channelId : silentChannelId;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, finalChannelId)
          .setSmallIcon(R.drawable.notification_icon)
          .setColor(getResources().getColor(R.color.colorSecondary))
          .setContentTitle(notificationTitle)
          .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
          .setStyle(new NotificationCompat.BigTextStyle()
            .bigText(notificationBody))
          .setContentText(notificationBody)
          .setAutoCancel(true)
          .setPriority(messageType == NotificationManager.IMPORTANCE_HIGH ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW);

        if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build();

            // On API 26 and later the channel, not the builder, carries sound and vibration, so
            // the channel is registered with the default notification sound. Its name is the
            // current title.
            createChannel(channelId, notificationTitle, messageType, true, soundUri, audioAttributes, true);
          } else {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(sound);
          }
        } else if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
          // Vibration timings, applied through the builder only below API 26.
          long[] pattern = new long[]{0, 80, 380, 80, 150, 80, 150, 50, 160, 70, 150, 860, 2000};
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(silentChannelId, notificationTitle, messageType, false, null, null, true);
          }else{
            notificationBuilder.setVibrate(pattern);
          }
        }

        Intent notificationIntent = new Intent(this, OnClickBroadcastReceiver.class);
        // Extras tell OnClickBroadcastReceiver where to go: the screen, the order, and for a store
        // redirection the optional field and product ids.
        if (!TextUtils.isEmpty(screen)) {
          notificationIntent.putExtra("FRAGMENT_LAUNCHED", screen);
        }
        if (!TextUtils.isEmpty(messageData.get("order_id"))) {
          notificationIntent.putExtra("order_id", messageData.get("order_id"));
        }
        if (!TextUtils.isEmpty(storeId)) {
          notificationIntent.putExtra("redirection", storeId);
          if(messageData.containsKey("fieldId") && messageData.get("fieldId") != null){
            notificationIntent.putExtra("fieldId", messageData.get("fieldId"));
          }
          if(messageData.containsKey("productId") && messageData.get("productId") != null){
            notificationIntent.putExtra("product_id", messageData.get("productId"));
          }
        }

        // The request code and the notification id both come from the clock modulo 10000. A
        // reading ending in 12345 gives 2345, so successive pushes usually get distinct slots in 0
        // to 9999.
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (System.currentTimeMillis() % 10000), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((int) (System.currentTimeMillis() % 10000), notificationBuilder.build());
      }
    }catch (Exception ex){
      // Any exception while building or posting is recorded to Crashlytics, and the message shows
      // nothing.
      FirebaseCrashlytics.getInstance().recordException(ex);
    }
  }

  @Override
  public void onMessageReceived(@NonNull RemoteMessage message) {
    showMessageNotification(message);
  }

  @Override
  public void onNewToken(@NonNull String token) {
    super.onNewToken(token);
    // Only signed-in, non-anonymous users have the token stored in the database.
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    if (user != null && user.isAnonymous() == false) {
      AppUtils.sendFcmTokenToDB(getApplicationContext(), token);
    }
    //Check if properties exist assuming user selected a country already returns if not, else check topics subscriptions
    if(Constants.country == null && Constants.levelOneZone == null){
      Constants.country = gson.fromJson(AppUtils.getPreference(this, "COUNTRY"), Country.class);
      Constants.levelOneZone = gson.fromJson(AppUtils.getPreference(this, "LEVEL_ONE_ZONE"), Region.class);
      Constants.levelTwoZone = gson.fromJson(AppUtils.getPreference(this, "LEVEL_TWO_ZONE"), Region.class);
    }

    // Subscriptions are updated only once both the country and the first-level zone are known,
    // whether from memory or from preferences. A user who never chose a country skips this.
    if(Constants.country != null && Constants.levelOneZone != null){
      AppUtils.updateRegionsTopicsSubscriptions(getApplicationContext());
    }
  }
}
