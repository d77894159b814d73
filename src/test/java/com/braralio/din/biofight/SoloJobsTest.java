/*
 * Robolectric tests that drive the player's own exercises through AppRunner: each test registers a
 * player, opens the hub from the main grid, clicks list rows and buttons, and advances the looper
 * with later() so delayed steps can happen. Server tables are seeded or changed with raw SQL
 * before the screen that reads them opens. Results are checked on screen, in toasts and dialogs,
 * in local and server database rows, and in the intents the activities start. The section, hub,
 * selfTest and answer helpers chain the same navigation, so each test only has to set up data and
 * assert.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static com.braralio.din.biofight.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's own jobs: self-test by topic, suggested questions, the reference and the hub's links. */
@RunWith(RobolectricTestRunner.class)
public class SoloJobsTest {
    /**
     * JUnit 4 builds a new instance of the class for every test method, so each test gets its own
     * AppRunner and its own server from withNewServer().
     */
    private final AppRunner app = new AppRunner().withNewServer();

    /** The operator keeps only the given questions in a section, with a picture, by author; the right answer is "Нет". */
    private void section(int razdel, String author, String... questions) {
        // The section is emptied first so that it holds exactly the given questions; with none
        // given it stays empty, which is how the first test reaches the "nothing found" path.
        app.server("delete from vopros_otvet where Razdel = " + razdel);
        for (String q : questions) {
            // otrue 2 points at otvet2, so "Нет" is the right answer. The author goes into
            // complaint as Base64 of its UTF-8 bytes, which the question screen shows after "Автор
            // вопроса: ".
            app.server("insert into vopros_otvet(Razdel, vopros, otvet1, otvet2, otvet3, otvet4, otrue, pict_code, complaint) values(" + razdel
                    + ", '" + q + "', 'Да', 'Нет', 'Иногда', 'Не знаю', 2, 1, '"
                    + Base64.getEncoder().encodeToString(author.getBytes(StandardCharsets.UTF_8)) + "')");
        }
    }

    /** The hub: the games tab's "Новая игра" row. */
    private Activity hub(Activity grid) {
        // Row 0 of the games list opens the hub, and next() takes the activity the grid started.
        app.row(grid, R.id.list_game, 0);
        return app.next(grid);
    }

    /**
     * These three arrays are parallel: the same index 0..3 names an answer's text, its clickable
     * row and its marker on the review screen.
     */
    private static final int[] ANSWERS = {R.id.otvet1, R.id.otvet2, R.id.otvet3, R.id.otvet4};
    private static final int[] ROWS = {R.id.hist_llotvet1, R.id.hist_llotvet2, R.id.hist_llotvet3, R.id.hist_llotvet4};
    private static final int[] MARKS = {R.id.tvotvet11, R.id.tvotvet21, R.id.tvotvet31, R.id.tvotvet41};

    /** The place (0..3) of the given answer on a question screen. */
    private static int place(Activity quiz, String answer) {
        // Tests pick answers by their text, so they do not depend on which slot an answer is shown
        // in; an answer that is not on screen fails the test with its text in the message.
        for (int i = 0; i < 4; i++) {
            if (text(quiz, ANSWERS[i]).equals(answer)) return i;
        }
        throw new AssertionError(answer + " is not shown");
    }

    private void answer(Activity quiz, String answer) {
        // The click goes to the answer's row, not its text view.
        app.click(quiz, ROWS[place(quiz, answer)]);
    }

    /** The title of a row of a list on screen. */
    private static String rowText(Activity activity, int list, int position) {
        ListView view = activity.findViewById(list);
        // The row is built fresh from the adapter with no recycled view, so its title can be read
        // without waiting for a layout pass.
        return ((TextView) view.getAdapter().getView(position, null, view).findViewById(R.id.titlename)).getText().toString();
    }

