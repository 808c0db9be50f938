/*
 * Lists the specialists available to a signed-in user. The same "id" check in UserParams decides
 * between loading the list and handing over to MainActivity. A worker thread asks the server
 * through mainHelper for task mobile.getSpecialists, and the UI thread turns the reply's
 * "specialists" array into row maps shown by SpecialistsAdapter. The options menu is built and
 * handled by mainHelper from the same preferences.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class specialists extends AppCompatActivity {
    /**
     * Rebuilt from scratch on each ShowListView call and handed whole to the adapter.
     */
    private ArrayList<HashMap<String, String>> SpecialistsArr;
    private SharedPreferences UserParams;
    private Toolbar toolbar;
    public ProgressBar progressBar;

    /**
     * Keys serve both as JSON field names and as row-map keys; photo, type_zap and id are stored
     * in each row but not bound through from/to.
     */
    private static final String SPECIALIST_NAME = "name";
    private static final String SPECIALIZATION = "specialization";
    private static final String BUTTON_TEXT = "button_text";
    private static final String TYPE_ZAP = "type_zap";
    private static final String SPECIALIST_PHOTO = "photo";
    private static final String ID_TXT = "id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        UserParams = getSharedPreferences("UserParams", MODE_PRIVATE);

        // Same sign-in marker as the orders screen; only its presence is checked.
        if(UserParams.contains(ID_TXT))
        {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_specialists);

            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle("Специалисты");
            setSupportActionBar(toolbar);
            // The request runs on a worker thread; showSpecialists shows its result on the UI thread.
            new Thread(this::showSpecialists).start();
        }
        else
        {
            super.onCreate(savedInstanceState);
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Runs on the worker thread; any exception from the request ends in a toast posted to the UI
     * thread, and the progress bar is left visible.
     */
    public void showSpecialists() {
        try{
            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("task", "mobile.getSpecialists");
            mainHelper helper = new mainHelper(this);
            JSONObject Specialists_json = helper.sendRequestToServer(UserParams, postDataParams, this);

            // The parsed reply is handed to the UI thread, since views may only be touched there.
            runOnUiThread(() -> ShowListView(Specialists_json));
            Log.i("SPECIALISTS", Specialists_json.toString());
        }catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, не удалось получить список специалистов", Toast.LENGTH_LONG).show());
            System.out.println(e.getMessage());
        }
    }

    private void ShowListView(JSONObject Specialists_json){
        try{
            // A reply without a "specialists" array throws here and goes to the catch, which hides
            // the progress bar.
            JSONArray SpecialistsArr_json = Specialists_json.getJSONArray("specialists");
            SpecialistsArr = new ArrayList<>();
            ListView list = findViewById(R.id.specialists_listview);

            for (int i = 0; i < SpecialistsArr_json.length(); i++) {
                JSONObject c = SpecialistsArr_json.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put(SPECIALIST_NAME, c.get(SPECIALIST_NAME).toString());
                map.put(SPECIALIST_PHOTO, c.get(SPECIALIST_PHOTO).toString());
                map.put(SPECIALIZATION, c.get(SPECIALIZATION).toString());
                map.put(BUTTON_TEXT, c.get(BUTTON_TEXT).toString());
                map.put(TYPE_ZAP, c.get(TYPE_ZAP).toString());
                map.put(ID_TXT, c.get(ID_TXT).toString());
                SpecialistsArr.add(map);
            }
            // Within this method the progress bar is hidden on both the success and the failure
            // path.
            progressBar.setVisibility(View.GONE);

            Log.i("sitesadapter", SpecialistsArr.toString());
            // Only these three fields are bound to views by index.
            String[] from = {SPECIALIST_NAME, SPECIALIZATION, BUTTON_TEXT};
            int[] to = {R.id.SpecialistName, R.id.Specializations, R.id.ButtonText};

            SpecialistsAdapter sAdapter = new SpecialistsAdapter(this, SpecialistsArr, R.layout.specialists_listview, from, to);
            list.setAdapter(sAdapter);
        }catch (Exception e) {
            progressBar.setVisibility(View.GONE);
            Toast errorToast = Toast.makeText(this, "Не получилось создать список специалистов", Toast.LENGTH_LONG);
            errorToast.show();
            // String.valueOf turns a null message into the text "null", since Log.i needs a
            // non-null message.
            Log.i("specialistsadapter", String.valueOf(e.getMessage()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mainHelper helper = new mainHelper(this);
        // The helper handles the chosen item with the stored preferences, then the default
        // handling runs.
        helper.setMenu(item, this, UserParams);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mainHelper helper = new mainHelper(this);
        // Returning true makes the menu built by the helper visible.
        helper.createMenu(menu, UserParams);
        return true;
    }
}
