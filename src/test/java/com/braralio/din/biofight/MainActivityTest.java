/*
 * Drives the registration screen through an AppRunner that gets a fresh server for each test
 * object. Typed fields and button clicks go through the app, and each test then checks the toast,
 * the next started screen, the shared prefs and the rows on the server. Tests that need an
 * existing account call register twice and clear the prefs in between, so the second call acts
 * like a first start on a phone that knows nothing of that account.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The registration screen: its own checks, and register and log in on the server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new test object for each test, so users created in one test never reach
     * another.
     */
    private final AppRunner app = new AppRunner().withNewServer();

    @Test
    public void repeatedPasswordThatDiffersIsRefused() {
        Activity activity = app.start(MainActivity.class, null);
        app.type(activity, R.id.editText4, "Анна");
        app.type(activity, R.id.editText3, "секрет1");
        app.type(activity, R.id.editText2, "секрет2");
        app.click(activity, R.id.button_login);
        assertEquals("Пароли не совпадают...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newNameRegistersOnTheServerAndOpensTheMainScreen() {
        // defaultStatus is read before registering, so the test can check that a new account keeps
        // the screen's default status in prefs.
        String status = app.start(MainActivity.class, null).defaultStatus;
        Activity next = app.register("Анна", "1234");
        assertTrue(next instanceof MainGrid);
        SharedPreferences prefs = app.prefs();
        assertEquals(app.server("select max(id) from users"),
                prefs.getString("iduser", null));
        assertEquals("Анна", prefs.getString("user", null));
        assertEquals(status, prefs.getString("status", null));
        assertEquals(0, prefs.getInt("foto", -1));
    }

    @Test
    public void existingNameWithItsPasswordLogsInWithTheServersProfile() {
        app.register("Анна", "1234");
        app.server("update users set foto = 7, status = '0KPRh9GD0YHRjA==' where id = " + app.prefs().getString("iduser", null));
        // With the prefs cleared, the second register call is a login from a phone that does not
        // know the account, and the upper-case name must still match the existing user.
        app.prefs().edit().clear().commit();
        Activity next = app.register("АННА", "1234");
        assertTrue(next instanceof MainGrid);
        assertEquals("Анна", app.prefs().getString("user", null));
        assertEquals("Учусь", app.prefs().getString("status", null));
        assertEquals(7, app.prefs().getInt("foto", -1));
    }

    @Test
    public void existingNameWithAnotherPasswordOrNoServerIsRefused() {
        app.register("Анна", "1234");
        app.prefs().edit().clear().commit();
        Activity screen = app.register("Анна", "4321");
        assertTrue(screen instanceof MainActivity);
        assertEquals("Такой пользователь уже существует...", ShadowToast.getTextOfLatestToast());
        // The refused attempt must not add a second user row.
        assertEquals("1", app.server("select count(*) from users"));

        // a new name that the server does not take in
        app.server("alter table users add constraint refused check (id < 3)");
        screen = app.register("Борис", "1234");
        assertTrue(screen instanceof MainActivity);
        assertNull(app.prefs().getString("iduser", null));

        // offline runs the block with the server unreachable, so this attempt fails on the
        // connection and shows the connection toast.
        app.offline(() -> {
            app.register("Борис", "1234");
            assertEquals("Проверьте соединение с интернетом...", ShadowToast.getTextOfLatestToast());
        });
    }
}
