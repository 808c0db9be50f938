/*
 * Wraps the app's private site settings and the POST exchange with its servers. The constructor
 * opens the "SiteParams" store, and getMainparams flattens its fixed keys and its stored "params"
 * JSON into one object. That object's "Website" entry is the address sendRequestToServer posts to,
 * together with the signed-in user's stored credentials. Both request methods form-encode an
 * "option" pair plus the caller's map, read the body only on HTTP 200, and return the reply's
 * "data" object, or an empty object when no usable data comes back. ResetUser wipes the user store
 * and reopens MainActivity; logOut reaches it only after confirmation.
 */
package com.example.webrecord;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mainHelper {
    /**
     * Opened once per instance from the given context; getMainparams reads its "url", "name", "id"
     * and "params" keys.
     */
    public SharedPreferences SiteParams;
    public mainHelper(Context context){
        SiteParams = context.getSharedPreferences("SiteParams", Context.MODE_PRIVATE);
    }

    public JSONObject getMainparams(){

        // The three fixed keys are put before anything that can throw, so "Website" is always
        // present, holding at least "".
        JSONObject mainparams = new JSONObject();
        try{
            String WebSiteUrl = SiteParams.getString("url", "");
            mainparams.put("Website", WebSiteUrl.toString());
            String SiteTitle = SiteParams.getString("name", "");
            mainparams.put("SITE_TITLE", SiteTitle.toString());
            String SiteID = SiteParams.getString("id", "");
            mainparams.put("SITE_ID", SiteID.toString());
            String paramsString = SiteParams.getString("params", "");
            // An empty or unparsable "params" throws here, and the empty catch then returns only
            // the three fixed keys; e.g. params {"color":"red"} adds "color":"red", and a stored
            // key named "Website" would replace the url.
            JSONObject SiteParamsJSON = new JSONObject(paramsString.toString());
            // names() is null for "{}", so the loop throws and the catch keeps what was already
            // put.
            for (int i=0; i < SiteParamsJSON.names().length(); i++) {
                String key = SiteParamsJSON.names().getString(i);
                String value = SiteParamsJSON.getString(key);
                mainparams.put(key, value);
            }
        }catch(Exception e){}

        return mainparams;
    }
    /**
     * Only builds and shows the dialog; the store is cleared solely from the positive button, and
     * the negative button's null listener just closes it.
     */
    public void logOut(SharedPreferences UserParams,Context context){
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle("Подтверждение")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("Вы действительно хотите выйти из приложения?")
                .setPositiveButton("Подтверждаю", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int h) {
                        ResetUser(UserParams, context);
                    }
                })
                .setNegativeButton("Отмена",null).create();
        adb.show();
    }
    /**
     * Each key gets its own editor and apply(), so a failure part way leaves the earlier keys
     * stored and returns false; an object with no keys has null names() and also yields false.
     */
    public boolean setUserParams(JSONObject params, SharedPreferences Sparams){
        try {
            for (int i=0; i < params.names().length(); i++) {
                String key = params.names().getString(i);
                String value = params.getString(key);
                SharedPreferences.Editor editor = Sparams.edit();
                editor.putString(key, value);
                editor.apply();
            }
        }catch(Exception e){
            return false;
        }
        return  true;
    }
    /**
     * Accepts text that parses as either an object or an array: "[1,2]" and "{}" give true, "abc"
     * gives false.
     */
    public boolean isJSONValid(String jsonInString) {
        try {
            new JSONObject(jsonInString);
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonInString);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }
    public boolean isEmailValid(String email)
    {
        String regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
        return pattern.matcher(email).matches();
    }

    /**
     * Posts to a fixed address instead of the stored Website and sends no user credentials; every
     * failure is logged under the caller's class name and returns an empty object.
     */
    public JSONObject sendRequestToWebRecord(HashMap<String, String> requestData,Context context){
        String contextName = context.getClass().getSimpleName();
        JSONObject result = new JSONObject();
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL("https://appointments.example/");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            urlConnection.setRequestProperty("Accept-Charset", "application/json");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // The builder is used only to percent-encode the pairs; getEncodedQuery yields
            // "option=com_ttfsp&key=value..." with no leading "?", the map's pairs following in
            // HashMap order.
            Uri.Builder uriBuilder = new Uri.Builder()
                    .appendQueryParameter("option", "com_ttfsp");
            requestData.forEach((key, value) -> {
                uriBuilder.appendQueryParameter(key, value);
            });

            Uri uri = uriBuilder.build();

            String query = uri.getEncodedQuery();

            try (DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream())) {
                // writeBytes keeps only the low byte of each char, which loses nothing here
                // because the encoded query is all ASCII.
                dataOutputStream.writeBytes(query);

                dataOutputStream.flush();
            }
            String responseString="";
            // Any other status leaves the body empty and ends in the bad-response log; readLine
            // drops line breaks, so the lines are joined with nothing between them.
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                try (BufferedReader re = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    String readLine = null;
                    while ((readLine = re.readLine()) != null) {
                        responseString += readLine;
                    }
                }
            }
            if(responseString != "" && isJSONValid(responseString)==true){
                JSONObject resultAll = new JSONObject(responseString);
                // The envelope's "type" decides: "error" logs its "text"; anything else must carry
                // "data", whose string form is parsed again as an object. A missing key throws
                // into the catch while result is still empty.
                if (resultAll.get("type").toString().equals("error")) {
                    Log.e(contextName, resultAll.get("text").toString());
                } else {
                    result = new JSONObject(resultAll.get("data").toString());
                }
            }
            else
                Log.e(contextName, "Некорректный ответ от сервера WEBRECORD");
        }catch(Exception e){
            Log.e(contextName, "Получено исключение WEBRECORD",e);
        } finally {
            // Runs on every path, including an exception thrown before any bytes were sent.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Sends nothing and returns an empty object when the user store has no "id"; otherwise adds
     * the stored role, username, id and password to the body.
     */
    public JSONObject sendRequestToServer(SharedPreferences UserParams, HashMap<String, String> requestData, Context context){
        String contextName = context.getClass().getSimpleName();
        JSONObject result = new JSONObject();
        HttpURLConnection urlConnection = null;
        try{
            if(UserParams.contains("id")==false)
                return result;

            String userId = UserParams.getString("id", "").toString();
            String userName = UserParams.getString("username", "").toString();
            String userPswd = UserParams.getString("password", "").toString();
            String userRole = UserParams.getString("role", "").toString();
            String Website = (String) getMainparams().get("Website");
            URL url = new URL(Website);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            urlConnection.setRequestProperty("Accept-Charset", "application/json");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // The credentials come before the caller's pairs, so a caller key such as "role" is
            // appended a second time rather than replacing the stored one.
            Uri.Builder uriBuilder = new Uri.Builder()
                    .appendQueryParameter("option", "com_ttfsp")
                    .appendQueryParameter("role", userRole)
                    .appendQueryParameter("username", userName)
                    .appendQueryParameter("user_id", userId)
                    .appendQueryParameter("password", userPswd);
            requestData.forEach((key, value) -> {
                uriBuilder.appendQueryParameter(key, value);
            });

            Uri uri = uriBuilder.build();

            String query = uri.getEncodedQuery();

            try (DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream())) {
                dataOutputStream.writeBytes(query);

                dataOutputStream.flush();
            }
            String responseString="";
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                try (BufferedReader re = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    String readLine = null;
                    while ((readLine = re.readLine()) != null) {
                        responseString += readLine;
                    }
                }
            }
            if(responseString != "" && isJSONValid(responseString)==true){
                JSONObject resultAll = new JSONObject(responseString);
                String jsonType = resultAll.get("type").toString();
                if (jsonType.equals("error")) {
                    Log.e(contextName, resultAll.get("text").toString());
                } else {
                    // A "UserError" reply signs the user out and reopens MainActivity, yet its
                    // "data" is still parsed and returned to the caller.
                    if (jsonType.equals("UserError")) {
                        Log.e(contextName, resultAll.get("text").toString());
                        ResetUser(UserParams,context);
                    }
                    result = new JSONObject(resultAll.get("data").toString());
                }
            }
            else
                Log.e(contextName, "Некорректный ответ от сервера");
        }catch(IOException e){
            // A network failure or a missing site url says nothing of the user: the sign-in stays
            Log.e(contextName, "Получено исключение",e);
        }catch(Exception e){
            // Any failure other than IOException, such as a reply whose "type" or "data" key is
            // missing, clears the sign-in through ResetUser.
            Log.e(contextName, "Получено исключение",e);
            ResetUser(UserParams,context);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    public void ResetUser(SharedPreferences UserParams, Context context){
        // commit() writes synchronously, so the store is already empty on disk when MainActivity
        // starts.
        UserParams.edit().clear().commit();
        Intent intent = new Intent(context, MainActivity.class);
        // Needed because the context passed in need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
