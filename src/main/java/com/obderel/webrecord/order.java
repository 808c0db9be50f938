/*
 * Shows one booking fetched from the server and lets the user confirm it, cancel it, pay for it or
 * open its video chat. onCreate sends signed-out users to MainActivity, reads "order_id" from the
 * intent, and either calls showOrder or returns to orders when the id is empty. showOrder fetches
 * "mobile.getOrder" on a worker thread, stores the reply in Order, then fills the views on the UI
 * thread, hiding sections whose text is empty, and sets up the action buttons. Order, Record_id,
 * ONLINE and timeStatus are set only by that fetch, and the confirm, cancel, pay and button code
 * reads Order, so it relies on the fetch having completed. Confirm and cancel each show a dialog
 * first, and only its positive button sends the request.
 */
package com.obderel.webrecord;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import org.json.JSONObject;

public class order extends AppCompatActivity {

    /**
     * Created in onCreate and used only for the site base URL; the request methods create their
     * own mainHelper instances.
     */
    private mainHelper mainHelper;
    private SharedPreferences UserParams;
    /**
     * Server reply for the shown booking, assigned on showOrder's worker thread. It stays null
     * until that request returns, and every action that reads it depends on it.
     */
    private JSONObject Order;
    private HashMap<String, String> mainParams;
    private Toolbar toolbar;
    public  String order_id;
    private String Website;