    private static int background(Activity activity, int id) {
        // The Robolectric shadow reports the resource the background was inflated from, so it can
        // be compared against R.drawable ids.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** What the pie chart draws: each slice's sweep, then its texts. */
    private static String pie(View chart) {
        // The chart has to be laid out with a nonzero size already, because createBitmap rejects a
        // zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        StringBuilder out = new StringBuilder();
        // All arcs are written first and all texts after them, whatever order they were drawn in;
        // two equal slices, for example, read "180; 180; " before any label.
        for (int i = 0; i < drawn.getArcPaintHistoryCount(); i++) {
            out.append(Math.round(drawn.getDrawnArc(i).sweepAngle)).append("; ");
        }
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            out.append(drawn.getDrawnTextEvent(i).text).append("; ");
        }
        return out.toString();
    }

    /** From the main screen: the hub, "Самопроверка", the topic at row and column, its card: the quiz on screen. */
    private Activity selfTest(Activity grid, int topicRow, int topicColumn) {
        // Row 0 of the self-test list opens the topic grid, and each topic is a button in a table
        // cell at the given row and column.
        Activity hub = hub(grid);
        app.row(hub, R.id.list_selfy, 0);
        Activity topics = app.next(hub);
        TableLayout buttons = topics.findViewById(R.id.tlay);
        ((TableRow) buttons.getChildAt(topicRow)).getChildAt(topicColumn).performClick();
        // One second on the looper lets the topic's card open before next() reads it.
        app.later(1000);
        Activity card = app.next(topics);
        // the topic grid is not left, all its buttons off, under the exercise
        assertTrue(topics.isFinishing());
        // Confirming on the card starts the exercise. If the topic has no questions, the returned
        // activity is the one that shows a toast and finishes.
        app.click(card, R.id.tema_actual);
        app.later(1000);
        return app.next(card);
    }

