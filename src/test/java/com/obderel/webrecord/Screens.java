package com.obderel.webrecord;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import bookingstub.BookingServer;

import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: drives the app's screens the way a user does, against the stand-in server. */
final class Screens {
    /**
     * The seeded client, who has orders, messages and a discount card.
     */
    static final String CLIENT_PHONE = "79001234567";
    /** A site url on a port where nothing answers: every request fails to connect. */
    private static final String UNREACHABLE = "https://booking-portal.example:1/clinic/";

    private Screens() {
    }

    interface Step {
        void run() throws Exception;
    }

    /** Starts the screen that an intent the app started names, without waiting for its replies. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) throws Exception {
        BookingServer.start();
        // The intent must name its class explicitly, or getComponent returns null here.
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen that an intent the app started names, once its replies are shown. */
    static <T extends Activity> T open(Intent intent) throws Exception {
        T activity = launch(intent);
        settle();
        return activity;
    }

    /** Waits for the app's worker threads and runs what they hand to the UI thread. */
    static void settle() throws InterruptedException {
        // Three quiet rounds in a row are needed because one worker may hand off to another. 2000
        // rounds of 5 ms, about 10 s, fail the test.
        for (int quiet = 0, round = 0; quiet < 3; round++) {
            assertTrue("the app's requests did not end", round < 2000);
            shadowOf(Looper.getMainLooper()).idle();
            quiet = working() ? 0 : quiet + 1;
            Thread.sleep(5);
        }
        // Runs whatever a worker posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A thread runs the app's code, or has just started and not yet reached it. */
    private static boolean working() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            // Only non-daemon threads count when they have at most one frame.
            if (!thread.getKey().isDaemon() && thread.getValue().length <= 1) {
                return true;
            }
            for (StackTraceElement frame : thread.getValue()) {
                // Test classes share this package, so a thread running test code also counts as
                // working.
                if (frame.getClassName().startsWith("com.obderel.webrecord.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs a step while the server holds its replies: the step must return while a request waits. */
    static void whileServerHolds(Step step) throws Exception {
        whileServerHolds(() -> {
            step.run();
            return null;
        });
    }

    static <T> T whileServerHolds(Callable<T> step) throws Exception {
        BookingServer.start();
        BookingServer.hold(true);
        T result;
        try {
            result = step.call();
            // The step must leave at least one request held. None within 2000 rounds of 5 ms fails
            // the test.
            for (int i = 0; BookingServer.held() == 0; i++) {
                assertTrue("the UI thread waited for the server's reply", i < 2000);
                Thread.sleep(5);
            }
        } finally {
            // Released in finally so a failing step does not leave later requests held.
            BookingServer.hold(false);
        }
        // Settled after release, so the replies are shown before this returns.
        settle();
        return result;
    }

    /** Runs a step, and waits for its requests, while the chosen site's url answers nothing. */
    static void whileSiteUnreachable(Step step) throws Exception {
        SharedPreferences site = RuntimeEnvironment.getApplication()
                .getSharedPreferences("SiteParams", Context.MODE_PRIVATE);
        // The url is restored in finally even if the step throws.
        String url = site.getString("url", "");
        site.edit().putString("url", UNREACHABLE).commit();
        try {
            step.run();
            settle();
        } finally {
            site.edit().putString("url", url).commit();
        }
    }

    static <T extends Activity> T open(Class<T> screen) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static Intent next(Activity activity) {
        // Each call removes the intent it returns, and returns null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The photo a row shows: the server's is 16 pixels wide, the placeholder 48. */
    static Drawable photo(View row) {
        return ((ImageView) row.findViewById(R.id.list_image)).getDrawable();
    }

    static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // A null convertView builds a new row on every call, so its loads start again each time.
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // The row's position is also passed as its id.
        list.performItemClick(row(activity, listId, position), position, position);
    }

    /** Taps the toolbar's navigation icon. */
    static void pressHome(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks every ImageButton child. The navigation icon is one.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** Searches the catalog on the first screen and picks the first site found. */
    static EnterPhone chooseSite() throws Exception {
        MainActivity main = open(MainActivity.class);
        ((EditText) main.findViewById(R.id.MainSearchField)).setText("Здоровье");
        settle();
        row(main, R.id.sites_list, 0).performClick();
        return open(next(main));
    }

    /** Gives consent and submits the phone; returns the SMS code screen. */
    static AvtorizationShowSymbols enterPhone(String phone) throws Exception {
        EnterPhone enter = chooseSite();
        ((SwitchCompat) enter.findViewById(R.id.policyChecker)).setChecked(true);
        ((EditText) enter.findViewById(R.id.EnteredPhone)).setText(phone);
        enter.findViewById(R.id.AvtorizationSubmitButton).performClick();
        settle();
        Intent codeStep = next(enter);
        return whileServerHolds(() -> launch(codeStep));
    }

    static void typeCode(Activity symbols, String code) {
        int[] fields = {R.id.Symbol1, R.id.Symbol2, R.id.Symbol3, R.id.Symbol4};
        // One field per character. A code longer than 4 characters runs past the fields array.
        for (int i = 0; i < code.length(); i++) {
            ((EditText) symbols.findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
    }

    /** Signs in with the code the stand-in sent; returns the screen the app starts next. */
    static Intent signIn(String phone) throws Exception {
        AvtorizationShowSymbols symbols = enterPhone(phone);
        typeCode(symbols, BookingServer.codeSentTo(phone));
        symbols.findViewById(R.id.SymbolsSubmitButton).performClick();
        settle();
        return next(symbols);
    }

    /** Signs the seeded client in and opens the orders screen the app starts. */
    static orders signInClient() throws Exception {
        return open(signIn(CLIENT_PHONE));
    }

    /** A new phone each call: a user with no orders, messages or card. */
    static String newPhone() {
        // Always 11 digits. For example, a random value of 0.5 gives 1000000 + 4499999 = 5499999,
        // so "79115499999".
        return "7911" + (1000000 + (int) (Math.random() * 8999999));
    }
}
