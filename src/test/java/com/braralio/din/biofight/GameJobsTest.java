package com.braralio.din.biofight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static com.braralio.din.biofight.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two players play a game on the server stand-in: new games, rounds, the game's end, its history, invitations, friends. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    private final AppRunner app = new AppRunner().withNewServer();
    private String anna;
    private String boris;

    // ---------------------------------------------------------------- steps

    /** Registers a player on his own device ("A" Анна, "B" Борис); returns the main screen. */
    private MainGrid player(String device, String name) {
        app.device(device);
        MainGrid grid = (MainGrid) app.register(name, "1234");
        if (device.equals("A")) anna = app.prefs().getString("iduser", null);
        else boris = app.prefs().getString("iduser", null);
        return grid;
    }

    /** Hands the phone back to a player: the app starts again on the main screen (and syncs). */
    private MainGrid resume(String device) {
        app.device(device);
        return app.start(MainGrid.class, null);
    }

    /** The games list's "Новая игра" row → NewGame's "Случайный игрок" row, and back on the main screen. */
    private void newGame(MainGrid grid) {
        app.row(grid, R.id.list_game, 0);
        ShadowActivity.IntentForResult started = shadowOf(grid).getNextStartedActivityForResult();
        assertEquals(99, started.requestCode);
        Activity hub = app.start(NewGame.class, started.intent);
        app.row(hub, R.id.list_sop, 0);
        shadowOf(grid).callOnActivityResult(99, Activity.RESULT_CANCELED, null);
        app.settle();
    }

    /** Opens the game of the games list's first game row (after the three fixed rows). */
    private Activity open(MainGrid grid) {
        app.row(grid, R.id.list_game, 3);
        return app.next(grid);
    }

    /** Back on the main screen, which gets the result of the GameHist that its list opened. */
    private void back(MainGrid grid) {
        shadowOf(grid).callOnActivityResult(3, Activity.RESULT_CANCELED, null);
        app.settle();
    }

    /** The right answer to a question on the server. */
    private String right(String question) {
        return app.server("select case otrue when 1 then otvet1 when 2 then otvet2 when 3 then otvet3 else otvet4 end"
                + " from vopros_otvet where vopros = N'" + question.replace("'", "''") + "'");
    }

    private static final int[] ANSWERS = {R.id.otvet1, R.id.otvet2, R.id.otvet3, R.id.otvet4};
    private static final int[] ROWS = {R.id.hist_llotvet1, R.id.hist_llotvet2, R.id.hist_llotvet3, R.id.hist_llotvet4};

    /** The answer row that shows the right answer (or the first wrong one) to the question on screen. */
    private int answer(Activity quiz, boolean right) {
        String good = right(text(quiz, R.id.etVopros));
        for (int i = 0; i < 4; i++) {
            if (text(quiz, ANSWERS[i]).equals(good) == right) return ROWS[i];
        }
        throw new AssertionError("the right answer is not shown: " + good);
    }

    /** Answers the question on screen with the given row; the next question comes after 2 seconds. */
    private void choose(Activity quiz, int row) {
        app.click(quiz, row);
        app.later(2000);
    }

    /** GameHist's play button, a section if asked (the first), the section's card: the question screen. */
    private Activity quiz(Activity hist) {
        app.click(hist, R.id.b_hist_play);
        Activity screen = app.next(hist);
        if (screen instanceof Razdels) {
            app.click(screen, R.id.rzd1);
            app.later(1000);
            screen = app.next(screen);
        }
        app.click(screen, R.id.tema_actual);
        app.later(1000);
        return app.next(screen);
    }

    /** The question screen of the game, and the questions; returns the GameHist that opens. */
    private Activity play(Activity hist, boolean... answers) {
        Activity quiz = quiz(hist);
        for (boolean right : answers) {
            choose(quiz, answer(quiz, right));
        }
        return app.next(quiz);
    }

    /** Opens the first game, plays what is due (answers to his section, then a section of mine) and returns to the list. */
    private void turn(MainGrid grid, boolean[] his, boolean[] mine) {
        Activity hist = open(grid);
        if (his != null) hist = play(hist, his);
        if (mine != null) play(hist, mine);
        back(grid);
    }

    private static boolean[] answers(boolean... a) {
        return a;
    }

    /** Борис finds Анна with the search and invites her to a game; his next sync sends the invitation. */
    private void challenge(MainGrid grid) {
        shadowOf(grid).clickMenuItem(R.id.ic_search);
        Activity search = app.next(grid);
        app.type(search, R.id.msg_find, "анна");
        ((TextView) search.findViewById(R.id.msg_find)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        app.row(search, R.id.poisk_contacts, 0);
        assertEquals("Пригласить в игру?", app.dialogText());
        app.answerDialog(R.id.but_ok);
        assertTrue(search.isFinishing());
        shadowOf(grid).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        app.later(20000);
        assertEquals(boris + " " + anna, app.server("select [user] || ' ' || user_to from invite_game"));
    }

    // ---------------------------------------------------------------- what the screens show

    private static String drawable(View view, Drawable d) {
        return d == null || shadowOf(d).getCreatedFromResId() == 0 ? "" : view.getResources().getResourceEntryName(shadowOf(d).getCreatedFromResId());
    }

    /** Seconds depend on the round's clock (a thread of real seconds): shown as s. */
    private static String seconds(String score) {
        return score.replaceAll("\\(\\d+:\\d+\\)", "(s:s)");
    }

    /** The games list's game rows: opponent, score, icon (step = my move, none = his move, victory or lose). */
    private static String games(Activity grid) {
        ListView list = grid.findViewById(R.id.list_game);
        StringBuilder out = new StringBuilder();
        for (int i = 3; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = text(row, R.id.titlename).replace('\u00a0', ' ');
            ImageView icon = row.findViewById(R.id.newmessge);
            out.append(name.replaceAll("\\[.*]", "").trim()).append(" | ").append(seconds(text(row, R.id.titulstatus)))
                    .append(" | ").append(icon.getVisibility() == View.VISIBLE ? drawable(icon, icon.getDrawable()) : "").append(';');
        }
        return out.toString();
    }

    /** GameHist's result cells from..to: 2, 1, 0 by colour, - grey, ? hidden, . empty. */
    private static String cells(Activity hist, int from, int to) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i <= to; i++) {
            ImageView cell = hist.findViewById(hist.getResources().getIdentifier(String.format("v_%02d", i), "id", hist.getPackageName()));
            String d = drawable(cell, cell.getDrawable());
            out.append(d.equals("green_round") ? "2" : d.equals("yellow_round") ? "1" : d.equals("red_round") ? "0"
                    : d.equals("grey_round") ? "-" : d.equals("ic_unknown") ? "?" : ".");
        }
        return out.toString();
    }

    /** The inviter's name on the invitation dialog on screen (it has a name and no text), or null. */
    private static String invitation() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.dialog_text) != null) return null;
        return ((TextView) dialog.findViewById(R.id.user_name)).getText().toString();
    }

    private static boolean shows(Activity activity, int id, String text) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE && text(activity, id).equals(text);
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void aNewRandomGameWaitsForAnOpponentAndTheSecondPlayersNewGameJoinsIt() {
        MainGrid grid = player("A", "Анна");
        newGame(grid);
        assertEquals("Случайный соперник | 0:0 (s:s) | step;", games(grid));
        assertEquals("16 4;", app.local("select count(*), count(distinct razdel) from dbgame"));
        turn(grid, null, answers(true, true, false, true));
        assertEquals("Случайный соперник | 6:0 (s:s) | ;", games(grid));
        String hers = app.server("select razdel from obmen where [user] = " + anna + " and user_to is null and [read] is null");

        grid = player("B", "Борис");
        newGame(grid);
        assertEquals("Анна | 0:0 (s:s) | step;", games(grid));
        // her four questions with her answers, then four new sections, none of them hers
        assertEquals("1 " + hers + " 2;2 " + hers + " 2;3 " + hers + " 0;4 " + hers + " 2;",
                app.local("select numVoprosa, razdel, heBal from dbgame where numVoprosa <= 4 order by numVoprosa"));
        assertEquals("16 4 0;", app.local("select count(*), count(distinct razdel), sum(razdel = " + hers + ") from dbgame where numVoprosa between 5 and 8"));
        assertEquals(boris + " 1", app.server("select user_to || ' ' || [read] from obmen"));
    }

    @Test
    public void tenActiveGamesAreTheLimit() {
        MainGrid grid = player("A", "Анна");
        for (int i = 0; i < 10; i++) newGame(grid);
        assertEquals("10;", app.local("select count(distinct key) from dbgame"));
        newGame(grid);
        assertEquals("Превышен максимальный лимит игр", ShadowToast.getTextOfLatestToast());
        assertEquals("10;", app.local("select count(distinct key) from dbgame"));

        // rounds played in all ten while offline go out on the next sync
        app.offline(() -> {
            for (int i = 0; i < 10; i++) {
                play(open(grid), true, true, true, true);
                back(grid);
            }
        });
        assertEquals("0", app.server("select count(*) from obmen"));
        app.later(20000);
        assertEquals("10", app.server("select count(*) from obmen where [user] = " + anna));
    }

    @Test
    public void aRoundIsFourQuestionsOfAPickedSectionSentWithTheirPoints() {
        MainGrid grid = player("A", "Анна");
        newGame(grid);
        Activity hist = open(grid);
        app.click(hist, R.id.b_hist_play);
        Activity razdels = app.next(hist);
        List<String> offered = new ArrayList<>();
        for (int id : new int[]{R.id.rzd1, R.id.rzd2, R.id.rzd3, R.id.rzd4}) {
            offered.add(drawable(razdels.findViewById(id), razdels.findViewById(id).getBackground()));
        }
        List<String> sections = new ArrayList<>(Arrays.asList(app.local("select distinct 'tema' || razdel || '_click' from dbgame").split(";")));
        offered.sort(null);
        sections.sort(null);
        assertEquals(sections, offered);

        app.click(razdels, R.id.rzd3);
        app.later(1000);
        Activity card = app.next(razdels);
        String picked = drawable(card.findViewById(R.id.tema_actual), card.findViewById(R.id.tema_actual).getBackground());
        app.click(card, R.id.tema_actual);
        app.later(1000);
        Activity quiz = app.next(card);
        // only the picked section's questions are left
        String section = app.local("select distinct razdel from dbgame").replace(";", "");
        assertEquals("tema" + section + "_2", picked);
        assertEquals("4;", app.local("select count(*) from dbgame"));

        // the four answers of the question, in some order
        String q = text(quiz, R.id.etVopros).replace("'", "''");
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) shown[i] = text(quiz, ANSWERS[i]);
        Arrays.sort(shown);
        String[] stored = app.server("select otvet1 || '|' || otvet2 || '|' || otvet3 || '|' || otvet4 from vopros_otvet where vopros = N'" + q + "'").split("\\|");
        Arrays.sort(stored);
        assertEquals(Arrays.asList(stored), Arrays.asList(shown));
        choose(quiz, answer(quiz, true));

        // 50/50 takes away two wrong answers, with its sound; the right one then counts 1
        app.click(quiz, R.id.fifty);
        assertEquals(ShadowMediaPlayer.State.STARTED, app.players.get(app.players.size() - 1).getState());
        int right = answer(quiz, true);
        int enabled = 0;
        for (int row : ROWS) {
            if (quiz.findViewById(row).isEnabled()) enabled++;
        }
        assertEquals(2, enabled);
        assertTrue(quiz.findViewById(right).isEnabled());
        choose(quiz, right);
        choose(quiz, answer(quiz, false));
        choose(quiz, answer(quiz, true));

        hist = app.next(quiz);
        assertTrue(hist instanceof GameHist);
        assertTrue(text(hist, R.id.textSchet).startsWith("5:0"));
        assertEquals("2;1;0;2;", app.local("select myBal from dbgame order by numVoprosa"));
        assertEquals(anna + " " + section + " 2102", app.server("select [user] || ' ' || razdel || ' ' || bal1 || bal2 || bal3 || bal4 from obmen where user_to is null and [read] is null"));
        assertEquals("5", app.server("select rating from users where id = " + anna));
        assertEquals("5 8", app.server("select mybal || ' ' || allbal from statistic where me = " + anna + " and razdel = " + section));
    }

    @Test
    public void theOpponentsRoundsArriveOnSyncAndTheLastRoundEndsTheGame() {
        MainGrid grid = player("A", "Анна");
        newGame(grid);
        turn(grid, null, answers(true, true, false, true));
        grid = player("B", "Борис");
        newGame(grid);
        turn(grid, answers(true, false, true, true), answers(true, true, true, true));

        // her game's history, open while his answers come in, shows them on update, and they open
        app.device("A");
        Activity hist = app.start(GameHist.class, new Intent().putExtra("key", app.local("select distinct key from dbgame").replace(";", "")));
        assertEquals("....", cells(hist, 17, 20));
        grid = app.start(MainGrid.class, null);
        app.click(hist, R.id.b_hist_play);
        assertEquals("2022", cells(hist, 17, 20));
        assertTrue(hist.findViewById(R.id.v_17).isEnabled());
        assertEquals("Борис | 6:6 (s:s) | step;", games(grid));
        // his answers to my questions, his section's questions with his answers, four sections offered to me
        assertEquals("2;0;2;2;", app.local("select heBal from dbgame where numVoprosa <= 4 order by numVoprosa"));
        assertEquals("4 8 1;", app.local("select count(*), sum(heBal), count(distinct razdel) from dbgame where numVoprosa between 5 and 8"));
        assertEquals("16 4;", app.local("select count(*), count(distinct razdel) from dbgame where numVoprosa between 9 and 12"));
        turn(grid, answers(true, true, true, true), answers(true, true, true, true));

        grid = resume("B");
        turn(grid, answers(true, true, true, true), answers(false, false, true, true));

        grid = resume("A");
        play(open(grid), true, true, true, true);
        back(grid);
        assertEquals("Борис | 30:26 (s:s) | victory;", games(grid));
        assertEquals("3;", app.local("select distinct type from dbgame"));
        assertEquals("1 1", app.server("select victory || ' ' || allgames from users where id = " + anna));
        assertNull(app.dialogText());

        grid = resume("B");
        assertEquals("26:30 (s:s)", seconds(app.dialogText()));
        assertEquals("Анна | 26:30 (s:s) | lose;", games(grid));
        assertEquals("4;", app.local("select distinct type from dbgame"));
        assertEquals("0 1", app.server("select victory || ' ' || allgames from users where id = " + boris));
        assertEquals("0", app.server("select count(*) from obmen"));

        // an invitation that comes after the game-over dialog still shows
        app.answerDialog(R.id.but_ok);
        app.server("insert into invite_game([user], user_to) values(" + anna + ", " + boris + ")");    // her rematch offer, as her sync sends it
        app.later(20000);
        assertEquals("Анна", invitation());
        app.answerDialog(R.id.but_no);

        // he offers the rematch himself from the finished game
        hist = open(grid);
        app.click(hist, R.id.b_hist_play);
        assertEquals("Предложить переиграть?", app.dialogText());
        app.answerDialog(R.id.but_ok);
        assertEquals("Приглашение в игру отправлено", ShadowToast.getTextOfLatestToast());
        back(grid);
        app.later(20000);
        assertEquals(boris + " " + anna, app.server("select [user] || ' ' || user_to from invite_game"));
    }

    @Test
    public void aGamesHistoryShowsBothPlayersTheScoreTheSectionsAndTheAnswersOnlyAsTheyAreAnswered() {
        MainGrid grid = player("A", "Анна");
        newGame(grid);
        turn(grid, null, answers(true, true, false, true));
        String hers = app.server("select r.name from obmen o inner join razdels r on r.id = o.razdel");
        grid = player("B", "Борис");
        newGame(grid);

        Activity hist = open(grid);
        assertEquals("Борис Анна", text(hist, R.id.hist_myname) + " " + text(hist, R.id.hist_hename));
        assertEquals("0:0\n(0:0)", text(hist, R.id.textSchet));
        assertEquals(hers + ", Раздел 2, Раздел 3, Раздел 4", text(hist, R.id.h_razdel1) + ", " + text(hist, R.id.h_razdel2) + ", "
                + text(hist, R.id.h_razdel3) + ", " + text(hist, R.id.h_razdel4));
        // her answers stay hidden until I have answered the same questions
        assertEquals("................", cells(hist, 1, 16));
        assertEquals("????............", cells(hist, 17, 32));
        assertFalse(hist.findViewById(R.id.v_17).isEnabled());

        hist = play(hist, true, false, true, true);
        assertEquals("6:6", text(hist, R.id.textSchet).split("\n")[0]);
        assertEquals("(s:s)", seconds(text(hist, R.id.textSchet).split("\n")[1]));
        assertEquals("2022............", cells(hist, 1, 16));
        assertEquals("2202............", cells(hist, 17, 32));
        assertEquals(hers, text(hist, R.id.h_razdel1));
    }

    @Test
    public void aRoundLeftMidwayKeepsTheQuestionsNotYetShownAndStopsItsClock() throws InterruptedException {
        MainGrid grid = player("A", "Анна");
        newGame(grid);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Activity quiz = quiz(open(grid));
        Thread clock = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
                && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(HeadForm.class.getName()))).findFirst().get();

        // answered, and left before the next question comes
        app.click(quiz, answer(quiz, true));
        app.leave(quiz);
        assertTrue(quiz.isFinishing());
        app.later(2000);
        assertEquals("2;-;-;-;", app.local("select ifnull(myBal, '-') from dbgame order by numVoprosa"));
        clock.join(3000);
        assertFalse(clock.isAlive());
    }

    @Test
    public void aQuestionsReviewShowsBothAnswersAndTheRightOneAndReportsAnError() {
        MainGrid grid = player("A", "Анна");
        newGame(grid);
        turn(grid, null, answers(true, true, true, true));
        grid = player("B", "Борис");
        newGame(grid);
        Activity hist = play(open(grid), false, true, true, true);

        app.click(hist, R.id.v_17);
        Activity review = app.next(hist);
        String question = text(review, R.id.etVopros);
        String id = app.server("select id from vopros_otvet where vopros = N'" + question.replace("'", "''") + "'");
        assertEquals(id, app.local("select globalNumVopr from dbgame where numVoprosa = 1").replace(";", ""));
        int[][] labels = {{R.id.tvotvet11, R.id.tvotvet12}, {R.id.tvotvet21, R.id.tvotvet22}, {R.id.tvotvet31, R.id.tvotvet32}, {R.id.tvotvet41, R.id.tvotvet42}};
        int mine = -1;
        int hers = -1;
        int marked = -1;
        for (int i = 0; i < 4; i++) {
            if (shows(review, labels[i][0], "Борис")) mine = i;
            if (shows(review, labels[i][1], "Анна")) hers = i;
            if (drawable(review.findViewById(ROWS[i]), review.findViewById(ROWS[i]).getBackground()).equals("vh_correctly")) marked = i;
        }
        // her right answer and my wrong one carry our names; the right answer is marked
        assertEquals(right(question), text(review, ANSWERS[hers]));
        assertEquals(hers, marked);
        assertTrue(mine >= 0 && mine != hers);

        app.click(review, R.id.send_error);
        assertEquals("Не выбран тип ошибки", ShadowToast.getTextOfLatestToast());
        assertEquals("0", app.server("select count(*) from vopros_otvet where Error is not null"));
        ((Spinner) review.findViewById(R.id.spinner)).setSelection(3);
        app.click(review, R.id.send_error);
        assertEquals("Спасибо, Ваше сообщение об ошибке отправлено", ShadowToast.getTextOfLatestToast());
        assertEquals(id + " 3 " + boris, app.server("select id || ' ' || Error || ' ' || error_from from vopros_otvet where Error is not null"));
    }

    @Test
    public void aChallengedPlayerDeclinesOrAcceptsAndTheGameIsAgainstTheChallenger() {
        player("A", "Анна");
        challenge(player("B", "Борис"));
        MainGrid grid = resume("A");
        assertEquals("Борис", invitation());
        app.answerDialog(R.id.but_no);
        assertEquals("", app.local("select * from dbmeinvite") + games(grid));
        app.later(20000);
        assertNull(invitation());

        challenge(resume("B"));
        grid = resume("A");
        assertEquals("Борис", invitation());
        app.answerDialog(R.id.but_ok);
        assertEquals("", app.local("select * from dbmeinvite"));
        assertEquals("Борис | 0:0 (s:s) | step;", games(grid));
        assertEquals("16 4 " + boris + ";", app.local("select count(*), count(distinct razdel), max(id) from dbgame"));
        // my first round goes to him, not to a random opponent
        turn(grid, null, answers(true, true, true, true));
        assertEquals(boris, app.server("select user_to from obmen"));
        grid = resume("B");
        assertEquals("Анна | 0:0 (s:s) | step;", games(grid));
    }

    @Test
    public void aPlayerAddsTheOpponentAsAFriendFromTheGame() {
        MainGrid grid = player("A", "Анна");
        newGame(grid);
        Activity hist = open(grid);
        // no friend or chat button while the opponent is the random one
        assertEquals(View.INVISIBLE, hist.findViewById(R.id.b_friend).getVisibility());
        assertEquals(View.INVISIBLE, hist.findViewById(R.id.b_coward).getVisibility());
        play(hist, true, true, true, true);
        back(grid);

        grid = player("B", "Борис");
        newGame(grid);
        hist = open(grid);
        app.click(hist, R.id.b_friend);
        assertEquals("Добавить в друзья?", app.dialogText());
        app.answerDialog(R.id.but_ok);
        assertEquals("Добавлен(-а) в друзья", ShadowToast.getTextOfLatestToast());
        back(grid);
        app.later(20000);
        assertEquals(boris + " " + anna, app.server("select me || ' ' || friend from friends"));
        assertEquals("", app.local("select * from dbfriendsclone"));
        ListView friends = grid.findViewById(R.id.list_frends);
        assertEquals(1, friends.getAdapter().getCount());
        assertEquals("Анна", text(friends.getAdapter().getView(0, null, friends), R.id.titlename));
    }
}