    @Test
    public void selfTestByTopicKeepsEachAnswerAndShowsTheResult() {
        Activity grid = app.register("Анна", "1234");
        // a topic without questions says so and goes back to the topics
        section(3, "Борис");
        // Row 0, column 2 of the grid is section 3, which the quiz shows as "Вирусы".
        Activity none = selfTest(grid, 0, 2);
        assertEquals("Ничего не найдено", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        section(3, "Борис", "Первый вопрос?", "Второй вопрос?", "Третий вопрос?");
        Activity quiz = selfTest(grid, 0, 2);
        assertEquals("1/3", text(quiz, R.id.numVopros));
        assertEquals("Вирусы", text(quiz, R.id.razdel));
        assertEquals("Автор вопроса: Борис", text(quiz, R.id.tv_vopr_by));
        assertEquals(quiz.getResources().getColor(R.color.colorBgrVopros),
                ((ColorDrawable) quiz.findViewById(R.id.etVopros).getBackground()).getColor());
        // The first question's text is kept so the review screen can be matched against it later.
        String first = text(quiz, R.id.etVopros);

        // the 50/50 hint takes two wrong answers away and halves the right one
        app.click(quiz, R.id.fifty);
        int away = 0;
        for (int id : ROWS) {
            if (!quiz.findViewById(id).isEnabled()) away++;
        }
        assertEquals(2, away);
        // With two rows disabled, "Нет" is still among the enabled ones and is chosen after the
        // hint, so this question earns the halved score.
        answer(quiz, "Нет");
        app.later(2000);
        assertEquals("2/3", text(quiz, R.id.numVopros));
        // The second question is answered without a hint and earns the full 2 points, and the
        // third is left unanswered before Back is pressed.
        answer(quiz, "Нет");
        app.later(2000);
        assertEquals("3/3", text(quiz, R.id.numVopros));
        quiz.onBackPressed();
        assertEquals("Закончить упражнение?", app.dialogText());
        app.answerDialog(R.id.but_ok);

        // Scoring traced: 1 point plus 2 points gives 3 won out of 4 possible, since only the two
        // answered questions count, which is 75%. bal0, bal1 and bal2 count the answered questions
        // that scored 0, 1 and 2 points.
        Activity result = app.next(quiz);
        assertEquals("Вирусы", text(result, R.id.tv_tema));
        assertEquals("3", text(result, R.id.MyOckov));
        assertEquals("75%", text(result, R.id.ppo));
        // the looper's time: two 2 s pauses after the answers plus the hint's and answers' animations
        assertEquals("7 сек", text(result, R.id.allTime));
        assertEquals("3 сек", text(result, R.id.voprTime));
        // The extra 1.4 s gives the chart time to draw its slices before pie() reads the canvas.
        app.later(1400);
        assertEquals("180; 180; 1 балл (50%); 2 балла (50%); 1; 1; 2; ", pie(result.findViewById(R.id.idPieChart)));
        // One marker per question: orange for the halved score, green for the full score, grey for
        // the unanswered question.
        assertEquals(R.drawable.orange20, background(result, R.id.v_01));
        assertEquals(R.drawable.green20, background(result, R.id.v_02));
        assertEquals(R.drawable.ic_grey_history, background(result, R.id.v_03));
        assertEquals("0 1 1;", app.local("select bal0, bal1, bal2 from dbheadlocal"));
        assertEquals("3 3 4;", app.local("select razdel, win_balls, all_balls from dbstatlocal"));

        // Tapping the first marker reopens that question in VprHist, with the right answer's
        // marker carrying the player's name.
        app.click(result, R.id.v_01);
        Activity review = app.next(result);
        assertTrue(review instanceof VprHist);
        assertEquals(first, text(review, R.id.etVopros));
        assertEquals("Автор вопроса: Борис", text(review, R.id.tv_vopr_by));
        assertEquals("Анна", text(review, MARKS[place(review, "Нет")]));
    }

    @Test
    public void lastSelfTestReopensItsResultOrSaysThereIsNone() {
        Activity grid = app.register("Анна", "1234");
        Activity hub = hub(grid);
        // Row 1 of the self-test list reopens the last result; before any exercise it only shows a
        // toast and starts nothing.
        app.row(hub, R.id.list_selfy, 1);
        assertEquals("Статистика недоступна", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hub).getNextStartedActivity());

        section(5, "Борис", "Единственный вопрос?");
        // Row 1, column 0 of the grid is section 5, "Грибы и лишайники"; its only question is
        // answered wrongly, for 0 points.
        Activity quiz = selfTest(grid, 1, 0);
        answer(quiz, "Да");
        app.later(2000);
        // the last question ends the exercise
        assertTrue(quiz.isFinishing());
        assertTrue(app.next(quiz) instanceof ResultSelfyClass);

        // A fresh hub is opened from the same grid to show that the stored result outlives the
        // quiz.
        hub = hub(grid);
        app.row(hub, R.id.list_selfy, 1);
        Activity result = app.next(hub);
        assertTrue(result instanceof ResultSelfyClass);
        assertEquals("Грибы и лишайники", text(result, R.id.tv_tema));
        assertEquals("0", text(result, R.id.MyOckov));
        assertEquals("0%", text(result, R.id.ppo));
    }

