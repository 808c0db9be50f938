/*
 * Entry screen that either forwards a user who is already registered or lets a new user search for
 * a site. onCreate first creates the notification channel, then reads "UserParams". With an "id"
 * stored, it goes to orders when a non-empty name exists and to FinalRegistration otherwise; with
 * no "id", it shows the search layout. startSearch watches the search field, and getSearchData
 * calls mainHelper.sendRequestToWebRecord for the "offices.getlist" task on a worker thread.
 * ShowListView turns the reply's "sites" array into maps for SiteAdapter.
 */
package com.obderel.webrecord;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{
    private Toolbar toolbar;
    private EditText MainSearchField;
    SharedPreferences UserParams;
    /**
     * Replaced with a new list each time a reply is shown; each map holds the six keys declared
     * below.
     */
    private ArrayList<HashMap<String, String>> SitesArr;
    public ProgressBar progressBar;
    String Name = "";
    /**
     * Keys into each site map, shared with the from array passed to the adapter.
     */
    private static final String SITE_TITLE = "name";
    private static final String COUNTRY_NAME = "country_name";
    private static final String URL_TXT = "url";
    private static final String SITE_PHOTO = "photo";
    private static final String SITE_PARAMS = "params";
    private static final String ID_TXT = "id";
    private  static String CHANNEL_ID = "WebRecordChannel";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread policy stays relaxed; the site search sends its request from a worker thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Runs on every launch, before routing. Creating a channel whose id already exists only
        // updates its name and description.
        createNotificationChannel();
        try {
            UserParams = getSharedPreferences("UserParams", Context.MODE_PRIVATE);
            // Routing: id and a non-empty name go to orders, id without a usable name goes to
            // FinalRegistration, and no id shows the search screen.
            if (UserParams.contains("id")) {
                if (UserParams.contains("name")) {
                    Name = UserParams.getString("name", "").toString();
                    // The redirect branches set no layout: this activity is finished below, so
                    // no blank screen stays underneath the started one.
                    if (!Name.equals("")) {
                        Intent myIntent = new Intent(this, orders.class);
                        startActivity(myIntent);
                    }else{
                        Intent myIntent = new Intent(this, FinalRegistration.class);
                        startActivity(myIntent);
                    }
                }else{
                    Intent myIntent = new Intent(this, FinalRegistration.class);
                    startActivity(myIntent);
                }
                finish();
            } else {
                // The layout and toolbar exist only in this branch, so the views used by the
                // search exist only here.
                setContentView(R.layout.activity_main);
                toolbar = findViewById(R.id.toolbar);
                toolbar.setTitle("Шаг 1. Выбор сайта");
                toolbar.setNavigationIcon(null);
                setSupportActionBar(toolbar);
                startSearch();
            }
        } catch (Exception e) {
            Log.i("ERROR", "Не получилось получить настройки пользователя");
        }
    }

    @Override
    public void onBackPressed() {

    }

    public void startSearch() {
        MainSearchField = findViewById(R.id.MainSearchField);
        MainSearchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String data = MainSearchField.getText().toString();
                // Searches start from three characters; each further keystroke sends a new
                // request, and only the reply for the text still in the field is shown.
                if (!data.equals("") && data.length() > 2) {
                    getSearchData(data);
                }
                Log.i("ERROR", data);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }

    public void getSearchData(String text) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("task", "offices.getlist");
            params.put("search", text);
            mainHelper mainhelper = new mainHelper(MainActivity.this);
            new Thread(() -> {
                // The blocking request runs off the UI thread; its result is handed back to the UI
                // thread below.
                JSONObject json = mainhelper.sendRequestToWebRecord(params, MainActivity.this);
                runOnUiThread(() -> {
                    // A reply for "abc" that arrives after the user has typed "abcd" is dropped,
                    // so an older reply cannot overwrite a newer list.
                    if (text.equals(MainSearchField.getText().toString())) {
                        ShowListView(json);
                    }
                });
                Log.i("WEBRECORD", json.toString());
            }).start();
        }  catch (Exception e) {
            Toast.makeText(MainActivity.this, "Что-то пошло не так, не удалось отправить сообщение", Toast.LENGTH_LONG).show();
            System.out.println(e.getMessage());
        }
    }

    private void ShowListView(JSONObject jsonObj) {
        try {
            // A missing "sites" key or site field throws before setAdapter, so the list keeps its
            // previous adapter and a toast is shown.
            JSONArray sites = jsonObj.getJSONArray("sites");
            SitesArr = new ArrayList<HashMap<String, String>>();
            ListView sites_list = findViewById(R.id.sites_list);
            for (int i = 0; i < sites.length(); i++) {
                JSONObject c = sites.getJSONObject(i);
                HashMap<String, String> site = new HashMap<String, String>();
                site.put(SITE_TITLE, c.get("name").toString());
                // Three reply fields are joined into one display string, e.g. "A/B/C" for country
                // A, region B and city C.
                site.put(COUNTRY_NAME, c.get("country_name").toString() + "/" + c.get("region_name").toString() + "/" + c.get("city_name").toString());
                site.put(URL_TXT, c.get("url").toString());
                site.put(SITE_PHOTO, c.get("photo").toString());
                site.put(SITE_PARAMS, c.get("params").toString());
                site.put(ID_TXT, c.get("id").toString());
                SitesArr.add(site);
            }
            Log.i("sitesadapter", SitesArr.toString());
            // The from and to arrays pair up by index: "name" goes to SiteTitle and the joined
            // location string goes to SiteCountry. The other keys stay in the maps given to the
            // adapter.
            String[] from = {SITE_TITLE, COUNTRY_NAME}; // <- из какого ключа данные мы берем
            int[] to = {R.id.SiteTitle, R.id.SiteCountry};     // <- id полей в который мы кладем значения в виде текста

            // создаем адаптер

            SiteAdapter adapter = new SiteAdapter(MainActivity.this, SitesArr, R.layout.sites_list, from, to);
            sites_list.setAdapter(adapter);

        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Не получилось создать список сайтов", Toast.LENGTH_LONG).show();
            Log.i("sitesadapter", String.valueOf(e.getMessage()));
        }
    }
    private void createNotificationChannel() {
        // создаём канал уведомлений

            CharSequence name = "WEBRECORD";
            String description = "WebRecord Chanel";
            // High importance, red lights and vibration apply when the channel is first created;
            // after that the user's settings for them take precedence.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

    }
}
