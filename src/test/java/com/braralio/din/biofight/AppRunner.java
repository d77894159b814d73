package com.braralio.din.biofight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's own activities under Robolectric the way the app joins them: starts the launcher,
 * types, clicks, runs the AsyncTasks in line, and follows the activity that each screen starts.
 */
class AppRunner {
    private final Map<String, Object[]> devices = new HashMap<>();
    private String device = "first";
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();
    /** The app's sound players, oldest first. */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    AppRunner() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the device plays any sound it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        newPhone();
    }

    /** Each test has a new phone: the app's database helper (a static) is not the last test's, with its rows. */
    private static void newPhone() {
        try {
            Field instance = MainGrid.DBHelperContacts.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            if (instance.get(null) != null) ((MainGrid.DBHelperContacts) instance.get(null)).close();
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Points ConnectionClass at a new, empty server stand-in of this test's own. */
    AppRunner withNewServer() {
        System.setProperty("biofight.db.url", "jdbc:gameserver:mem:" + UUID.randomUUID());
        return this;
    }

    /** The server's URL while the app cannot reach it (the operator still can). */
    private String away;

    /** Runs a step while the app cannot reach the server (a closed port on this machine). */
    void offline(Runnable step) {
        away = System.getProperty("biofight.db.url");
        System.setProperty("biofight.db.driver", "net.sourceforge.jtds.jdbc.Driver");
        System.setProperty("biofight.db.url", "jdbc:jtds:sqlserver://127.0.0.1:9/biofight;loginTimeout=2");
        try {
            step.run();
        } finally {
            System.setProperty("biofight.db.driver", "gameserver.Driver");
            System.setProperty("biofight.db.url", away);
            away = null;
        }
    }

    /** Runs SQL on the server, as its operator would; returns the first column of the first row, if any. */
    String server(String sql) {
        try (Connection con = away != null ? DriverManager.getConnection(away) : new ConnectionClass().getconnect();
             Statement stmt = con.createStatement()) {
            if (!stmt.execute(sql)) return null;
            ResultSet rs = stmt.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers (or logs in) on the launcher screen as the app starts it; returns the screen that opens. */
    Activity register(String name, String password) {
        Activity activity = start(MainActivity.class, null);
        type(activity, R.id.editText4, name);
        type(activity, R.id.editText3, password);
        type(activity, R.id.editText2, password);
        click(activity, R.id.button_login);
        Activity next = next(activity);
        return next != null ? next : activity;
    }

    /**
     * Hands the phone to another player: this device's local database and prefs are put aside, and
     * the named device's are brought back (a new device starts empty).
     */
    void device(String name) {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("MyBaseFinal31");
        try {
            newPhone();
            devices.put(device, new Object[]{file.exists() ? Files.readAllBytes(file.toPath()) : null, new HashMap<>(prefs().getAll())});
            context.deleteDatabase("MyBaseFinal31");
            SharedPreferences.Editor editor = prefs().edit().clear();
            Object[] saved = devices.get(name);
            if (saved != null) {
                if (saved[0] != null) Files.write(file.toPath(), (byte[]) saved[0]);
                for (Map.Entry<String, ?> e : ((Map<String, ?>) saved[1]).entrySet()) {
                    if (e.getValue() instanceof Integer) editor.putInt(e.getKey(), (Integer) e.getValue());
                    else if (e.getValue() instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) e.getValue());
                    else editor.putString(e.getKey(), (String) e.getValue());
                }
            }
            editor.commit();
            device = name;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of the app's own dialog on screen, or null when none shows. */
    String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString() : null;
    }

    /** Presses a button (R.id.but_ok or R.id.but_no) of the dialog on screen. */
    void answerDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        settle();
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
    }

    <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.put(controller.get(), controller);
        settle();
        // as on a phone, the laid-out screen on top gets the window's focus (question screens load on it)
        controller.windowFocusChanged(true);
        settle();
        return controller.get();
    }

    /** The player leaves the app while the screen shows (it is paused). */
    void leave(Activity activity) {
        screens.get(activity).pause();
        settle();
    }

    /** Runs what the main looper has due now. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (polls, delays, animations). */
    void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a row of a list on screen. */
    void row(Activity activity, int list, int position) {
        ListView view = activity.findViewById(list);
        view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getItemIdAtPosition(position));
        settle();
    }

    /** The rows of a query on the phone's local database, as "a b;c d;". */
    String local(String sql) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = MainGrid.DBHelperContacts.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) out.append(i > 0 ? " " : "").append(c.getString(i));
                out.append(';');
            }
        }
        return out.toString();
    }

    void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Starts the activity that the given one started last, as Android would, or returns null. */
    Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of a TextView on a screen or in a view. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** What the screen shows: the title, then each visible text, field and button. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("[field] ").append(field.getText().length() > 0 ? field.getText() : field.getHint()).append('\n');
        } else if (view instanceof Button) {
            out.append("[button] ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.append(text).append('\n');
        } else if (view instanceof ImageView && view.isClickable()) {
            out.append("[image button] ").append(view.getContentDescription() != null ? view.getContentDescription()
                    : view.getResources().getResourceEntryName(view.getId())).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }
}
