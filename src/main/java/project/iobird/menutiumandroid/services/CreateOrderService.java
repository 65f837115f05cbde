/*
 * Runs customer orders as a foreground service, one at a time, and reports each outcome as a
 * notification. onStartCommand hands the first order to processOrder and queues later ones in
 * pendingOrders. processOrder shows a progress notification and calls submitOrder, whose listeners
 * chain three steps: order creation, a database lookup of the posting URL, and postOrderTo. Each
 * result ends in notifyOrderSent or notifyOrderFailed. Both hold the notice until two seconds
 * after lastStartTime, then start the next queued order or stop the service. currentOrder and
 * lastStartTime describe the order in flight and are overwritten by every processOrder call.
 */
package project.iobird.menutiumandroid.services;

import app.screens.FeedContainerFragment;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import app.auth.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.controls.OnClickBroadcastReceiver;
import project.iobird.menutiumandroid.controls.OrderCreatorNew;

public class CreateOrderService extends Service {

  /**
   * Created lazily in onStartCommand. createOrderChannel and both result methods use it, so they
   * must run after the first start command.
   */
  public NotificationManagerCompat notificationHelper;
  /**
   * Success and failure notices share this id, so each result replaces the previous one instead of
   * stacking. The progress notification uses id 1 through startForeground.
   */
  public int notificationId = 159;
  /**
   * First-in, first-out queue of orders that arrive while one is in flight: onStartCommand adds at
   * the end, and index 0 is taken after each result. It stays null until a second order arrives.
   */
  public List<OrderCreatorNew> pendingOrders;
  /**
   * Set at the start of processOrder and read by both result methods to enforce the two-second
   * minimum.
   */
  public long lastStartTime;
  public OrderCreatorNew currentOrder;

  public final void postOrderTo(String url){
    Map<String, String> orderParameters = new HashMap<>();
    // Posts three trimmed values: the order's hash print, the id of the shared Constants.country,
    // and the order id. Constants.country must already be set.
    orderParameters.put("COMPLUS", currentOrder.getOrderHashPrint().trim());
    orderParameters.put("COUNTRYID", Constants.country.getId().trim());
    orderParameters.put("ORDERID", currentOrder.getOrderID().trim());
    new AppUtils.PostOrderTask(url, orderParameters, null).execute();
  }

