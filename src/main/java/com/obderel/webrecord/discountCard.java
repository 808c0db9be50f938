/*
 * Shows the logged-in user's discount card: its number, benefits text and card image. onCreate
 * sends anyone without a stored user id to MainActivity. Otherwise it sets up the toolbar, shows a
 * spinner and calls getDiscountCard with the card id kept in "UserParams". getDiscountCard asks
 * the server through mainHelper on a worker thread, then fills the views on the UI thread. The
 * options menu is built and handled by mainHelper.
 */
package com.obderel.webrecord;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import java.util.HashMap;

import org.json.JSONObject;

public class discountCard extends AppCompatActivity
{
    private JSONObject DiscountCard;
    /**
     * Last server reply; written on the worker thread, then read in the callback posted to the UI
     * thread.
     */
    private JSONObject DISCOUNTCARD;
    private Toolbar toolbar;
    private String discount_id;

    private SharedPreferences UserParams;
    public SharedPreferences SiteParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) // переопределяем метод дляотрисовки
    {
        // Turns off StrictMode thread checks, so disk or network calls made on the main thread are
        // not flagged.
        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll ().build ();
        StrictMode.setThreadPolicy (policy);

        try // попытаемся выполнить все
        {

            this.UserParams = getSharedPreferences ("UserParams", Context.MODE_PRIVATE); // сюд записываем логин и пароль пользователя
            // Only the presence of the "id" key counts as logged in; its value is not checked.
            final boolean isUserLoggedin = this.UserParams.contains ("id");
            if (isUserLoggedin)
            {


                super.onCreate (savedInstanceState);
                setContentView (R.layout.activity_discount_card);

                toolbar = findViewById (R.id.toolbar);
                toolbar.setTitle ("Дисконтная карта");
                setSupportActionBar (this.toolbar);


                // A missing card id is sent to the server as an empty string.
                this.discount_id = this.UserParams.getString ("discountCard", "").toString(); // получаем ID записи дисконтной карты
                progressBar = findViewById (R.id.progressBar);
                progressBar.setVisibility (View.VISIBLE); // запускаем спинер загрузки до отрисовки страницы
                getDiscountCard (discount_id); // получаем данные дисконтной карты

            }
            else
            {
                super.onCreate (savedInstanceState);
                Intent intent = new Intent (this, MainActivity.class); // определили какую страницу запускать
                startActivity (intent);
                // finish removes this screen, so Back from MainActivity does not return to it.
                finish ();
            }


        }
        catch (Exception e) // а если нет - то поймаем ошибку
        {
            Log.i ("ERROR", String.valueOf (e.getMessage ()));  // и отправим в лог сообщение об ошибке
        }

    }


    public void ShowDiscountHistory(View v)
    {
        Intent intent = new Intent (this, DiscountHistory.class); // запускаем следующую активность
        startActivity (intent);
    }

    /**
     * Copies whatever the card number button shows; before the reply arrives, that is whatever
     * text the button had before it was set.
     */
    public void copyToBuffer(View v)
    {
        Button discountCode_button = findViewById (R.id.DiscountCardNumber);
        String discountCode = discountCode_button.getText ().toString();
        mainHelper mainHelper = new mainHelper (this);
        mainHelper.setClipboard (this, discountCode);

        Toast.makeText (this, "Номер карты скопирован в буфер обмена", Toast.LENGTH_LONG).show ();
    }


    /**
     * Assigned in onCreate and hidden by the UI-thread callback in getDiscountCard.
     */
    public ProgressBar progressBar;

    private void getDiscountCard(final String discount_id)
    {
        // Формируем параметры запроса к серверу

        HashMap<String, String> PostParams = new HashMap<String, String>();
        PostParams.put ("task", "mobile.getDiscountCard");   // задаем действие таск для запроса
        PostParams.put ("discount_id", discount_id);   // задаем dискоунткарт_айди
        mainHelper mainHelper = new mainHelper (this); //создаем класс-помощник

        // The request and the card image are fetched off the UI thread; the card is shown on it.
        new Thread (() ->
        {
            this.DISCOUNTCARD = mainHelper.sendRequestToServer (this.UserParams, PostParams, this); // запрос на получение информации по картам
            runOnUiThread (() ->
            {
                try
                {
                    // Hidden first, so the spinner goes away whether the card is found, the reply
                    // is empty or the handling fails.
                    progressBar.setVisibility (View.GONE); // прячем спинер загрузки


                    // length counts keys, so a reply object with none means no card; a null reply
                    // throws here and lands in the catch below.
                    if (this.DISCOUNTCARD.length () == 0) // если пришел пустой массив
                    {
                        Toast.makeText (this, "Дисконтная карта не найдена в базе данных", Toast.LENGTH_LONG).show ();
                    }
                    else
                    {
                        // A missing key makes get throw JSONException, caught below; views already
                        // filled keep their new values.
                        String discount_code = this.DISCOUNTCARD.get ("title").toString();
                        Button discountCode_button = findViewById (R.id.DiscountCardNumber);
                        discountCode_button.setText (discount_code);  //отрисовка номера скидки

                        String discount_skidka = this.DISCOUNTCARD.get ("skidka").toString();
                        TextView discountSkidka = findViewById (R.id.DiscountCardSkidka);
                        // The benefits text is HTML, rendered to styled text rather than shown
                        // with its tags.
                        CharSequence preparedHtml = HtmlCompat.fromHtml (discount_skidka, HtmlCompat.FROM_HTML_MODE_COMPACT);
                        discountSkidka.setText (preparedHtml);  // отрисовка преимуществ скидки



                        this.SiteParams = getSharedPreferences ("SiteParams", Context.MODE_PRIVATE); // сюда записываются основные параметры сайта
                        // Same pattern as the adapters: the site url from "SiteParams" plus the
                        // relative image path from the reply.
                        String photo_url = this.SiteParams.getString ("url", "").toString () + this.DISCOUNTCARD.get ("discount_card_image").toString();
                        Log.i ("photo", photo_url);

                        ImageView discountImage = findViewById (R.id.DiscountCardImage);
                        mainHelper.showPhoto (discountImage, photo_url);

                        Log.i ("MESSAGE", this.DISCOUNTCARD.toString ());
                    }

                }
                catch (Exception e)
                {
                    // Any failure inside this callback, including a null reply, ends here with one
                    // generic toast.
                    Toast.makeText (this, "Что-то пошло не так, сервер не отвечает", Toast.LENGTH_LONG).show ();
                    System.out.println (e.getMessage ());
                }
            });
        }).start ();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        mainHelper mh = new mainHelper (this);
        // The chosen item and UserParams go to setMenu, and super's result is still returned.
        mh.setMenu (item, this, this.UserParams);


        return super.onOptionsItemSelected (item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        mainHelper mh = new mainHelper (this);
        mh.createMenu (menu, this.UserParams);
        // Returning true lets the menu that createMenu filled be displayed.
        return true;
    }

}
