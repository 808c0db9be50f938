/*
 * Exercises a signed-in client's account screens under Robolectric: the specialists list, the
 * discount card and its history, the toolbar menu with logout, dropping the session on a user
 * error, and the alarm that posts message notifications. Each test signs a user in through the
 * Screens helpers, which choose a site, enter the phone and type the code sent by BookingServer.
 * It then starts a screen and inspects its views, the intents it starts, toasts, dialogs and
 * notifications. Launches wrapped in whileServerHolds also check that the screen's requests leave
 * the UI thread free, while open just waits for the replies. State passes between steps through
 * the UserParams and SiteParams preferences, which the app reads to build its requests and links.
 */
package com.obderel.webrecord;

import static com.obderel.webrecord.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Specialists, the discount card and its history, the menu and logout, notifications. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The application Robolectric runs the app in, so preferences and system services read here
     * are the ones the app's screens use.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * UserParams holds the signed-in user; the tests read id, password, username and discountCard
     * from it, and edit or clear it to break or replace the session.
     */
    private final SharedPreferences user = app.getSharedPreferences("UserParams", Context.MODE_PRIVATE);

    @Test
    public void specialistsAreListedAndOpenTheirPage() throws Exception {
        signInClient();
        // Holding replies while the list launches proves its request runs off the UI thread; the
        // helper then releases the replies and settles before returning the activity.
        specialists list = whileServerHolds(() -> launch(new Intent(app, specialists.class)));
        // Building the row again with replies held makes its photo download wait at the server;
        // after settling, the same row view shows the downloaded image.
        View second = whileServerHolds(() -> row(list, R.id.specialists_listview, 1));
        // Width 16 is the server's photo and the placeholder is 48, so this fails if the download
        // never replaced the placeholder.
        assertEquals(16, photo(second).getIntrinsicWidth());
        assertEquals("Олег Иванов", text(second, R.id.SpecialistName));
        // The specialist's specializations are shown one per line.
        assertEquals("Психолог\nСемейный консультант",
                text(second, R.id.Specializations));
        assertEquals("Записаться онлайн", text(second, R.id.ButtonText));

        // Tapping the row opens the specialist's page in the browser, with the user's credentials
        // and the specialist's id in the query; the password is read back from preferences because
        // the sign-in chose it, not the test.
        second.performClick();
        Intent page = next(list);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://booking-portal.example/clinic/index.php?option=com_ttfsp"
                + "&task=mobile.redirectToSpecialistPage&username=79001234567&password="
                + user.getString("password", "") + "&specialist_id=2", page.getDataString());
    }

    @Test
    public void theDiscountCardShowsItsNumberAndCopiesIt() throws Exception {
        signInClient();
        discountCard card = whileServerHolds(() -> launch(new Intent(app, discountCard.class)));
        assertEquals("5001 2345", text(card, R.id.DiscountCardNumber));
        assertEquals(16, ((ImageView) view(card, R.id.DiscountCardImage)).getDrawable().getIntrinsicWidth());
        assertTrue(text(card, R.id.DiscountCardSkidka).startsWith("Скидка 5%"));

        // Tapping the number copies it to the system clipboard and confirms with a toast.
        card.findViewById(R.id.DiscountCardNumber).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5001 2345", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Номер карты скопирован в буфер обмена", ShadowToast.getTextOfLatestToast());

        // The history button's click handler is called directly, with no view, and must start the
        // history screen.
        card.ShowDiscountHistory(null);
        assertEquals(DiscountHistory.class.getName(), next(card).getComponent().getClassName());
    }

    @Test
    public void theHistoryListsOperationsAndOpensTheirOrders() throws Exception {
        signInClient();
        DiscountHistory history = whileServerHolds(() -> launch(new Intent(app, DiscountHistory.class)));
        // Row 1 is a write-off: the amount is shown negative and the text names the order it paid
        // for.
        View spent = row(history, R.id.discounthistory_list, 1);
        assertEquals("-50", text(spent, R.id.DiscountHistorySumma));
        assertEquals("Списание", text(spent, R.id.DiscountHistoryType));
        assertEquals("10.12.2026", text(spent, R.id.DiscountHistoryCreated));
        assertEquals("Списание за заказ A-1003", text(spent, R.id.DiscountText));

        // Tapping the operation opens its order, whose id travels as a string extra.
        tapRow(history, R.id.discounthistory_list, 1);
        assertEquals("13", next(history).getStringExtra("order_id"));
        // The toolbar's navigation icon starts the discount card screen.
        pressHome(history);
        assertEquals(discountCard.class.getName(), next(history).getComponent().getClassName());

        // Clearing the stored user and signing in a fresh phone gives a user with no operations,
        // so the empty text shows.
        user.edit().clear().commit();
        signIn(newPhone());
        assertTrue(open(DiscountHistory.class).findViewById(R.id.noDiscountHistory_txt).isShown());
    }

    /**
     * Joins every item title in menu order, each ending with ';', so one assertion checks both the
     * items and their order; items A and B give "A;B;".
     */
    private static String titles(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(menu.getItem(i).getTitle()).append(';');
        }
        return titles.toString();
    }

    @Test
    public void theMenuOpensEachScreenAndLogsOut() throws Exception {
        orders list = signInClient();
        Menu menu = ((Toolbar) view(list, R.id.toolbar)).getMenu();
        assertEquals("Заказы;Сообщения;Специалисты;Дисконтная карта;Выход;", titles(menu));
        // The first four items map in order to these screens; item 4 is logout and is checked
        // separately below.
        Class<?>[] screens = {orders.class, messages.class, specialists.class, discountCard.class};
        for (int i = 0; i < screens.length; i++) {
            // clickMenuItem sends the item through the activity's menu handling as a tap would.
            shadowOf(list).clickMenuItem(menu.getItem(i).getItemId());
            assertEquals(screens[i].getName(), next(list).getComponent().getClassName());
        }

        // Logout asks for confirmation first; the positive button's work is posted to the main
        // looper, so the looper is idled before checking its effect.
        shadowOf(list).clickMenuItem(menu.getItem(4).getItemId());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logout removes the stored user id and returns to the first screen.
        assertFalse(user.contains("id"));
        assertEquals(MainActivity.class.getName(), next(list).getComponent().getClassName());

        signIn(newPhone());
        orders newcomer = open(orders.class);
        // A new user has card "0", and for that user the menu leaves out the discount card item.
        assertEquals("0", user.getString("discountCard", ""));
        assertEquals("Заказы;Сообщения;Специалисты;Выход;",
                titles(((Toolbar) view(newcomer, R.id.toolbar)).getMenu()));
    }

    @Test
    public void screensWithoutAUserOpenTheFirstScreenAndClose() throws Exception {
        // Started with no stored user, each of these screens starts the first screen and finishes
        // itself.
        for (Class<?> screen : new Class<?>[] {orders.class, DiscountHistory.class}) {
            Activity activity = open(new Intent(app, screen));
            assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
            // The screen's name is the failure message, so a failure shows which iteration broke.
            assertTrue(screen.getName(), activity.isFinishing());
        }
    }

    @Test
    public void aUserErrorReplyResetsTheUserButANetworkFailureDoesNot() throws Exception {
        signInClient();
        // A request that cannot connect starts no screen and leaves the stored user in place.
        whileSiteUnreachable(() -> assertEquals(null, next(open(messages.class))));
        assertTrue(user.contains("id"));

        // A wrong stored password draws a user error reply, on which the messages screen removes
        // the id and returns to the first screen.
        user.edit().putString("password", "wrong").commit();
        messages list = open(messages.class);
        assertFalse(user.contains("id"));
        assertEquals(MainActivity.class.getName(), next(list).getComponent().getClassName());
    }

    /**
     * Reads, without removing it, the earliest alarm the app has set; null when none is pending.
     */
    private static ShadowAlarmManager.ScheduledAlarm nextAlarm(Context app) {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /**
     * Fires the next pending alarm and idles the main looper, with replies held, so the receiver's
     * request must run off the UI thread; fails if no alarm is pending.
     */
    private static void deliverNextAlarm(Context app) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm(app);
        assertNotNull(alarm);
        whileServerHolds(() -> {
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    @Test
    public void theAlarmPostsUnreadMessagesOnceAndSchedulesTheNext() throws Exception {
        signIn(CLIENT_PHONE);
        // After sign-in the first screen is opened, then the screen it routes to; by then the
        // notification channel must exist.
        open(next(open(MainActivity.class)));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("WebRecordChannel"));

        // The first alarm posts one notification per unread message, here two, each using the
        // message's id as its notification id.
        deliverNextAlarm(app);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        Notification reminder = shadowOf(manager).getNotification(22);
        assertEquals("Напоминание о приеме", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ждем вас 15.12.2026 в 10:30.", reminder.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("WebRecordChannel", reminder.getChannelId());
        // Each notification's first action carries a pending intent that is not cancelled and
        // whose saved intent names its message by id.
        for (int id : new int[] {21, 22}) {
            PendingIntent open = shadowOf(manager).getNotification(id).actions[0].actionIntent;
            assertFalse(shadowOf(open).isCanceled());
            assertEquals(String.valueOf(id), shadowOf(open).getSavedIntent().getStringExtra("message_id"));
        }

        // With the notifications cleared, a second alarm posts nothing for messages already
        // notified, yet still leaves a next alarm scheduled.
        manager.cancelAll();
        deliverNextAlarm(app);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertNotNull(nextAlarm(app));
    }
}
