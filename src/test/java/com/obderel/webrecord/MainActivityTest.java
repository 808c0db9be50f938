/*
 * Checks the first screen: a site search that runs only from three letters on, choosing a site
 * into SiteParams before phone entry, and routing at start by the user stored in UserParams. Views
 * are read through the Screens helpers, and steps wrapped in whileServerHolds must leave the UI
 * thread free while their requests wait at the server.
 */
package com.obderel.webrecord;

import static com.obderel.webrecord.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Site search, choosing a site, routing at start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The stored user; start routing depends on its id and name.
     */
    private final SharedPreferences user =
            RuntimeEnvironment.getApplication().getSharedPreferences("UserParams", Context.MODE_PRIVATE);

    @Test
    public void searchListsMatchingSitesFromThreeLetters() throws Exception {
        MainActivity main = open(MainActivity.class);
        EditText search = view(main, R.id.MainSearchField);
        ListView sites = view(main, R.id.sites_list);

        // Two letters start no search, so the list has no adapter yet.
        search.setText("Ро");
        assertNull(sites.getAdapter());

        // The third letter starts the search; holding replies proves the request runs off the UI
        // thread, and two sites match.
        whileServerHolds(() -> search.setText("Рос"));
        assertEquals(2, sites.getAdapter().getCount());
        View first = row(main, R.id.sites_list, 0);
        assertEquals("Клиника Здоровье", text(first, R.id.SiteTitle));
        assertEquals("Россия/Московская область/Москва",
                text(first, R.id.SiteCountry));
        // The one-slot array lets the lambda hand back the row; building it with replies held
        // makes the photo download wait at the server, and once settled the row shows the 16-pixel
        // server image instead of the 48-pixel placeholder.
        View[] drawn = new View[1];
        whileServerHolds(() -> drawn[0] = row(main, R.id.sites_list, 0));
        assertEquals(16, photo(drawn[0]).getIntrinsicWidth());

        // A lowercase query settles to a single match.
        search.setText("минск");
        settle();
        assertEquals(1, sites.getAdapter().getCount());
        assertEquals("Юридический офис Право",
                text(row(main, R.id.sites_list, 0), R.id.SiteTitle));
    }

    @Test
    public void tappingASiteStoresItAndAsksForThePhone() throws Exception {
        MainActivity main = open(MainActivity.class);
        ((EditText) view(main, R.id.MainSearchField)).setText("Улыбка");
        settle();
        // Tapping a row stores the site's url, name, id and a JSON params object in SiteParams,
        // then starts phone entry.
        row(main, R.id.sites_list, 0).performClick();

        assertEquals(EnterPhone.class.getName(), next(main).getComponent().getClassName());
        SharedPreferences site = main.getSharedPreferences("SiteParams", Context.MODE_PRIVATE);
        assertEquals("https://booking-portal.example/dental/", site.getString("url", ""));
        assertEquals("Стоматология Улыбка", site.getString("name", ""));
        assertEquals("2", site.getString("id", ""));
        assertEquals("руб.", new JSONObject(site.getString("params", "")).getString("currency"));
    }

    @Test
    public void startRoutesByTheStoredUser() throws Exception {
        MainActivity search = open(MainActivity.class);
        assertEquals("Шаг 1. Выбор сайта", ((Toolbar) view(search, R.id.toolbar)).getTitle().toString());
        assertTrue(search.findViewById(R.id.MainSearchField).isShown());

        // With an id and a non-empty name stored, start goes straight to orders and finishes
        // itself.
        user.edit().putString("id", "5").putString("name", "Анна").commit();
        MainActivity routed = open(MainActivity.class);
        assertEquals(orders.class.getName(), next(routed).getComponent().getClassName());
        assertTrue(routed.isFinishing());

        // An empty name sends start to the final registration step instead.
        user.edit().putString("name", "").commit();
        assertEquals(FinalRegistration.class.getName(),
                next(open(MainActivity.class)).getComponent().getClassName());
    }
}
