/*
 * Handles the third step of phone sign-in: confirming the number with a four-character code.
 * onCreate parses the "resonseJson" extra, shows its "text", and has sendPhoneCall ask the server
 * to send a code to its "phone". It also wires the first three input fields so focus moves forward
 * once each is filled. SymbolsSubmit joins the four fields and posts them with the phone number
 * for checking. An "error" reply goes back to EnterPhone; otherwise the reply's user object is
 * handed to mainHelper.setUserParams, and the user is routed to FinalRegistration or orders
 * depending on the stored "name". Both requests run on worker threads and touch views only through
 * runOnUiThread.
 */
package com.example.webrecord;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obderel.webrecord.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AvtorizationShowSymbols extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * After a successful code check, the server's user object is handed to mainHelper together
     * with these preferences, which the logout menu action also receives.
     */
    SharedPreferences UserParams;
    /**
     * Assigned just before the check request starts. showFailure is only reached from that
     * request, so it always finds the bar assigned.
     */
    public ProgressBar progressBar;
    /**
     * The number the entered code is checked against. It stays empty until onCreate reads "phone"
     * from the extra.
     */
    String Phone = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avtorization_show_symbols);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Шаг 3. Подтверждение номера");
        setSupportActionBar(toolbar);
        String json;
        Bundle parameters = getIntent().getExtras();
        json = parameters.getString("resonseJson");
        UserParams = getSharedPreferences("UserParams", Context.MODE_PRIVATE);
        try {
            // A JSONException from a missing key skips the rest of this block and is only printed;
            // the field setup below runs either way.
            JSONObject JSONparams = new JSONObject(json);
            TextView textView = findViewById(R.id.SymbolsViewDesc);
            textView.setText(JSONparams.get("text").toString());
            // Returns at once, because sendPhoneCall only starts a thread.
            sendPhoneCall(JSONparams.get("phone").toString());
            // Set after the request is started, so if "phone" is missing the code check later sends
            // an empty phone.
            Phone = JSONparams.get("phone").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EditText Symbol1 = findViewById(R.id.Symbol1);
        EditText Symbol2 = findViewById(R.id.Symbol2);
        EditText Symbol3 = findViewById(R.id.Symbol3);
        EditText Symbol4 = findViewById(R.id.Symbol4);
        // Focus starts on the first field. Symbol4 has no watcher, so focus stays on the last
        // field after it is filled.
        Symbol1.requestFocus();
        // Both callbacks make the same focus move. The empty check stops clearAll, which sets each
        // field to an empty string, from moving focus.
        Symbol1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!Symbol1.getText().toString().equals("")) Symbol2.requestFocus();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!Symbol1.getText().toString().equals("")) Symbol2.requestFocus();
            }
        });
        Symbol2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!Symbol2.getText().toString().equals("")) Symbol3.requestFocus();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!Symbol2.getText().toString().equals("")) Symbol3.requestFocus();
            }
        });
        Symbol3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!Symbol3.getText().toString().equals("")) Symbol4.requestFocus();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!Symbol3.getText().toString().equals("")) Symbol4.requestFocus();
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuOrders) {
            Intent intent = new Intent(this, orders.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menuNotifications) {
            Intent intent = new Intent(this, messages.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menuLogout) {
            new mainHelper(this).logOut(UserParams, this);
        } else if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(AvtorizationShowSymbols.this, EnterPhone.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server to send a code to the given number. It posts form-encoded fields on a
     * worker thread, and any failure only shows a toast.
     */
    public void sendPhoneCall(String phone_number) {
        new Thread(() -> {
            String line = "";
            HttpURLConnection con = null;
            try{
                mainHelper help = new mainHelper(this);
                // The endpoint URL is the "Website" entry of mainHelper's parameters. Both
                // requests in this class post to that URL and differ in their "task" and code
                // fields.
                String Website = (String) help.getMainparams().get("Website");
                URL url = new URL(Website);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                con.setRequestProperty("Accept-Charset", "application/json");
                con.setDoOutput(true);
                con.setDoInput(true);
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("option","com_j_sms_registration")
                        .appendQueryParameter("task", "registration.sendsmstouser")
                        .appendQueryParameter("source", "android")
                        .appendQueryParameter("j_sms_registration_phone", phone_number)
                        .appendQueryParameter("view", "registration");
                // Uri.Builder percent-encodes each value, so a phone of +100 is sent as %2B100.
                // Because the encoded body is all ASCII, writeBytes, which keeps only the low byte
                // of each char, sends it unchanged.
                String query = builder.build().getEncodedQuery();
                try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
                    wr.writeBytes(query);
                    wr.flush();
                }
                // The body is read only on a 200 status. Any other status leaves line empty, which
                // leads to the "server not responding" toast below.
                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { //success
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                        String inputLine;
                        while ((inputLine = br.readLine()) != null) {
                            line+= inputLine;
                        }
                    }
                }
                System.out.println(line);

                // mainHelper.isJSONValid screens the body before it is parsed, so plain-text or
                // partial replies get the generic toast instead of a parse error.
                if (!line.equals("") && help.isJSONValid(line)) {
                    JSONObject jsonObject = new JSONObject(line);
                    // Only a reply whose "type" is "error" is shown, using the server's "text";
                    // any other type shows nothing. A reply without "type" throws into the catch
                    // and gets the generic toast.
                    if (jsonObject.get("type").toString().equals("error")) {
                        String text = jsonObject.get("text").toString();
                        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
                    }
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, сервер не отвечает", Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, сервер не отвечает", Toast.LENGTH_LONG).show());
                System.out.println(e.getMessage());
            } finally {
                // Runs after success and after an exception alike, whenever the connection was
                // opened.
                if (con != null) {
                    con.disconnect();
                }
            }
        }).start();
    }
    /**
     * Empties all four fields. The watchers' empty checks leave focus on whichever field held it.
     */
    public void clearAll(View v)
    {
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
        // chislo is assigned twice, so it is not effectively final and the request lambda below
        // cannot capture it; sb, which holds the same string, is sent instead.
        String chislo = "";
        String s1 = Symbol1.getText().toString();
        String s2 = Symbol2.getText().toString();
        String s3 = Symbol3.getText().toString();
        String s4 = Symbol4.getText().toString();
        StringBuilder sb = new StringBuilder();
        sb.append(s1);
        sb.append(s2);
        sb.append(s3);
        sb.append(s4);
        chislo = sb.toString();
        // The check counts total characters, not filled fields: "1","2","3","" joins to "123", has
        // length 3 and is rejected, while four filled fields give length 4 and pass.
        if (chislo.length() < 4) {
            Toast toast = Toast.makeText(this, "Некорректно введен код, пожалуйста, заполните все поля", Toast.LENGTH_LONG);
            toast.show();
        } else {
            progressBar = findViewById(R.id.progressBar);
            // The input rows are hidden while the request runs on a worker thread. A failed or
            // unreadable reply shows them again and hides the progress bar.
            progressBar.setVisibility(View.VISIBLE);
            LinearLayout ll1 = findViewById(R.id.EnterSymbolsInputs);
            ll1.setVisibility(View.GONE);
            LinearLayout ll2 = findViewById(R.id.EnterSymbolsInputs2);
            ll2.setVisibility(View.GONE);
            new Thread(() -> {
                HttpURLConnection con = null;
                try {
                    String line = "";
                    mainHelper help = new mainHelper(this);
                    String Website = (String) help.getMainparams().get("Website");
                    URL url = new URL(Website);
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    con.setRequestProperty("Accept-Charset", "application/json");
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("option", "com_j_sms_registration")
                            .appendQueryParameter("task", "registration.checksmscode")
                            .appendQueryParameter("source", "android")
                            .appendQueryParameter("j_sms_registration_chislo", sb.toString())
                            .appendQueryParameter("j_sms_registration_phone", Phone)
                            .appendQueryParameter("view", "registration");
                    String query = builder.build().getEncodedQuery();
                    try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
                        wr.writeBytes(query);
                        wr.flush();
                    }
                    int responseCode = con.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) { //success
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                            String inputLine;
                            while ((inputLine = br.readLine()) != null) {
                                line += inputLine;
                            }
                        }
                    }
                    if (!line.equals("") && help.isJSONValid(line)) {
                        System.out.println(line);
                        JSONObject jsonObject = new JSONObject(line);
                        // On an "error" reply the toast shows the server's text and the user goes
                        // back to EnterPhone to request a new code. The input rows are not
                        // restored because this screen is being left.
                        if (jsonObject.get("type").toString().equals("error")) {
                            String text = jsonObject.get("text").toString();
                            runOnUiThread(() -> {
                                Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                                toast.show();
                                progressBar.setVisibility(View.GONE);
                                Intent intent = new Intent(AvtorizationShowSymbols.this, EnterPhone.class);
                                startActivity(intent);
                            });
                        } else {
                            // The "user" value is parsed from its string form and handed to
                            // setUserParams with the preferences. The preferences are then fetched
                            // again before the "name" check. An empty or missing "name" leads to
                            // FinalRegistration; any other name leads to orders. The intents are
                            // built on the worker thread, and only startActivity is posted to the
                            // UI thread.
                            JSONObject user_obj = new JSONObject(jsonObject.get("user").toString());
                            help.setUserParams(user_obj, UserParams);
                            UserParams = getSharedPreferences("UserParams", Context.MODE_PRIVATE);
                            if (UserParams.getString("name", "").toString().equals("")) {
                                Intent intent = new Intent(this, FinalRegistration.class);
                                runOnUiThread(() -> startActivity(intent));
                            } else {
                                Intent intent = new Intent(this, orders.class);
                                runOnUiThread(() -> startActivity(intent));
                            }
                        }
                    } else {
                        // An empty body, a non-200 status, or a body that isJSONValid rejects ends
                        // here and gives the inputs back.
                        showFailure("Что-то пошло не так, сервер не отвечает");
                    }
                } catch (Exception e) {
                    // This also covers a reply missing "type", "text" or "user", because
                    // JSONObject.get throws for absent keys.
                    showFailure("Что-то пошло не так, сервер не отвечает");
                    System.out.println(e.getMessage());
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }).start();
        }
    }
    /**
     * On the UI thread: shows the error and gives the input rows back for a retry.
     */
    private void showFailure(String text) {
        runOnUiThread(() -> {
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            toast.show();
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.EnterSymbolsInputs).setVisibility(View.VISIBLE);
            findViewById(R.id.EnterSymbolsInputs2).setVisibility(View.VISIBLE);
        });
    }
    /**
     * Opens EnterPhone, the same target as the toolbar's home item.
     */
    public void ReturnToMainActivity(View v) {
        Intent intent = new Intent(AvtorizationShowSymbols.this, EnterPhone.class);
        startActivity(intent);
    }
}
