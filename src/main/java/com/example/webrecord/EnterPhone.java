/*
 * Collects a phone number, checks only its length, and posts it as a form to the "Website" address
 * from mainHelper's parameters on a worker thread. A JSON reply whose "type" is not "error" opens
 * AvtorizationShowSymbols with the reply text as the "resonseJson" extra. An error reply, a
 * non-200 status, an empty or non-JSON body and any exception all go through showFailure, which
 * shows a toast and restores the hidden input. The toolbar menu leads to orders, messages or
 * MainActivity, or logs out through mainHelper.
 */
package com.example.webrecord;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obderel.webrecord.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class EnterPhone extends AppCompatActivity {
    private Toolbar toolbar;
    public ProgressBar progressBar;
    SharedPreferences UserParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lifts the main-thread network ban; sendPhoneAvtorization opens its HTTP connection from a
        // worker thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_phone);
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbar.setTitle("Шаг 2. Авторизация");
        setSupportActionBar(toolbar);
    }
    /**
     * Each matched item starts its activity or logs out, and the call still falls through to the
     * superclass, so the returned value is always the one AppCompatActivity gives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == R.id.menuOrders)
        {
            Intent intent = new Intent(this, orders.class);
            startActivity(intent);
        }
        else if(item.getItemId() == R.id.menuNotifications)
        {
            Intent intent = new Intent(this, messages.class);
            startActivity(intent);
        }
        else if(item.getItemId() == R.id.menuLogout)
        {
            mainHelper m = new mainHelper(this);
            m.logOut(UserParams, this);
        }
        else if(item.getItemId() == android.R.id.home)
        {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Receives the clicked view and does not use it. Only length is checked: "12345678" (8
     * characters) is rejected, while "123456789" is sent exactly as typed, spaces and symbols
     * included.
     */
    public void AvtorizationSubmit(View V)
    {
        EditText EnteredPhone = findViewById(R.id.EnteredPhone);
        String PhoneNumber = EnteredPhone.getText().toString();
        if(PhoneNumber.length() < 9)
        {

            Toast.makeText( this,"Некорректно введен номер телефона", Toast.LENGTH_LONG).show();
        }
        else
        {
            sendPhoneAvtorization(PhoneNumber);
        }
    }
    public void sendPhoneAvtorization(String Phone)
    {
        // The spinner is shown and the button and field are hidden while the request runs on a
        // worker thread; every failure restores them.
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        Button button = findViewById(R.id.AvtorizationSubmitButton);
        button.setVisibility(View.GONE);
        EditText EnteredPhone = findViewById(R.id.EnteredPhone);
        EnteredPhone.setVisibility(View.GONE);
        new Thread(() -> {
            HttpURLConnection httpcon = null;
            try {
                mainHelper mainhelper = new mainHelper(this);
                // The cast expects the "Website" entry to be a String. Any other type, or a null
                // address, throws, and the catch below turns that into the failure toast.
                String mainURL = (String) mainhelper.getMainparams().get("Website");
                httpcon = (HttpURLConnection) new URL(mainURL).openConnection();
                httpcon.setRequestMethod("POST");
                httpcon.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                httpcon.setRequestProperty("Accept-Charset", "application/json");
                httpcon.setDoOutput(true);
                httpcon.setDoInput(true);
                // The fields go in the POST body, not the URL. getEncodedQuery percent-encodes
                // each value, so a phone "+7 900" is sent as "%2B7%20900".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("option", "com_j_sms_registration")
                        .appendQueryParameter("task", "registration.checknumber")
                        .appendQueryParameter("source", "android")
                        .appendQueryParameter("j_sms_registration_phone", Phone)
                        .appendQueryParameter("view", "registration");

                String query = builder.build().getEncodedQuery();
                try (DataOutputStream dataOutputStream = new DataOutputStream(httpcon.getOutputStream())) {
                    // writeBytes keeps only the low byte of each char; the encoded query is plain
                    // ASCII, so nothing is lost.
                    dataOutputStream.writeBytes(query);
                    dataOutputStream.flush();
                }
                String response = "";
                // Only a 200 reply is read. Any other status leaves response empty, which leads to
                // the server-not-responding failure. Lines are joined without their line breaks.
                if (httpcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()))) {
                        String line = "";
                        while ((line = in.readLine()) != null) {
                            response += line;
                        }
                    }
                }
                if(response != "" && mainhelper.isJSONValid(response)) {
                    JSONObject jsonParams = new JSONObject(response);
                    // get throws when "type" or "text" is missing. That lands in the catch and
                    // shows the generic failure rather than the server's text.
                    if (jsonParams.get("type").toString().equals("error")) {
                        showFailure(jsonParams.get("text").toString());
                    }
                    else
                    {
                        Intent intent = new Intent(this, AvtorizationShowSymbols.class);
                        intent.putExtra("resonseJson", jsonParams.toString());
                        // startActivity must run on the UI thread, so the intent is posted there
                        // from the worker.
                        runOnUiThread(() -> startActivity(intent));
                    }
                }
                else
                {
                    showFailure("Что-то пошло не так, сервер не отвечает");
                }

            }
            catch (Exception e) {
                showFailure("Что-то пошло не так, сервер не отвечает");
                System.out.println(e.getMessage());
            }
            finally {
                // Runs on every path once a connection was opened, including after an exception.
                if (httpcon != null) {
                    httpcon.disconnect();
                }
            }
        }).start();

    }

    /**
     * On the UI thread: shows the error and gives the phone field and button back for a retry.
     */
    private void showFailure(String text)
    {
        runOnUiThread(() -> {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            // progressBar is assigned in sendPhoneAvtorization before the worker thread starts, so
            // it is already set whenever this runs.
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.AvtorizationSubmitButton).setVisibility(View.VISIBLE);
            findViewById(R.id.EnteredPhone).setVisibility(View.VISIBLE);
        });
    }
}
