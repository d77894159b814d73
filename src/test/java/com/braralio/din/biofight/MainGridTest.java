/*
 * Checks what a start of MainGrid brings from the server into its local tables and dialogs: the
 * top lists and the player's own totals, and an update offer when the server's version differs.
 * Each test seeds the server with SQL first, then starts the screen and reads the local tables as
 * rows that each end in a semicolon.
 */
package com.braralio.din.biofight;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's first sync with the server. */
@RunWith(RobolectricTestRunner.class)
public class MainGridTest {
    private final AppRunner app = new AppRunner().withNewServer();

    @Test
    public void firstSyncBringsTheTopListsAndOwnTotals() {
        app.register("Борис", "1234");
        String boris = app.prefs().getString("iduser", null);
        // Clearing the prefs makes the second registration run like another phone's first start,
        // which leaves Анна as the current user.
        app.prefs().edit().clear().commit();
        app.register("Анна", "1234");
        app.server("update users set rating = 40 where id = " + boris);
        app.server("update users set rating = 7, supergames = 1 where id = " + app.prefs().getString("iduser", null));
        // Only Борис has points logged, so only he appears in the monthly list, with those 12
        // points.
        app.server("insert into points_log(me, points, [date]) values(" + boris + ", 12, getdate())");

        app.start(MainGrid.class, null);
        assertEquals("1 Борис 40;2 Анна 7;", app.local("select num, name, rating from dbtop10 order by num"));
        assertEquals("1 Борис 12;", app.local("select num, name, rating from dbtop10month order by num"));
        assertEquals("2 7 1;", app.local("select rating, ochkov, superGame from dbheadgame"));
        assertNull(app.dialogText());
    }

    @Test
    public void anotherVersionOnTheServerOffersTheUpdate() {
        app.register("Анна", "1234");
        app.server("update t_version set [version] = 2");

        MainGrid screen = app.start(MainGrid.class, null);
        assertEquals("Вышло обновление. Обновить?", app.dialogText());
        app.answerDialog(R.id.but_ok);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MainGrid.PATHTHIS, store.getDataString());

        // A second start answered with No must leave no dialog and must not open the store.
        screen = app.start(MainGrid.class, null);
        app.answerDialog(R.id.but_no);
        assertNull(app.dialogText());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
