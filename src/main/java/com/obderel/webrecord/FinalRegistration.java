/*
 * Completes registration by sending the entered name and email, together with the stored id,
 * client_id, username and password from "UserParams", to the site address held by mainHelper.
 * FinalRegistrationSubmit validates the input on the UI thread, then posts the request on a worker
 * thread. On success it stores the name and email and replaces itself with the orders screen.
 * MainActivity routes here while the stored name is missing or empty, so saving the name is what
 * lets later launches reach orders.
 */
package com.obderel.webrecord;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class FinalRegistration extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Assigned and read only on the worker thread started by FinalRegistrationSubmit.
     */
    private SharedPreferences UserParams;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_registration);
        toolbar = findViewById(R.id.toolbar);
        // Together with the empty onBackPressed, this leaves the screen with no way back; it is
        // left only through a successful submit.
        toolbar.setNavigationIcon(null);
        toolbar.setTitle("Завершение регистрации");
        setSupportActionBar(toolbar);
    }

    @Override
    public void onBackPressed() {

    }

    public void FinalRegistrationSubmit(View view){
        mainHelper mainhelper = new mainHelper(FinalRegistration.this);
        EditText EnteredName = findViewById(R.id.EnteredName);
        String name = EnteredName.getText().toString();
        // Only a completely empty name is rejected; a name made only of spaces passes.
        if(name.equals("")){
            Toast.makeText(FinalRegistration.this, "Необходимо заполнить имя", Toast.LENGTH_LONG).show();
            return;
        }
        EditText EnteredEmail = findViewById(R.id.EnteredEmail);
        String email = EnteredEmail.getText().toString();

        // The email format check is delegated entirely to mainHelper.isEmailValid.
        if(!mainhelper.isEmailValid(email)){
            Toast.makeText(FinalRegistration.this, "Некорректно заполнено поле Email", Toast.LENGTH_LONG).show();
            return;
        }

        // The request runs on a worker thread; its outcome is shown on the UI thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                UserParams = getSharedPreferences("UserParams", Context.MODE_PRIVATE);
                // Missing keys default to "", so the request is still sent with empty fields and
                // the server decides what to do with them.
                String userID = UserParams.getString("id", "").toString();
                String clientID = UserParams.getString("client_id", "").toString();
                String username = UserParams.getString("username", "").toString();
                String password = UserParams.getString("password", "").toString();
                String response = "";
                HashMap<String, String> hash = mainhelper.getMainparams();

                String phpPage = hash.get("Website");
                URL url = new URL(phpPage);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setRequestProperty("Accept-Charset", "application/json");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // The fields are encoded the same way as in the phone step, and the stored
                // password travels in the form body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("option", "com_ttfsp")
                        .appendQueryParameter("task", "mobile.changeUserData")
                        .appendQueryParameter("name", name)
                        .appendQueryParameter("username", username)
                        .appendQueryParameter("user_id", userID)
                        .appendQueryParameter("password", password)
                        .appendQueryParameter("client_id", clientID)
                        .appendQueryParameter("email", email);
                String query = builder.build().getEncodedQuery();
                //отправляем подготовленные данные
                try (DataOutputStream printout = new DataOutputStream(connection.getOutputStream ())) {
                    printout.writeBytes(query);
                    printout.flush ();
                }

                int HttpResult = connection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()))) {
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            response += line;
                        }
                    }
                }

                System.out.println(response);
                // Unlike the phone step, no views were hidden, so the button stays usable after
                // any failure and nothing needs restoring.
                if(response == "" || !mainhelper.isJSONValid(response)){
                    runOnUiThread(() -> Toast.makeText(FinalRegistration.this, "Что-то пошло не так, сервер не отвечает", Toast.LENGTH_LONG).show());
                    return;
                }
                JSONObject json = new JSONObject(response);
                // Same reply contract as the phone step: "type" equal to "error" means "text"
                // holds the message to show.
                if (json.get("type").toString().equals("error")) {
                    String text = json.get("text").toString();
                    runOnUiThread(() -> Toast.makeText(FinalRegistration.this, text, Toast.LENGTH_LONG).show());
                    return;
                }
                // Saved only after the server accepts. The non-empty name is what makes
                // MainActivity route to orders on the next launch.
                SharedPreferences.Editor ed = UserParams.edit();
                ed.putString("name", name);
                ed.putString("email", email);
                ed.apply();
                // Inside a lambda, "this" is the enclosing FinalRegistration instance, so it can
                // serve as the Context.
                Intent myIntent = new Intent(this, orders.class);
                runOnUiThread(() -> {
                    startActivity(myIntent);
                    // Finishing removes this screen from the back stack, so back from orders does
                    // not return here.
                    finish();
                });
            }  catch (Exception e) {
                // Covers a bad URL, I/O errors and a reply missing the "type" or "text" key.
                runOnUiThread(() -> Toast.makeText(FinalRegistration.this, "Что-то пошло не так, операция прервана", Toast.LENGTH_LONG).show());
                System.out.println(e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }
}
