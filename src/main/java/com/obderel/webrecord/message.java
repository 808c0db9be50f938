/*
 * Shows one message whose id arrives in the "message_id" extra. onCreate checks for a signed-in
 * user and calls showMessage. showMessage fetches the message through
 * mainHelper.sendRequestToServer on a worker thread, then fills the views on the UI thread. The
 * reply is kept in Message, and the order_id and owner values taken from it are later read by the
 * order button, the answer button and the Up action. showFiles turns the reply's "files" array
 * into download rows; tapping a row opens a link in another app.
 */
package com.obderel.webrecord;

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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class message extends AppCompatActivity {

    /**
     * Keys of each row map in Files_buttons. Only BUTTON_TXT is bound to a view; the click handler
     * reads the other two back.
     */
    private static final String KEY_TXT = "key";
    private static final String RECORD_ID_TXT = "record_id";
    private static final String BUTTON_TXT = "button_txt";

    /**
     * Null until the worker thread's reply arrives, and an empty object when the request failed.
     */
    private JSONObject Message;
    private Toolbar toolbar;
    private SharedPreferences UserParams;
    public ProgressBar progressBar;
    private ArrayList<HashMap< String, String >> Files_buttons;
    /**
     * 0 until a message loads; 1 marks an outgoing message. The Up action opens the "outcoming"
     * tab for any value other than 0.
     */
    private Integer owner = 0;
    /**
     * Stays 0 unless the loaded message links to an order. Both the button and its handler require
     * a value above 0.
     */
    public Integer order_id = 0;
    String download_link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The policy is built before super.onCreate and applied after it. permitAll switches off
        // every StrictMode check for the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        super.onCreate(savedInstanceState);
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_message);
        //Доступ к параметрам приложения

        this.UserParams = getSharedPreferences("UserParams", MODE_PRIVATE);
        // Without a stored user id, the screen hands over to MainActivity and finishes. The
        // toolbar and progress bar are never looked up in that case.
        if(!this.UserParams.contains("id")){
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
            finish();
        }else{
            //getExtras возвращает Bundle с ключами, а не объект JSON
            String message_id = this.getIntent().getExtras().getString("message_id");

            //Инициализация toolbar
            this.toolbar = findViewById(R.id.toolbar);

            //Вывод загрузки
            this.progressBar = this.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);

            // A missing "message_id" extra gives null, and this call throws. An empty id leaves
            // the spinner showing and loads nothing.
            if(!message_id.equals("")){
                //Получение сообщения и вывод данных пользователю
                this.showMessage(message_id);
            }
        }
    }

    /**
     * Does nothing until a loaded message has an order_id above 0. The id is passed as a string
     * extra.
     */
    public void ShowOrderFromMessageAction(View view){
        if(this.order_id>0){
            //Вызов активити заказа
            Intent order = new Intent(this, order.class); //ПЕРЕХОД В ЗАКАз

            //БЕЗ ОРДЕР_АЙДИ ПЕРЕХОДИТЬ БЕССМЫСЛЕННО, ТО НЕТ СМЫСЛА ВЫЗЫВАТЬ ACTIVITY

            order.putExtra("order_id", order_id.toString()); //Передаем id заказа для запроса его данных у сервера
            this.startActivity(order);
        }
    }
    @Override
    public boolean  onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == android.R.id.home ){
            Intent messages = new Intent(this, messages.class);
            // Example: owner 0 opens the "incoming" tab and owner 1 opens "outcoming".
            String param_type = (this.owner == 0) ? "incoming" : "outcoming"; //На какой вкладке нужно открыть список сообщений
            messages.putExtra("message_param_type", param_type); //Передаем incoming/outcoming для вывода списка сообщений
            startActivity(messages);
        } else {
            (new mainHelper(this)).setMenu(item, this, this.UserParams);
        }
        // Super's result is returned even after a handled item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        (new mainHelper(this)).createMenu(menu, this.UserParams);
        return true;
    }


    /**
     * Only the task and the message id are set here; sendRequestToServer adds the user's
     * credentials.
     */
    public void showMessage(String message_id){
        HashMap<String, String> params = new HashMap<>();
        params.put("task", "mobile.getMessage");
        params.put("message_id", message_id);

        // The request runs on a worker thread; its reply is shown on the UI thread.
        new Thread(() -> {
            // This call blocks the worker thread and may itself call ResetUser. Message is
            // assigned before the UI runnable is posted, so the runnable sees the reply.
            this.Message = (new mainHelper(this)).sendRequestToServer(this.UserParams, params, this);
            runOnUiThread(() -> {
                try {
                    // An empty object covers every failure path of sendRequestToServer as well as
                    // an empty "data".
                    if (this.Message.length() == 0) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(this, "Сообщение не найдено в базе данных", Toast.LENGTH_LONG).show();
                    } else {
                        // A missing or non-numeric "order_id" throws, and the catch below shows
                        // the "server not responding" toast.
                        this.order_id = Integer.valueOf(this.Message.get("order_id").toString());
                        //Активируем кнопку перехода к заказу, если сообщение привязано к заказу
                        if (this.order_id > 0) {
                            Button ShowOrderFromMessage = this.findViewById(R.id.ShowOrderFromMessage);
                            ShowOrderFromMessage.setVisibility(View.VISIBLE);
                        }

                        this.owner = Integer.valueOf(this.Message.get("owner").toString());
                        if (this.owner == 1) { //На исходящее сообщение ответить нельзя
                            Button AnswerButton = this.findViewById(R.id.AnswerButton);
                            AnswerButton.setVisibility(View.GONE);
                            this.toolbar.setTitle("Исходящее сообщение");
                        } else {
                            this.toolbar.setTitle("Входящее сообщение");
                        }
                        // The toolbar becomes the action bar only here, after a non-empty reply;
                        // on failure it is never attached.
                        this.setSupportActionBar(this.toolbar);

                        String title = this.Message.get("title").toString();
                        TextView message_title = this.findViewById(R.id.message_title);
                        message_title.setText(title);

                        String text = this.Message.get("text").toString();

                        TextView message_text = this.findViewById(R.id.message_text);
                        message_text.setText( HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT));

                        // An empty string means no attachments; any other value must be JSON array
                        // text. showFiles catches its own errors, so the spinner is still hidden
                        // below.
                        String files = this.Message.get("files").toString();
                        if (!files.equals("")) {
                            this.showFiles(files);
                        }

                        //Убираем загрузку
                        progressBar.setVisibility(View.GONE);

                            Log.i("MESSAGE", this.Message.toString());
                    }
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Что-то пошло не так, сервер не отвечает", Toast.LENGTH_LONG).show();
                    System.out.println(e.getMessage());
                }
            });
        }).start();
    }







    //Открытие окна ответа на сообщение//
    public void AnswerMessage(View view){
        // Before the reply arrives, Message is null; after a failed request, it is empty. Either
        // way the lookup throws and the toast below is shown.
        try {
            //Вызов активити ответа клиента
            Intent AnswerMessage = new Intent(this, AnswerMessage.class);

            AnswerMessage.putExtra("message_title", this.Message.get("title").toString()); //Передаем заголовок сообщения для ответа на него
            AnswerMessage.putExtra("message_id", this.Message.get("id").toString()); //Передаем id сообщения для ответа на него
            this.startActivity(AnswerMessage);
        }catch(Exception e){
            Toast.makeText(this, "Не удалось отобразить окно ответа", Toast.LENGTH_LONG).show();
            System.out.println(e.getMessage());
        }
    }
    public void dwnFile(View view){
    }

    private void showFiles(String files_txt){
        //Вывод файлов, привязанных к сообщению//
        try {
            // Read once and captured by the click listener, which builds every download link from
            // it.
            String Website = (new mainHelper(this)).getMainparams().get("Website").toString();

            //Структура JSONArray файлов
            JSONArray Files = new JSONArray(files_txt);

            //Структура с кнопками
            this.Files_buttons = new ArrayList<HashMap<String, String>>();

            ListView lv = this.findViewById(R.id.message_files);
            // Each file object needs "key", "record_id" and "filename"; a missing key throws, and
            // the outer catch shows the toast.
            for (int i = 0; i < Files.length(); i++) {
                JSONObject File = Files.getJSONObject(i); //Каждый отдельный файл

                HashMap<String, String> button = new HashMap<String, String>();
                button.put(KEY_TXT, File.get("key").toString());
                button.put(RECORD_ID_TXT, File.get("record_id").toString());

                button.put(BUTTON_TXT, "Скачать " + File.get("filename").toString()); //Скачать filename
                this.Files_buttons.add(button);
            }

            try {

                // The adapter is built from Files_buttons, so the row position passed to the click
                // handler indexes the same list.
                SimpleAdapter filesAdapter = new SimpleAdapter(this, this.Files_buttons, R.layout.message_files,
                        new String[]{BUTTON_TXT},
                        new int[]{R.id.DownloadButton});

                lv.setAdapter(filesAdapter); //Вывод кнопок на экран
                lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                        //Получаем необходимый файл
                        HashMap<String, String> File = Files_buttons.get(i);

                        //Ссылка на скачку файла//
                        String download_link = Website;
                          // Website is joined with no separator, so it needs a trailing "/".
                          // record_id and key are inserted without encoding.
                          download_link += "index.php?option=com_ttfsp&task=client_message.downloadfile&record_id=" + File.get("record_id").toString() +"&file_id=" + File.get("key").toString();
                        // Uri.encode percent-encodes the values so characters such as "&" or
                        // spaces cannot split the query.
                        download_link += "&username=" + Uri.encode(UserParams.getString("username",""));
                        download_link += "&password=" + Uri.encode(UserParams.getString("password",""));
                        //Открытие ссылки во внешнем приложении
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(download_link));
                        // This runs later, on click, so the surrounding try does not cover it.
                        startActivity(browserIntent);
                    }
                });
            } catch(Exception e){
                Toast.makeText(this, "Не получилось создать адаптер", Toast.LENGTH_LONG).show();
                System.out.println(e.getMessage());
            }
        }catch(Exception e){
            Toast.makeText(this, "Не получилось создать адаптер", Toast.LENGTH_LONG).show();
            System.out.println(e.getMessage());
        }
    }
}
