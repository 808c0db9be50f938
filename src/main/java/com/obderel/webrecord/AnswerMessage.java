/*
 * A screen for replying to a received message. After the sign-in check it reads the "message_id"
 * and "message_title" extras. A non-empty id shows a header built from the title, while an empty
 * id sends the user to the messages list. SendMessage posts the typed text with the message id as
 * parent on a worker thread. When the reply carries a non-empty "id", it clears the input and
 * opens the original message. The up button also returns to that message.
 */
package com.obderel.webrecord;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import org.json.JSONObject;

public class AnswerMessage extends AppCompatActivity {

    private Toolbar toolbar;

    private SharedPreferences UserParams;
    /**
     * Used as the reply's parent_id and passed back when returning to the message screen.
     */
    private String message_id;
    private String message_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            UserParams = getSharedPreferences("UserParams", Context.MODE_PRIVATE);
            if (!UserParams.contains("id")) { // Если пользователь не авторизован, возвращаем его на страницу авторизации.
                super.onCreate(savedInstanceState);
                Intent intent = new Intent(AnswerMessage.this, MainActivity.class);
                startActivity(intent);
            } else { // Если пользователь авторизован
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_answer_message);

                toolbar = findViewById(R.id.toolbar);  // Устанавливаем заголовок
                toolbar.setTitle("Ответ на сообщение");
                setSupportActionBar(toolbar);

                // Missing extras or a null id throw, and the outer catch only logs it, leaving the
                // screen without a header.
                Bundle extras = getIntent().getExtras();
                message_id = extras.getString("message_id");
                message_title = extras.getString("message_title");

                if (!message_id.equals("")) {
                    showAnswer();
                } else {
                    Intent intent = new Intent(this, messages.class);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            Log.i("ERROR", String.valueOf(e.getMessage()));
        }
    }

    @SuppressLint("SetTextI18n")
    private void showAnswer() {
        TextView message_title_label = findViewById(R.id.message_title);
        // The field itself is rewritten, for example a title "Запись" becomes "Ответ на 'Запись'".
        message_title = "Ответ на '" + message_title + "'";
        message_title_label.setText(message_title);
    }

    /*
     * Нажатие на кнопку меню тулбара
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuOrders) {
            Intent intent = new Intent(AnswerMessage.this, orders.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menuNotifications) {
            Intent intent = new Intent(AnswerMessage.this, messages.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menuLogout) {
            mainHelper mainHelper = new mainHelper(this);
            mainHelper.logOut(UserParams, this);
        } else if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(AnswerMessage.this, message.class);
            intent.putExtra("message_id", message_id);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Создание экземпляра меню тулбара
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mainHelper mainHelper = new mainHelper(this);
        // The menu items are chosen by the helper from the stored preferences.
        mainHelper.createMenu(menu, UserParams);

        return true;
    }

    /**
     * Takes a View so it can serve as a click handler. The text is read once on the UI thread
     * before the worker starts.
     */
    public void SendMessage(View view) {
        EditText message_text_input = findViewById(R.id.MessageSendText);
        String message_text = message_text_input.getText().toString();

        // Any character counts, so input made only of spaces is accepted and sent.
        if (message_text_input.length() < 1) {
            Toast.makeText(this, "Необходимо ввести текст сообщения", Toast.LENGTH_LONG).show();
        } else {
            // The request runs on a worker thread; its outcome is shown on the UI thread.
            new Thread(() -> {
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("task", "mobile.sendMessage");
                    // parent_id ties the reply to the message it answers.
                    params.put("parent_id", message_id);
                    params.put("text", message_text);

                    mainHelper mainHelper = new mainHelper(this);
                    JSONObject answer = mainHelper.sendRequestToServer(UserParams, params, this);
                    // An empty "id" shows the failure toast; a missing "id" or a null reply throws
                    // into the catch and shows the same toast.
                    if (!answer.get("id").toString().equals("")) {
                        // Clearing the input, the toast and the navigation touch views, so they
                        // are posted to the UI thread.
                        runOnUiThread(() -> {
                            message_text_input.setText("");
                            Toast.makeText(this, "Сообщение успешно отправлено!", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(this, message.class);
                            intent.putExtra("message_id", message_id);
                            startActivity(intent);
                        });
                    } else {
                        runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, не удалось отправить сообщение", Toast.LENGTH_LONG).show());
                    }
                    Log.i("MESSAGE", answer.toString());
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, не удалось отправить сообщение", Toast.LENGTH_LONG).show());
                    System.out.println(e.getMessage());
                }
            }).start();
        }
    }
}
