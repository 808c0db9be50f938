/*
 * Shared helpers for the activities: they build and dispatch the options menu, read site settings
 * from the "SiteParams" preferences, post form-encoded requests and unwrap the reply's JSON
 * envelope, load photos, copy text and sign the user out. sendRequestToServer reads the
 * credentials from the caller's UserParams and the address from getMainparams(), posts them
 * together with the caller's params, and returns the reply's "data" object, or an empty JSONObject
 * on any failure. Some failures call ResetUser, which clears UserParams and starts MainActivity.
 * Both request methods block until the whole reply is read; message calls sendRequestToServer from
 * a worker thread.
 */
package com.obderel.webrecord;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mainHelper {
    /**
     * The "SiteParams" preference file. getMainparams reads its "url", "name", "id" and "params"
     * keys, and the field is public so callers can read it directly.
     */
    public SharedPreferences SiteParams;
    private Context Mcontext;
    /**
     * createMenu adds items with these ids and setMenu switches on the same constants, so the two
     * stay in step through them.
     */
    private static final int IDM_ORDERS = 100;
    private static final int IDM_MESSAGES = 101;
    private static final int IDM_SPECIALISTS = 102;
    private static final int IDM_DISCOUNT = 103;
    private static final int IDM_LOGOUT = 150;


    public  mainHelper(Context context){
        this.SiteParams = context.getSharedPreferences("SiteParams", Context.MODE_PRIVATE);
        this.Mcontext = context;
    }


    public void createMenu(Menu menu, SharedPreferences UserParams){
        // A missing key gives "0", which hides the discount item. A stored value that is not an
        // integer makes valueOf throw NumberFormatException out of createMenu.
        Integer d = Integer.valueOf(UserParams.getString("discountCard", "0").toString());
        menu.add(Menu.NONE, IDM_ORDERS, Menu.NONE, "Заказы");
        menu.add(Menu.NONE, IDM_MESSAGES, Menu.NONE, "Сообщения");
        menu.add(Menu.NONE, IDM_SPECIALISTS, Menu.NONE, "Специалисты");
        // Only a positive value shows the item: "0" or "-1" hide it, "5" shows it.
        if(d > 0) {
            menu.add(Menu.NONE, IDM_DISCOUNT, Menu.NONE, "Дисконтная карта");
        }
        menu.add(Menu.NONE, IDM_LOGOUT, Menu.NONE, "Выход");
    }
    /**
     * Each id starts its screen. Logout only opens the confirmation dialog, and ResetUser runs
     * later if the user confirms. Any id not listed falls to default and opens orders.
     */
    public void setMenu(MenuItem item, Context context, SharedPreferences UserParams){
        switch (item.getItemId()) {
            case IDM_ORDERS:
                Intent orders = new Intent(context, orders.class);
                context.startActivity(orders);
                break;
            case IDM_MESSAGES:
                Intent messages = new Intent(context, messages.class);
                context.startActivity(messages);
                break;
            case IDM_SPECIALISTS:
                Intent specialists = new Intent(context, specialists.class);
                context.startActivity(specialists);
                break;
            case IDM_DISCOUNT:
                Intent discountCard = new Intent(context, discountCard.class);
                context.startActivity(discountCard);
                break;
            case IDM_LOGOUT:
                this.logOut(UserParams, context);
                break;
            default:
                Intent defaults = new Intent(context, orders.class);
                context.startActivity(defaults);
        }
    }

/**
 * The three fixed keys are renamed (url to Website, name to SITE_TITLE, id to SITE_ID). Then every
 * key of the JSON stored under "params" is merged in as a string. Those puts come later, so a
 * params key named "Website" overwrites the url.
 */
public HashMap<String, String> getMainparams(){

    HashMap<String, String> mainparams = new HashMap<String, String>();
    try {
        String Website = this.SiteParams.getString("url", "").toString();
        String SITE_NAME = this.SiteParams.getString("name", "").toString();
        String SITE_ID = this.SiteParams.getString("id", "").toString();
        mainparams.put("Website", Website);
        mainparams.put("SITE_TITLE", SITE_NAME);
        mainparams.put("SITE_ID", SITE_ID);

        // If this text does not parse, the empty catch below returns the map with only the three
        // entries already put.
        JSONObject mainparam = new JSONObject(this.SiteParams.getString("params", "").toString());

        // names() is null for an empty object, so keys.length() throws and the catch gives the
        // same result as having no params.
        JSONArray keys = mainparam.names();

        for (int i = 0; i < keys.length(); i++) {
            String key = keys.getString(i); // Here's your key
            String val = mainparam.getString(key); // Here's your value
            mainparams.put(key, val);
        }
    } catch (Exception e) {
    }
    return mainparams;
}

    /**
     * Nothing is cleared unless the positive button is tapped. Cancel has a null listener, which
     * only dismisses the dialog.
     */
    public void logOut(SharedPreferences UserParams, Context context) {
        AlertDialog.Builder adb=new AlertDialog.Builder(context);
        adb.setTitle("Подтверждение").setIcon(android.R.drawable.ic_dialog_info).setMessage("Вы действительно хотите выйти из приложения?")
                .setPositiveButton("Подтверждаю", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The listener captures the method's UserParams and context arguments, so the
                // reset uses the same preferences the caller passed.
                mainHelper.this.ResetUser(UserParams, context);
            }
        }).setNegativeButton("Отмена", null).create();
        adb.show();
    }

    //Установка массива параметров для объекта UserParams ИЗ ЛЮБОГО ОБЪЕКТА JSON
    public boolean setUserParams(JSONObject params, SharedPreferences UserParams){
        try {
            JSONArray keys = params.names();

            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i); // Here's your key
                String val = params.getString(key); // Here's your value

                SharedPreferences.Editor prefs_editor = UserParams.edit();
                prefs_editor.putString(key, val);
                prefs_editor.apply();
            }
            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * An object is tried first and an array second. The method returns true if either one parses.
     */
    public boolean isJSONValid(String jsonObj) {
        try {
            new JSONObject(jsonObj);
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonObj);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmailValid(String email){
        // The part before "@" allows word characters, dots and hyphens. After it come one or more
        // labels, each ending in a dot, then a last label of two or more letters
        // (case-insensitive). A host with no dot fails, and so does a last label of one letter or
        // one containing digits.
        String regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if(matcher.matches())
            return true;
        else
            return false;
    }

    /**
     * Unlike sendRequestToServer, this sends no credentials and never resets the user. It returns
     * the reply's "data" object, or an empty JSONObject when the status is not 200, the body is
     * empty or not JSON, "type" is "error", or anything throws.
     */
    public JSONObject sendRequestToWebRecord(HashMap<String, String> params, Context context){
        String log_tag = context.getClass().getSimpleName(); //log_tag, чтобы видеть, в каком классе случилась ошибка
        JSONObject json = new JSONObject();
        HttpURLConnection httpcon = null;
        try {
            URL url = new URL("https://booking-service.example/");

            //Установка запроса к серверу
            httpcon = (HttpURLConnection) url.openConnection();
            httpcon.setRequestMethod("POST");
            httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            httpcon.setRequestProperty("Accept-Charset", "application/json");
            httpcon.setDoOutput(true);
            httpcon.setDoInput(true);

            //Формирование запроса
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("option", "com_ttfsp");

            // Caller keys are appended after "option". A caller "option" key adds a second
            // parameter rather than replacing the first.
            params.forEach((key, value)-> builder.appendQueryParameter(key, value));

            // The encoded form is, for example, "option=com_ttfsp&task=x", with non-ASCII
            // characters already percent-encoded as UTF-8.
            String query = builder.build().getEncodedQuery();

            try (DataOutputStream request = new DataOutputStream(httpcon.getOutputStream())) {
                // writeBytes keeps only the low byte of each char. The encoded query is pure
                // ASCII, so nothing is lost.
                request.writeBytes(query);
                request.flush();
            }


            String result = "";
            // Any status other than 200 leaves result empty, so control reaches the "incorrect
            // reply" log below.
            if(httpcon.getResponseCode()==HttpURLConnection.HTTP_OK) {
                // Читаем ответ
                try (BufferedReader in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()))) {
                    String temp;
                    while( (temp = in.readLine()) != null ) {
                        // readLine drops line breaks, so a multi-line body is joined with no
                        // separator, which JSON parsing tolerates.
                        result += temp;
                    }
                }
            }
            if(!result.equals("") && this.isJSONValid(result)){
                JSONObject res = new JSONObject(result);


                // A missing "type", "text" or "data" key throws JSONException, and the outer catch
                // turns that into an empty result. A reply whose "data" is an array also throws
                // here.
                if(res.get("type").toString().equals("error")) {
                    Log.e(log_tag, res.get("text").toString()); //Ошибка сервера
                    return json;
                }else{
                    return new JSONObject(res.get("data").toString());
                }

            }else {
                Log.e(log_tag, "Некорректный ответ от сервера WEBRECORD");
            }

        }catch (Exception e){
            Log.e(log_tag, "Получено исключение WEBRECORD", e);
            return json;
        } finally {
            if (httpcon != null) {
                httpcon.disconnect();
            }
        }
        return json;
    }

    /**
     * Fetches a photo off the UI thread and shows it in img, unless img was handed another photo
     * meanwhile (a recycled list row). If the fetch fails, img keeps whatever it had.
     */
    public static void showPhoto(ImageView img, String photo_url) {
        // The tag is set before the thread starts, so a later call on the same view replaces it,
        // and only the newest url passes the check below.
        img.setTag(photo_url);
        new Thread(() -> {
            try (InputStream in = (InputStream) new URL(photo_url).getContent()) {
                // decodeStream returns null for data it cannot decode, and that null is still
                // posted and set on the view.
                Bitmap bmp = BitmapFactory.decodeStream(in);
                // Views may only be touched on the main thread, so the result is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (photo_url.equals(img.getTag())) {
                        img.setImageBitmap(bmp);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is only the clip's description; the text is what gets pasted.
        ClipData clip = ClipData.newPlainText("Скопировано", text);
        clipboard.setPrimaryClip(clip);
    }


    public JSONObject sendRequestToServer(SharedPreferences UserParams, HashMap<String, String> params, Context context){
        String log_tag = context.getClass().getSimpleName(); //log_tag, чтобы видеть, в каком классе случилась ошибка
        JSONObject json = new JSONObject();
        HttpURLConnection httpcon = null;
        try {

            // Without a stored "id", nothing is sent and the result is empty.
            if(!UserParams.contains("id")) return json;
            //ВСЕ ЭТИ ПОЛЯ ОБЯЗАТЕЛЬНЫЕ для авторизации
            String user_id = UserParams.getString("id", "").toString();
            String username = UserParams.getString("username", "").toString();
            String password = UserParams.getString("password", "").toString();
            String role = UserParams.getString("role", "").toString();

            // getMainparams always puts "Website", so get never returns null here. An empty url
            // makes the URL constructor throw MalformedURLException, which falls in the
            // IOException branch.
            String Website = this.getMainparams().get("Website").toString();
            URL url = new URL(Website);

            //Установка запроса к серверу
            httpcon = (HttpURLConnection) url.openConnection();
            httpcon.setRequestMethod("POST");
            httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            httpcon.setRequestProperty("Accept-Charset", "application/json");
            httpcon.setDoOutput(true);
            httpcon.setDoInput(true);


            //Формирование запроса вида "name=value&name2=value2" с учетными данными пользователя
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("option", "com_ttfsp")
                    .appendQueryParameter("role", role)
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("user_id", user_id)
                    .appendQueryParameter("password", password);
            // The caller's params follow the credentials. A caller key with the same name adds a
            // second value.
            params.forEach((key, value)-> builder.appendQueryParameter(key, value));

            String query = builder.build().getEncodedQuery();

            // Добавление в запрос логина и пароля
            try (DataOutputStream request = new DataOutputStream(httpcon.getOutputStream())) {
                request.writeBytes(query);
                request.flush();
            }

            String result = "";
            if(httpcon.getResponseCode()==HttpURLConnection.HTTP_OK) {
                // Читаем ответ
                try (BufferedReader in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()))) {
                    String temp;
                    while( (temp = in.readLine()) != null ) {
                        result += temp;
                    }
                }
            }
            if(!result.equals("") && this.isJSONValid(result)){
                JSONObject res = new JSONObject(result);
                // A body that is a JSON array passes isJSONValid but fails the constructor above.
                // That exception, like a missing "type", goes to the general catch and signs the
                // user out.
                String type = res.get("type").toString();

                // "error" only logs and falls through to the empty result at the end. "UserError"
                // clears the user but still returns the reply's "data". Any other type returns
                // "data".
                if(type.equals("error")) {
                    Log.e(log_tag, res.get("text").toString()); //Ошибка сервера
                }else {
                    if(type.equals("UserError")) {
                        Log.e(log_tag, res.get("text").toString());
                        this.ResetUser(UserParams, context); //Сброс
                    }
                    return new JSONObject(res.get("data").toString());
                }
            } else{
                Log.e(log_tag, "Некорректный ответ от сервера");
            }

        }catch (IOException e){
            // A network failure or a missing site url says nothing of the user: the sign-in stays
            Log.e(log_tag, "Получено исключение", e);
            return json;
        }catch (Exception e){
            Log.e(log_tag, "Получено исключение", e);
            this.ResetUser(UserParams, context); //Сброс
            return json;
        } finally {
            if (httpcon != null) {
                httpcon.disconnect();
            }
        }
        return json;
    }


    /**
     * commit() writes synchronously, so the preferences are empty before MainActivity starts.
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
     */
    public void ResetUser(SharedPreferences UserParams, Context context){
            //Очистка данных пользователя и возврат на страницу авторизации
            UserParams.edit().clear().commit();
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
    }
}
