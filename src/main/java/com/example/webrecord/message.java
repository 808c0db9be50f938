/*
 * Shows one message whose id comes from the launching intent's "message_id" extra. onCreate sends
 * a user with no stored "id" back to MainActivity; otherwise showMessage asks mainHelper for the
 * message on a worker thread and fills the toolbar, title, HTML text and buttons on the UI thread.
 * The reply's order_id and owner stay in fields that later drive the order button and the up
 * navigation. Its file list becomes a ListView whose rows open a download URL built from the
 * stored Website and credentials.
 */
package com.example.webrecord;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import androidx.core.text.HtmlCompat;

import com.obderel.webrecord.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class message extends AppCompatActivity {
    private SharedPreferences UserParams;
    public ProgressBar progressBar;
    private Toolbar toolbar;
    /**
     * The reply's "data" object; it stays null until the worker thread returns, so AnswerMessage
     * before then falls into its catch and shows the failure toast.
     */
    private JSONObject Message;
    private ArrayList<HashMap<String, String>> Files_buttons;
    /**
     * 0 means no linked order; the button that opens an order only appears once the reply sets a
     * positive value.
     */
    public Integer order_id=0;
    /**
     * 1 marks an outgoing message; any non-zero value makes the up arrow open the outgoing list.
     */
    private Integer owner=0;
    /**
     * Keys of each row map in Files_buttons; only BUTTON_TXT is bound to a view, the other two
     * feed the download URL.
     */
    private static final String KEY_TXT = "key";
    private static final String RECORD_ID_TXT = "record_id";
    private static final String BUTTON_TXT = "button_txt";
    String download_link;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lets disk and network work run on the main thread without StrictMode penalties; it is
        // set before super.onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        UserParams = getSharedPreferences("UserParams", Context.MODE_PRIVATE);
        // Without a stored user id the rest of onCreate is skipped and this activity closes after
        // starting MainActivity.
        if(UserParams.contains("id")==false){
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            // The intent must carry extras with "message_id"; an empty id leaves the progress bar
            // spinning and sends no request.
            String id = getIntent().getExtras().getString("message_id");
            toolbar = findViewById(R.id.toolbar);
            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            if(!id.equals("")) {
                this.showMessage(id);
            }
        }
    }
    public void ShowOrderFromMessageAction(View v){
        // Does nothing until a reply has set a positive order_id, which is passed on as a string
        // extra.
        if(order_id>0){
            Intent intent = new Intent(this,order.class);
            intent.putExtra("order_id",order_id.toString());
            startActivity(intent);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuOrders) {
            Intent intent = new Intent(this,orders.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menuNotifications) {
            Intent intent = new Intent(this,messages.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menuLogout){
            mainHelper mHelper= new mainHelper(this);
            mHelper.logOut(UserParams,this);
        }
        // Every matching branch also falls through to super; here owner 0 gives "incoming" and any
        // other value "outcoming".
        if (item.getItemId() == android.R.id.home ){
            Intent intent = new Intent(this,messages.class);
            String message_param_type = "incoming";
            if(owner!=0)
                message_param_type = "outcoming";
            intent.putExtra("message_param_type",message_param_type);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }
    /**
     * Sends task "mobile.getMessage"; sendRequestToServer returns an empty object on a failed or
     * "error" reply, which leads to the not-found toast.
     */
    public void showMessage(String MessageId){
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("task", "mobile.getMessage");
        requestData.put("message_id", MessageId);
        mainHelper mainHelper = new mainHelper(this);
        // The request runs on a worker thread; its reply is shown on the UI thread.
        new Thread(() -> {
            Message = mainHelper.sendRequestToServer(UserParams, requestData, this);
            runOnUiThread(() -> {
                try{
                    if(Message.length()==0) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(this, "Сообщение не найдено в базе данных", Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Parsed from the value's string form, so both 5 and "5" work; a
                        // non-numeric value throws into the catch, which hides the bar and shows
                        // the no-response toast.
                        order_id = new Integer(Message.get("order_id").toString());
                        if (order_id > 0) {
                            Button ShowOrderFromMessage = findViewById(R.id.ShowOrderFromMessage);
                            ShowOrderFromMessage.setVisibility(View.VISIBLE);
                        }
                        owner = new Integer(Message.get("owner").toString());
                        if (owner == 1) {
                            Button AnswerButton = findViewById(R.id.AnswerButton);
                            AnswerButton.setVisibility(View.GONE);
                            toolbar.setTitle("Исходящее сообщение");
                        } else
                            toolbar.setTitle("Входящее сообщение");
                        // Called after the title is chosen, so the action bar shows the incoming
                        // or outgoing title.
                        setSupportActionBar(toolbar);

                        String title = Message.get("title").toString();
                        TextView message_title = findViewById(R.id.message_title);
                        message_title.setText(title);

                        String text = Message.get("text").toString();
                        TextView message_text = findViewById(R.id.message_text);
                        // The text is rendered as HTML in compact mode rather than shown raw.
                        message_text.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT));

                        String files = Message.get("files").toString();
                        // An empty "files" string skips the list; any other value must parse as a
                        // JSON array.
                        if (!files.equals(""))
                            this.showFiles(files);
                        progressBar.setVisibility(View.GONE);
                        Log.i("MESSAGE", Message.toString());
                    }
                }catch (Exception e){
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Что-то пошло не так, сервер не отвечает", Toast.LENGTH_LONG).show();
                    System.out.println(e.getMessage());
                }
            });
        }).start();
    }

    public void AnswerMessage(View v){
        try{
            Intent intent = new Intent(this,AnswerMessage.class);
            intent.putExtra("message_title",Message.get("title").toString());
            intent.putExtra("message_id",Message.get("id").toString());
            startActivity(intent);
        }catch (Exception e){
            Toast.makeText(this, "Не удалось отобразить окно ответа", Toast.LENGTH_LONG).show();
            System.out.println(e.getMessage());
        }
    }

    /**
     * Each array entry needs "key", "record_id" and "filename"; one missing key aborts the whole
     * list through the outer catch and its toast. Website is read once and captured by the click
     * listener.
     */
    private void showFiles(String files){
        try {
            mainHelper mainHelper = new mainHelper(this);
            String Website = (String) mainHelper.getMainparams().get("Website");

            JSONArray filesJsonA = new JSONArray(files);

            Files_buttons = new ArrayList<HashMap<String, String>>();
            ListView FilesListView = findViewById(R.id.message_files);
            for (int i = 0; i < filesJsonA.length(); i++) {
                JSONObject file = filesJsonA.getJSONObject(i);
                HashMap<String, String> id_key = new HashMap<String, String>();
                id_key.put(KEY_TXT, file.get("key").toString());
                id_key.put(RECORD_ID_TXT, file.get("record_id").toString());
                id_key.put(BUTTON_TXT, "Скачать " + file.get("filename").toString());
                Files_buttons.add(id_key);
            }
            try{
            FilesListView.setAdapter(new SimpleAdapter(this, Files_buttons,
                    R.layout.message_files,
                    new String[] { BUTTON_TXT }, new int[] { R.id.DownloadButton }));

                FilesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                FilesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View v, int position, long id) {
                        HashMap<String, String> fileParams = Files_buttons.get(position);
                        // Plain concatenation, so Website must end with "/": with Website "site/",
                        // record_id 7 and key 3 the link is
                        // "site/index.php?option=com_ttfsp&task=client_message.downloadfile&record_id=7&file_id=3".
                        // Only username and password are passed through Uri.encode.
                        String downloadlink = Website + "index.php?option=com_ttfsp&task=client_message.downloadfile&record_id=" + fileParams.get(RECORD_ID_TXT).toString() + "&file_id=" + fileParams.get(KEY_TXT).toString();
                        downloadlink = downloadlink + "&username=" + Uri.encode(UserParams.getString("username", ""));
                        downloadlink = downloadlink + "&password=" + Uri.encode(UserParams.getString("password", ""));
                        // ACTION_VIEW passes the link to whichever installed app handles it, and
                        // that app performs the download.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadlink));
                        startActivity(intent);
                    }
                });
            }catch (Exception e){
                Toast.makeText(this, "Не получилось создать адаптер", Toast.LENGTH_LONG).show();
                System.out.println(e.getMessage());
            }
        }catch (Exception e2){
            Toast.makeText(this, "Не получилось создать адаптер", Toast.LENGTH_LONG).show();
            System.out.println(e2.getMessage());
        }
        }


    public void dwnFile(View v){
    }
}
