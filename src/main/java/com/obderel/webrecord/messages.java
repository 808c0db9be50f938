/*
 * Shows the signed-in user's incoming or outgoing messages as a list and opens one when a row is
 * tapped. onCreate sends users whose "UserParams" preferences lack an "id" to MainActivity.
 * Otherwise it reads the optional "message_param_type" extra into messages_type, sets the toolbar
 * title and toggle button text, and starts showMessages on a worker thread. showMessages requests
 * the "mobile.getMessages" task through mainHelper and hands the JSON reply to showMessagesData on
 * the UI thread, which fills MesagesArr and binds it to the ListView. Tapping a row starts message
 * with that row's id, and the toggle button opens this activity again with the other type.
 */
package com.obderel.webrecord;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class messages extends AppCompatActivity {

    private SharedPreferences UserParams;
    /**
     * Rows for the adapter, one map per message keyed by the constants below. The click listener
     * looks rows up by position, so this list must stay the same object and order the adapter was
     * given.
     */
    private ArrayList<HashMap<String, String>> MesagesArr;
    private static final String MESSAGE_DATE = "date";
    private static final String MESSAGE_TITLE = "title";
    private static final String MESSAGE_SENDER = "sender";
    private static final String ID_TXT = "id";
    public ProgressBar progressBar;

    private Toolbar toolbar;
    /**
     * Stays "incoming" unless a non-empty extra replaces it; any value other than "incoming" is
     * treated as the outgoing case, both for the title and by ShowOutComing's toggle.
     */
    private String messages_type = "incoming";
    private Button ShowOutComing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Allows every operation on the main thread, disk and network included, under this thread
        // policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        UserParams = getSharedPreferences("UserParams", Context.MODE_PRIVATE);

        // A stored "id" marks a signed-in user. super.onCreate is called first in both branches,
        // before the layout is set or another activity is started.
        if(UserParams.contains("id"))
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_messages);

            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);


            // getExtras() returns null when the activity was started without extras; the resulting
            // exception is only logged, and messages_type keeps "incoming".
            try {

                Bundle extras =    getIntent().getExtras();
                String  messages_param_type = extras.getString("message_param_type","");
                if(!messages_param_type.equals("")) {
                    messages_type =  messages_param_type;
                }

            } catch (Exception e) {
                Log.i("ERROR", String.valueOf(e.getMessage()));
            }

            toolbar = findViewById(R.id.toolbar);
            ShowOutComing = findViewById(R.id.ShowOutComing);

            if(messages_type.equals("incoming")) {
                toolbar.setTitle("Входящие сообщения");
                ShowOutComing.setText("Показать исходящие");
            } else {
                toolbar.setTitle("Исходящие сообщения");
                ShowOutComing.setText("Показать входящие");
            }

            setSupportActionBar(toolbar);
            // The request runs on a worker thread; showMessages shows its result on the UI thread.
            new Thread(this::showMessages).start();

        } else  {
            super.onCreate(savedInstanceState);
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Click handler bound from the layout. From "incoming" it sends "outcoming", from anything
     * else "incoming". The current activity is not finished, so Back returns to the previous list.
     */
    public void ShowOutComing (View v) {

        Intent intent = new Intent(this, messages.class);

        String messages_param_type = "";

        if(messages_type.equals("incoming")){
            messages_param_type = "outcoming";
        } else {
            messages_param_type = "incoming";
        }

        intent.putExtra("message_param_type", messages_param_type);
        startActivity(intent);
    }

    /**
     * Runs on the worker thread started in onCreate, and sendRequestToServer blocks until the
     * reply arrives. Any exception on the way ends in a toast posted to the UI thread.
     */
    public void showMessages(){

        try {

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("task","mobile.getMessages");
            params.put("messages_type",messages_type);


            mainHelper MainHelper = new mainHelper(this);
            JSONObject messages = MainHelper.sendRequestToServer(UserParams, params, this);

            runOnUiThread(() -> showMessagesData(messages));

            Log.i("MESSAGES", messages.toString());

        } catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, не удалось отправить сообщение",
                    Toast.LENGTH_LONG).show());
            System.out.println(e.getMessage());
        }

    }

    /**
     * Must run on the UI thread because it touches views. An empty "messages" array hides the
     * progress bar, shows the empty-list text and stops. A missing array, or a missing field in
     * any element, drops the whole list and shows a toast.
     */
    public void showMessagesData(JSONObject messages)
    {
        final Intent intent;
        final ListView listView;

        try {

            intent = new Intent(this,message.class);

            JSONArray messagesJSONArr = messages.getJSONArray("messages");
            TextView nomessages_txt = findViewById(R.id.nomessages_txt);

            if(messagesJSONArr.length()==0) {

                progressBar.setVisibility(View.GONE);
                nomessages_txt.setVisibility(View.VISIBLE);
                return;

            } else {
                nomessages_txt.setVisibility(View.GONE);
            }

            MesagesArr = new ArrayList<HashMap<String, String>>();

            listView = findViewById(R.id.messages_listview);
            String sender_txt = "";


            for (int i = 0; i < messagesJSONArr.length(); i++) {

                JSONObject currentMessage = messagesJSONArr.getJSONObject(i);

                HashMap<String, String> MessageMap = new HashMap<String, String>();
                MessageMap.put(MESSAGE_DATE,currentMessage.get("date").toString());
                MessageMap.put(MESSAGE_TITLE, currentMessage.get("title").toString());

                // Stored with its label already prepended, so the adapter shows it unchanged.
                sender_txt = "Отправитель: " +currentMessage.get("sender").toString();

                MessageMap.put(MESSAGE_SENDER, sender_txt);
                // Not in the adapter's from array; only the click listener reads it.
                MessageMap.put(ID_TXT, currentMessage.get("id").toString());



                MesagesArr.add(MessageMap);
            }

        } catch (Exception e1) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Не получилось создать список сообщений",
                    Toast.LENGTH_LONG).show();
            System.out.println(e1.getMessage());
            return;
        }

        try {

            // from and to pair by index: date goes to MessageListDate, title to MessageListTitle
            // and sender to MessageListSender.
            String[] from = {MESSAGE_DATE,MESSAGE_TITLE,MESSAGE_SENDER};

            int[] to = {R.id.MessageListDate,R.id.MessageListTitle,R.id.MessageListSender};

            SimpleAdapter adapter = new SimpleAdapter(this, MesagesArr, R.layout.messages_listview, from, to);
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            progressBar.setVisibility(View.GONE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView parent, View v, int position, long id) {

                    // position indexes MesagesArr directly, which matches the row tapped because
                    // the adapter was built from that same list.
                    String MessageId = MesagesArr.get(position).get("id")
                            .toString();

                    // The same Intent is reused for every tap; putExtra replaces the previous
                    // message_id each time.
                    intent.putExtra("message_id", MessageId);
                    startActivity(intent);

                }
            });

        } catch (Exception e1) {

            Toast.makeText(this, "Не получилось создать адаптер сообщения",
                    Toast.LENGTH_LONG).show();
            System.out.println(e1.getMessage());
            return;
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        mainHelper MainHelper = new mainHelper(this);
        // Menu actions are handled by mainHelper using the stored preferences; the super call
        // still supplies the return value.
        MainHelper.setMenu(item, this, UserParams);

        return super.onOptionsItemSelected(item);

    }

    public boolean onCreateOptionsMenu(Menu menu) {

        mainHelper MainHelper = new mainHelper(this);
        MainHelper.createMenu(menu,UserParams);

        return true;
    }

}
