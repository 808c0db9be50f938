/*
 * Polls the server for notifications each time its alarm broadcast arrives and shows every
 * returned message as a system notification. onReceive first re-arms the alarm with setAlarm. It
 * then posts a "mobile.getNotifications" request through mainHelper on a worker thread, which
 * goAsync keeps alive. Each message in the reply goes to showOnePush, which posts one notification
 * keyed by the message id and then reports that message as read with setReadedMessage. The chain
 * continues only while the "UserParams" preferences hold an "id".
 */
package com.example.webrecord;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obderel.webrecord.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alarm extends BroadcastReceiver {
    /**
     * Each method loads this from the "UserParams" preferences itself, so none depends on another
     * having run first.
     */
    SharedPreferences UserParams;
    private static String CHANNEL_ID = "WebRecordChannel";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-arming comes before the fetch, so a failed fetch does not break the chain. When no
        // "id" is stored, setAlarm schedules nothing and polling stops.
        setAlarm(context);
        PendingResult pending = goAsync();
        // The broadcast stays pending until the worker thread ends.
        new Thread(() -> {
            try {
                UserParams = context.getSharedPreferences("UserParams", Context.MODE_PRIVATE);
                HashMap<String, String> POSTparams = new HashMap<String, String>();
                POSTparams.put("task", "mobile.getNotifications");
                // Runs the request on a worker thread. Any failure, including a missing
                // "messages" array, ends in the catch below and posts nothing.
                JSONObject json = new mainHelper(context).sendRequestToServer(UserParams, POSTparams, context);
                JSONArray messages = json.getJSONArray("messages");
                // showOnePush catches its own errors, so one bad message does not stop the rest
                // from being shown.
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    showOnePush(message, context);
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
     * Posts "mobile.setReadedMessage" with the message's "id". The reply is ignored and failures
     * are only logged. It runs on the caller's thread, which from onReceive is the worker thread.
     */
    public void setReadedMessage(JSONObject message, Context context) {
        try {
            String message_id = message.get("id").toString();
            UserParams = context.getSharedPreferences("UserParams", Context.MODE_PRIVATE);
            HashMap<String, String> POSTparams = new HashMap<String, String>();
            POSTparams.put("task", "mobile.setReadedMessage");
            POSTparams.put("message_id", message_id);
            new mainHelper(context).sendRequestToServer(UserParams, POSTparams, context);

        } catch (Exception e) {
            Log.e("Notification", "Получено исключение", e);
        }

    }

    /**
     * Needs "title", "strip_text" and an integer "id". A missing key or a non-integer id ends in
     * the catch, so no notification is shown and the message is not marked read.
     */
    public void showOnePush(JSONObject message, Context context) {
        try {
            String title = message.get("title").toString();
            String strip_text = message.get("strip_text").toString();
            Intent intent = new Intent(context, message.class);
            intent.putExtra("message_id", message.get("id").toString());
            // The message id is the request code, so FLAG_CANCEL_CURRENT replaces only an earlier
            // action for the same message and every notification keeps its own message_id.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, Integer.valueOf(message.get("id").toString()), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_smallicon).setContentTitle(title).setContentText(strip_text).setColor(Color.RED).addAction(R.drawable.ic_baseline_message_24, "Открыть сообщение", pendingIntent).setPriority(NotificationCompat.PRIORITY_MAX);
            // With the message id as the notification id, a message delivered twice replaces its
            // earlier notification instead of adding a second.
            Integer postId = Integer.valueOf(message.get("id").toString());
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(postId, builder.build());
            // Runs after notify, so a message is reported read only once its notification was
            // posted.
            setReadedMessage(message, context);
        } catch (Exception e) {
            Log.e("Notification", "Получено исключение", e);
        }

    }
    // Reschedules this receiver one second ahead while a user is logged in
    public void setAlarm(Context context) {
        UserParams = context.getSharedPreferences("UserParams", Context.MODE_PRIVATE);
        if (!UserParams.contains("id")) return;
        AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, Alarm.class);
        // Request code 0 and an identical intent give the same PendingIntent on every call, so
        // setExact replaces the pending alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1000, pi);
    }
}