  public final void createOrderChannel(){
    // Channels exist only from API 26. On older devices the builders' priority, sound and
    // vibration defaults apply instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(getString(R.string.order_creation_channel_id), getString(R.string.order_creation_channel_name), NotificationManager.IMPORTANCE_HIGH);

      Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
      channel.setSound(soundUri, audioAttributes);
      channel.enableVibration(true);
      channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

      // Runs on every order. Registering an id that already exists does not reset settings the
      // user changed.
      notificationHelper.createNotificationChannel(channel);
    }
  }

  /**
   * Runs again on the main thread once two seconds have passed since lastStartTime. A failure
   * after 500 ms waits 1500 ms; one after 3 s does not wait.
   */
  public final void notifyOrderFailed(){
    //Notify user failure
    long elapsedTime = System.currentTimeMillis() - lastStartTime;
    if(elapsedTime < 2000){ //Wait until at least two seconds have passed since the order was started
      new Handler(Looper.getMainLooper()).postDelayed(this::notifyOrderFailed, 2000 - elapsedTime);
      return;
    }

    // Tapping the failure notice sends this broadcast with no extras, so the receiver gets no
    // order id.
    Intent notificationIntent = new Intent(this, OnClickBroadcastReceiver.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // Request code 0 with FLAG_ONE_SHOT lets the tap fire once. A mutability flag such as
    // FLAG_IMMUTABLE is required when targeting Android 12 and later.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

    Notification notification = new NotificationCompat.Builder(this, getString(R.string.order_creation_channel_id))
      .setSmallIcon(R.drawable.notification_icon)
      .setColor(getResources().getColor(R.color.colorSecondary))
      .setContentTitle(getString(R.string.failed_order))
      .setContentText(getString(R.string.failed_to_send_order))
      .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(getString(R.string.failed_to_send_order))
        .setBigContentTitle(getString(R.string.app_name)))
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
      .setPriority(NotificationCompat.PRIORITY_MAX).build();

    notificationHelper.notify(notificationId, notification);

    //Start service for next order or kill it
    if(AppUtils.isListFilled(pendingOrders)){
      processOrder(pendingOrders.remove(0));
    }else{
      stopSelf();
    }
  }

  public final void notifyOrderSent(){
    //Notify user of success
    long elapsedTime = System.currentTimeMillis() - lastStartTime;
    if(elapsedTime < 2000){ //Wait until at least two seconds have passed since the order was started
      new Handler(Looper.getMainLooper()).postDelayed(this::notifyOrderSent, 2000 - elapsedTime);
      return;
    }

    Intent notificationIntent = new Intent(this, OnClickBroadcastReceiver.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // The order id and target fragment let OnClickBroadcastReceiver open the feed on this order.
    // FLAG_UPDATE_CURRENT below replaces the extras of an existing PendingIntent with request code
    // 0, so the tap reflects the latest order.
    notificationIntent.putExtra("order_id", currentOrder.getOrderID());
    notificationIntent.putExtra("FRAGMENT_LAUNCHED", FeedContainerFragment.class.getName());
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification notification = new NotificationCompat.Builder(this, getString(R.string.order_creation_channel_id))
      .setSmallIcon(R.drawable.notification_icon)
      .setColor(getResources().getColor(R.color.colorSecondary))
      .setContentTitle(getString(R.string.sent_order))
      .setContentText(getString(R.string.order_successfully_sent))
      .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(getString(R.string.order_successfully_sent))
        .setBigContentTitle(getString(R.string.app_name)))
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
      .setPriority(NotificationCompat.PRIORITY_MAX).build();

    //Start service for next order or kill it
    if(AppUtils.isListFilled(pendingOrders)){
      notificationHelper.notify(notificationId, notification);
      processOrder(pendingOrders.remove(0));
    }else{
      notificationHelper.notify(notificationId, notification);
      stopSelf();
    }
  }

  public final void processOrder(OrderCreatorNew orderCreator){
    // The timestamp is taken before the null check, so a null order's failure notice also waits
    // the full two seconds.
    lastStartTime = System.currentTimeMillis();
    currentOrder = orderCreator;
    if(currentOrder != null){
      createOrderChannel();

      //Show the order creation progress notification
      Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      // Max and current progress of 100 with the indeterminate flag set show an animated bar with
      // no percentage.
      Notification notification = new NotificationCompat.Builder(this, getString(R.string.order_creation_channel_id))
        .setContentTitle(getString(R.string.creating_order_title))
        .setProgress(100, 100, true)
        .setSmallIcon(R.drawable.notification_icon)
        .setColor(getResources().getColor(R.color.colorSecondary))
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setSound(soundUri)
        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
        .setPriority(NotificationCompat.PRIORITY_MAX).build();

      // Promotes the service with id 1, separate from notificationId, so the result notice is
      // posted as its own notification.
      startForeground(1, notification);

      //Submit order
      submitOrder(currentOrder);
    }else{
      notifyOrderFailed();
    }
  }

  public final void submitOrder(OrderCreatorNew orderCreator){
    // Listeners are set before startOrderCreationProcess runs. The result listener is installed
    // only once onOrderSent reports the order as sent.
    orderCreator.setOrderJSONListener(new OrderCreatorNew.OrderJSONListener() {
      @Override
      public void onOrderSent(boolean countryVerified) {

        orderCreator.setOrderCreationResultListener(new OrderCreatorNew.OrderCreationResultListener() {
          @Override
          public void onResultReceived(String result) {
            notifyOrderFailed();
          }

          @Override
          public void onSuccessfulResult() {
            try {
              // Sets the preference "me" to true before the success notice.
              AppUtils.setBooleanPreference(CreateOrderService.this, "me", true);
              notifyOrderSent();
            } catch (Exception e) {}
          }
        });

        //Listen to changes on order updates
        orderCreator.listenToPendingOrder();

        // The flavor picks which database holds global_params: one addressed by a URL from
        // resources, or the default reference.
        DatabaseReference reference = AppUtils.isMenutiumFlavor() ? Constants.dbRef(getString(R.string.database_url)) : Constants.dbRef();
        reference.child("global_params").child("order_function_url")
          .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
              // A missing node, an empty string or a cancelled read all fail the order; only a
              // non-empty URL reaches postOrderTo.
              if(snapshot.exists()){
                String orderFunctionUrl = (String)snapshot.getValue();
                if(TextUtils.isEmpty(orderFunctionUrl)){
                  notifyOrderFailed();
                }else{
                  postOrderTo(orderFunctionUrl);
                }
              }else{
                notifyOrderFailed();
              }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
              notifyOrderFailed();
            }
          });
      }

      @Override
      public void onFailedToSend() {
        notifyOrderFailed();
      }
    });

    // Starts the chain, and OrderCreatorNew answers through onOrderSent or onFailedToSend above.
    orderCreator.startOrderCreationProcess();
  }

  public CreateOrderService() {
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky restart can deliver a null intent. With nothing to process, the service asks not to
    // be restarted again.
    if(intent == null || intent.getExtras() == null){
      return START_NOT_STICKY;
    }

    if(notificationHelper == null){
      notificationHelper = NotificationManagerCompat.from(this);
    }

    // currentOrder decides between running now and queuing. With no order yet, this intent's order
    // starts at once; otherwise it waits in pendingOrders until a result method dequeues it.
    if(currentOrder == null){
      currentOrder = (OrderCreatorNew) intent.getExtras().getSerializable("order_creator");
      processOrder(currentOrder);
    }else{
      if(pendingOrders == null){
        pendingOrders = new ArrayList<>();
      }
      pendingOrders.add((OrderCreatorNew)intent.getExtras().getSerializable("order_creator"));
    }
    // START_STICKY asks the system to recreate the service if it is killed. The intent is not
    // redelivered, so the guard above handles that restart.
    return START_STICKY;
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // The service is started, never bound.
    return null;
  }

}
