/*
 * Covers the orders list and a single order for a signed-in client: what the list stores and
 * shows, the empty state, confirming and cancelling an office record, payment and video chat
 * links, and an unknown id. Orders are opened through the string extra order_id. The buttons that
 * change an order first show a confirmation dialog, whose answer runs on the main looper and then
 * sends a request. Links carry credentials from UserParams, which the orders screen fills from the
 * server's reply.
 */
package com.obderel.webrecord;

import static com.obderel.webrecord.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The orders list, and an order's details and actions. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * UserParams, where the app keeps the signed-in user's fields.
     */
    private final SharedPreferences user =
            RuntimeEnvironment.getApplication().getSharedPreferences("UserParams", Context.MODE_PRIVATE);

    /**
     * Opens an order by id with replies held, checking its load leaves the UI thread free, and
     * returns the screen after settling.
     */
    private static order openOrder(String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), order.class);
        return whileServerHolds(() -> launch(intent.putExtra("order_id", id)));
    }

    /** Taps the dialog's yes: the dialog hands the tap to the UI thread's queue. */
    private static void answerYes() throws Exception {
        // Holding replies around the tap checks that the confirmed action's request also leaves
        // the UI thread free.
        whileServerHolds(() -> {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    @Test
    public void ordersStoresTheUserAndListsTheOrders() throws Exception {
        // signIn returns the intent the code screen started, here the orders list, which is
        // launched with replies held.
        Intent start = signIn(CLIENT_PHONE);
        orders list = whileServerHolds(() -> launch(start));
        // Loading the list stores the user's card and email from the reply.
        assertEquals("31", user.getString("discountCard", ""));
        assertEquals("ivan@example.com", user.getString("email", ""));
        assertEquals(3, ((ListView) view(list, R.id.orders_list)).getAdapter().getCount());
        assertFalse(list.findViewById(R.id.noorders_txt).isShown());

        // Row 1 is an online consultation, and its icon differs from the office record's in row 0.
        View online = row(list, R.id.orders_list, 1);
        assertEquals("18:00", text(online, R.id.OrderTime));
        assertEquals("A-1002", text(online, R.id.Number_order));
        assertEquals("16.12.2026", text(online, R.id.OrderDate));
        assertEquals("Олег Иванов", text(online, R.id.OrderSpecialistName));
        assertEquals("\uf03d", text(online, R.id.videolisticon));
        assertEquals("Онлайн-консультация", text(online, R.id.OrderTypeText));
        assertEquals("\uf015", text(row(list, R.id.orders_list, 0), R.id.videolisticon));

        // Row 2 is an order with no appointment: the time field shows the order label, the date
        // field its product, and no specialist is named.
        View unpaid = row(list, R.id.orders_list, 2);
        assertEquals("Заказ", text(unpaid, R.id.OrderTime));
        assertEquals("Пакет анализов «Базовый»", text(unpaid, R.id.OrderDate));
        assertEquals("", text(unpaid, R.id.OrderSpecialistName));

        tapRow(list, R.id.orders_list, 2);
        Intent details = next(list);
        assertEquals(order.class.getName(), details.getComponent().getClassName());
        assertEquals("13", details.getStringExtra("order_id"));
    }

    @Test
    public void aUserWithoutOrdersSeesTheEmptyText() throws Exception {
        signIn(newPhone());
        orders list = open(orders.class);
        // With no orders, the empty text shows and the list gets no adapter at all.
        assertTrue(list.findViewById(R.id.noorders_txt).isShown());
        assertEquals(null, ((ListView) view(list, R.id.orders_list)).getAdapter());
    }

    @Test
    public void anOfficeRecordShowsItsBlocksAndCanBeConfirmedThenCancelled() throws Exception {
        signInClient();
        // Order 11 is an office visit, so the online block, shipping, payment button and
        // confirmation text stay hidden, while cancelling is offered.
        order record = openOrder("11");
        assertEquals("Запись № A-1001", ((Toolbar) view(record, R.id.toolbar)).getTitle().toString());
        assertEquals("10:30", text(record, R.id.time_txt));
        assertEquals("Клиника на Ленина", text(record, R.id.office_name_txt));
        assertEquals("Кабинет 12", text(record, R.id.number_cabinet_txt));
        assertFalse(record.findViewById(R.id.onlineblock).isShown());
        assertFalse(record.findViewById(R.id.shipment_desc_txt).isShown());
        assertFalse(record.findViewById(R.id.confirmed_record_txt).isShown());
        assertFalse(record.findViewById(R.id.PaymentButton).isShown());
        assertTrue(record.findViewById(R.id.CancelOrderButton).isShown());

        // Confirming restarts the order screen, where the confirm button is hidden and the
        // confirmed text shows.
        record.findViewById(R.id.ConfirmOrderButton).performClick();
        answerYes();
        assertEquals("Заказ успешно подтвержден", ShadowToast.getTextOfLatestToast());
        order confirmed = open(next(record));
        assertFalse(confirmed.findViewById(R.id.ConfirmOrderButton).isShown());
        assertEquals("Вы подтвердили запись", text(confirmed, R.id.confirmed_record_txt));

        // Cancelling returns to the orders list; reopening the order shows the cancelled status
        // and no cancel button.
        confirmed.findViewById(R.id.CancelOrderButton).performClick();
        answerYes();
        assertEquals("Заказ успешно отменен", ShadowToast.getTextOfLatestToast());
        assertEquals(orders.class.getName(), next(confirmed).getComponent().getClassName());
        order cancelled = openOrder("11");
        assertEquals("Заказ отменен", text(cancelled, R.id.payment_status_txt));
        assertFalse(cancelled.findViewById(R.id.CancelOrderButton).isShown());

        // Confirming an order that is already cancelled fails, and the failure is shown in a toast
        // once the request settles.
        cancelled.ConfirmOrderConfirmed();
        settle();
        assertEquals("Ошибка подтверждения заказа", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payAndVideoChatOpenTheSiteInTheBrowser() throws Exception {
        signInClient();
        // The links carry the stored username and password as query parameters.
        String credentials = "username=" + user.getString("username", "") + "&password="
                + user.getString("password", "");

        // Order 13 is unpaid and cannot be cancelled; its payment button opens the payment page
        // for its number in the browser.
        order unpaid = openOrder("13");
        assertEquals("Пакет анализов «Базовый»", text(unpaid, R.id.time_txt));
        assertEquals("Способ оплаты", text(unpaid, R.id.shipment_title_txt));
        assertFalse(unpaid.findViewById(R.id.CancelOrderButton).isShown());
        unpaid.findViewById(R.id.PaymentButton).performClick();
        Intent pay = next(unpaid);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("https://booking-portal.example/clinic/index.php?option=com_ttfsp"
                + "&task=mobile.redirectToPaymentPage&" + credentials + "&number_order=A-1003",
                pay.getDataString());

        // Order 12 is online, so the office block hides and the video chat button opens the chat
        // page by order id.
        order online = openOrder("12");
        assertTrue(online.findViewById(R.id.onlineblock).isShown());
        assertFalse(online.findViewById(R.id.office_name_txt).isShown());
        online.findViewById(R.id.OpenVideoChat).performClick();
        assertEquals("https://booking-portal.example/clinic/index.php?option=com_ttfsp"
                + "&task=mobile.redirectToVideochatPage&" + credentials + "&order_id=12",
                next(online).getDataString());
    }

    @Test
    public void anUnknownOrderIsReported() throws Exception {
        signInClient();
        // An id the server does not know is reported with a toast.
        openOrder("999");
        assertEquals("Заказ не найден в базе данных", ShadowToast.getTextOfLatestToast());
    }
}
