/*
 * Runs the final phone-confirmation step of registration or sign-in. The previous screen's JSON
 * reply supplies a description to show and a phone number, and an SMS request for that number is
 * posted to the server as soon as the screen opens. The user types a four-symbol code across four
 * fields that pass focus forward. SymbolsSubmit posts the code with the phone to the same
 * "Website" URL and stores the returned user via mainHelper. It then opens FinalRegistration or
 * orders, depending on whether the stored name is empty. The Phone field set in onCreate and the
 * progressBar set in SymbolsSubmit are the state that the worker threads and showFailure depend
 * on.
 */
package com.obderel.webrecord;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AvtorizationShowSymbols extends AppCompatActivity {
    /**
     * Preferences file "UserParams", opened in onCreate and handed to logout and to
     * mainHelper.setUserParams; it is reopened after the server reply is stored.
     */
    SharedPreferences UserParams;
    private Toolbar toolbar;
    /**
     * Assigned only in SymbolsSubmit before its thread starts, which is the only path that reaches
     * showFailure, so it is set whenever showFailure reads it.
     */
    public ProgressBar progressBar;
    /**
     * Filled from the JSON "phone" in onCreate and sent with the code in SymbolsSubmit; if
     * onCreate could not read it, the code is checked against "".
     */
    String Phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avtorization_show_symbols);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Шаг 3. Подтверждение номера");
        setSupportActionBar(toolbar);

        // The previous screen must pass the server reply under the key "resonseJson"; the "text"
        // and "phone" entries are read from it below.
        String mMessage = getIntent().getExtras().getString("resonseJson");
        UserParams = getSharedPreferences("UserParams", MODE_PRIVATE);
        JSONObject json = null;
        try {
            json = new JSONObject(mMessage);
            TextView Desc = findViewById(R.id.SymbolsViewDesc);
            // json.get throws JSONException if "text" is absent, which skips both the SMS request
            // and the Phone assignment.
            Desc.setText(json.get("text").toString());
            // The SMS request is sent from a worker thread; if "phone" is absent neither it nor
            // Phone is set and Phone stays "".
            sendPhoneCall(json.get("phone").toString());
            Phone = json.get("phone").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        EditText Symbol1 = findViewById(R.id.Symbol1);
        EditText Symbol2 = findViewById(R.id.Symbol2);
        EditText Symbol3 = findViewById(R.id.Symbol3);
        EditText Symbol4 = findViewById(R.id.Symbol4);
        // Focus starts on the first field, and each watcher moves it to the next field once its
        // own field is non-empty, so typing 1, 2, 3, 4 fills the fields in order. Symbol4 has no
        // watcher because it is the last field.
        Symbol1.requestFocus();
        Symbol1.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both onTextChanged and afterTextChanged check for an empty field, so clearing a
                // field never moves focus.
                if (!Symbol1.getText().toString().equals("")) {
                    Symbol2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!Symbol1.getText().toString().equals("")) {
                    Symbol2.requestFocus();
                }
            }
        });
        Symbol2.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!Symbol2.getText().toString().equals("")) {
                    Symbol3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!Symbol2.getText().toString().equals("")) {
                    Symbol3.requestFocus();
                }
            }
        });
        Symbol3.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!Symbol3.getText().toString().equals("")) {
                    Symbol4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!Symbol3.getText().toString().equals("")) {
                    Symbol4.requestFocus();
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Orders and notifications open their screens, logout is delegated to mainHelper with the
        // shared preferences, and the toolbar home button goes back to EnterPhone. Every branch
        // still falls through to super.
        if (item.getItemId() == R.id.menuOrders) {
            Intent intent = new Intent(this, orders.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menuNotifications) {
            Intent intent = new Intent(this, messages.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menuLogout) {
            mainHelper mainHelper = new mainHelper(this);
            mainHelper.logOut(UserParams, this);
        } else if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, EnterPhone.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    public void sendPhoneCall(String Phone) {
        // The request runs on a worker thread; its errors are shown on the UI thread.
        new Thread(() -> {
            HttpURLConnection httpcon = null;
            try {
                mainHelper mainHelper = new mainHelper(this);
                Map<String, String> mainParams = mainHelper.getMainparams();
                // A missing or empty "Website" entry makes new URL throw; the catch below shows the
                // generic toast.
                String urlString = mainParams.get("Website");

                String result = "";

                //Connect
                httpcon = (HttpURLConnection) new URL(urlString).openConnection();
                httpcon.setRequestMethod("POST");
                httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                httpcon.setRequestProperty("Accept-Charset", "application/json");
                httpcon.setDoOutput(true);
                httpcon.setDoInput(true);


                // Form fields select the SMS-sending task. The Phone used here is the method
                // parameter, which shadows the field; onCreate passes the same value to both.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("option", "com_j_sms_registration")
                        .appendQueryParameter("task", "registration.sendsmstouser")
                        .appendQueryParameter("source", "android")
                        .appendQueryParameter("j_sms_registration_phone", Phone)
                        .appendQueryParameter("view", "registration");
                // getEncodedQuery yields the percent-encoded "name=value&..." form, which is
                // written as the POST body.
                String query = builder.build().getEncodedQuery();
                try (DataOutputStream wr = new DataOutputStream(httpcon.getOutputStream())) {
                    wr.writeBytes(query);
                    wr.flush();
                }
                //Receive
                if (httpcon.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    try (BufferedReader in = new BufferedReader(
                            new InputStreamReader(httpcon.getInputStream()))) {

                        String buffer = "";
                        // readLine drops line breaks, so a multi-line reply is joined into one
                        // string before it is parsed as JSON.
                        while ((buffer = in.readLine()) != null) {
                            result += buffer;
                        }
                    }

                }
                System.out.println(result);
                // An empty or non-JSON reply shows the generic toast and stops.
                if (result == "" || !mainHelper.isJSONValid(result)) {

                    runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, сервер не отвечает", Toast.LENGTH_LONG).show());
                    return;

                }

                JSONObject json = new JSONObject(result);
                String response_type = json.get("type").toString();
                // A reply of type "error" shows the server's own text. Any other type is taken as
                // success, and nothing is shown.
                if (response_type.equals("error")) {
                    String text = json.get("text").toString();
                    runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
                    return;
                }

            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, сервер не отвечает", Toast.LENGTH_LONG).show());
                System.out.println(e.getMessage());

            } finally {
                // Runs on every path, including the early returns, so the connection is always
                // released.
                if (httpcon != null) {
                    httpcon.disconnect();
                }
            }
        }).start();
    }

    /**
     * Empties all four fields. Because the watchers only react to non-empty text, focus stays
     * where it was.
     */
    public void clearAll(View v) {
        EditText Symbol1 = findViewById(R.id.Symbol1);
        EditText Symbol2 = findViewById(R.id.Symbol2);
        EditText Symbol3 = findViewById(R.id.Symbol3);
        EditText Symbol4 = findViewById(R.id.Symbol4);
        Symbol1.setText("");
        Symbol2.setText("");
        Symbol3.setText("");
        Symbol4.setText("");

    }

    public void SymbolsSubmit(View v) {

        EditText Symbol1 = findViewById(R.id.Symbol1);
        EditText Symbol2 = findViewById(R.id.Symbol2);
        EditText Symbol3 = findViewById(R.id.Symbol3);
        EditText Symbol4 = findViewById(R.id.Symbol4);
        String Sym1 = Symbol1.getText().toString();
        String Sym2 = Symbol2.getText().toString();
        String Sym3 = Symbol3.getText().toString();
        String Sym4 = Symbol4.getText().toString();
        StringBuilder codeSymbols = new StringBuilder();
        codeSymbols.append(Sym1);
        codeSymbols.append(Sym2);
        codeSymbols.append(Sym3);
        codeSymbols.append(Sym4);

        // The check uses the joined length, not a per-field test: fields "1", "2", "3", "" join to
        // "123" with length 3 and stop here with a toast, before any view is hidden.
        if (codeSymbols.length() < 4) {
            Toast.makeText(this, "Некорректно введен код, пожалуйста, заполните все поля", Toast.LENGTH_LONG).show();
            return;
        }

        // Set before the thread starts so that showFailure can hide the bar from any failure path.
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // The input rows are hidden while the request runs on a worker thread; every failure shows
        // them again and hides the progress bar.
        LinearLayout EnterSymbolsInputs = findViewById(R.id.EnterSymbolsInputs);
        EnterSymbolsInputs.setVisibility(View.GONE);
        LinearLayout EnterSymbolsInputs2 = findViewById(R.id.EnterSymbolsInputs2);
        EnterSymbolsInputs2.setVisibility(View.GONE);

        new Thread(() -> {
            HttpURLConnection httpcon = null;
            try {
                mainHelper mainHelper = new mainHelper(this);
                Map<String, String> mainParams = mainHelper.getMainparams();
                String urlString = mainParams.get("Website");

                String result = "";

                //Connect
                httpcon = (HttpURLConnection) new URL(urlString).openConnection();
                httpcon.setRequestMethod("POST");
                httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                httpcon.setRequestProperty("Accept-Charset", "application/json");
                httpcon.setDoOutput(true);
                httpcon.setDoInput(true);


                // Posts the code-check task with the joined code as j_sms_registration_chislo and
                // the Phone field captured in onCreate.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("option", "com_j_sms_registration")
                        .appendQueryParameter("task", "registration.checksmscode")
                        .appendQueryParameter("source", "android")
                        .appendQueryParameter("j_sms_registration_chislo", codeSymbols.toString())
                        .appendQueryParameter("j_sms_registration_phone", this.Phone)
                        .appendQueryParameter("view", "registration");
                String query = builder.build().getEncodedQuery();
                try (DataOutputStream wr = new DataOutputStream(httpcon.getOutputStream())) {
                    wr.writeBytes(query);
                    wr.flush();
                }

                //Receive
                if (httpcon.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    try (BufferedReader in = new BufferedReader(
                            new InputStreamReader(httpcon.getInputStream()))) {

                        String buffer = "";
                        while ((buffer = in.readLine()) != null) {
                            result += buffer;
                        }
                    }

                }
                // An empty or non-JSON reply goes through showFailure, which restores the input
                // rows for another try.
                if (result == "" || !mainHelper.isJSONValid(result)) {
                    Log.e("AVTSYMBS", "");
                    showFailure("Что-то пошло не так, сервер не отвечает");
                    return;
                }
                System.out.println(result);
                JSONObject json = new JSONObject(result);
                String response_type = json.get("type").toString();
                if (response_type.equals("error")) {
                    showFailure(json.get("text").toString());
                    return;
                }
                // The "user" object is stored by mainHelper.setUserParams, and the preferences are
                // then reopened to read back "name". An empty name leads to FinalRegistration and
                // any other name to orders, started on the UI thread. This activity is not
                // finished and the progress bar stays visible.
                mainHelper.setUserParams(new JSONObject(json.get("user").toString()), UserParams);
                UserParams = getSharedPreferences("UserParams", MODE_PRIVATE);
                String name = UserParams.getString("name", "").toString();
                if (name.equals("")) {
                    Intent intent = new Intent(this, FinalRegistration.class);
                    runOnUiThread(() -> startActivity(intent));
                } else {
                    Intent intent = new Intent(this, orders.class);
                    runOnUiThread(() -> startActivity(intent));
                }

            } catch (Exception e) {
                // Any exception, including a reply without "type" or "user", also ends in
                // showFailure.
                showFailure("Что-то пошло не так, сервер не отвечает");
                System.out.println(e.getMessage());

            } finally {
                if (httpcon != null) {
                    httpcon.disconnect();
                }
            }
        }).start();
    }

    /**
     * On the UI thread: shows the error and gives the input rows back for a retry.
     */
    private void showFailure(String text) {
        runOnUiThread(() -> {
            findViewById(R.id.EnterSymbolsInputs).setVisibility(View.VISIBLE);
            findViewById(R.id.EnterSymbolsInputs2).setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Opens EnterPhone, the same target as the toolbar home button.
     */
    public void ReturnToMainActivity(View view) {
        Intent intent = new Intent(this, EnterPhone.class);
        startActivity(intent);
    }
}
