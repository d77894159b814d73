package com.braralio.din.biofight;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the launcher activity under Robolectric and prints its screen.
 * With -Dname=... -Dpassword=... it registers (or logs in) with them and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppRunner app = new AppRunner();
        Activity activity = app.start(MainActivity.class, null);
        String name = System.getProperty("name");
        if (name != null) {
            System.out.println(AppRunner.screen(activity));
            String password = System.getProperty("password", "");
            app.type(activity, R.id.editText4, name);
            app.type(activity, R.id.editText3, password);
            app.type(activity, R.id.editText2, password);
            app.click(activity, R.id.button_login);
            Activity next = app.next(activity);
            if (next == null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            else activity = next;
        }
        System.out.println(AppRunner.screen(activity));
    }
}
