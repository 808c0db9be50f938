/*
 * Shows the signed-in user's orders as a tappable list. onCreate treats an "id" entry in the
 * UserParams preferences as the sign-in marker; without it the activity hands over to MainActivity
 * and finishes. With it, a worker thread first refreshes the stored profile through mainHelper,
 * then posts a form-encoded getOrders request over HttpURLConnection using credentials read back
 * from the same preferences. The JSON reply goes either to showFailure or, on the UI thread, to
 * showOrdersData, which fills the list; tapping a row opens the order activity with that row's id.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
     * Row maps bound to the list; the click listener looks a row up by its list position, so
     * entries must stay in the adapter's order.
     */
    private ArrayList<HashMap<String, String>> Orders;
    /**
     * Preferences store holding id, username, password, role and the profile fields refreshed by
     * updateUserdata.
     */
    private SharedPreferences UserParams;
    private Toolbar toolbar;
    /**
     * Shown while loading; hidden by showFailure, by an empty result or once the adapter is set.
     */
    public ProgressBar progressBar;

    /**
     * These keys name both the JSON fields read from each order and the map keys the adapter
     * binds; ID_TXT is also the sign-in marker key in the preferences.
     */
    private static final String DATE_TXT = "date";
    private static final String TIME_TXT = "time";
    private static final String NUMBER_ORDER_TXT = "number_order";
    private static final String RECORD_ID_TXT = "record_id";
    private static final String SPECIALIST_NAME_TXT = "specialist_name";
    private static final String ICONONLINE = "videolisticon";
    private static final String ID_TXT = "id";
    private static final String TYPETEXT = "typetext";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lifts StrictMode's thread restrictions for the current thread from API level 10 up.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        UserParams = getSharedPreferences("UserParams", MODE_PRIVATE);

        // Only the presence of the key is checked, not its value.
        if(UserParams.contains(ID_TXT))
        {
            // super.onCreate is called in both branches before any layout or navigation work.
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_orders);
            toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle("Заказы");
            // With no navigation icon there is no up button, and onBackPressed below is empty.
            toolbar.setNavigationIcon(null);
            setSupportActionBar(toolbar);

            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            // Both requests run in turn on a worker thread; their results are shown on the UI thread.
            new Thread(() -> {
                updateUserdata();
                showOrders();
            }).start();
            // The alarm is set only for signed-in users, straight away on the UI thread, without
            // waiting for either request.
            Alarm alarm = new Alarm();
            alarm.setAlarm(this);
        }
        else
        {
            super.onCreate(savedInstanceState);
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // finish removes this activity so Back from MainActivity does not return here.
            finish();
        }
    }

    /**
     * Back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {}

    /**
     * Runs on the worker thread before showOrders. If any of the four keys is missing, data.get
     * throws before apply, so nothing is saved and only the toast appears.
     */
    protected void updateUserdata() {
        try{
            HashMap<String, String> postDataParams;
            mainHelper helper = new mainHelper(this);

            postDataParams = new HashMap<>();
            postDataParams.put("task", "mobile.updateUser");
            JSONObject data = helper.sendRequestToServer(UserParams, postDataParams, this);
            Log.i("UPDATEUSERDATA", data.toString());

            SharedPreferences.Editor ed = UserParams.edit();
            ed.putString("name", data.get("name").toString());
            ed.putString("email", data.get("email").toString());
            ed.putString("role", data.get("role").toString());
            ed.putString("discountCard", data.get("discountCard").toString());
            // apply updates the in-memory preferences at once, so showOrders, which runs next on
            // the same thread, reads the refreshed role.
            ed.apply();
            // The menu offers the discount card only when the user has one.
            runOnUiThread(this::invalidateOptionsMenu);
        }catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, не удалось обновить данные пользователя", Toast.LENGTH_LONG).show());
            System.out.println(e.getMessage());
        }
    }

    /**
     * Runs on the worker thread; every outcome except success goes through showFailure, which also
     * hides the progress bar.
     */
    protected void showOrders() {
        mainHelper helper = new mainHelper(this);

        UserParams = getSharedPreferences("UserParams", MODE_PRIVATE);
        // Missing keys become empty strings, so the request is still sent, just with empty values.
        String id = UserParams.getString("id", "").toString();
        String username = UserParams.getString("username", "").toString();
        String password = UserParams.getString("password", "").toString();
        String role = UserParams.getString("role", "").toString();

        HttpURLConnection conn = null;
        try{
            HashMap<String, String> mainParams = helper.getMainparams();
            // If the helper has no "Website" entry, new URL throws and the catch reports an
            // interrupted operation.
            String urlLink = mainParams.get("Website");

            URL url = new URL(urlLink);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Accept-Charset", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // appendQueryParameter percent-encodes each value, so a username "a b" is sent as
            // "username=a%20b" inside the form body.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("option", "com_ttfsp")
                    .appendQueryParameter("task", "mobile.getOrders")
                    .appendQueryParameter("role", role)
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("user_id", id)
                    .appendQueryParameter("password", password);

            String query = builder.build().getEncodedQuery();

            try (DataOutputStream os = new DataOutputStream(conn.getOutputStream())) {
                // writeBytes keeps only the low byte of each char; the encoded query is plain
                // ASCII, so nothing is lost.
                os.writeBytes(query);
                os.flush();
            }

            int responseCode = conn.getResponseCode();

            String response = "";
            // Any status other than 200 leaves response empty, which leads to the "server not
            // responding" failure below.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, which keeps a JSON body intact.
                        response += line;
                    }
                }
            }

            Log.i("ORDERS", response);
            if (response != "" && helper.isJSONValid(response)) {
                JSONObject data = new JSONObject(response);
                // A reply without a "type" key makes get throw, which lands in the catch; type
                // "error" shows the server's own "text".
                if(data.get("type").toString().equals("error")) {
                    showFailure(data.get("text").toString());
                    // The return still runs the finally block, so the connection is closed.
                    return;
                }else {
                    runOnUiThread(() -> showOrdersData(data));
                }
            }else {
                showFailure("Что-то пошло не так, сервер не отвечает");
            }
        }catch (Exception e) {
            showFailure("Что-то пошло не так, операция прервана");
            System.out.println(e.getMessage());
        } finally {
            // Disconnects on every path, including exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * On the UI thread: shows the error and stops the progress bar.
     */
    private void showFailure(String text) {
        runOnUiThread(() -> {
            Toast errorToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            errorToast.show();
            progressBar.setVisibility(View.GONE);
        });
    }

    /**
     * Called on the UI thread; turns the "orders" array into row maps, binds them and wires the
     * row click.
     */
    public void showOrdersData(JSONObject data) {
        try{
            // One intent is shared by all clicks; each click overwrites its order_id extra before
            // starting the activity.
            final Intent intent = new Intent(this, order.class);
            JSONArray Orders_json = data.getJSONArray("orders");
            TextView noOrders = findViewById(R.id.noorders_txt);
            // An empty array shows the no-orders text and leaves the list without an adapter.
            if(Orders_json.length() == 0) {
                progressBar.setVisibility(View.GONE);
                noOrders.setVisibility(View.VISIBLE);
                return;
            }
            noOrders.setVisibility(View.GONE);
            Orders = new ArrayList<>();
            ListView list = findViewById(R.id.orders_list);

            for (int i = 0; i < Orders_json.length(); i++) {
                JSONObject c = Orders_json.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();

                // idrec and online must be numeric strings; otherwise the outer catch shows its
                // toast and the progress bar stays visible.
                Integer idrec = new Integer(c.get("idrec").toString());
                String Time = c.get(TIME_TXT).toString();
                String Date = c.get(DATE_TXT).toString();
                String SP_name = c.get(SPECIALIST_NAME_TXT).toString();
                String typeText = c.get(TYPETEXT).toString();

                Integer online = new Integer(c.get("online").toString());

                // Orders without a record show the specialist_name value in the date column
                if(idrec == 0) {
                    Time = "Заказ";
                    Date = SP_name;
                    SP_name = "";
                }

                // online equal to 1 picks the second icon string; any other value keeps the first.
                String icon = "\uf015";
                if(online == 1) {
                    icon = "\uf03d";
                }

                // The record id is kept in the row but not bound by from/to; the click uses ID_TXT
                // instead.
                map.put(RECORD_ID_TXT, c.get("idrec").toString());
                map.put(TIME_TXT, Time);
                map.put(DATE_TXT, Date);
                map.put(NUMBER_ORDER_TXT, c.get(NUMBER_ORDER_TXT).toString());
                map.put(SPECIALIST_NAME_TXT, SP_name);
                map.put(ID_TXT, c.get("id").toString());
                map.put(ICONONLINE, icon);
                map.put(TYPETEXT, typeText);
                Orders.add(map);
            }

            try{
                // from and to pair up by index, so each key's value is set as the text of the view
                // at the same position.
                String[] from = {TIME_TXT, NUMBER_ORDER_TXT, DATE_TXT, SPECIALIST_NAME_TXT, ICONONLINE, TYPETEXT};
                int[] to = {R.id.OrderTime, R.id.Number_order, R.id.OrderDate, R.id.OrderSpecialistName, R.id.videolisticon, R.id.OrderTypeText};

                SimpleAdapter sAdapter = new SimpleAdapter(this, Orders, R.layout.orders_list, from, to);
                list.setAdapter(sAdapter);

                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                progressBar.setVisibility(View.GONE);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent,
                                            View itemClicked, int position, long id){
                        // The list has no header views, so the click position is a direct index
                        // into Orders.
                        HashMap<String, String> clickedOrder = Orders.get(position);

                        // The order's "id", not idrec, is what the order activity receives.
                        String order_id = clickedOrder.get(ID_TXT).toString();
                        intent.putExtra("order_id", order_id);
                        startActivity(intent);
                    }
                });
            }catch (Exception e) {
                Toast errorToast = Toast.makeText(this, "Не получилось создать адаптер", Toast.LENGTH_LONG);
                errorToast.show();
                System.out.println(e.getMessage());
            }
        }catch (Exception e) {
            Toast errorToast = Toast.makeText(this, "Не получилось создать список заказов", Toast.LENGTH_LONG);
            errorToast.show();
            System.out.println(e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are handled by the helper using the stored preferences before the default
        // handling runs.
        mainHelper helper = new mainHelper(this);
        helper.setMenu(item, this, UserParams);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mainHelper helper = new mainHelper(this);
        // The menu is built from the preferences, so the invalidateOptionsMenu call in
        // updateUserdata rebuilds it with refreshed values.
        helper.createMenu(menu, UserParams);
        return true;
    }
}
