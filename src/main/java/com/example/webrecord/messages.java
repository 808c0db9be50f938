/*
 * Shows the signed-in user's incoming or outgoing messages as a list and opens one message when
 * its row is tapped. onCreate sends users with no stored "id" to MainActivity. Otherwise it reads
 * the direction from the "message_param_type" extra, titles the screen and starts showMessages on
 * a worker thread. showMessages asks the server for that direction and hands the reply to
 * showMessagesData on the UI thread, which fills MesagesArr and binds it to the list. The toggle
 * button reopens this screen for the opposite direction, and the menu leads to the orders list,
 * this screen or logout.
 */
package com.example.webrecord;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obderel.webrecord.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class messages extends AppCompatActivity {

    /**
     * Rows built by showMessagesData, one map per message keyed by the constants below. The click
     * listener reads the tapped row's "id" from this same list by position.
     */
    private ArrayList<HashMap<String, String>> MesagesArr;

    /**
     * The "UserParams" preferences file. Its "id" entry decides whether the screen opens at all,
     * and the whole object is passed to mainHelper with every request and with logout.
     */
    private SharedPreferences UserParams;

    /**
     * Direction of messages to request. It stays "incoming" unless the launching intent supplies
     * another non-empty value; ShowOutComing sends "outcoming" for the other direction.
     */
    private String messages_type = "incoming";

    /**
     * Keys of each row map. The first three name the columns bound to the row layout, and ID_TXT
     * is kept only for opening the tapped message.
     */
    private final static String MESSAGE_DATE   = "date";
    private final static String MESSAGE_TITLE    = "title";
    private final static String MESSAGE_SENDER    = "sender";
    private final static String ID_TXT    = "id";

    private Toolbar toolbar;
    private Button ShowOutComing;

    /**
     * Made visible in onCreate and hidden by showMessagesData once it shows the list, the empty
     * note or the first error toast.
     */
    public ProgressBar progressBar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String data  = null;

        // Lifts all thread restrictions; showMessages runs on a worker thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        UserParams = getSharedPreferences("UserParams", MODE_PRIVATE);

        // With no "id" stored the user is treated as signed out, and the else branch sends them to
        // MainActivity.
        if (UserParams.contains("id")) {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_messages);


            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);

            try {
                // With no extras, getExtras() returns null, so this call throws; the catch logs it
                // and the screen stays on "incoming". An empty value also keeps the default.
                data = getIntent().getExtras().getString("message_param_type", "");
                if (!data.equals("")) {
                    messages_type = data;
                }
            }
            catch (Exception e){
                // Log.i rejects a null message, and some exceptions carry none, so it goes as text.
                Log.i("ERROR", String.valueOf(e.getMessage()));
            }

            toolbar = findViewById(R.id.toolbar);
            ShowOutComing =findViewById(R.id.ShowOutComing);

            // Any value other than "incoming" counts as outgoing for the title and the button
            // label.
            if (messages_type.equals("incoming")) {
                toolbar.setTitle("Входящие сообщения");
                ShowOutComing.setText("Показать исходящие");
            }
            else {
                toolbar.setTitle("Исходящие сообщения");
                ShowOutComing.setText("Показать входящие");
            }
            setSupportActionBar(toolbar);
            // Runs only after messages_type is settled, because that value is sent with the
            // request; the request runs on a worker thread.
            new Thread(this::showMessages).start();
        }
        else  {

            // super.onCreate must still run before finish, even though no layout is set on this
            // path.
            super.onCreate(savedInstanceState);
            Intent myIntent = new Intent(this, MainActivity.class);
            this.startActivity(myIntent);
            finish();
        }

    }


    /**
     * Starts a fresh instance of this screen for the opposite direction: from "incoming" it asks
     * for "outcoming", and from any other value it asks for "incoming". This instance is not
     * finished, so it stays on the back stack.
     */
    public  void ShowOutComing(View v) {

        String next_messages_type = "incoming";
        if (messages_type.equals("incoming")) {
            next_messages_type = "outcoming";
        }

        Intent myIntent = new Intent(this, messages.class);
        myIntent.putExtra("message_param_type", next_messages_type);
        this.startActivity(myIntent);
    }

    /**
     * Blocks the calling worker thread until the server answers; the result is shown on the UI
     * thread. Any failure, including a null response, only shows a toast.
     */
    public void showMessages() {


        try {
            HashMap<String, String> POSTParams = new HashMap<String, String>();
            POSTParams.put("task", "mobile.getMessages");
            // The server picks incoming or outgoing messages from this value.
            POSTParams.put("messages_type", messages_type);

            mainHelper mainHelper = new mainHelper(this);
            JSONObject jsonData = mainHelper.sendRequestToServer(UserParams, POSTParams, this);

            // Fill view
            runOnUiThread(() -> showMessagesData(jsonData));

            // This runs after the UI update is posted. A null reply therefore reaches
            // showMessagesData, where its own catch shows a toast, and then throws here as well,
            // which triggers the toast below.
            Log.i("MESSAGES", jsonData.toString());

        } catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, не удалось отправить сообщение", Toast.LENGTH_LONG).show());
            System.out.println(e.getMessage());
        }
    }



    /**
     * Builds the list rows from the "messages" array. Every element must carry date, title, sender
     * and id; one missing key aborts the whole list and hides the progress bar.
     */
    public void showMessagesData(JSONObject jsonObject) {

        Intent myIntent;
        JSONArray MessagesDataArray;
        ListView listView;
        SimpleAdapter adapter;

        TextView nomessages_txt ;

        try {

            // A single intent is reused for every row click. putExtra replaces "message_id" each
            // time, so each start carries the id of the row just tapped.
            myIntent = new Intent(this, message.class);

            MessagesDataArray = jsonObject.getJSONArray("messages");
            nomessages_txt = findViewById(R.id.nomessages_txt);

            // An empty array shows the "no messages" text and leaves the list without an adapter.
            if (MessagesDataArray.length() == 0) {
                progressBar.setVisibility(View.GONE);
                nomessages_txt.setVisibility(View.VISIBLE);
                return;
            }
            nomessages_txt.setVisibility(View.GONE);

            MesagesArr = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> hm;

            listView = findViewById(R.id.messages_listview);

            for (int i = 0; i < MessagesDataArray.length(); i++) {
                JSONObject MessageData = MessagesDataArray.getJSONObject(i);

                hm = new HashMap<String, String>();
                hm.put(MESSAGE_DATE, MessageData.get("date").toString());
                hm.put(MESSAGE_TITLE, MessageData.get("title").toString());
                // The sender column gets a fixed "Sender: " prefix. The other values are stored as
                // sent, with numbers turned into text.
                hm.put(MESSAGE_SENDER, "Отправитель: "+MessageData.get("sender").toString());
                hm.put(ID_TXT, MessageData.get("id").toString());

                MesagesArr.add(hm);
            }
        }
        catch (Exception e) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Не получилось создать список сообщений", Toast.LENGTH_LONG).show();
            System.out.println(e.getMessage());
            return;
        }

        try {
            // Only date, title and sender are bound to views; "id" stays in each map for the click
            // handler.
            adapter = new SimpleAdapter(messages.this, MesagesArr, R.layout.messages_listview,
                    new String[]{MESSAGE_DATE, MESSAGE_TITLE,  MESSAGE_SENDER},
                    new int[]{R.id.MessageListDate, R.id.MessageListTitle, R.id.MessageListSender});
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            progressBar.setVisibility(View.GONE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row index equals the list position because rows are added in array order.
                    String message_id = MesagesArr.get(position).get("id").toString();
                    myIntent.putExtra("message_id", message_id);
                    startActivity(myIntent);
                }
            });

        }
        catch (Exception e) {
            Toast.makeText(this, "Не получилось создать адаптер сообщения", Toast.LENGTH_LONG).show();
            System.out.println(e.getMessage());
            return;
        }
         
    }

    /**
     * Every branch still falls through to super, and its result is returned. The notifications
     * item opens this screen with no extra, so it shows incoming messages. Both Home and the
     * orders item open the orders list.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuOrders) {
            Intent myIntent = new Intent(this, orders.class);
            startActivity(myIntent);

        }
        else if (item.getItemId() == R.id.menuNotifications) {
            Intent myIntent = new Intent(this, messages.class);
            startActivity(myIntent);
        }
        else if (item.getItemId() == R.id.menuLogout) {

            mainHelper mainHelper = new mainHelper(this);
            mainHelper.logOut(UserParams, this);


        }

        else if (item.getItemId() == android.R.id.home) {
            Intent myIntent = new Intent(this, orders.class);
            startActivity(myIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Same menu as the main screen; onOptionsItemSelected handles its items.
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }
}
