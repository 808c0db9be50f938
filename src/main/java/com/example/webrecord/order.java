/*
 * Shows one order, fetched by the "order_id" extra, and lets the user confirm or cancel it.
 * onCreate sends users with no stored "id" to MainActivity and sends an empty order id to the
 * orders list. Otherwise showOrder fetches the order on a worker thread into the shared Order
 * field, fills the views on the UI thread and then calls ShowActionButtons to hide actions that
 * don't apply. ConfirmOrder and CancelOrder each ask in a dialog before sending the request for
 * the id held in Order, so they rely on showOrder having stored the order first.
 */
package com.example.webrecord;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obderel.webrecord.R;

import java.util.HashMap;

import org.json.JSONObject;

public class order extends AppCompatActivity {


    private SharedPreferences UserParams;
    /**
     * The order as returned by the server. It is written on the worker thread in showOrder and
     * read on the UI thread and by both the confirm and cancel requests. It stays null until that
     * reply arrives, so an earlier confirm or cancel fails at Order.get and shows its error toast.
     */
    private JSONObject Order;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String activity_param_str  = null;

        // Relaxes the thread policy; this screen's requests run on worker threads.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Any failure below is only logged, such as a missing extras bundle or a missing
        // "order_id" key (getString then returns null and equals throws). If the layout was
        // already set, the screen stays open with no data.
        try {

            UserParams = getSharedPreferences("UserParams", MODE_PRIVATE);


            if (UserParams.contains("id")) {

                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_order);
                toolbar = findViewById(R.id.toolbar);

                activity_param_str = getIntent().getExtras().getString("order_id");
                // For an empty id no request is made; the user goes to the orders list and this
                // screen closes.
                if (!activity_param_str.equals("")) {
                    showOrder(activity_param_str);
                }
                else {
                    Intent myIntent = new Intent(this, orders.class);
                    this.startActivity(myIntent);
                    finish();
                }

            }
            else  {

                // super.onCreate runs before finish even though no layout is set on this path.
                super.onCreate(savedInstanceState);
                Intent myIntent = new Intent(this, MainActivity.class);
                this.startActivity(myIntent);
                finish();
            }
        }
        catch (Exception e) {
            Log.i("ERROR", String.valueOf(e.getMessage()));
        }

    }


    /**
     * Same menu handling as the messages screen: each branch starts its screen or logs out, then
     * falls through to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuOrders) {
            Intent myIntent = new Intent(this, orders.class);
            startActivity(myIntent);

        }
        else if (item.getItemId() == R.id.menuNotifications) {
            Intent myIntent = new Intent(this, messages.class);
            startActivity(myIntent);
        }
        else if (item.getItemId() == R.id.menuLogout) {

            mainHelper mainHelper = new mainHelper(this);
            mainHelper.logOut(UserParams, this);


        }

        else if (item.getItemId() == android.R.id.home) {
            Intent myIntent = new Intent(this, orders.class);
            startActivity(myIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }

    /**
     * Only the positive button leads to ConfirmOrderConfirmed. The negative button has a null
     * listener, so it just dismisses the dialog.
     */
    public void ConfirmOrder(View v) {



        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Подтверждение")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("Вы действительно хотите подтвердить запись на прием?")
                .setPositiveButton("Подтверждаю", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ConfirmOrderConfirmed();
                    }
                })
                .setNegativeButton("Отмена", null)
                .create();
        adb.show();
    }

    /**
     * Sends mobile.ConfirmOrder for the id in Order. Success means the reply's "y" parses to 1.
     * Any other number, a non-number or a missing key gives the error toast.
     */
    public void ConfirmOrderConfirmed() {
        // The request runs on a worker thread; its outcome is shown on the UI thread.
        new Thread(() -> {
            try {
                HashMap<String, String> POSTParams = new HashMap<String, String>();
                POSTParams.put("task", "mobile.ConfirmOrder");
                POSTParams.put("order_id", Order.get("id").toString());

                mainHelper mainHelper = new mainHelper(this);
                JSONObject jsonData = mainHelper.sendRequestToServer(UserParams, POSTParams, this);

                if (new Integer(jsonData.get("y").toString()) == 1) {
                    // The id is read on the worker thread, so the posted block captures a plain
                    // String.
                    String order_id = Order.get("id").toString();
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Заказ успешно подтвержден", Toast.LENGTH_LONG).show();

                        // On success, a new instance of this screen is started for the same id,
                        // which fetches the order again and so shows its new state. The current
                        // instance is not finished.
                        Intent myIntent = new Intent(this, order.class);
                        myIntent.putExtra("order_id", order_id);
                        startActivity(myIntent);
                    });

                }
                else {
                   runOnUiThread(() -> Toast.makeText(this, "Ошибка подтверждения заказа", Toast.LENGTH_LONG).show());
                }

            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Ошибка подтверждения заказа", Toast.LENGTH_LONG).show());
                System.out.println(e.getMessage());
            }
        }).start();
    }


    /**
     * Same dialog as ConfirmOrder, but the positive button leads to ConfirmOrderCancel.
     */
    public void CancelOrder(View v) {



        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Подтверждение")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("Вы действительно хотите отменить запись на прием?")
                .setPositiveButton("Подтверждаю", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ConfirmOrderCancel();
                    }
                })
                .setNegativeButton("Отмена", null)
                .create();
        adb.show();
    }

    /**
     * Same request pattern as ConfirmOrderConfirmed with mobile.CancelOrder. On success it opens
     * the orders list instead of reloading this order.
     */
    public void ConfirmOrderCancel() {
        // The request runs on a worker thread; its outcome is shown on the UI thread.
        new Thread(() -> {
            try {
                HashMap<String, String> POSTParams = new HashMap<String, String>();
                POSTParams.put("task", "mobile.CancelOrder");
                POSTParams.put("order_id", Order.get("id").toString());

                mainHelper mainHelper = new mainHelper(this);
                JSONObject jsonData = mainHelper.sendRequestToServer(UserParams, POSTParams, this);

                if (new Integer(jsonData.get("y").toString()) == 1) {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Заказ успешно отменен", Toast.LENGTH_LONG).show();

                        Intent myIntent = new Intent(this, orders.class);
                        startActivity(myIntent);
                    });

                }
                else {

                    runOnUiThread(() -> Toast.makeText(this, "Ошибка отмены заказа", Toast.LENGTH_LONG).show());
                }

            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Ошибка отмены заказа", Toast.LENGTH_LONG).show());
                System.out.println(e.getMessage());
            }
        }).start();
    }

        public void showOrder(String order_id) {

        // The parameters are built on the calling thread and captured by the worker.
        HashMap<String, String> POSTParams = new HashMap<String, String>();
        POSTParams.put("task", "mobile.getOrder");
        POSTParams.put("order_id", order_id);

        // The request runs on a worker thread; its reply is shown on the UI thread.
        new Thread(() -> {
            mainHelper mainHelper = new mainHelper(this);
            // Stored in the field so ShowActionButtons and the confirm and cancel requests can
            // read it. A null reply makes Order.length() below throw, and the catch turns that
            // into the "server not responding" toast.
            Order  = mainHelper.sendRequestToServer(UserParams, POSTParams, this);
            runOnUiThread(() -> {
                try {
                        // An empty object means no such order. Only a toast is shown; the title
                        // and views keep their layout defaults and no action button is hidden.
                        if (Order.length() == 0) {
                            Toast.makeText(this, "Заказ не найден в базе данных", Toast.LENGTH_LONG).show();
                            return;
                        }

                    // Each Order.get throws on a missing key, which skips every later field and
                    // ShowActionButtons and ends in the catch toast. The reply must therefore
                    // carry every key read here, even when its value is empty.
                    toolbar.setTitle(Order.get("zapis_title_txt").toString());
                    setSupportActionBar(toolbar);

                        TextView v;

                        v = findViewById(R.id.current_date_txt);
                        v.setText(Order.get("current_date_txt").toString());

                        v = findViewById(R.id.time_txt);
                        v.setText(Order.get("time_txt").toString());


                        // Optional fields follow one pattern: an empty string hides the view, and
                        // any other text is shown.
                        String office_name_txt =  Order.get("office_name_txt").toString();
                        v = findViewById(R.id.office_name_txt);
                        if (!office_name_txt.equals("")) {
                            v.setText(office_name_txt);
                        }
                        else {
                           v.setVisibility(View.GONE);
                        }

                        String office_adress_txt =  Order.get("office_adress_txt").toString();
                        v = findViewById(R.id.office_adress_txt);
                        if (!office_adress_txt.equals("")) {
                            v.setText(office_adress_txt);
                        }
                        else {
                            v.setVisibility(View.GONE);
                        }

                        String number_cabinet_txt =  Order.get("number_cabinet_txt").toString();
                        v = findViewById(R.id.number_cabinet_txt);
                        if (!number_cabinet_txt.equals("")) {
                            v.setText(number_cabinet_txt);
                        }
                        else {
                            v.setVisibility(View.GONE);
                        }

                        // The Java literal "\\n" is a backslash followed by n, so each such
                        // two-character sequence in the server text becomes a real line break. For
                        // example, "Therapy\nSurgery" written with a literal backslash shows on
                        // two lines.
                        String specializations_txt =  Order.get("specializations_txt").toString().replace("\\n", System.getProperty("line.separator"));
                        v = findViewById(R.id.specializations_txt);
                        if (!specializations_txt.equals("")) {
                            v.setText(specializations_txt);
                        }
                        else {
                            v.setVisibility(View.GONE);
                        }


                        // This field and the next two are set even when empty and are never
                        // hidden.
                        String specialist_title_txt =  Order.get("specialist_title_txt").toString();
                        v = findViewById(R.id.specialist_title_txt);
                        v.setText(specialist_title_txt);

                        String client_data_title_txt =  Order.get("client_data_title_txt").toString();
                        v = findViewById(R.id.client_data_title_txt);
                        v.setText(client_data_title_txt);


                        String info_fields_txt =  Order.get("info_fields_txt").toString().replace("\\n", System.getProperty("line.separator"));
                        v = findViewById(R.id.info_fields_txt);
                        v.setText(info_fields_txt);


                        String payment_status_txt =  Order.get("payment_status_txt").toString();
                        // Parsed before the emptiness check, so a non-numeric payment_status
                        // aborts the rest of the screen even when its text is empty.
                        Integer payment_status = new Integer(Order.get("payment_status").toString());
                        v = findViewById(R.id.payment_status_txt);
                        if (!payment_status_txt.equals("")) {
                            v.setText(payment_status_txt);
                            // Statuses 1, 0 and 2 each get their own text color; any other value
                            // keeps the layout's color.
                            switch (payment_status) {
                                case 1:
                                    v.setTextColor(Color.parseColor("#3EAF0E"));
                                    break;
                                case 0:
                                    v.setTextColor(Color.parseColor("#FF0000"));
                                    break;
                                case 2:
                                    v.setTextColor(Color.parseColor("#0008FF"));
                                    break;

                            }

                        }
                        else {
                            v.setVisibility(View.GONE);
                        }



                        String shipment_desc_txt =  Order.get("shipment_desc_txt").toString().replace("\\n", System.getProperty("line.separator"));
                        v = findViewById(R.id.shipment_desc_txt);
                        TextView shipment_title_view = findViewById(R.id.shipment_title_txt);
                        TextView shipment_price_view = findViewById(R.id.shipment_price_txt);
                        // The shipment title and price follow the description: all three are shown
                        // or all three are hidden, decided by the description alone.
                        if (!shipment_desc_txt.equals("")) {

                            shipment_title_view.setText(Order.get("shipment_title_txt").toString());
                            v.setText(shipment_desc_txt);
                            shipment_price_view.setText(Order.get("shipment_price_txt").toString());
                        }
                        else {
                            v.setVisibility(View.GONE);
                            shipment_title_view.setVisibility(View.GONE);
                            shipment_price_view.setVisibility(View.GONE);
                        }


                        String summa_txt =  Order.get("summa_txt").toString().replace("\\n", System.getProperty("line.separator"));
                        v = findViewById(R.id.summa_txt);
                        if (!summa_txt.equals("")) {
                            v.setText(summa_txt);
                        }
                        else {
                            v.setVisibility(View.GONE);
                        }

                        String confirmed_record_txt =  Order.get("confirmed_record_txt").toString().replace("\\n", System.getProperty("line.separator"));
                        v = findViewById(R.id.confirmed_record_txt);
                        if (!confirmed_record_txt.equals("")) {
                            v.setText(confirmed_record_txt);
                        }
                        else {
                            v.setVisibility(View.GONE);
                        }

                        // Reached only after every field above was read without error.
                        ShowActionButtons();
                        Log.i("ORDER", Order.toString());

                } catch (Exception e) {
                    Toast.makeText(this, "Что-то пошло не так, сервер не отвечает", Toast.LENGTH_LONG).show();
                    System.out.println(e.getMessage());
                }
            });
        }).start();


    }

    /**
     * Hides actions that don't apply and never makes a button visible. Confirm goes when
     * confirmed_by_client is 1, and both buttons go when payment_status is above 2. For example,
     * confirmed 1 with status 2 leaves only cancel, and confirmed 0 with status 3 leaves neither.
     */
    public void ShowActionButtons()  {
        Button confirm_button, cancel_button;
        Integer confirmed_by_client;
        Integer payment_status;


        try {
            confirmed_by_client = new Integer(Order.get("confirmed_by_client").toString());
            payment_status = new Integer(Order.get("payment_status").toString());

            confirm_button = findViewById(R.id.ConfirmOrderButton);
            cancel_button = findViewById(R.id.CancelOrderButton);
            if (confirmed_by_client == 1) {
                confirm_button.setVisibility(View.GONE);
            }

            if (payment_status > 2) {
                cancel_button.setVisibility(View.GONE);
                confirm_button.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // A missing or non-numeric value ends here. Buttons keep whatever visibility they had
            // when the failure happened.
            Toast.makeText(this, "Ошибка создания кнопок", Toast.LENGTH_LONG).show();
            System.out.println(e.getMessage());
        }



    }
}
