/*
 * Runs the app's social features end to end with two players on one server, switching between
 * phones A and B through AppRunner. It covers chat lists and messages, the general chat, search,
 * friends, the profile screen, the statistics pages, and the push notifications sent while a
 * player is away. Helpers put rows straight on the server, read list adapters into short strings,
 * and do what Android would do between screens, such as handing a finished screen's result back.
 * AppRunner's later and settle move the app's timers and pending work forward before each check.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import pushserver.PushServer;

import static com.braralio.din.biofight.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chats, search, friends, profile and statistics, with two players on one server. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /**
     * A fresh runner and server for each test object; the id fields below are filled by twoPlayers
     * or by the push test before use.
     */
    private final AppRunner app = new AppRunner().withNewServer();
    private String anna;
    private String boris;
    /**
     * Борис's status as the app stored it at registration, used to build the expected chat and
     * search rows.
     */
    private String borisStatus;

    /** Анна registers on phone A, Борис on phone B; phone B stays in hand. */
    private void twoPlayers() {
        app.device("A");
        app.register("Анна", "1234");
        anna = app.prefs().getString("iduser", null);
        app.device("B");
        app.register("Борис", "1234");
        boris = app.prefs().getString("iduser", null);
        // Each id is read right after its own registration, while that phone is current; phone B
        // stays current for the caller.
        borisStatus = app.prefs().getString("status", null);
    }

    /** A message that the other's phone has put on the server. */
    private void say(String from, String to, String text) {
        // Messages are stored as Base64 of the UTF-8 bytes, the form the app reads back. Base64
        // output has no quote character, so any text fits inside the quoted SQL literal, and
        // getdate() stamps the row with the server's time.
        app.server("insert into chat([from], [to], msg, last_date) values(" + from + ", " + to + ", '"
                + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "', getdate())");
    }

    /** What a list holds: chat rows as "id name status count", messages as "in|out:state text". */
    private static String items(Activity activity, int list) {
        ListView view = activity.findViewById(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Adapter items are read rather than views, so the string shows the data behind each
            // row; a ContactsMessage gives id, name, status and unread count, for example "0 ОБЩИЙ
            // ЧАТ Обсуждения 0;".
            Object item = view.getAdapter().getItem(i);
            if (item instanceof ContactsMessage) {
                ContactsMessage m = (ContactsMessage) item;
                out.append(m.getId()).append(' ').append(m.getName()).append(' ').append(m.getStatus()).append(' ').append(m.countMessage());
            } else {
                ChatMessage m = (ChatMessage) item;
                // A message whose isMine is true prints as "in", any other as "out:" with its
                // isRead value. In the tests below, a message its holder sent shows out:0, then
                // out:1 once the server has it, and out:2 after the other side has opened the
                // chat.
                out.append(m.isMine() ? "in " : "out:" + m.isRead() + " ").append(m.getContent());
            }
            out.append(';');
        }
        return out.toString();
    }

    /** Taps the icon of a list row (add friend, go to chat). */
    private void tapIcon(Activity activity, int list, int position) {
        ListView view = activity.findViewById(list);
        // The icon is taken from a freshly built row view, so the click reaches the listener the
        // adapter sets on it rather than a row on screen; settle then runs the work the click
        // posts.
        view.getAdapter().getView(position, null, view).findViewById(R.id.newmessge).performClick();
        app.settle();
    }

    private void longPress(Activity activity, int list, int position) {
        ListView view = activity.findViewById(list);
        // The long-click listener is called directly with a null view and id 0, so it can rely
        // only on the position.
        view.getOnItemLongClickListener().onItemLongClick(view, null, position, 0);
        app.settle();
    }

    private void menu(Activity activity, int item) {
        // clickMenuItem goes through the activity's options-item handling; settle lets the dialog
        // or started screen appear before the check.
        shadowOf(activity).clickMenuItem(item);
        app.settle();
    }

    /** A screen that has finished hands its result to the one that started it, as Android would. */
    private void result(Activity from, Activity to) {
        // Robolectric does not deliver a finished activity's result on its own. Passing the intent
        // that started the finished screen lets receiveResult find the request code it was started
        // with.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        app.settle();
    }

    @Test
    public void chatListShowsTheGeneralChatFirstThenChatsWithTheirUnreadCounts() {
        twoPlayers();
        app.device("A");
        MainGrid main = app.start(MainGrid.class, null);
        // Both messages from Борис are on the server before the 20-second wait, so one sync lists
        // his chat with an unread count of 2, after the general chat row with id 0.
        say(boris, anna, "Привет");
        say(boris, anna, "Сыграем?");
        app.later(20000);
        assertEquals("0 ОБЩИЙ ЧАТ Обсуждения 0;" + boris + " Борис " + borisStatus + " 2;", items(main, R.id.list_contacts));

        // A long press on the general chat row offers no delete dialog.
        longPress(main, R.id.list_contacts, 0);
        assertNull(app.dialogText());
        app.row(main, R.id.list_contacts, 1);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatClass.class.getName(), chat.getComponent().getClassName());
        assertEquals(boris, chat.getStringExtra("userhe"));
        assertEquals("Борис", chat.getStringExtra("username"));
        // Opening the chat resets its unread count in the list to 0.
        assertEquals("0 ОБЩИЙ ЧАТ Обсуждения 0;" + boris + " Борис " + borisStatus + " 0;", items(main, R.id.list_contacts));

        longPress(main, R.id.list_contacts, 1);
        assertEquals("Удалить чат?", app.dialogText());
        app.answerDialog(R.id.but_ok);
        assertEquals("0 ОБЩИЙ ЧАТ Обсуждения 0;", items(main, R.id.list_contacts));
        // Deleting the chat also removes its row from the local dbchatlist table.
        assertEquals("", app.local("select id from dbchatlist"));
    }

    @Test
    public void privateMessageGoesOutIsReceivedAndReadAndTheHistoryCanBeCleared() {
        twoPlayers();
        // A friends row from Борис to Анна puts her in his friends list, and her last_date fixes
        // the "last seen" subtitle.
        app.server("insert into friends(me, friend, victory, allgames, [date]) values(" + boris + ", " + anna + ", 0, 0, getdate())");
        app.server("update users set last_date = '2020-01-02 12:00:00' where id = " + anna);
        MainGrid main = app.start(MainGrid.class, null);
        tapIcon(main, R.id.list_frends, 0);
        app.answerDialog(R.id.but_ok);
        ChatClass chat = (ChatClass) app.next(main);
        // The server's time is read as UTC and shown in the device's zone, so the expected
        // subtitle is built the same way; in a UTC+3 zone the hour shown would be 15:00 instead of
        // 12:00.
        String seen = ZonedDateTime.of(2020, 1, 2, 12, 0, 0, 0, ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy 'в' HH:mm"));
        assertEquals("был(-а) в сети " + seen, chat.getSupportActionBar().getSubtitle().toString());

        // Sending with an empty field only shows a toast and adds no message.
        app.click(chat, R.id.btn_chat_send);
        assertEquals("Введите текст...", ShadowToast.getTextOfLatestToast());
        app.type(chat, R.id.msg_type, "Привет, Анна");
        app.click(chat, R.id.btn_chat_send);
        assertEquals("out:0 Привет, Анна;", items(chat, R.id.list_msg));
        // Right after sending, the message is in dbchat with isMine 0 and isRead 0 and shows as
        // out:0; after the 5-second poll it is on the server and shows out:1.
        assertEquals(anna + " Привет, Анна 0 0;", app.local("select targetid, msg, isMine, isRead from dbchat"));
        app.later(5000);
        assertEquals("out:1 Привет, Анна;", items(chat, R.id.list_msg));
        assertEquals("1", app.server("select count(*) from chat where [from] = " + boris + " and [to] = " + anna));
        // Tapping a message shows its send time in a toast.
        app.row(chat, R.id.list_msg, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Отправлено: сегодня в "));
        chat.onBackPressed();

        app.device("A");
        main = app.start(MainGrid.class, null);
        // After the first sync on Анна's phone, the chats badge shows 1 for the unread message
        // from Борис.
        assertEquals("1", main.badgeChats.getText().toString());
        app.row(main, R.id.list_contacts, 1);
        chat = (ChatClass) app.next(main);
        assertEquals("Борис", chat.getTitle().toString());
        // Борис was active moments ago, so the subtitle shows him online instead of a last-seen
        // time.
        assertEquals("в сети", chat.getSupportActionBar().getSubtitle().toString());
        say(boris, anna, "Ты тут?");
        app.later(5000);
        // After the 5-second poll, the earlier message and the one put on the server while the
        // chat was open both appear as "in" rows.
        assertEquals("in Привет, Анна;in Ты тут?;", items(chat, R.id.list_msg));
        chat.onBackPressed();

        app.device("B");
        main = app.start(MainGrid.class, null);
        app.row(main, R.id.list_contacts, 1);
        chat = (ChatClass) app.next(main);
        // Back on Борис's phone, the message shows state 2 now that Анна has opened the chat.
        assertEquals("out:2 Привет, Анна;", items(chat, R.id.list_msg));
        menu(chat, R.id.action_settings);
        assertEquals("Очистить историю?", app.dialogText());
        app.answerDialog(R.id.but_ok);
        assertEquals("", items(chat, R.id.list_msg));
        // Clearing the history empties both the list and the local dbchat table.
        assertEquals("", app.local("select msg from dbchat"));

        // more than a hundred messages written before the next send all go out
        int sent = Integer.parseInt(app.server("select count(*) from chat where [from] = " + boris));
        // All 101 messages are queued with no poll between them, then a single 5-second wait must
        // deliver every one, so the server count grows by exactly 101.
        for (int i = 1; i <= 101; i++) {
            app.type(chat, R.id.msg_type, "Ещё " + i);
            app.click(chat, R.id.btn_chat_send);
        }
        app.later(5000);
        assertEquals(String.valueOf(sent + 101), app.server("select count(*) from chat where [from] = " + boris));
    }

    @Test
    public void generalChatShowsTheOthersMessagesUnderTheirNames() {
        twoPlayers();
        MainGrid main = app.start(MainGrid.class, null);
        app.row(main, R.id.list_contacts, 0);
        ChatClass chat = (ChatClass) app.next(main);
        app.type(chat, R.id.msg_type, "Всем привет");
        app.click(chat, R.id.btn_chat_send);
        // The wait lets the poll send Борис's message before he leaves the chat.
        app.later(5000);
        chat.onBackPressed();

        app.device("A");
        main = app.start(MainGrid.class, null);
        app.row(main, R.id.list_contacts, 0);
        chat = (ChatClass) app.next(main);
        assertEquals("ОБЩИЙ ЧАТ", chat.getTitle().toString());
        app.type(chat, R.id.msg_type, "Привет");
        app.click(chat, R.id.btn_chat_send);
        app.later(10000);    // two polls: the own message goes out and does not come back
        // In the general chat, another player's message carries the sender's name on a line above
        // its text, joined with the platform line separator.
        assertEquals("in Борис" + System.lineSeparator() + "Всем привет;out:1 Привет;", items(chat, R.id.list_msg));
    }

    @Test
    public void searchFindsAPlayerByNameInAnyCaseAndOffersTheGameAndFriendship() {
        twoPlayers();
        app.device("A");
        MainGrid main = app.start(MainGrid.class, null);
        menu(main, R.id.ic_search);
        PoiskContact search = (PoiskContact) app.next(main);
        EditText field = search.findViewById(R.id.msg_find);
        // A search with an empty field only shows a toast; a name with no match shows the "nothing
        // found" toast.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Введите текст...", ShadowToast.getTextOfLatestToast());
        app.type(search, R.id.msg_find, "Никто");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        assertEquals("Ничего не найдено", ShadowToast.getTextOfLatestToast());
        // Spaces around the query and mixed case still find Борис, so the search trims the text
        // and ignores case.
        app.type(search, R.id.msg_find, " бОРИС ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        assertEquals(boris + " Борис " + borisStatus + " 0;", items(search, R.id.poisk_contacts));

        app.row(search, R.id.poisk_contacts, 0);
        assertEquals("Пригласить в игру?", app.dialogText());
        app.answerDialog(R.id.but_no);
        // Declining the game invitation leaves the search open. The row's icon then offers
        // friendship, and accepting closes the search and adds Борис to the friends list at once,
        // before the server knows.
        tapIcon(search, R.id.poisk_contacts, 0);
        assertEquals("Добавить в друзья?", app.dialogText());
        app.answerDialog(R.id.but_ok);
        assertTrue(search.isFinishing());
        assertEquals(boris + " Борис " + borisStatus + " 0;", items(main, R.id.list_frends));
        // The friendship reaches the server only after the search's result is handed back and a
        // sync runs.
        result(search, main);
        app.later(20000);
        assertEquals("1", app.server("select count(*) from friends where me = " + anna + " and friend = " + boris));
    }

    @Test
    public void friendsTabShowsFriendsWithPhotoAndStatusOpensTheirChatAndRemovesThem() {
        twoPlayers();
        // The server keeps statuses as Base64 of UTF-8 text, and foto 7 must come through to the
        // list item.
        app.server("update users set foto = 7, status = '" + Base64.getEncoder().encodeToString("Учусь".getBytes(StandardCharsets.UTF_8))
                + "' where id = " + boris);
        app.server("insert into friends(me, friend, victory, allgames, [date]) values(" + anna + ", " + boris + ", 0, 0, getdate())");
        app.device("A");
        MainGrid main = app.start(MainGrid.class, null);
        ListView friends = main.findViewById(R.id.list_frends);
        assertEquals(boris + " Борис Учусь 0;", items(main, R.id.list_frends));
        assertEquals(7, ((ContactsMessage) friends.getAdapter().getItem(0)).getFoto());

        tapIcon(main, R.id.list_frends, 0);
        assertEquals("Перейти в чат?", app.dialogText());
        app.answerDialog(R.id.but_ok);
        ChatClass chat = (ChatClass) app.next(main);
        assertEquals("Борис", chat.getTitle().toString());
        // Going to the chat from the friends tab also adds that friend's chat to the chats list,
        // with no unread messages.
        assertEquals("0 ОБЩИЙ ЧАТ Обсуждения 0;" + boris + " Борис Учусь 0;", items(main, R.id.list_contacts));

        chat.onBackPressed();
        result(chat, main);
        longPress(main, R.id.list_frends, 0);
        assertEquals("Удалить из друзей?", app.dialogText());
        app.answerDialog(R.id.but_ok);
        // Removing the friend empties the list at once, while the server row goes only on the next
        // sync.
        assertEquals("", items(main, R.id.list_frends));
        app.later(20000);
        assertEquals("0", app.server("select count(*) from friends where me = " + anna));
    }

    @Test
    public void profileChangesGoToTheServerThePrefsAndTheMainScreen() {
        MainGrid main = (MainGrid) app.register("Анна", "1234");
        String me = app.prefs().getString("iduser", null);
        menu(main, R.id.ic_nast);
        MyPrifile profile = (MyPrifile) app.next(main);
        // From the registration photo 0, these three steps leave the picker on photo 1, which the
        // server, the prefs and the toolbar icon all show later.
        app.click(profile, R.id.back);
        app.click(profile, R.id.forward);
        app.click(profile, R.id.forward);
        app.type(profile, R.id.statusProf, "Учу биологию");
        app.click(profile, R.id.sound_off);
        app.type(profile, R.id.paswProf, "5678");
        app.type(profile, R.id.ppaswProf, "5679");
        // A mismatched pair and a password shorter than 4 characters are each refused with a
        // toast; only the third attempt finishes the screen.
        app.click(profile, R.id.accept);
        assertEquals("Пароли не совпадают", ShadowToast.getTextOfLatestToast());
        app.type(profile, R.id.paswProf, "567");
        app.type(profile, R.id.ppaswProf, "567");
        app.click(profile, R.id.accept);
        assertEquals("Пароль должен быть не менее 4 символов", ShadowToast.getTextOfLatestToast());
        app.type(profile, R.id.paswProf, "5678");
        app.type(profile, R.id.ppaswProf, "5678");
        app.click(profile, R.id.accept);
        assertEquals("Данные обновлены", ShadowToast.getTextOfLatestToast());
        assertTrue(profile.isFinishing());

        // The status is stored Base64-encoded, and line breaks are removed from the stored value
        // before it is compared with the plain encoder's output.
        assertEquals("1 " + Base64.getEncoder().encodeToString("Учу биологию".getBytes(StandardCharsets.UTF_8)),
                app.server("select foto || ' ' || replace(replace(status, char(10), ''), char(13), '') from users where id = " + me));
        // The server keeps the password as hex text, and the query builds the same form from the
        // UTF-16 bytes of N'5678' with CONVERT style 2.
        assertEquals("1", app.server("select count(*) from users where id = " + me
                + " and pass_word = CONVERT(varchar(100), CONVERT(VARBINARY(100), N'5678'), 2)"));
        assertEquals(1, app.prefs().getInt("foto", -1));
        assertEquals("Учу биологию", app.prefs().getString("status", null));
        assertTrue(app.prefs().getBoolean("sound_off", false));
        // Handing the profile's result to the main screen makes it refresh its subtitle and
        // toolbar avatar from the new values.
        result(profile, main);
        assertEquals("Учу биологию", main.getSupportActionBar().getSubtitle().toString());
        RoundedBitmapDrawable avatar = (RoundedBitmapDrawable) ((Toolbar) main.findViewById(R.id.action_bar)).getNavigationIcon();
        assertTrue(shadowOf(avatar.getBitmap()).getDescription().startsWith("Bitmap for resource:com.braralio.din.biofight:drawable/img_1 "));

        // a password that the server did not take is not kept
        menu(main, R.id.ic_nast);
        MyPrifile offline = (MyPrifile) app.next(main);
        app.type(offline, R.id.paswProf, "9999");
        app.type(offline, R.id.ppaswProf, "9999");
        // With the server unreachable, the change fails with a toast and the prefs keep the last
        // accepted password, 5678.
        app.offline(() -> app.click(offline, R.id.accept));
        assertEquals("Сеть недоступна, повторите попытку позже", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", app.prefs().getString("password", null));
    }

    /** The rows of a table on a statistics page, each as its texts. */
    private static String table(View page, int id) {
        // Each row's cells are searched for a listItemFirstLine text and blank ones are skipped,
        // so a row prints as its non-empty texts, each followed by a space, then a semicolon; a
        // row with no text prints just ";".
        TableLayout table = page.findViewById(id);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                TextView cell = row.getChildAt(j).findViewById(R.id.listItemFirstLine);
                if (cell != null && cell.getText().toString().trim().length() > 0) out.append(cell.getText().toString().trim()).append(' ');
            }
            out.append(';');
        }
        return out.toString();
    }

    @Test
    public void statisticsShowTheGamesFriendsAndSelfTestsAndTheSelfTestsCanBeReset() {
        twoPlayers();
        app.device("A");
        // Анна gets rating 100, 3 wins in 4 games and one super game; the statistic rows give
        // sections 4 and 7 scores of 6 of 8 and 2 of 8.
        app.server("update users set rating = 100, victory = 3, allgames = 4, supergames = 1 where id = " + anna);
        app.server("insert into statistic(me, razdel, mybal, allbal) values(" + anna + ", 4, 6, 8), (" + anna + ", 7, 2, 8)");
        app.server("insert into friends(me, friend, victory, allgames, [date]) values(" + anna + ", " + boris + ", 2, 3, getdate())");
        MainGrid main = app.start(MainGrid.class, null);
        // The local self-test tables are filled through the app's own database helper, which is
        // the database the Stat screen reads.
        SQLiteDatabase db = MainGrid.DBHelperContacts.getInstance(main).getWritableDatabase();
        db.execSQL("insert into dbheadlocal(bal0, bal1, bal2) values(1, 2, 1)");
        db.execSQL("insert into dbstatlocal(razdel, win_balls, all_balls) values(4, 3, 4)");
        menu(main, R.id.ic_stat);
        Stat stat = (Stat) app.next(main);

        StatGame games = (StatGame) stat.adapter.getItem(0);
        View page = games.getView();
        assertEquals("1 100 13.75 1", text(page, R.id.MyRating) + " " + text(page, R.id.MyOckov) + " "
                + text(page, R.id.MySrOchkov) + " " + text(page, R.id.SuperGame));
        // 3 wins in 4 games give the 75% and 25% labels.
        assertEquals("Победы (75%) Поражения (25%)", String.join(" ", games.xData));
        // Section percentages come from the statistic rows, where 6 of 8 is 75% and 2 of 8 is 25%;
        // a third section with no row shows 0%.
        assertEquals("Генетика 75% Клетка 25% Биосфера 0%", text(page, R.id.razd1) + " " + text(page, R.id.pr1) + " "
                + text(page, R.id.razd2) + " " + text(page, R.id.pr2) + " " + text(page, R.id.razd3) + " " + text(page, R.id.pr3));
        // The rating table has a header row, then both players by rating: Анна with 100, then
        // Борис with 0.
        assertEquals("Баллы ;1 Анна 100 ;2 Борис 0 ;", table(page, R.id.tabRat));

        FriendStat friends = (FriendStat) stat.adapter.getItem(1);
        // The friend row's 2 wins in 3 games give 67% and 33% after rounding.
        assertEquals("Победы (67%) Поражения (33%)", String.join(" ", friends.xData));
        assertEquals(";Борис 2 1 3 ;", table(friends.getView(), R.id.tabFriend));

        SelfyGame selfTests = (SelfyGame) stat.adapter.getItem(2);
        page = selfTests.getView();
        // dbheadlocal counts 1 answer worth 0, 2 worth 1 and 1 worth 2, which makes 4 points over
        // 4 answers, an average of 1.00, and 4 of a possible 8, or 50%.
        assertEquals("4 1.00 50%", text(page, R.id.MyOckov) + " " + text(page, R.id.MySrOckov) + " " + text(page, R.id.ppo));
        assertEquals("0 баллов (25%) 1 балл (50%) 2 балла (25%)", String.join(" ", selfTests.xData));
        // Section 4 in dbstatlocal, with 3 of 4 balls, shows 75%.
        assertEquals("Генетика 75%", text(page, R.id.razd1) + " " + text(page, R.id.pr1));
        page.findViewById(R.id.reset).performClick();
        assertEquals("Обнулить статистику?", app.dialogText());
        app.answerDialog(R.id.but_ok);
        assertEquals("0 0.00 0%", text(page, R.id.MyOckov) + " " + text(page, R.id.MySrOckov) + " " + text(page, R.id.ppo));
        assertEquals("Биосфера 0%", text(page, R.id.razd1) + " " + text(page, R.id.pr1));
        // The reset empties both local tables, so the totals read 0 and the section line falls
        // back to a section at 0%.
        assertEquals("", app.local("select * from dbheadlocal") + app.local("select * from dbstatlocal"));
    }

    /** The next notification the push service got, as "recipient tag: text". */
    private static String pushed(PushServer push) throws Exception {
        Thread.interrupted();    // HeadForm interrupts the thread it runs on, here the test's
        // next(10) returns the body of the next notification the push service got, or null if none
        // came in time.
        String body = push.next(10);
        assertTrue("no notification came", body != null);
        JSONObject json = new JSONObject(body);
        // The recipient is the first filter's value and the text is the English content, for
        // example an id followed by ": Борис бросил(-а) Вам вызов".
        return json.getJSONArray("filters").getJSONObject(0).getString("value") + ": " + json.getJSONObject("contents").getString("en");
    }

    private void offline(String id) {
        // Setting last_date an hour back makes the server treat the player as away, and
        // notifications go only to away players in this test.
        app.server("update users set last_date = dateadd(hour, -1, getdate()) where id = " + id);
    }

    @Test
    public void playersOfflineGetTheChallengeTheFinishedRoundAndTheChatMessageAsPushes() throws Exception {
        PushServer push = new PushServer();
        // The push URL is read from a system property, which is saved here and restored in finally
        // so later tests see the earlier value.
        String before = System.getProperty("biofight.push.url");
        System.setProperty("biofight.push.url", push.url());
        try {
            app.device("A");
            app.register("Анна \"Ас\"", "1234");    // quotes in a name must not break the notification
            anna = app.prefs().getString("iduser", null);
            app.device("B");
            MainGrid main = (MainGrid) app.register("Борис", "1234");
            boris = app.prefs().getString("iduser", null);
            // Анна is marked away before the challenge, so the invitation reaches her as a push.
            offline(anna);
            menu(main, R.id.ic_search);
            PoiskContact search = (PoiskContact) app.next(main);
            app.type(search, R.id.msg_find, "анна \"ас\"");
            ((EditText) search.findViewById(R.id.msg_find)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            app.settle();
            app.row(search, R.id.poisk_contacts, 0);
            app.answerDialog(R.id.but_ok);
            result(search, main);
            app.later(20000);
            assertEquals(anna + ": Борис бросил(-а) Вам вызов", pushed(push));

            app.device("A");
            main = app.start(MainGrid.class, null);
            app.answerDialog(R.id.but_ok);    // the challenge is taken
            app.row(main, R.id.list_game, 3);
            Activity history = app.next(main);
            // From the game history, b_coward asks to open a chat with the opponent, here Борис.
            app.click(history, R.id.b_coward);
            app.answerDialog(R.id.but_ok);
            ChatClass chat = (ChatClass) app.next(history);
            app.type(chat, R.id.msg_type, "Борис в сети: ему без уведомления");
            app.click(chat, R.id.btn_chat_send);
            // Борис is still online, so this message must send no push; otherwise the next
            // pushed() call would return it in place of the round notice.
            app.later(5000);
            chat.onBackPressed();

            // Борис is now away, so finishing the round and the next message each send him a push.
            offline(boris);
            app.click(history, R.id.b_hist_play);
            Activity sections = app.next(history);
            app.click(sections, R.id.rzd1);
            app.later(1000);
            Activity section = app.next(sections);
            app.click(section, R.id.tema_actual);
            app.later(1000);
            Activity round = app.next(section);
            // Four taps on the first answer row, each followed by the 2-second wait for the next
            // question, finish the round whatever the answers are.
            for (int i = 0; i < 4; i++) {
                app.click(round, R.id.hist_llotvet1);
                app.later(2000);
            }
            assertEquals(boris + ": Анна \"Ас\" завершил(-а) свой раунд", pushed(push));

            history = app.next(round);
            app.click(history, R.id.b_coward);
            app.answerDialog(R.id.but_ok);
            chat = (ChatClass) app.next(history);
            app.type(chat, R.id.msg_type, "Твой ход");
            app.click(chat, R.id.btn_chat_send);
            app.later(5000);
            assertEquals(boris + ": Анна \"Ас\" отправил(-а) Вам сообщение", pushed(push));
        } finally {
            System.setProperty("biofight.push.url", before);
            push.stop();
        }
    }
}
