/*
 * Routes the user at start and provides the site search. onCreate reads the "UserParams"
 * preferences. With no "id" it shows the search screen. With an "id" but a missing or empty "name"
 * it opens FinalRegistration. With both, it opens orders. In both routed cases it finishes itself.
 * Each change to 3 or more characters in the search field sends an "offices.getlist" request
 * through mainHelper.sendRequestToWebRecord from a worker thread. The "sites" array of the reply
 * fills a SiteAdapter list.
 */
package com.example.webrecord;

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

import com.obderel.webrecord.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private EditText MainSearchField;
    /**
     * Rebuilt from scratch on each shown reply and handed to a new adapter.
     */
    private ArrayList<HashMap<String, String>> SitesArr;
    /**
     * The values of these key constants must match the literal keys SiteAdapter reads: "photo",
     * "url", "name", "params" and "id".
     */
    private static final String SITE_TITLE = "name";
    private static final String COUNTRY_NAME = "country_name";
    private static final String URL_TXT = "url";
    private static final String SITE_PHOTO = "photo";
    private static final String SITE_PARAMS = "params";
    private static final String ID_TXT = "id";
    private static String CHANNEL_ID = "WebRecordChannel";
    SharedPreferences UserParams;
    public ProgressBar progressBar;
    String Name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The main-thread network check is disabled before anything else; the search sends its
        // request from a worker thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Runs on every start. Registering an existing channel id again does not reset the user's
        // settings for that channel.
        createNotificationChannel();
        try {
            UserParams = getSharedPreferences("UserParams", MODE_PRIVATE);
            // A missing "id" means no account is stored yet, so the site search is shown.
            if (!UserParams.contains("id"))
            {
                // The layout is set only on this path. The other paths start another activity
                // and finish this one.
                setContentView(R.layout.activity_main);
                this.toolbar = findViewById(R.id.toolbar);
                this.toolbar.setTitle("Шаг 1. Выбор сайта");
                this.toolbar.setNavigationIcon(null);
                setSupportActionBar(toolbar);
                startSearch();
            }
            else
            {
                // A missing "name" and an empty "name" both send the user to FinalRegistration.
                if(!UserParams.contains("name")) {
                    Intent intent = new Intent(this, FinalRegistration.class);
                    startActivity(intent);
                }
                else {
                    Name = UserParams.getString("name", "").toString();
                    if(!Name.equals("")) {
                        Intent intent = new Intent(this, orders.class);
                        startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(this, FinalRegistration.class);
                        startActivity(intent);
                    }
                }
                finish();
            }

        } catch (Exception ex) {
            Log.i("ERROR", "Не получилось получить настройки пользователя");
        }
    }
    @Override
    public void onBackPressed() {}
    /**
     * Must run after setContentView, because it looks up MainSearchField in the layout.
     */
    public void startSearch()
    {
        this.MainSearchField = findViewById(R.id.MainSearchField);
        this.MainSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                String SearchStr = MainSearchField.getText().toString();
                // A search is sent only for 3 or more characters, for example "Mos" but not "Mo".
                // A request is made on every keystroke after that; only the reply for the text
                // still in the field is shown.
                if(!SearchStr.equals(""))
                {
                    if(SearchStr.length() > 2)
                        getSearchData(SearchStr);
                }
                // Every change is logged, including those too short to search.
                Log.i("ERROR", SearchStr);
            }
        });
    }
    /**
     * Only "task" and "search" are passed; mainHelper.sendRequestToWebRecord builds the rest of
     * the request.
     */
    public void getSearchData(String search)
    {
        try {
            HashMap<String,String> postDataParams = new HashMap<>();
            postDataParams.put("task", "offices.getlist");
            postDataParams.put("search", search);
            mainHelper m = new mainHelper(this);
            new Thread(() -> {
                JSONObject response = m.sendRequestToWebRecord(postDataParams, this);
                runOnUiThread(() -> {
                    // search holds the text captured when the request was sent, so a late reply
                    // for "Mosc" is dropped once the field reads "Mosco".
                    if (search.equals(MainSearchField.getText().toString())) {
                        ShowListView(response);
                    }
                });
                Log.i("WEBRECORD", response.toString());
            }).start();
        }
        catch (Exception ex) {
            Toast.makeText( this,"Что-то пошло не так, не удалось отправить сообщение", Toast.LENGTH_LONG).show();
            System.out.println(ex.getMessage());
        }
    }
    /**
     * Each entry of "sites" must have name, country_name, region_name, city_name, url, photo,
     * params and id. If any is missing, get throws, a toast is shown, and the list view keeps its
     * previous adapter.
     */
    private void ShowListView(JSONObject response)
    {
        try {
            JSONArray SitesList = response.getJSONArray("sites");
            SitesArr = new ArrayList<HashMap<String,String>>();
            ListView listview = findViewById(R.id.sites_list);
            for (int t =0; t < SitesList.length(); t++) {
                JSONObject site = SitesList.getJSONObject(t);
                HashMap<String,String> map = new HashMap<>();
                map.put(SITE_TITLE, site.get("name").toString());
                // Joins the three place names with slashes, e.g. "France", "Île-de-France" and
                // "Paris" give "France/Île-de-France/Paris".
                map.put(COUNTRY_NAME, site.get("country_name").toString() + "/" + site.get("region_name").toString() + "/" + site.get("city_name").toString());
                map.put(URL_TXT, site.get("url").toString());
                map.put(SITE_PHOTO, site.get("photo").toString());
                map.put(SITE_PARAMS, site.get("params").toString());
                map.put(ID_TXT, site.get("id").toString());
                SitesArr.add(map);
            }
            Log.i("sitesadapter", SitesArr.toString());
            // Only the title and the location are bound by the base SimpleAdapter; SiteAdapter
            // reads the other keys itself.
            String[] from = new String[]{ SITE_TITLE, COUNTRY_NAME, };
            int[] to = new int[]{ R.id.SiteTitle, R.id.SiteCountry };
            SiteAdapter siteAdapter = new SiteAdapter(this, SitesArr, R.layout.sites_list, from, to);
            listview.setAdapter(siteAdapter);
        }
        catch (Exception ex) {
            Toast.makeText( this,"Не получилось создать список сайтов", Toast.LENGTH_LONG).show();
            Log.i("sitesadapter", String.valueOf(ex.getMessage()));
        }

    }
    private void createNotificationChannel() {
        // High importance lets notifications on this channel show as heads-up alerts.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "WEBRECORD", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("WebRecord Chanel");
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
    }

}
