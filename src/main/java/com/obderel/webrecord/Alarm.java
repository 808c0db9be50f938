/*
 * Polls the server for new messages about once a second while a user is signed in, and shows each
 * one as a notification. setAlarm schedules an exact wake-up broadcast to this receiver one second
 * ahead. Each onReceive first schedules the next broadcast, then fetches messages on a worker
 * thread. It posts one notification per message and reports each posted one as read. The chain
 * stops once the "id" preference is gone, because setAlarm then schedules nothing.
 */
package com.obderel.webrecord;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alarm extends BroadcastReceiver {

    /**
     * Shared by every method and reassigned from the context each time, because the receiver is
     * created by the system rather than by the app.
     */
    SharedPreferences UserParams;
    /**
     * Every notification is posted on this channel id.
     */
    private static String CHANNEL_ID = "WebRecordChannel";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Rescheduling comes before the fetch, so the polling chain continues even when the fetch
        // throws.
        setAlarm(context);
        // The requests run on a worker thread; the broadcast stays pending until they end.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                UserParams = context.getSharedPreferences("UserParams", Context.MODE_PRIVATE);
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("task", "mobile.getNotifications");

                mainHelper mainHelper = new mainHelper(context);
                JSONObject data = mainHelper.sendRequestToServer(UserParams, parameters, context);

                // A null reply or a missing "messages" key throws; the error is printed and no
                // notification is shown.
                JSONArray messages = data.getJSONArray("messages");
                for (int i = 0; i < messages.length(); i++) {
                    // Each message catches its own errors inside showOnePush, so one bad message
                    // does not stop the rest.
                    showOnePush(messages.getJSONObject(i), context);
                }
                Log.i("messages", messages.toString());
            } catch (Exception e) {
                System.out.println(e.getMessage());
            } finally {
                pending.finish();
            }
        }).start();
    }

    /**
     * Sends "mobile.setReadedMessage" with the message id and ignores the reply; errors are only
     * logged.
     */
    public void setReadedMessage(JSONObject message, Context context) {
        try {
            String message_id = message.get("id").toString();

            UserParams = context.getSharedPreferences("UserParams", Context.MODE_PRIVATE);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("task", "mobile.setReadedMessage");
            params.put("message_id", message_id);

            mainHelper mainHelper = new mainHelper(context);
            mainHelper.sendRequestToServer(UserParams, params, context);
        } catch (Exception e) {
            Log.e("Notification", "Получено исключение", e);
        }
    }

    public void showOnePush(JSONObject message, Context context) {
        try {
            String message_title = message.get("title").toString();
            String message_text = message.get("strip_text").toString();

            Intent fullMessage_intent = new Intent(context, com.obderel.webrecord.message.class);
            fullMessage_intent.putExtra("message_id", message.get("id").toString());

            // The message id serves as both the request code and the notification id. Distinct
            // messages get separate notifications, and a repeated id replaces the earlier one. A
            // non-numeric id throws, so no notification is posted and the message is not marked
            // read.
            Integer id = new Integer(message.get("id").toString());
            // FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same request code,
            // so its extras are always current.
            PendingIntent MessagePendingIntent = PendingIntent.getActivity(context, id, fullMessage_intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_smallicon)
                    .setContentTitle(message_title)
                    .setContentText(message_text)
                    .setColor(Color.RED)
                    .addAction(R.drawable.ic_baseline_message_24, "Открыть сообщение", MessagePendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            notificationManager.notify(id, builder.build());
            // Обозначаю сообщение как показанное
            setReadedMessage(message, context);
        } catch (Exception e) {
            Log.e("Notification", "Получено исключение", e);
        }
    }

    /*
     * Устанавливаем таймер, чтобы проверить, есть ли новые сообщения
     */
    public void setAlarm(Context context) {
        try {
            UserParams = context.getSharedPreferences("UserParams", Context.MODE_PRIVATE);
            if (UserParams.contains("id")) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
                Intent intent = new Intent(context, Alarm.class);
                PendingIntent pendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12 and later require an explicit mutability flag. Request code 0
                    // with the same intent means each call replaces the pending alarm instead of
                    // adding another.
                    pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // RTC_WAKEUP wakes the device to deliver the broadcast one second from now.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
            }
        } catch (Exception e) {
            Log.e("Alert", "Получено исключение", e);
        }
    }
}
