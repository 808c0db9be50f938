/*
 * Shows the operation history of the signed-in user's discount card. onCreate checks the
 * preferences for a user id and shows a progress bar, then getHistory asks mainHelper for the
 * "mobile.getDiscountHistory" data on a worker thread. The reply goes to ShowListView on the UI
 * thread, which turns each history entry into a row map in Orders and binds the list through a
 * SimpleAdapter. Tapping a row opens the order screen with that row's order_id.
 */
package com.obderel.webrecord;

import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscountHistory extends AppCompatActivity {

    /**
     * Keys of each server history entry; they are reused as the row-map keys and as the
     * SimpleAdapter source columns.
     */
    private static final String ODER_ID_TXT = "order_id";
    private static final String CREATED_TXT = "created";
    private static final String COMMENT_TXT = "comments";
    private static final String SUMMA_TXT = "summa";
    private static final String OPERATION_TXT = "operation_type";
    private Toolbar toolbar;
    /**
     * Rebuilt on each ShowListView call. The click listener indexes it by list position, so its
     * order must match the adapter rows.
     */
    private ArrayList<HashMap<String, String>> Orders;
    private String discount_id;
    private SharedPreferences UserParams;
    public ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Relaxes the thread policy; the server request runs on a worker thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            UserParams = getSharedPreferences("UserParams", MODE_PRIVATE);
            // Without a signed-in user MainActivity is started instead and this activity finishes.
            if (UserParams.contains("id")) {
                // super.onCreate is called in both branches before any view is set or any activity
                // is started.
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_discount_history);

                toolbar = findViewById(R.id.toolbar);
                toolbar.setTitle("История операций");
                setSupportActionBar(toolbar);

                // Falls back to "" when the card id is absent.
                discount_id = UserParams.getString("discountCard", "").toString();
                progressBar = findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                getHistory(discount_id);
            } else {
                super.onCreate(savedInstanceState);
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            // Log.i throws on a null message, so the message is passed as text.
            Log.i("ERROR", String.valueOf(e.getMessage()));
        }
    }

    public void getHistory(String discountId) {
        HashMap<String, String> dataToServer = new HashMap<>();
        dataToServer.put("task", "mobile.getDiscountHistory");
        mainHelper mainHelper = new mainHelper(this);
        // The request runs on a worker thread; the list is built on the UI thread.
        new Thread(() -> {
            // The reply is passed on unchecked. A null reply or one without "history" throws
            // inside ShowListView's first try and ends in its toast.
            JSONObject json = mainHelper.sendRequestToServer(UserParams, dataToServer, this);
            runOnUiThread(() -> ShowListView(json));
        }).start();

    }

    /**
     * Builds list rows from json's "history" array. An empty array hides the progress bar and
     * shows the empty-list text; any parse error hides it, shows a toast and leaves the list unset.
     */
    public void ShowListView(final JSONObject json) {
        // One intent is reused for every click; putExtra replaces order_id each time before it is
        // started.
        final Intent intent = new Intent(this, order.class);
        JSONArray jsonArray;
        ListView list;
        SimpleAdapter sAdapter;

        try {
            jsonArray = json.getJSONArray("history");
            TextView empty = findViewById(R.id.noDiscountHistory_txt);
            if (jsonArray.length() == 0) {
                progressBar.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
                return;
            } else {
                empty.setVisibility(View.GONE);
            }
            Orders = new ArrayList<HashMap<String, String>>();
            list = findViewById(R.id.discounthistory_list);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> dataForListView = new HashMap<String, String>();
                // Parsing normalises the id, so "015" becomes 15 and then "15". A non-numeric id
                // throws, and the catch below drops the whole list.
                Integer order_id = new Integer(jsonObject.get(ODER_ID_TXT).toString());
                dataForListView.put("created", jsonObject.get(CREATED_TXT).toString());
                dataForListView.put("comments", jsonObject.get(COMMENT_TXT).toString());
                dataForListView.put("summa", jsonObject.get(SUMMA_TXT).toString());
                dataForListView.put("operation_type", jsonObject.get(OPERATION_TXT).toString());
                dataForListView.put("order_id", order_id.toString());
                Orders.add(dataForListView);

            }

        } catch (Exception e) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Не получилось создать список заказов", Toast.LENGTH_LONG).show();
            System.out.println(e.getMessage());
            return;
        }
        try {
            // Columns map to views by position: created, summa, operation_type and comments each
            // fill their row view. order_id is not shown and is kept only for clicks.
            String[] from = {CREATED_TXT, SUMMA_TXT, OPERATION_TXT, COMMENT_TXT};
            int[] to = {R.id.DiscountHistoryCreated, R.id.DiscountHistorySumma, R.id.DiscountHistoryType, R.id.DiscountText};
            sAdapter = new SimpleAdapter(this, Orders, R.layout.discounthistory_list, from, to);
            list.setAdapter(sAdapter);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The bar is hidden only after the adapter is set. If the adapter step fails, it stays
            // visible behind the toast.
            progressBar.setVisibility(View.GONE);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View itemClicked, int position, long id) {
                    String order_id = Orders.get(position).get("order_id");
                    intent.putExtra("order_id", order_id);
                    startActivity(intent);

                }
            });
        } catch (Exception e) {
            Toast.makeText(this, "Не получилось создать адаптер", Toast.LENGTH_LONG).show();
            System.out.println(e.getMessage());
            return;
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns to discountCard, and every other item is handled by mainHelper.setMenu with
        // the user's preferences.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, discountCard.class);
            startActivity(intent);

        } else {
            mainHelper mainHelper = new mainHelper(this);
            mainHelper.setMenu(item, this, UserParams);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // mainHelper fills the menu from the preferences; returning true makes it shown.
        mainHelper mainHelper = new mainHelper(this);
        mainHelper.createMenu(menu, UserParams);
        return true;
    }


}
