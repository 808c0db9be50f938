/*
 * Final registration step: asks for a name and an email and validates both on the UI thread. It
 * then posts them from a worker thread to the "Website" address, together with the user id, client
 * id, username and password stored in the "UserParams" preferences. On a JSON reply whose "type"
 * is not "error", it saves "name" and "email" into the same preferences and opens orders.
 * MainActivity reads that saved "name" to decide whether this screen is shown again. The back key
 * does nothing here and the toolbar has no navigation icon.
 */
package com.example.webrecord;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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

public class FinalRegistration extends AppCompatActivity {
    private Toolbar toolbar;
    private SharedPreferences UserParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_registration);
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbar.setNavigationIcon(null);
        this.toolbar.setTitle("Завершение регистрации");
        setSupportActionBar(toolbar);
    }
    @Override
    public void onBackPressed() {}
    /**
     * The empty string is the only name check, so "   " passes. The email is checked by
     * mainHelper.isEmailValid. Each failed check returns before any thread or request is started.
     */
    public void FinalRegistrationSubmit(View V)
    {
        mainHelper m = new mainHelper(this);
        EditText EntererName = findViewById(R.id.EnteredName);
        String name = EntererName.getText().toString();
        if(name.equals(""))
        {
            Toast.makeText(this, "Необходимо заполнить имя", Toast.LENGTH_LONG).show();
            return;
        }
        EditText EntererEmail = findViewById(R.id.EnteredEmail);
        String email = EntererEmail.getText().toString();
        if(!m.isEmailValid(email))
        {
            Toast.makeText(this, "Некорректно заполнено поле Email", Toast.LENGTH_LONG).show();
            return;
        }
        // The request runs on a worker thread; its outcome is shown on the UI thread.
        new Thread(() -> {
            HttpURLConnection httpcon = null;
            try {
                // A missing key is sent as an empty value rather than stopping the request. The
                // same field is reused below to save the results.
                UserParams = getSharedPreferences("UserParams", MODE_PRIVATE);
                String user_id = UserParams.getString("id", "").toString();
                String client_id = UserParams.getString("client_id", "").toString();
                String user_name = UserParams.getString("username", "").toString();
                String password = UserParams.getString("password", "").toString();
                String mainURL = (String) m.getMainparams().get("Website");
                httpcon = (HttpURLConnection) new URL(mainURL).openConnection();
                httpcon.setRequestMethod("POST");
                httpcon.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                httpcon.setRequestProperty("Accept-Charset", "application/json");
                httpcon.setDoOutput(true);
                httpcon.setDoInput(true);
                // Sent as a percent-encoded form body, the same way EnterPhone sends the phone
                // number.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("option", "com_ttfsp")
                        .appendQueryParameter("task", "mobile.changeUserData")
                        .appendQueryParameter("name", name)
                        .appendQueryParameter("username", user_name)
                        .appendQueryParameter("user_id", user_id)
                        .appendQueryParameter("password", password)
                        .appendQueryParameter("client_id", client_id)
                        .appendQueryParameter("email", email);

                String query = builder.build().getEncodedQuery();
                try (DataOutputStream dataOutputStream = new DataOutputStream(httpcon.getOutputStream())) {
                    dataOutputStream.writeBytes(query);
                    dataOutputStream.flush();
                }
                String response = "";
                // Only a 200 reply is read; any other status leaves response empty and shows the
                // server-not-responding toast.
                if (httpcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()))) {
                        String line = "";
                        while ((line = in.readLine()) != null) {
                            response += line;
                        }
                    }
                }
                System.out.println(response);
                if(response != "" && m.isJSONValid(response)) {
                    JSONObject jsonParams = new JSONObject(response);
                    // A reply without "type" or "text" throws here and ends in the catch, which
                    // shows the operation-interrupted toast.
                    if (jsonParams.get("type").toString().equals("error")) {
                        String text = jsonParams.get("text").toString();
                        // Nothing is saved on an error reply, so the user can correct the fields
                        // and submit again.
                        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
                    }
                    else
                    {
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so MainActivity sees the new "name" on its next start.
                        SharedPreferences.Editor editor = UserParams.edit();
                        editor.putString("name", name);
                        editor.putString("email", email);
                        editor.apply();
                        Intent intent = new Intent(this, orders.class);
                        runOnUiThread(() -> startActivity(intent));
                    }
                }
                else
                {
                    runOnUiThread(() -> Toast.makeText(this, "Что-то пошло не так, сервер не отвечает", Toast.LENGTH_LONG).show());
                }
            }
            catch(Exception ex)
            {
                runOnUiThread(() -> Toast.makeText( this,"Что-то пошло не так, операция прервана", Toast.LENGTH_LONG).show());
                System.out.println(ex.getMessage());
            }
            finally {
                // Runs on every path once a connection was opened.
                if (httpcon != null) {
                    httpcon.disconnect();
                }
            }
        }).start();
    }
}
