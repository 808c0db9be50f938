/*
 * Lists the signed-in user's orders fetched from the server and opens an order's details when its
 * row is tapped. On create it checks the stored preferences for an "id" key; without it the user
 * is sent to the login activity. Otherwise a worker thread refreshes the stored name and email
 * through the helper, then posts a form request for orders and parses the JSON reply. A successful
 * reply is handed to showOrdersData on the UI thread to build the list. Every failure path goes
 * through showFailure, which hides the progress bar, and the message-polling alarm is started on
 * each signed-in create.
 */
package com.example.webrecord;

import android.annotation.SuppressLint;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obderel.webrecord.Alarm;
import com.obderel.webrecord.MainActivity;
import com.obderel.webrecord.R;
import com.obderel.webrecord.mainHelper;
import com.obderel.webrecord.messages;
import com.obderel.webrecord.order;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class orders extends AppCompatActivity {
    /**
     * Stored device preferences; this class reads "id", "username", "password" and "role" and
     * writes "name" and "email".
     */
    private SharedPreferences UserParams; //Параметры устройства
    /**
     * Each key is used twice: to store a row's value and as a SimpleAdapter "from" column. Each
     * one matches the JSON field it is copied from.
     */
    private static final String NUMBER_ORDER_TXT = "number_order";
    private static final String DATE_TXT = "date";
    private static final String TIME_TXT = "time";
    private static final String SPECIALIST_NAME_TXT = "specialist_name";
    private static final String ID_TXT = "id";

    public ProgressBar progressBar;
    private Toolbar toolbar;
    /**
     * Rows built by showOrdersData in JSON array order, so a list position is also an index here;
     * the click listener reads the order id from it.
     */
    private ArrayList<HashMap<String, String>> Orders; // Массив для заказов

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Relaxes the thread policy so disk or network calls made on the main thread are not
        // flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        UserParams = getSharedPreferences("UserParams", Context.MODE_PRIVATE);
        // Only the presence of the "id" key counts as signed in; its value is not checked.
        if(!UserParams.contains("id")) { // Если пользователь не авторизован, возвращаем его на страницу авторизации.
            // super.onCreate is called on both branches before any other activity call.
            super.onCreate(savedInstanceState);
            Intent intent = new Intent(orders.this, MainActivity.class);
            startActivity(intent);
            // Finishes this screen so it is not left under the login screen.
            finish();
        } else{ // Если пользователь авторизован
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_orders);

            toolbar = findViewById(R.id.toolbar);  // Устанавливаем заголовок
            toolbar.setTitle("Заказы");
            // Removes the navigation icon so no up arrow is shown.
            toolbar.setNavigationIcon(null);
            setSupportActionBar(toolbar);

            progressBar = findViewById(R.id.progressBar);
            // Stays visible until showOrdersData or showFailure hides it.
            progressBar.setVisibility(View.VISIBLE);

            // Both requests run in turn on a worker thread; their results are shown on the UI thread.
            new Thread(() -> {
                // The refresh fully ends, successfully or not, before the orders request starts;
                // it catches its own errors, so a failed refresh never blocks the list.
                updateUserdata(); // Обновляем данные пользователя
                showOrders(); // Получаем информацию о заказах с сервера
            }).start();


            //Устанавливаем таймер для новых сообщений
            Alarm alarm = new Alarm();
            // Schedules the first poll; Alarm then reschedules itself on each broadcast.
            alarm.setAlarm(this);
        }
    }

    /*
     * Нажатие на кнопку меню тулбара
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuOrders){
            // Starts a fresh instance of this same screen, which reloads the orders.
            Intent intent = new Intent(orders.this, orders.class);
            startActivity(intent);
        }
        else if (item.getItemId() == R.id.menuNotifications){
            Intent intent = new Intent(orders.this, messages.class);
            startActivity(intent);
        }
        else if (item.getItemId() == R.id.menuLogout){
            // Logout goes through the helper with the shared preferences.
            mainHelper mainHelper = new mainHelper(this);
            mainHelper.logOut(UserParams, this);
        }

        // Every branch falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /*
     * Создание экземпляра меню тулбара
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A fixed menu resource; AnswerMessage builds its menu through the helper instead.
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }

    /*
     * Обновление информации о пользователе
     */
    protected void updateUserdata(){
        // Runs on the worker thread. A null reply or a missing key throws before apply, so nothing
        // is saved and a toast is posted to the UI thread.
        try{
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("task", "mobile.updateUser");

            mainHelper mainHelper = new mainHelper(this);
            JSONObject user = mainHelper.sendRequestToServer(UserParams, params, this);

            SharedPreferences.Editor editor = UserParams.edit();
            editor.putString("name", user.get("name").toString());
            editor.putString("email", user.get("email").toString());
            // apply writes the preferences in the background.
            editor.apply();

            Log.i("UPDATEUSERDATA", user.toString());
        }catch (Exception e){
            runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, не удалось обновить данные пользователя", Toast.LENGTH_LONG).show());
            System.out.println(e.getMessage());
        }

    }

    /*
     * Подключение к серверу для получения информации о заказах.
     */
    protected void showOrders(){
        mainHelper mainHelper = new mainHelper(this);
        // Re-read here; any missing key below becomes an empty string in the form.
        UserParams = getSharedPreferences("UserParams", Context.MODE_PRIVATE);

        String id = UserParams.getString("id","").toString();
        String username = UserParams.getString("username","").toString();
        String password = UserParams.getString("password","").toString();
        String role = UserParams.getString("role","").toString();
        HttpURLConnection conn = null;
        try {
            // The endpoint comes from the helper's "Website" entry; a missing or malformed address
            // throws and ends in the catch block.
            HashMap<String, String> mainParams = mainHelper.getMainparams();
            String link = mainParams.get("Website");
            URL url = new URL(link);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST"); // Метод отправки данных
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); // Кодировка
            conn.setRequestProperty("Accept-Charset", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // Данные, которые отправляем на сервер
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("option", "com_ttfsp")
                    .appendQueryParameter("task", "mobile.getOrders")
                    .appendQueryParameter("role", role)
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("user_id", id)
                    .appendQueryParameter("password", password);
            // Percent-encoded form body, for example
            // "option=com_ttfsp&task=mobile.getOrders&role=…".
            String query = builder.build().getEncodedQuery();

            // writeBytes keeps only the low byte of each char. The query is percent-encoded ASCII,
            // so nothing is lost.
            try (DataOutputStream osr = new DataOutputStream(conn.getOutputStream())) {
                osr.writeBytes(query);
                osr.flush();
            }

            String response = "";
            String line ="";
            // A non-200 status leaves the response empty, which leads to the "server not
            // responding" branch.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    // Lines are joined without separators; JSON parsing does not depend on them.
                    while ((line = streamReader.readLine()) != null) {
                        response+=line;
                    }
                }
            }

            Log.i("ORDERS", response);

            if (response != "" && mainHelper.isJSONValid(response)) {
                JSONObject result = new JSONObject(response);
                // A "type" of "error" means failure, with the reason in "text". Any other type is
                // success, and a missing "type" throws into the catch.
                if(!result.get("type").toString().equals("error")) {
                    // View work must run on the UI thread, so the parsed result is posted there.
                    runOnUiThread(() -> showOrdersData(result));
                }
                else{
                    showFailure(result.get("text").toString());
                }
            }
            else{
                showFailure("Что-то пошло не так, сервер не отвечает");
            }

        }
        catch (Exception e){
            showFailure("Что-то пошло не так, операция прервана");
            System.out.println(e.getMessage());
        }
        finally {
            if (conn != null) {
                // Runs on every path, including failures.
                conn.disconnect();
            }
        }
    }

    /*
     * На UI-потоке: показ ошибки и остановка индикатора загрузки.
     */
    private void showFailure(String text){
        // Toasts and the progress bar must be touched on the UI thread, so this can be called from
        // the worker.
        runOnUiThread(() -> {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
        });
    }

    /*
     * Показ заказов на форме.
     */
    @SuppressLint("WrongViewCast")
    public void showOrdersData(JSONObject Orders_data){
        // Runs on the UI thread. An empty "orders" array shows the no-orders label instead of a
        // list.
        ListView orders_list;
        // One intent is shared by all clicks; putExtra overwrites "order_id" each time.
        Intent intent = new Intent(orders.this, order.class);
        try{
            JSONArray orders = Orders_data.getJSONArray("orders");
            TextView noorders_txt = findViewById(R.id.noorders_txt);
            if (orders.length() == 0){
                progressBar.setVisibility(View.GONE);
                noorders_txt.setVisibility(View.VISIBLE);
                return;
            }
            else {
                noorders_txt.setVisibility(View.GONE);
                // A new list on every call, so reloading never duplicates rows.
                Orders = new ArrayList<HashMap<String, String>>();
                orders_list = findViewById(R.id.orders_list);

                for (int i = 0; i < orders.length(); i++){
                    JSONObject Order = orders.getJSONObject(i);

                    HashMap<String, String> order = new HashMap<String, String>();
                    // get throws if any of these fields is missing, which drops the whole list
                    // into the catch below.
                    order.put(TIME_TXT, Order.get("time").toString()); // Время
                    order.put(DATE_TXT, Order.get("date").toString()); // Дата
                    order.put(NUMBER_ORDER_TXT, Order.get("number_order").toString()); // Номер заказа
                    order.put(SPECIALIST_NAME_TXT, Order.get("specialist_name").toString()); // Имя специалиста
                    order.put(ID_TXT, Order.get("id").toString()); // ID заказа

                    Orders.add(order);
                }
            }
        }
        catch (Exception e){
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Не получилось создать список заказов", Toast.LENGTH_LONG).show();
            System.out.println(e.getMessage());
            return;
        }

        try{
            // Keys and view ids pair by position: time→OrderTime, number_order→Number_order,
            // date→OrderDate, specialist_name→OrderSpecialistName. The id is kept in each row but
            // not displayed.
            ListAdapter adapter =  new SimpleAdapter(this, Orders, R.layout.orders_list, new String[] {TIME_TXT, NUMBER_ORDER_TXT, DATE_TXT, SPECIALIST_NAME_TXT}, new int[] {R.id.OrderTime, R.id.Number_order, R.id.OrderDate, R.id.OrderSpecialistName});
            orders_list.setAdapter(adapter);
            orders_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // Hidden only once the adapter is attached.
            progressBar.setVisibility((View.GONE));

            orders_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                      @Override
                      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                      {
                          // For example, tapping the third row reads Orders.get(2) and passes its
                          // "id" to the order screen.
                          String order_id = Orders.get(position).get(ID_TXT).toString();
                          intent.putExtra("order_id", order_id);
                          startActivity(intent);
                      }
            });
        }
        catch (Exception e) {
            // If showing the first toast throws, a second toast is tried.
            try {
                Toast.makeText(this, "Не получилось создать адаптер", Toast.LENGTH_LONG).show();
                System.out.println(e.getMessage());
            } catch (Exception h) {
                Toast.makeText(this, "Не получилось создать список заказов", Toast.LENGTH_LONG).show();
                System.out.println(h.getMessage());
            }
        }
    }

    /*
     * Кнопка «Назад» ничего не делает
     */
    @Override
    public void onBackPressed() {

    }

}