    @Test
    public void suggestedQuestionIsCheckedThenSentForReview() {
        Activity grid = app.register("Анна", "1234");
        Activity hub = hub(grid);
        app.row(hub, R.id.list_vopr, 0);
        Activity form = app.next(hub);
        assertEquals("Автор вопроса: Анна", text(form, R.id.tv_vopr_by));

        // Checks run in order: topic, then question text, then all four answers, then duplicates.
        // Each failure shows its own toast and stops there.
        app.click(form, R.id.b_send_vopr);
        assertEquals("Не выбрана тема", ShadowToast.getTextOfLatestToast());
        ((Spinner) form.findViewById(R.id.spinerrazdel)).setSelection(7);
        app.settle();
        app.click(form, R.id.b_send_vopr);
        assertEquals("Вопрос должен быть заполнен", ShadowToast.getTextOfLatestToast());
        app.type(form, R.id.etVopros, "Где хранится ДНК в клетке? ");
        app.type(form, R.id.otvetPrav, "В ядре");
        app.type(form, R.id.nootvet1, "В рибосомах");
        app.type(form, R.id.nootvet2, "В вакуолях");
        app.click(form, R.id.b_send_vopr);
        assertEquals("Все ответы должны быть заполнены", ShadowToast.getTextOfLatestToast());
        // compared without case and spaces
        app.type(form, R.id.nootvet3, "вя дре");
        app.click(form, R.id.b_send_vopr);
        assertEquals("Ответы не должны повторяться", ShadowToast.getTextOfLatestToast());
        assertNull(app.dialogText());
        assertEquals("0", app.server("select count(*) from vopros_player"));

        app.type(form, R.id.nootvet3, "В клеточной стенке");
        // the server refuses it: the form stays filled
        app.server("alter table vopros_player add constraint refused check (id < 0)");
        app.click(form, R.id.b_send_vopr);
        app.answerDialog(R.id.but_ok);
        assertNotEquals("Вопрос отправлен на рассмотрение", ShadowToast.getTextOfLatestToast());
        assertEquals("В ядре", text(form, R.id.otvetPrav));
        app.server("alter table vopros_player drop constraint refused");

        app.click(form, R.id.b_send_vopr);
        assertEquals("Отправить вопрос?", app.dialogText());
        app.answerDialog(R.id.but_ok);
        assertEquals("Вопрос отправлен на рассмотрение", ShadowToast.getTextOfLatestToast());
        // The stored question has lost its trailing space, the right answer is stored first with
        // otrue 1, and user_id comes from the saved "iduser" preference.
        assertEquals("Где хранится ДНК в клетке?|В ядре|В рибосомах|В вакуолях|В клеточной стенке|1|7|" + app.prefs().getString("iduser", null),
                app.server("select vopros || '|' || otvet1 || '|' || otvet2 || '|' || otvet3 || '|' || otvet4 || '|' || otrue || '|' || Razdel || '|' || user_id from vopros_player"));
        // The author's name is stored as Base64; flag 0 is android.util.Base64.DEFAULT.
        assertEquals("Анна", new String(android.util.Base64.decode(app.server("select user_name from vopros_player"), 0), StandardCharsets.UTF_8));
        assertEquals("", text(form, R.id.etVopros));
        assertEquals("", text(form, R.id.otvetPrav));
    }

    @Test
    public void acceptedQuestionsArePractisedFromTheHub() {
        Activity grid = app.register("Анна", "1234");
        Activity hub = hub(grid);
        // Row 1 of the questions list shows how many of the player's questions the server holds;
        // with none it shows a toast and starts nothing.
        assertEquals("Принято вопросов: 0", rowText(hub, R.id.list_vopr, 1));
        app.row(hub, R.id.list_vopr, 1);
        assertEquals("У Вас нет  принятых вопросов", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hub).getNextStartedActivity());

