/*
 * Lets a logged-in user write a reply to one message and send it to the server. onCreate reads
 * "message_id" and "message_title" from the starting intent and shows the title as a quoted label.
 * When no "id" is stored, it sends the user to MainActivity instead. SendMessage posts the typed
 * text, with the message id as "parent_id", through mainHelper on a worker thread; on success it
 * opens the message screen for that id. The options menu leads to orders, the messages list,
 * logout, or back to the message.
 */
package com.example.webrecord;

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

import com.obderel.webrecord.R;

import java.util.HashMap;

import org.json.JSONObject;

public class AnswerMessage extends AppCompatActivity {
    private Toolbar toolbar;
    private String message_id;
    private String message_title;
    private SharedPreferences UserParams;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permits all thread operations; SendMessage sends from a worker thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            // Loaded before the branch, so the field is set in both paths; the logout menu item
            // and SendMessage read it later.
            UserParams = getSharedPreferences("UserParams", Context.MODE_PRIVATE);
            // When no user is stored, the screen only hands off to MainActivity and finishes.
            if (!UserParams.contains("id")){
                super.onCreate(savedInstanceState);
                Intent intent = new Intent(AnswerMessage.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_answer_message);
                toolbar = findViewById(R.id.toolbar);
                toolbar.setTitle("Ответ на сообщение");
                setSupportActionBar(toolbar);
                // When the intent has no extras or no "message_id", the dereference below throws
                // into the catch. The catch only logs, so the layout stays up without the title
                // label.
                Bundle parameters = getIntent().getExtras();
                message_id = parameters.getString("message_id");
                message_title = parameters.getString("message_title");
                if (!message_id.equals("")) {
                    showAnswer();
                } else {
                    Intent intent = new Intent(AnswerMessage.this, messages.class);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            Log.i("ERROR", String.valueOf(e.getMessage()));
        }

    }
    public void SendMessage(View v) {
        EditText text = findViewById(R.id.MessageSendText);
        String message = text.getText().toString();
        // text.length() counts the characters in the field, so any single character, even a space,
        // passes this check.
        if (text.length() < 1) {
            Toast toast = Toast.makeText(this, "Необходимо ввести текст сообщения", Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // The request runs on a worker thread; its outcome is shown on the UI thread.
        new Thread(() -> {
            try {
                // The field is cleared only once the send succeeds, so a failed send keeps the text.
                HashMap<String, String> POSTparams = new HashMap<String, String>();
                POSTparams.put("task", "mobile.sendMessage");
                POSTparams.put("parent_id", message_id);
                POSTparams.put("text", message);
                // Uses the preferences loaded in onCreate. A reply without an "id" key throws from
                // json.get and lands in the catch, which shows the same failure toast as an empty
                // id.
                JSONObject json = new mainHelper(this).sendRequestToServer(UserParams, POSTparams,this);
                if (!json.get("id").toString().equals("")) {
                    runOnUiThread(() -> {
                        text.setText("");
                        Toast toast = Toast.makeText(this, "Сообщение успешно отправлено!", Toast.LENGTH_LONG);
                        toast.show();
                        // After a successful send, the parent message opens again under the id
                        // that was replied to.
                        Intent intent = new Intent(this, message.class);
                        intent.putExtra("message_id", message_id);
                        startActivity(intent);
                    });
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, не удалось отправить сообщение", Toast.LENGTH_LONG).show());
                }
                Log.i("MESSAGE", json.toString());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, не удалось отправить сообщение", Toast.LENGTH_LONG).show());
                System.out.println(e.getMessage());
            }
        }).start();
    }

    /**
     * Overwrites message_title with the displayed text. For example, a title Order becomes the
     * fixed prefix followed by 'Order' in single quotes.
     */
    private void showAnswer() {
        TextView lblMessage = findViewById(R.id.message_title);
        message_title = "Ответ на '" + message_title+"'";
        lblMessage.setText(message_title);
    }

    @Override

    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_activity_main, menu);

        return true;

    }



    /**
     * Each known item starts a screen or logs out, and the method returns super's result whichever
     * item was picked.
     */
    @Override

    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menuOrders)

        {

            Intent intent = new Intent(this, orders.class);

            startActivity(intent);

        }  else if (item.getItemId() == R.id.menuNotifications) {

            Intent intent = new Intent(this, messages.class);

            startActivity(intent);

        } else if (item.getItemId() == R.id.menuLogout) {

            new mainHelper(this).logOut(UserParams, this);

        } else if (item.getItemId() == android.R.id.home) {
            // Home goes back to the message being answered, passing its id again because that
            // screen is started fresh.
            Intent intent = new Intent(this, message.class);
            intent.putExtra("message_id", message_id);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);

    }
}