    /**
     * Taken from the reply's "online" field. A value of 1 shows the online block, any other value
     * hides it, and the office fields can only show when it is 0.
     */
    private Integer ONLINE;
    /**
     * Taken from "idrec". Above 0 it shows the time text and the specialist title; 0 shows the
     * specialist name instead and hides the confirm and cancel buttons.
     */
    private Integer Record_id;
    private String timeStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Any exception during setup, such as no extras at all or a missing "order_id" (a null id
        // fails at equals), is only logged and the activity stays open.
        try {

            UserParams = getSharedPreferences("UserParams", Context.MODE_PRIVATE);
            mainHelper = new  mainHelper(this);

            // super.onCreate is called first in both branches, before the layout is set or another
            // activity is started.
            if(UserParams.contains("id"))
            {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_order);

                toolbar = findViewById(R.id.toolbar);

                Bundle extras =    getIntent().getExtras();
                order_id = extras.getString("order_id");

                mainParams = mainHelper.getMainparams();
                // "index.php" is appended to this value directly, so it must already end with its
                // own path separator.
                Website    = mainParams.get("Website");

                // An empty id returns to the orders list and finishes this screen, so no request
                // is sent.
                if(!order_id.equals("")) {
                    showOrder(order_id);
                } else {
                    Intent intent = new Intent(this,orders.class);
                    startActivity(intent);
                    finish();
                }

            } else  {
                super.onCreate(savedInstanceState);
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }

        } catch (Exception e) {
            Log.i("ERROR", String.valueOf(e.getMessage()));
        }


    }

    /**
     * Click handler bound from the layout. The negative button has no listener and only closes the
     * dialog.
     */
    public void ConfirmOrder(View v)
    {
        AlertDialog.Builder dilog = new AlertDialog.Builder(this);
        dilog.setTitle("Подтверждение")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("Вы действительно хотите подтвердить запись на прием?")
                .setPositiveButton("Подтверждаю", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ConfirmOrderConfirmed();

                    }
                })
                .setNegativeButton("Отмена", null).create();
        dilog.show();

    }

    public void OpenVideoChat(View v)
    {
        try {

            String username = UserParams.getString("username","").toString();
            String password = UserParams.getString("password","").toString();

            // Username and password go through Uri.encode so characters such as & or spaces can't
            // break the query. order_id is appended exactly as it came from the intent.
            Uri uri =  Uri.parse(Website + "index.php?option=com_ttfsp&task=mobile.redirectToVideochatPage&username="+Uri.encode(username)+"&password="+Uri.encode(password)+"&order_id=" + order_id);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order is read on the worker thread, so if the booking has not loaded, the error toast is
     * shown. A "y" value of 1 reopens order with the same id and finishes this instance, which
     * fetches and draws the booking again. Any other number shows the error toast.
     */
    public void ConfirmOrderConfirmed(){
        // The request runs on a worker thread; its outcome is shown on the UI thread.
        new Thread(() -> {
            try {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("task","mobile.ConfirmOrder");
                params.put("order_id", Order.get("id").toString());

                mainHelper MainHelper = new mainHelper(this);
                JSONObject response = MainHelper.sendRequestToServer(UserParams, params, this);

                // A non-numeric "y" throws NumberFormatException, which ends in the catch block.
                // The Integer is unboxed for the == 1 comparison.
                Integer LSuccess = new Integer(response.get("y").toString());

                if(LSuccess == 1) {

                    // Read before posting because Order.get can throw the checked JSONException,
                    // which a Runnable body may not throw, and the lambda needs an effectively
                    // final value.
                    String order_id = Order.get("id").toString();
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Заказ успешно подтвержден",
                                Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(this,order.class);
                        intent.putExtra("order_id",order_id);
                        startActivity(intent);
                        finish();
                    });

                } else {
                    runOnUiThread(() -> Toast.makeText(this, "Ошибка подтверждения заказа",
                            Toast.LENGTH_LONG).show());
                }

            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Ошибка подтверждения заказа",
                        Toast.LENGTH_LONG).show());
                System.out.println(e.getMessage());
            }
        }).start();
    }

    /**
     * Same dialog as ConfirmOrder, but the positive button leads to the cancel request.
     */
    public void CancelOrder(View v)
    {
        AlertDialog.Builder dilog = new AlertDialog.Builder(this);
        dilog.setTitle("Подтверждение")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("Вы действительно хотите отменить запись на прием?")
                .setPositiveButton("Подтверждаю", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ConfirmOrderCancel();

                    }
                })
                .setNegativeButton("Отмена", null).create();
        dilog.show();

    }

    /**
     * Follows the same steps as ConfirmOrderConfirmed, using the "mobile.CancelOrder" task. On
     * success it opens orders without finishing this activity, so Back returns to this booking as
     * it was last drawn.
     */
    public void ConfirmOrderCancel(){
        // The request runs on a worker thread; its outcome is shown on the UI thread.
        new Thread(() -> {
            try {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("task","mobile.CancelOrder");
                params.put("order_id", Order.get("id").toString());

                mainHelper MainHelper = new mainHelper(this);
                JSONObject response = MainHelper.sendRequestToServer(UserParams, params, this);

                Integer LSuccess = new Integer(response.get("y").toString());

                if(LSuccess == 1) {

                    runOnUiThread(() -> {
                        Toast.makeText(this, "Заказ успешно отменен",
                                Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(this,orders.class);
                        startActivity(intent);
                    });

                } else {
                    runOnUiThread(() -> Toast.makeText(this, "Ошибка отмены заказа",
                            Toast.LENGTH_LONG).show());
                }

            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Ошибка отмены заказа",
                        Toast.LENGTH_LONG).show());
                System.out.println(e.getMessage());
            }
        }).start();
    }

    /**
     * params is built on the calling thread and captured by the worker, which assigns the reply to
     * Order before posting the rendering to the UI thread. A missing key, or a non-numeric value
     * where a number is parsed, throws and stops rendering at that point. The views filled so far
     * stay, and a toast is shown.
     */
    public void showOrder(String order_id){

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("task","mobile.getOrder");
        params.put("order_id", order_id);

        // The request runs on a worker thread; its reply is shown on the UI thread.
        new Thread(() -> {
            mainHelper MainHelper = new mainHelper(this);
            Order = MainHelper.sendRequestToServer(UserParams, params, this);
            runOnUiThread(() -> {
                try {
                    // An empty reply object means the booking was not found. The toolbar then
                    // keeps its default title and the action buttons are left as the layout
                    // defines them.
                    if(Order.length()==0) {
                        Toast.makeText(this, "Заказ не найден в базе данных",
                                Toast.LENGTH_LONG).show();
                        return;
                    }


                        toolbar.setTitle(Order.get("zapis_title_txt").toString());
                        setSupportActionBar(toolbar);

                        // Set before ShowActionButtons runs at the end of this block, which reads
                        // Record_id.
                        Record_id  = new Integer(Order.get("idrec").toString());
                        ONLINE     = new Integer(Order.get("online").toString());
                        timeStatus = Order.get("timeStatus").toString();


                    TextView current_date_txt = findViewById(R.id.current_date_txt);
                    current_date_txt.setText(Order.get("current_date_txt").toString());


                    /***********************************************
                     /*  Блок ONLINE
                     /***********************************************/

                    LinearLayout    onlineblock     = findViewById(R.id.onlineblock);
                    Button    OpenVideoChat    = findViewById(R.id.OpenVideoChat);

                    TextView time_txt               = findViewById(R.id.time_txt);

                    // Example: Record_id 5 puts the time text in time_txt, while 0 or a negative
                    // value puts the specialist name in the same view.
                    if(Record_id>0) {

                        time_txt.setText(Order.get("time_txt").toString());

                    } else {

                        time_txt.setText(Order.get("specialist_name").toString());

                    }

                    // ONLINE is unboxed for the comparison. With 1, the video description is
                    // shown; a timeStatus of "failed" keeps that description but hides the video
                    // chat button.
                    if(ONLINE==1) {

                        TextView onlineDesc              = findViewById(R.id.onlineDesc);
                        onlineDesc.setText(Order.get("videodesc").toString());
                        if(timeStatus.equals("failed")){
                            OpenVideoChat.setVisibility(View.GONE);
                        }

                    } else {
                        onlineblock.setVisibility(View.GONE);
                    }

                    /***********************************************
                     /*  Блок Офис
                     /***********************************************/

                    String  office_string            = Order.get("office_name_txt").toString();
                    TextView office_name_txt         = findViewById(R.id.office_name_txt);

                    // & on two booleans evaluates both sides and is true only when both are. A
                    // non-empty office name with ONLINE 1, for example, still hides the view. The
                    // address and cabinet checks below follow the same rule.
                    if(!office_string.equals("")&ONLINE==0) {

                        office_name_txt.setText(office_string);

                    } else {
                        office_name_txt.setVisibility(View.GONE);
                    }

                    String  office_adress            = Order.get("office_adress_txt").toString();
                    TextView office_adress_txt       = findViewById(R.id.office_adress_txt);

                    if(!office_adress.equals("")&ONLINE==0) {
                        office_adress_txt.setText(office_adress);
                    } else {
                        office_adress_txt.setVisibility(View.GONE);
                    }

                    String  number_cabinet            = Order.get("number_cabinet_txt").toString();
                    TextView number_cabinet_txt       = findViewById(R.id.number_cabinet_txt);

                    if(!number_cabinet.equals("")&ONLINE==0) {
                        number_cabinet_txt.setText(number_cabinet);
                    } else {
                        number_cabinet_txt.setVisibility(View.GONE);
                    }

                    /***********************************************
                     /*  Блок Специализация
                     /***********************************************/

                    String   specializations_txt     = Order.get("specializations_txt").toString().replace("\\n", System.getProperty("line.separator"));
                    // The string above has each two-character backslash-n sequence replaced with
                    // the platform line separator, and the section is hidden only when the result
                    // is empty.
                    TextView specializations_txt_txt = findViewById(R.id.specializations_txt);

                    if(!specializations_txt.equals("")) {

                        specializations_txt_txt.setText(specializations_txt);

                    } else {
                        specializations_txt_txt.setVisibility(View.GONE);
                    }

                    /***********************************************
                     /*  Блок Специалист - титла, наименование
                     /***********************************************/

                    String   specialist_title_txt     = Order.get("specialist_title_txt").toString();
                    TextView specialist_title_txt_txt = findViewById(R.id.specialist_title_txt);

                    if(Record_id>0) {
                        specialist_title_txt_txt.setText(specialist_title_txt);
                    } else {
                        specialist_title_txt_txt.setVisibility(View.GONE);
                    }

                    /***********************************************
                     /*  Блок О вас - титла
                     /***********************************************/

                    String   client_data_title_txt     = Order.get("client_data_title_txt").toString();
                    TextView client_data_title_txt_txt = findViewById(R.id.client_data_title_txt);

                    // Set without an emptiness check, unlike the sections around it, so an empty
                    // value leaves a blank visible view. The client info fields below are handled
                    // the same way.
                    client_data_title_txt_txt.setText(client_data_title_txt);

                    /***********************************************
                     /*  Блок О вас - данные
                     /***********************************************/

                    String   info_fields_txt     = Order.get("info_fields_txt").toString().replace("\\n", System.getProperty("line.separator"));
                    TextView info_fields_txt_txt = findViewById(R.id.info_fields_txt);

                    info_fields_txt_txt.setText(info_fields_txt);

                    /***********************************************
                     /*  Блок Оплата - статус оплаты
                     /***********************************************/

                    String   payment_status_txt      = Order.get("payment_status_txt").toString();
                    // Parsed even when the status text is empty, so a non-numeric value stops
                    // rendering here. 0 colours the text red, 1 green and 2 blue; any other value
                    // sets no colour, because setTextColor is only called inside the cases.
                    Integer  payment_status          = new Integer(Order.get("payment_status").toString());
                    TextView payment_status_txt_txt  = findViewById(R.id.payment_status_txt);

                    if(!payment_status_txt.equals("")) {

                        int color = 0xFF666666;

                        payment_status_txt_txt.setText(payment_status_txt);

                        switch (payment_status) {

                            case 0:
                                color = Color.parseColor("#FF0000");
                                payment_status_txt_txt.setTextColor(color);
                                break;

                            case 1:
                                color = Color.parseColor("#3EAF0E");
                                payment_status_txt_txt.setTextColor(color);
                                break;

                            case 2:
                                color = Color.parseColor("#0008FF");
                                payment_status_txt_txt.setTextColor(color);
                                break;

                        }

                    } else {
                        payment_status_txt_txt.setVisibility(View.GONE);
                    }

                    /***********************************************
                     /*  Блок Оплата - реквизиты
                     /***********************************************/

                    String   shipment_desc_txt = Order.get("shipment_desc_txt").toString().replace("\\n", System.getProperty("line.separator"));

                    TextView shipment_desc_txt_txt   = findViewById(R.id.shipment_desc_txt);
                    TextView shipment_title_txt_txt  = findViewById(R.id.shipment_title_txt);
                    TextView shipment_price_txt_txt  = findViewById(R.id.shipment_price_txt);

                    // The shipment title and price are shown only together with a non-empty
                    // description; otherwise all three views are hidden.
                    if(!shipment_desc_txt.equals("")) {

                        shipment_title_txt_txt.setText(Order.get("shipment_title_txt").toString());
                        shipment_desc_txt_txt.setText(shipment_desc_txt);
                        shipment_price_txt_txt.setText(Order.get("shipment_price_txt").toString());

                    } else {

                        shipment_desc_txt_txt.setVisibility(View.GONE);
                        shipment_title_txt_txt.setVisibility(View.GONE);
                        shipment_price_txt_txt.setVisibility(View.GONE);

                    }

                    /***********************************************
                     /*  Блок Оплата - сумма к оплате
                     /***********************************************/

                    String   summa_txt     = Order.get("summa_txt").toString().replace("\\n", System.getProperty("line.separator"));
                    TextView summa_txt_txt = findViewById(R.id.summa_txt);

                    // The sum and the final confirmation text below follow the same pattern: line
                    // breaks are converted first, and the view is hidden when the text is empty.
                    if(!summa_txt.equals("")) {

                        summa_txt_txt.setText(summa_txt);

                    } else {
                        summa_txt_txt.setVisibility(View.GONE);
                    }

                    /***********************************************
                     /*  Финальный блок, читать в приеме
                     /***********************************************/

                    String   confirmed_record_txt     = Order.get("confirmed_record_txt").toString().replace("\\n", System.getProperty("line.separator"));
                    TextView confirmed_record_txt_txt = findViewById(R.id.confirmed_record_txt);

                    if(!confirmed_record_txt.equals("")) {
                        confirmed_record_txt_txt.setText(confirmed_record_txt);
                    } else {
                        confirmed_record_txt_txt.setVisibility(View.GONE);
                    }


                    /***********************************************
                     /*  Кнопки действий
                     /***********************************************/

                    ShowActionButtons();

                    Log.i("ORDER", Order.toString());

                } catch (Exception e) {
                    Toast.makeText(this, "Что-то пошло не так, сервер не отвечает",
                            Toast.LENGTH_LONG).show();
                    System.out.println(e.getMessage());
                }
            });
        }).start();
    }

    /**
     * Builds the base URL again from a fresh mainHelper, then opens the payment page for the
     * booking's "number_order" in a browser. If Order is not loaded or the key is missing, an
     * error toast is shown.
     */
    public void PaymentOrder(View v)
    {
        try {

            mainHelper mainhelper = new mainHelper(this);
            HashMap<String, String> mainParams = mainhelper.getMainparams();
            String Website        = mainParams.get("Website");

            String username = UserParams.getString("username","").toString();
            String password = UserParams.getString("password","").toString();

            Uri uri =  Uri.parse(Website + "index.php?option=com_ttfsp&task=mobile.redirectToPaymentPage&username="+Uri.encode(username)+"&password="+Uri.encode(password)+"&number_order=" +Order.get("number_order").toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(this, "Не удалось перенаправить на платежную страницу",
                    Toast.LENGTH_LONG).show();
            System.out.println(e.getMessage());
        }
    }

    /**
     * Called as the last rendering step of showOrder. Confirm is hidden once confirmed_by_client
     * is 1. Confirm and cancel are both hidden when payment_status is above 2 or Record_id is 0.
     * Pay is shown only when payment_status and Record_id are both 0.
     */
    public void ShowActionButtons(){


        try {

            Integer  confirmed_by_client      = new Integer(Order.get("confirmed_by_client").toString());
            Integer  payment_status           = new Integer(Order.get("payment_status").toString());

            Button   viconf = findViewById(R.id.ConfirmOrderButton);
            Button   vicanc = findViewById(R.id.CancelOrderButton);
            Button   vipay  = findViewById(R.id.PaymentButton);


            if(confirmed_by_client == 1) {
                viconf.setVisibility(View.GONE);
            }

            // Example: payment_status 3 with Record_id 7 hides both confirm and cancel, while
            // payment_status 1 with Record_id 7 leaves them as the first check set them.
            if(payment_status > 2 || Record_id ==0) {
                vicanc.setVisibility(View.GONE);
                viconf.setVisibility(View.GONE);
            }

            // This code only ever makes the pay button visible and never hides it, so its starting
            // visibility comes from the layout.
            if(payment_status==0 && Record_id==0) {
                vipay.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            Toast.makeText(this, "Ошибка создания кнопок",
                    Toast.LENGTH_LONG).show();
            System.out.println(e.getMessage());
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu actions are handled by mainHelper using the stored preferences; the super call
        // still supplies the return value.
        mainHelper MainHelper = new mainHelper(this);
        MainHelper.setMenu(item, this, UserParams);

        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Always returns true so the menu built by mainHelper is shown.
        mainHelper MainHelper = new mainHelper(this);
        MainHelper.createMenu(menu,UserParams);

        return true;
    }

}
