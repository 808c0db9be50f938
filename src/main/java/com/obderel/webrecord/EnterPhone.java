/*
 * Collects the user's phone number once they have consented to data processing, then posts it to
 * the site address stored under "Website" in mainHelper's parameters. onCreate checks whether a
 * "policy" key exists in the "UserParams" preferences and shows either the consent block or the
 * submit button. Turning the consent switch on stores that key, so later launches skip the consent
 * step. AvtorizationSubmit checks the length and hands off to sendPhoneAvtorization, which then
 * opens AvtorizationShowSymbols with the reply JSON or calls showFailure to bring the inputs back.
 * The options menu opens the orders, messages or main screen, or logs out.
 */
package com.obderel.webrecord;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class EnterPhone extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Assigned only in sendPhoneAvtorization and read by showFailure, which runs only from that
     * method's worker thread, after the assignment.
     */
    public ProgressBar progressBar;
    private LinearLayout  Policyblock;
    private Button AvtorizationSubmitButton;
    /**
     * Set in onCreate; the consent listener writes to it and the logout menu item passes it to
     * mainHelper.logOut.
     */
    SharedPreferences UserParams;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The thread policy is relaxed before anything else; sendPhoneAvtorization sends its
        // request from a worker thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_phone);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Шаг 2. Авторизация");
        setSupportActionBar(toolbar);
        AvtorizationSubmitButton = findViewById(R.id.AvtorizationSubmitButton);
        Policyblock = findViewById(R.id.Policyblock);
        SwitchCompat swPolicy = findViewById(R.id.policyChecker);
        try {
            UserParams = getSharedPreferences("UserParams", Context.MODE_PRIVATE);
            TextView PoliCyText = findViewById(R.id.PoliCyText);
            PoliCyText.setText(Html.fromHtml("Подтвердите <a style='color:#3C54B8' href='https://policy.example/policy.html'><font color='#3C54B8'>согласие на обработку персональных данных</font></a>"));
            PoliCyText.setMovementMethod(LinkMovementMethod.getInstance());
            // Only the switch being turned on is handled; this file never removes the stored
            // "policy" value, so consent given once carries over to later launches.
            swPolicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        AvtorizationSubmitButton.setVisibility(View.VISIBLE);
                        Policyblock.setVisibility(View.GONE);
                        SharedPreferences.Editor ed = UserParams.edit();
                        ed.putString("policy", "1");
                        ed.apply();
                    }
                }
            });
            // Only the presence of the key is checked, not its value, so any stored "policy"
            // string counts as consent.
            if(UserParams.contains("policy")){
                AvtorizationSubmitButton.setVisibility(View.VISIBLE);
                Policyblock.setVisibility(View.GONE);
            }else{
                AvtorizationSubmitButton.setVisibility(View.GONE);
                Policyblock.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            Log.i("ERROR","Не получилось получить настройки пользователя");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the super call, so the framework still sees each item,
        // including home.
        if(item.getItemId() == R.id.menuOrders){
            Intent myIntent = new Intent(EnterPhone.this, orders.class);
            startActivity(myIntent);
        }else if(item.getItemId() == R.id.menuNotifications){
            Intent myIntent = new Intent(EnterPhone.this, messages.class);
            startActivity(myIntent);
        }else if(item.getItemId() == R.id.menuLogout){
            // The helper receives both the preferences and this activity; what it clears and where
            // it goes next is decided inside logOut.
            mainHelper mainhelper = new mainHelper(EnterPhone.this);
            mainhelper.logOut(UserParams,EnterPhone.this);
        }else if (item.getItemId() == android.R.id.home) {
            Intent myIntent = new Intent(EnterPhone.this, MainActivity.class);
            startActivity(myIntent);
        }
        return super.onOptionsItemSelected(item);
    }
    public void AvtorizationSubmit(View view){
        EditText EnteredPhone = findViewById(R.id.EnteredPhone);
        String Phone = EnteredPhone.getText().toString();
        // Length is the only check: "12345678" (8 characters) shows the toast, and "+79001234567"
        // (12) is sent. Spaces and other symbols count toward the length.
        if(Phone.length() >= 9){
            sendPhoneAvtorization(Phone);
        }else{
            Toast.makeText(EnterPhone.this, "Некорректно введен номер телефона", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Hides the button and phone field and shows the progress bar while the request runs on a
     * worker thread; every failure shows them again and hides the progress bar.
     */
    public void sendPhoneAvtorization(String phone){
        // The button and field are hidden before the thread starts, so a second tap cannot send
        // another request while this one is running.
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // This local variable shadows the field but looks up the same view by id.
        Button AvtorizationSubmitButton = findViewById(R.id.AvtorizationSubmitButton);
        AvtorizationSubmitButton.setVisibility(View.GONE);
        EditText EnteredPhone = findViewById(R.id.EnteredPhone);
        EnteredPhone.setVisibility(View.GONE);
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                String response = "";
                mainHelper mainhelper = new mainHelper(EnterPhone.this);
                HashMap<String, String> hash = mainhelper.getMainparams();
                // If the helper has no "Website" entry, the URL constructor throws and the catch
                // below shows the generic failure.
                String phpPage = hash.get("Website");
                URL url = new URL(phpPage);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setRequestProperty("Accept-Charset", "application/json");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // Uri.Builder is used here only to percent-encode the form fields; getEncodedQuery
                // yields the "a=b&c=d" string that is sent as the POST body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("option", "com_j_sms_registration")
                        .appendQueryParameter("task", "registration.checknumber")
                        .appendQueryParameter("source", "android")
                        .appendQueryParameter("j_sms_registration_phone", phone)
                        .appendQueryParameter("view", "registration");
                String query = builder.build().getEncodedQuery();
                try (DataOutputStream printout = new DataOutputStream(connection.getOutputStream ())) {
                    // writeBytes keeps only the low byte of each char. This loses nothing here,
                    // because the encoded query contains only ASCII.
                    printout.writeBytes(query);
                    printout.flush ();
                }
                // Any status other than 200 leaves response empty, and the empty check below turns
                // that into the failure message.
                int HttpResult = connection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()))) {
                        String line = null;
                        // Lines are joined with no separator, which is harmless for a JSON body.
                        while ((line = br.readLine()) != null) {
                            response += line;
                        }
                    }
                }

                if(response == "" || !mainhelper.isJSONValid(response)){
                    showFailure("Что-то пошло не так, сервер не отвечает");
                    return;
                }
                JSONObject json = new JSONObject(response);
                // A missing "type" or "text" key throws JSONException and ends in the generic
                // failure. Any type other than "error" counts as success.
                if (json.get("type").toString().equals("error")) {
                    showFailure(json.get("text").toString());
                    return;
                }
                Intent intent = new Intent(EnterPhone.this, AvtorizationShowSymbols.class);
                // The whole reply is passed as a string under this exact key, spelling included.
                intent.putExtra("resonseJson", json.toString());
                runOnUiThread(() -> startActivity(intent));
            }  catch (Exception e) {
                showFailure("Что-то пошло не так, сервер не отвечает");
                System.out.println(e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * On the UI thread: shows the error and gives the phone field and button back for a retry.
     */
    private void showFailure(String text) {
        // Views may only be touched on the UI thread, and this method is called from the request
        // thread.
        runOnUiThread(() -> {
            Toast.makeText(EnterPhone.this, text, Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.AvtorizationSubmitButton).setVisibility(View.VISIBLE);
            findViewById(R.id.EnteredPhone).setVisibility(View.VISIBLE);
        });
    }
}