        String me = app.prefs().getString("iduser", null);
        String author = Base64.getEncoder().encodeToString("Анна".getBytes(StandardCharsets.UTF_8));
        for (String q : new String[]{"Мой первый вопрос?", "Мой второй вопрос?"}) {
            // Inserting with the player's user_id makes these rows count as the player's accepted
            // questions, in section 7.
            app.server("insert into vopros_otvet(Razdel, vopros, otvet1, otvet2, otvet3, otvet4, otrue, complaint, user_id) values(7, '"
                    + q + "', 'Верно', 'Неверно', 'Мимо', 'Никогда', 1, '" + author + "', " + me + ")");
        }
        // The main grid is started again so that the new hub reads the count anew.
        grid = app.start(MainGrid.class, null);
        hub = hub(grid);
        assertEquals("Принято вопросов: 2", rowText(hub, R.id.list_vopr, 1));
        app.row(hub, R.id.list_vopr, 1);
        Activity quiz = app.next(hub);
        assertTrue(quiz instanceof My_vopros);
        assertEquals("1/2", text(quiz, R.id.numVopros));
        // The second question inserted is the one shown first.
        assertEquals("Мой второй вопрос?", text(quiz, R.id.etVopros));
        assertEquals("Клетка", text(quiz, R.id.razdel));
        assertEquals("Автор вопроса: Анна", text(quiz, R.id.tv_vopr_by));
        answer(quiz, "Верно");
        // The chosen row's background marks it right or wrong at once, before the 2 s pause moves
        // on to the next question.
        assertEquals(R.drawable.vh_correctly, background(quiz, ROWS[place(quiz, "Верно")]));
        app.later(2000);
        assertEquals("2/2", text(quiz, R.id.numVopros));
        assertEquals("Мой первый вопрос?", text(quiz, R.id.etVopros));
        answer(quiz, "Мимо");
        assertEquals(R.drawable.wrong, background(quiz, ROWS[place(quiz, "Мимо")]));
        app.later(2000);
        assertTrue(quiz.isFinishing());

