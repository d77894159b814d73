package com.braralio.din.biofight;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppRunner app = new AppRunner();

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
}