        // the operator has taken the questions back since the count was read
        app.server("delete from vopros_otvet where user_id = " + me);
        // The hub still shows the count read earlier, so the row opens the quiz, which then finds
        // no questions, shows a toast and finishes.
        app.row(hub, R.id.list_vopr, 1);
        quiz = app.next(hub);
        assertEquals("У Вас нет  принятых вопросов", ShadowToast.getTextOfLatestToast());
        assertTrue(quiz.isFinishing());
    }

    private static String title(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    /** The entries a list on screen holds, as they read. */
    private static String items(Activity activity, int list) {
        ListView view = activity.findViewById(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            out.append(i > 0 ? ", " : "").append(view.getAdapter().getItem(i));
        }
        return out.toString();
    }

    @Test
    public void referencePagesAndSearchesItsEntriesAndKeepsTheLastOpened() {
        Activity grid = app.register("Анна", "1234");
        app.row(grid, R.id.list_game, 1);
        Activity reference = app.next(grid);
        assertTrue(reference instanceof SpravTabs);
        // The local reference tables hold 12 terms and 6 laws, which is what the paging below is
        // checked against.
        assertEquals("12;", app.local("select count(*) from dbspravopr"));
        assertEquals("6;", app.local("select count(*) from dbspravopr2"));

        // terms: ten a page
        assertEquals("Аллель, Ген, Генотип, Клетка, Мейоз, Митоз, Мутация, Рибосома, Фенотип, Фермент", items(reference, R.id.spr1_listview));
        Spinner pages = reference.findViewById(R.id.pageselector);
        // Ten terms fit on a page, so 12 terms need 2 pages and the forward button shows the
        // remaining two.
        assertEquals(2, pages.getCount());
        app.click(reference, R.id.spr_frw);
        assertEquals("Фотосинтез, Хромосома", items(reference, R.id.spr1_listview));
        // one letter matches the start, more match anywhere
        app.type(reference, R.id.msg_spr_find, "м");
        assertEquals("Мейоз, Митоз, Мутация", items(reference, R.id.spr1_listview));
        // A filter narrows the list to one page.
        assertEquals(1, pages.getCount());
        // _ and % stand for themselves
        app.type(reference, R.id.msg_spr_find, "о_");
        assertEquals("", items(reference, R.id.spr1_listview));
        app.type(reference, R.id.msg_spr_find, "ом");
        assertEquals("Рибосома, Хромосома", items(reference, R.id.spr1_listview));
        app.row(reference, R.id.spr1_listview, 0);
        Activity entry = app.next(reference);
        assertEquals("Рибосома", title(entry));
        assertTrue(text(entry, R.id.oprText).startsWith("Рибосома — немембранный органоид клетки"));

        // Back returns to the reference, as it was left, and Back there leaves it
        entry.onBackPressed();
        assertTrue(entry.isFinishing());
        reference = app.next(entry);
        assertTrue(reference instanceof SpravTabs);
        // The search text and the filtered list are kept on return from an entry.
        assertEquals("ом", text(reference, R.id.msg_spr_find));
        assertEquals("Рибосома, Хромосома", items(reference, R.id.spr1_listview));

        // laws
        assertEquals(6, ((ListView) reference.findViewById(R.id.spr2_listview)).getAdapter().getCount());
        app.type(reference, R.id.msg_spr2_find, "а%");
        assertEquals("", items(reference, R.id.spr2_listview));
        // Lower-case "харди" finds the capitalised title, so matching ignores case.
        app.type(reference, R.id.msg_spr2_find, "харди");
        assertEquals("Закон Харди-Вайнберга", items(reference, R.id.spr2_listview));
        app.row(reference, R.id.spr2_listview, 0);
        entry = app.next(reference);
        assertEquals("Закон Харди-Вайнберга", title(entry));
        assertTrue(text(entry, R.id.oprText).startsWith("Закон Харди-Вайнберга — в идеальной популяции"));
        entry.onBackPressed();
        reference = app.next(entry);

        // bookmarks: the entries last opened
        String kept = items(reference, R.id.sprzakl_listview);
        // The two bookmarks may come in either order, so both are accepted and the row of
        // "Рибосома" is looked up in the text.
        assertTrue(kept, kept.equals("Закон Харди-Вайнберга, Рибосома") || kept.equals("Рибосома, Закон Харди-Вайнберга"));
        app.row(reference, R.id.sprzakl_listview, kept.indexOf("Рибосома") == 0 ? 0 : 1);
        entry = app.next(reference);
        assertEquals("Рибосома", title(entry));
        assertTrue(text(entry, R.id.oprText).startsWith("Рибосома — немембранный органоид клетки"));
    }

    @Test
    public void hubLinksStartTheirIntents() {
        Activity grid = app.register("Анна", "1234");
        Activity hub = hub(grid);
        // Row 1 of the games list opens the store page of this app itself.
        app.row(hub, R.id.list_ourgame, 1);
        Intent rate = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.sampledev.din.biofight", rate.getDataString());

        app.row(hub, R.id.list_ourgame, 0);
        Activity ours = app.next(hub);
        assertTrue(ours instanceof OurGames);
        String[] games = {"com.example.din.histfight", "com.example.din.geofight", "ru.example.funnypictures"};
        // Each row of OurGames opens the store page of one package, in the order of games.
        for (int i = 0; i < games.length; i++) {
            app.row(ours, R.id.list_ourgame, i);
            Intent store = shadowOf(ours).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + games[i], store.getDataString());
        }

        // no store app: the rows say so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app.row(ours, R.id.list_ourgame, 0);
        assertEquals("Магазин приложений не установлен", ShadowToast.getTextOfLatestToast());
        // The reset ensures the next assertion sees a new toast and not the one left over from the
        // row above.
        ShadowToast.reset();
        app.row(hub, R.id.list_ourgame, 1);
        assertEquals("Магазин приложений не установлен", ShadowToast.getTextOfLatestToast());

        // WhatsApp: not installed, then installed
        app.row(hub, R.id.list_friends, 0);
        assertEquals("WhatsApp не установлен", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hub).getNextStartedActivity());
        // Registering a resolver for a plain-text send to the package makes the messenger look
        // installed, so the same row now starts the invitation.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp");
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.ContactPicker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, whatsapp);
        app.row(hub, R.id.list_friends, 0);
        Intent invite = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("com.whatsapp", invite.getPackage());
        assertEquals("text/plain", invite.getType());
        String invitation = invite.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(invitation, invitation.startsWith("Приглашаю сыграть со мной в "));
        // The invitation text carries the player's nickname and the app link.
        assertTrue(invitation, invitation.endsWith(". В игре мой ник - Анна. Ссылка для android: http://link.example/biofight"));
    }
}
