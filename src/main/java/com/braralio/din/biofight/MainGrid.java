/*
 * Runs the main three-tab screen of a turn-based two-player game and keeps a local SQLite cache in
 * step with a remote SQL database reached over JDBC. onCreate opens the database and starts a loop
 * that, every 20 seconds, launches a CheckLogin pass whenever gameOn is false. That pass pushes
 * queued local moves, chat messages and friend changes, pulls incoming moves, chats and invites,
 * and settles games idle for a day. sendGame and updateGame carry moves in each direction and
 * chain through the rows found by one pass. The fields con, stmt, rs and ps, plus several static
 * flags and strings, are shared by the background tasks and the UI callbacks that show the
 * results.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.onesignal.OneSignal;
import com.readystatesoftware.viewbadger.BadgeView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;

public class MainGrid extends AppCompatActivity {

    /**
     * One synchronisation pass started by the handler loop. onPreExecute raises gameOn so the loop
     * starts no second pass. doInBackground does all network work and most database work.
     * onPostExecute applies timeouts, trims finished games, shows dialogs and badges, and then
     * clears gameOn. While the progress bar is still visible the pass is a full load, which also
     * refreshes rankings, profile figures and the seeded statistics and friends tables.
     */
    class CheckLogin extends AsyncTask<String, String, String> {
        String z = "";
        /**
         * Becomes true only once a connection exists. onPostExecute and onCancelled close
         * resources and apply results only when it is true. The catch in doInBackground resets it,
         * so a pass that fails halfway behaves like one that never connected.
         */
        Boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            gameOn = true;
            // On a full load with a network, pending dbgamescena rows are dropped before this pass
            // queues new ones. The single & evaluates both sides, so the network check runs even
            // when the bar is hidden.
            if (progressbar.getVisibility() == View.VISIBLE & isNetworkAvailable(getApplicationContext())) {
                db.execSQL("delete from dbgamescena");
            }

        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel(true), which NewGame, the search and
            // profile menu items, the invite dialog and onDestroy issue. It closes whatever the
            // shared connection, statement, result-set and cursor fields hold when it runs. It
            // then refreshes the tabs from the rows already committed. It does not clear gameOn;
            // NewGame.onPostExecute or onActivityResult does that.
            super.onCancelled();
            if (isSuccess) {
                try {
                    if (con != null) {
                        con.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                    if (ps != null) {
                        ps.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (c != null) {
                        c.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            updateList();
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(String r) {
            // Everything after these closes uses only the local database, so the server is not
            // touched again in this method.
            if (isSuccess) {
                try {
                    if (con != null) {
                        con.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                    if (ps != null) {
                        ps.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (c != null) {
                        c.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // timeOutCount, timeOutStr and timeOutStr2 were filled in doInBackground, and
                // timeOutStrNeTrogat was narrowed by the server; keys in that last list are left
                // alone. Keys also in timeOutStr2 (type-2 rows) become type 5 and the rest type 6,
                // which matches the results 1 and 0 sent to the server for the same keys. E.g.
                // timeOutStr (5,9), timeOutStr2 (9) and NeTrogat (0) turn game 9 into type 5 and
                // game 5 into type 6.
                if (timeOutCount > 0) {
                    // With no type-2 keys every matching game simply takes type 6, and the case
                    // expression is not needed.
                    if (timeOutStr2.equals("()")) {
                        db.execSQL("update dbgame set time=datetime('now','localtime'), type=6 where type<=2 and key in " + timeOutStr + " and key not in " + timeOutStrNeTrogat);
                    } else {
                        db.execSQL("update dbgame set time=datetime('now','localtime'), type=(case when key in " + timeOutStr2 + " then 5 else 6 end) where type<=2 and key in " + timeOutStr + " and key not in " + timeOutStrNeTrogat);
                    }

                    // distinct keeps one set of three dbgamescena rows per game, even though
                    // dbgame holds one row per question of that game.
                    c = db.rawQuery("select distinct key from dbgame where  key in " + timeOutStr + " and key not in " + timeOutStrNeTrogat, null);
                    if (c.moveToFirst()) {
                        do {
                            db.execSQL("insert into dbgamescena values(" + c.getString(0) + ",1,0), (" + c.getString(0) + ",2,0), (" + c.getString(0) + ",3,1) ");
                        } while (c.moveToNext());
                    }
                    // Only ten finished games (type above 2) are kept locally. The count minus ten
                    // gives how many to drop, oldest first by each game's newest row time. E.g. 13
                    // finished games give iVal 3, so the three games with the oldest newest rows
                    // are deleted, and each gets a (key,3,0) scena row.
                    c = db.rawQuery("select count(distinct key) from dbgame where type>2", null);
                    int iVal = 0;
                    if (c.moveToFirst()) {
                        iVal = c.getInt(0) - 10;
                    }
                    c.close();
                    if (iVal > 0) {
                        c = db.rawQuery("select key from (select key, max(time) as time  from dbgame where type>2 group by key) tab order by time limit " + iVal, null);
                        if (c.moveToFirst()) {
                            do {
                                db.execSQL("delete from dbgame where key=" + c.getInt(0));
                                db.execSQL("insert into dbgamescena values(" + c.getString(0) + ",3,0)");
                            } while (c.moveToNext());
                        }
                        c.close();
                    }
                }

                // Only the first pending invite is offered per pass, and none while sh_dialog says
                // an invite dialog is already open. The other invites stay in dbmeinvite for later
                // passes, because each dialog button deletes only its own id.
                c = db.rawQuery("select id, name, status, foto  from dbmeinvite limit 3", null);
                if (c.moveToFirst()) {
                    if (!sh_dialog) {
                        showDialog(MainGrid.this, c.getString(0), c.getInt(3), c.getString(1), c.getString(2));
                    }
                }
                c.close();

                // Shows one result dialog per game collected in dbdialog during this pass, both
                // from timeouts and from gameOver.
                showDialogGameOver();

            } else {
                // On failure the app bar is forced visible. The connection hint appears only while
                // the start screen is up, that is, when this pass was the full load.
                if (appBar.getVisibility() == View.INVISIBLE) {
                    appBar.setVisibility(View.VISIBLE);
                }
                if (progressbar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(MainGrid.this, "Проверьте соединение с интернетом...", Toast.LENGTH_LONG).show();
                }
            }
            // loadMainGrid hides the progress bar, so every later pass runs in short mode. It runs
            // even when the first pass failed; isSuccess is then false and no update dialog is
            // offered.
            if (progressbar.getVisibility() == View.VISIBLE) {
                loadMainGrid(isSuccess);
            }
            // updateList runs first. It sets countChatBadge to 1 when it handed chat-list markers
            // to the chats tab, and it plays the message sound when either count is above zero.
            updateList();
            if (countChatBadge > 0 | countGameBadge > 0) {
                int iValChat = 0;
                int iValGame = 0;

                // A count moves to its badge and is zeroed only when its tab is not the current
                // page. E.g. 3 unread chats while the chats tab (page 2) is open leave
                // countChatBadge at 3 and add nothing to the badge.
                if (countChatBadge > 0 & viewPager.getCurrentItem() != 2) {
                    iValChat = countChatBadge;
                    countChatBadge = 0;
                }
                if (countGameBadge > 0 & viewPager.getCurrentItem() != 0) {
                    iValGame = countGameBadge;
                    countGameBadge = 0;
                }
                if (iValChat > 0) {
                    // setBadge with sh true adds this number to the count stored in preferences,
                    // so a badge keeps growing over passes until its tab is opened.
                    setBadge((byte) 2, iValChat, true);
                }
                if (iValGame > 0) {
                    setBadge((byte) 0, iValGame, true);
                }
            }
            // gameOn is cleared last, so the loop starts the next pass only after the results
            // above have been applied.
            gameOn = false;
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // A null connection leaves isSuccess false. Every step below is then skipped and
                // the empty z is returned.
                con = cc.getconnect();
                if (con != null) {
                    isSuccess = true;
                    gameOn = true;
                }

                if (isSuccess) {
                    stmt = con.createStatement();
                    // Marks this user as active on each pass. The timestamp comes from the
                    // server's getdate, not from the device clock.
                    ps = con.prepareStatement("update users set last_date=getdate() where id=" + intMe);
                    ps.executeUpdate();

                    // Cancellation is checked between steps rather than inside them, so a
                    // cancelled pass first finishes the step it is in. Returning null leaves the
                    // remaining steps to a later pass.
                    if (isCancelled()) {
                        return null;
                    }

                    String str;
                    // full refresh only while the start screen is still loading
                    if (progressbar.getVisibility() == View.VISIBLE) {

                        // versionCode and actualVersionCode feed loadMainGrid. The update dialog
                        // is offered only when the server flags its version as actual and that
                        // version differs from the installed version code.
                        rs = stmt.executeQuery("select [version], actual from t_version");
                        actualVersionCode = false;
                        if (rs.next()) {
                            versionCode = rs.getInt(1);
                            if (rs.getInt(2) == 1) {
                                actualVersionCode = true;
                            }
                        }

                        // Both ranking tables are replaced wholesale: cleared, then filled from a
                        // server procedure. Names arrive Base64-encoded, are decoded as UTF-8 and
                        // bound as a parameter. The other three columns are spliced into the
                        // statement as they come.
                        db.execSQL("delete from dbtop10");
                        rs = stmt.executeQuery("exec [dbo].[top10]");
                        if (rs.next()) {
                            do {
                                db.execSQL("insert into dbtop10(num,foto, name, rating) values(" + rs.getString(1) + "," + rs.getString(2) + ",?," + rs.getString(4) + ")",
                                        new Object[]{new String(Base64.decode(rs.getString(3), Base64.DEFAULT), UTF8_CHARSET)});
                            } while (rs.next());
                        }

                        db.execSQL("delete from dbtop10month");
                        rs = stmt.executeQuery("exec [dbo].[top10month]");
                        if (rs.next()) {
                            do {
                                db.execSQL("insert into dbtop10month(num,foto, name, rating) values(" + rs.getString(1) + "," + rs.getString(2) + ",?," + rs.getString(4) + ")",
                                        new Object[]{new String(Base64.decode(rs.getString(3), Base64.DEFAULT), UTF8_CHARSET)});
                            } while (rs.next());
                        }


                        // Fetches four figures for this user in one row. Column 2 is also kept in
                        // myRat, which updateGame passes to p_getSopernikNum when a game without a
                        // named opponent is started. dbheadgame holds a single row, so it is
                        // inserted when the table is empty and updated in place otherwise.
                        str = "select [dbo].[f_getReiting](" +
                                intMe + "), [dbo].[f_getOchkov](" +
                                intMe + "), [dbo].[f_getCountVopr](" +
                                intMe + "), [dbo].[f_getSuperGame](" +
                                intMe + ")";

                        rs = stmt.executeQuery(str);
                        if (rs.next()) {
                            c = db.rawQuery("select count(*) from dbheadgame", null);
                            int iVal = 0;
                            if (c.moveToFirst()) {
                                iVal = c.getInt(0);
                            }
                            myRat = rs.getString(2);
                            if (iVal == 0) {
                                db.execSQL("insert into dbheadgame(rating,ochkov, countVopr, superGame) values(" + rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + ")");
                            } else {
                                db.execSQL("update dbheadgame set rating=" + rs.getString(1) + ", ochkov=" + rs.getString(2) + ", countVopr=" + rs.getString(3) + ", superGame=" + rs.getString(4));
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }
                        // Type-2 games still assigned to the placeholder user row (id 0, inserted
                        // in onCreate and matched here by its name) are sent to the server as a
                        // list such as ',12,15'. For each row the server returns, the game takes
                        // that opponent's id, a start time converted to device time and a
                        // superGame value. The opponent is also added to dbusers if missing.
                        c = db.rawQuery("select distinct key from dbgame g inner join dbusers us on us.id=g.id where us.name='Случайный соперник' and g.type=2", null);
                        if (c.moveToFirst()) {
                            String newStr = "";
                            do {
                                newStr = newStr + "," + c.getString(0);
                            } while (c.moveToNext());
                            str = "select * from  [dbo].[t_detectSluchSopernik](" +
                                    intMe + ",'" + newStr + "','" + getSpisokId() + "')";
                            rs = stmt.executeQuery(str);
                            while (rs.next()) {
                                db.execSQL("update dbgame set time= '" + getServerTimeGame(rs.getString(6)) +
                                        "', id=" + rs.getString(2) + ", superGame=" + rs.getString(7) + " where key=" + rs.getString(1));
                                insertIntoUsers(db, rs.getInt(2),
                                        new String(Base64.decode(rs.getString(3), Base64.DEFAULT), UTF8_CHARSET),
                                        new String(Base64.decode(rs.getString(5), Base64.DEFAULT), UTF8_CHARSET),
                                        rs.getInt(4),
                                        (byte) 0);
                            }

                        }
                        c.close();

                        // Games marked send=2 are reported to the server with result 0, once for
                        // each distinct opponent id. A failure for one id is printed and the loop
                        // goes on. Afterwards all send=2 rows become -1, whatever the individual
                        // reports returned.
                        c = db.rawQuery("select distinct id from dbgame where send=2", null);
                        if (c.moveToFirst()) {
                            do {
                                try {
                                    ps = con.prepareStatement("exec p_statGames_new " + intMe + ", 0," + c.getString(0));
                                    ps.executeUpdate();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            db.execSQL("update dbgame set send=-1 where send=2");
                        }

                        // Builds an SQL list such as (0,17,42) from every cached user, then pulls
                        // each one's current photo number and status. A local row changes only
                        // where a value differs. The status is Base64-decoded before it is
                        // compared.
                        str = "(";
                        c = db.rawQuery("select id from dbusers", null);
                        if (c.moveToFirst()) {
                            int i = 1;
                            do {
                                if (i == 1) {
                                    str = str + c.getString(c.getColumnIndex("id"));
                                } else {
                                    str = str + "," + c.getString(c.getColumnIndex("id"));
                                }
                                i++;
                            } while (c.moveToNext());
                        }
                        str = str + ")";
                        if (!str.equals("()")) {
                            str = "select id, foto, [status] from users where id in " + str;
                            rs = stmt.executeQuery(str);
                            while (rs.next()) {
                                c = db.rawQuery("select status, foto from dbusers where id=" + rs.getString(1), null);
                                if (c.moveToFirst()) {
                                    if (rs.getInt(2) != c.getInt(1)) {
                                        db.execSQL("update dbusers set foto=" + rs.getString(2) + " where id=" + rs.getString(1));
                                    }
                                    String str4 = new String(Base64.decode(rs.getString(3), Base64.DEFAULT), UTF8_CHARSET);

                                    if (!str4.equals(c.getString(0))) {
                                        db.execSQL("update dbusers set status=? where id=" + rs.getString(1), new Object[]{str4});
                                    }
                                }
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        // The statistics are seeded from the server only while dbstatgame is
                        // empty. After that, local_BallsStat and statGameLocal keep the local
                        // tables current without asking the server.
                        c = db.rawQuery("select count(*) from dbstatgame", null);
                        int iVal = 0;
                        if (c.moveToFirst()) {
                            iVal = c.getInt(0);
                        }
                        if (iVal == 0) {
                            str = "select victory, allgames from users where id=" + intMe;
                            rs = stmt.executeQuery(str);
                            if (rs.next()) {
                                db.execSQL("update dbheadgame set win_count=" + rs.getString(1) + ", all_count=" + rs.getString(2));
                            }
                            str = "select  razdel, mybal, allbal from statistic where me=" + intMe;
                            rs = stmt.executeQuery(str);
                            if (rs.next()) {
                                // All per-section rows go in one transaction, so a failure leaves
                                // dbstatgame empty and the seeding runs again on a later full
                                // load.
                                db.beginTransactionNonExclusive();
                                try {
                                    do {
                                        db.execSQL("insert into dbstatgame(razdel, win_balls,all_balls) values(" + rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + ")");
                                    } while (rs.next());
                                    db.setTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                }
                            }
                        }

                        // Friends are seeded the same way, at most 99 of them, in the order the
                        // friendships were made. newFriend tells updateList to hand the rows
                        // flagged newfriend=1 to the friends tab.
                        c = db.rawQuery("select count(*) from dbfriends", null);
                        iVal = 0;
                        if (c.moveToFirst()) {
                            iVal = c.getInt(0);
                        }
                        if (iVal == 0) {
                            str = "select top 99 us.id, us.[user_name], isnull(us.[foto],'') as foto, us.status, fr.victory, fr.allgames from friends fr inner join users us on fr.friend=us.id where me=" + intMe + " order by fr.date";
                            rs = stmt.executeQuery(str);
                            if (rs.next()) {

                                db.beginTransactionNonExclusive();
                                try {
                                    do {
                                        newFriend = true;
                                        db.execSQL("insert into dbfriends(id, newmessage,victory, allgames, newfriend) values(" + rs.getString(1) + ",1," + rs.getString(5) + "," + rs.getString(6) + ",1)");
                                        insertIntoUsers(db, rs.getInt(1),
                                                new String(Base64.decode(rs.getString(2), Base64.DEFAULT), UTF8_CHARSET),
                                                new String(Base64.decode(rs.getString(4), Base64.DEFAULT), UTF8_CHARSET),
                                                rs.getInt(3),
                                                (byte) 0);
                                        // yieldIfContendedSafely lets other threads reach the
                                        // database between rows. A cancel returns from inside the
                                        // try, so endTransaction in the finally rolls the whole
                                        // import back, and dbfriends stays empty for the next full
                                        // load.
                                        db.yieldIfContendedSafely();
                                        if (isCancelled()) {
                                            return null;
                                        }
                                    } while (rs.next());
                                    db.setTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                }
                            }
                        }


                    }

                    // Collects active games (type at most 2) against named opponents whose newest
                    // row is at least 24*3600 = 86400 seconds old by local time. Each key is
                    // written to dbdialog with marker 0, which makes showDialogGameOver print its
                    // fixed timeout text instead of a score. Each key is also joined into
                    // timeOutStr, e.g. (5,9); with no such game the string is ().
                    c = db.rawQuery("select g.key from dbgame g inner join dbusers us on us.id=g.id where type<=2 and  us.name<>'Случайный соперник' group by g.key having strftime('%s',datetime('now','localtime')) - strftime('%s',max(time))>=24*3600 ", null);
                    boolean flag = false;
                    timeOutStr = "(";
                    timeOutCount = 0;
                    if (c.moveToFirst()) {
                        do {
                            timeOutCount++;
                            db.execSQL("insert into dbdialog values(" + c.getString(0) + ",0) ");
                            if (!flag) {
                                timeOutStr = timeOutStr + c.getString(0);
                                flag = true;
                            } else {
                                timeOutStr = timeOutStr + "," + c.getString(0);
                            }
                        } while (c.moveToNext());
                    }
                    timeOutStr = timeOutStr + ")";
                    c.close();
                    // The same rule, restricted to type 2, fills timeOutStr2. These games are
                    // later scored as wins for this user, and the rest of timeOutStr as losses.
                    c = db.rawQuery("select g.key from dbgame g inner join dbusers us on us.id=g.id where type=2 and  us.name<>'Случайный соперник' group by g.key having strftime('%s',datetime('now','localtime')) - strftime('%s',max(time))>=24*3600 ", null);
                    flag = false;
                    timeOutStr2 = "(";
                    if (c.moveToFirst()) {
                        do {
                            if (!flag) {
                                timeOutStr2 = timeOutStr2 + c.getString(0);
                                flag = true;
                            } else {
                                timeOutStr2 = timeOutStr2 + "," + c.getString(0);
                            }
                        } while (c.moveToNext());
                    }
                    timeOutStr2 = timeOutStr2 + ")";
                    c.close();

                    if (isCancelled()) {
                        return null;
                    }

                    // Queues local games waiting to be sent (send=1), one entry per key and
                    // section name, in mas_SendGames from index 1. Index 0 stays unused so the
                    // counter can start at 1. E.g. three pending games fill indexes 1 to 3, and
                    // count_sendgame then runs 1, 2, 3.
                    c = db.rawQuery("select distinct key, razdelName from dbgame where send=1", null);
                    countSendGame = 0;
                    mas_SendGames = new String[c.getCount() + 1][2];
                    if (c.moveToFirst()) {
                        do {
                            countSendGame++;
                            mas_SendGames[countSendGame][0] = c.getString(0);
                            mas_SendGames[countSendGame][1] = c.getString(1);
                        } while (c.moveToNext());
                    }
                    // sendGame sends entry 1 and then calls itself for each following entry while
                    // count_sendgame is at most countSendGame.
                    if (countSendGame > 0) {
                        count_sendgame = 1;
                        sendGame(stmt, mas_SendGames[count_sendgame][0], mas_SendGames[count_sendgame][1]);
                    }

                    str = "";
                    // Local chat rows with isRead=0 are outgoing messages not yet uploaded. Each
                    // becomes an INSERT with its text Base64-encoded, and for targetid 0 a
                    // deleteChatAll call is queued ahead of the message. All go in one batch. The
                    // rows are set to isRead=1 only after the batch returns, so a failed batch
                    // leaves them for the next pass.
                    c = db.rawQuery("select targetid, msg from dbchat where isRead=0", null);
                    if (c.moveToFirst()) {
                        Statement stmt1 = con.createStatement();
                        do {
                            str = "INSERT into chat([from],[to], msg, [last_date]) values(" + intMe + "," +
                                    c.getString(c.getColumnIndex("targetid")) + ",'" + Base64.encodeToString(c.getString(c.getColumnIndex("msg")).getBytes(UTF8_CHARSET), Base64.DEFAULT) + "',getdate())";
                            if (c.getInt(c.getColumnIndex("targetid")) == 0) {
                                stmt1.addBatch("exec [dbo].[deleteChatAll] ");
                            }
                            stmt1.addBatch(str);
                        } while (c.moveToNext());
                        stmt1.executeBatch();
                        stmt1.close();
                        db.execSQL("update dbchat set isRead=1 where isRead=0");
                    }
                    c.close();

                    if (isCancelled()) {
                        return null;
                    }
                    // The server's unread count for this user becomes countChatBadge. Messages are
                    // downloaded only when that count is above zero.
                    str = "select count(*) from chat where isRead is null and [to]=" + intMe;
                    rs = stmt.executeQuery(str);
                    countChatBadge = 0;
                    if (rs.next()) {
                        countChatBadge = Integer.parseInt(rs.getString(1));
                    }
                    if (countChatBadge > 0) {
                        str = getSpisokId();
                        CallableStatement call = con.prepareCall("{call p_getMsgMainGrid(" + intMe + ",'" + str + "') }");
                        call.execute();
                        // getMoreResults skips the procedure's first result and reads the second.
                        // A row whose first column is not -1 is a message (target id, Base64 text)
                        // and is stored as read, with the device time from getFullDate. A row with
                        // -1 summarises one sender: id in column 3, photo in 4, Base64 name and
                        // status in 5 and 6, new-message count in 7.
                        if (call.getMoreResults()) {
                            rs = call.getResultSet();
                            while (rs.next()) {
                                if (rs.getInt(1) != -1) {
                                    db.execSQL("insert into dbchat(targetid,msg,isMine,isRead, time) values(" + rs.getString(1) + ",?,1,1, '" + getFullDate() + "' )",
                                            new Object[]{new String(Base64.decode(rs.getString(2), Base64.DEFAULT), UTF8_CHARSET)});
                                } else {
                                    // A sender already in dbchatlist gets marker 1 and its count
                                    // added to newmessage. A new sender is inserted with marker 2,
                                    // and also into dbusers if unknown. updateList later treats
                                    // marker 1 as an update in place and any other positive marker
                                    // as a new list entry.
                                    c = db.rawQuery("select (select count(*) as count from dbchatlist where id=" + rs.getString(3) + "), (select count(*) as count from dbusers where id=" + rs.getString(3) + ")", null);
                                    c.moveToFirst();
                                    if (c.getInt(0) > 0) {
                                        db.execSQL("update dbchatlist set time=datetime('now','localtime'), marker=1, newmessage=newmessage+" + rs.getString(7) + " where id=" + rs.getString(3));
                                    } else {
                                        db.execSQL("insert into dbchatlist(id,newmessage,marker ) values(" + rs.getString(3) + "," + rs.getString(7) + ",2)");
                                        if (c.getInt(1) == 0) {
                                            insertIntoUsers(db, rs.getInt(3),
                                                    new String(Base64.decode(rs.getString(5), Base64.DEFAULT), UTF8_CHARSET),
                                                    new String(Base64.decode(rs.getString(6), Base64.DEFAULT), UTF8_CHARSET),
                                                    rs.getInt(4), (byte) 0);
                                        }
                                    }
                                    c.close();
                                }
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                    }

                    // The new_friends preference flags that dbfriendsclone holds friend changes to
                    // upload, taken in num order. stat 0 calls deleteFriend and any other value
                    // calls insertFriend, and each queue row is deleted once its call returns. The
                    // flag is cleared before the queue is drained, so rows left behind by an error
                    // stay queued until new_friends is set to 1 again.
                    if (prefs.getInt("new_friends", 0) == 1) {
                        editor.putInt("new_friends", 0);
                        editor.apply();
                        c = db.rawQuery("select id, stat from dbfriendsclone order by num", null);
                        if (c.moveToFirst()) {
                            db.beginTransactionNonExclusive();
                            try {
                                do {
                                    if (c.getInt(c.getColumnIndex("stat")) == 0) {
                                        str = "exec deleteFriend " + intMe + ", " + c.getString(c.getColumnIndex("id"));
                                        ps = con.prepareStatement(str);
                                    } else {
                                        str = "exec insertFriend " + intMe + ", " + c.getString(c.getColumnIndex("id"));
                                        ps = con.prepareStatement(str);
                                    }
                                    ps.executeUpdate();
                                    db.execSQL("delete from dbfriendsclone where id=" + c.getString(c.getColumnIndex("id")));
                                    db.yieldIfContendedSafely();
                                    // On cancel the local deletes roll back with the transaction,
                                    // while server calls already made stay done. Those rows are
                                    // therefore sent again the next time the queue is drained.
                                    if (isCancelled()) {
                                        return null;
                                    }
                                } while (c.moveToNext());
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }

                        }
                    }

                    timeOutStrNeTrogat = "(0)";
                    // When games timed out, the server decides what happens to them. With type-2
                    // keys it is asked about those keys and returns a new timeOutStr2 (column 1)
                    // and the keys to leave untouched (column 2). Otherwise it is asked about all
                    // timed-out keys and only column [2] is read. The brackets are stripped for
                    // the call, so (5,9) is passed as '5,9'.
                    if (!timeOutStr.equals("()")) {
                        if (!timeOutStr2.equals("()")) {
                            str = "select * from [dbo].[getTableOutOfTime](" + intMe + ",'" + timeOutStr2.replace("(", "").replace(")", "") + "')";
                            rs = stmt.executeQuery(str);
                            if (rs.next()) {
                                timeOutStr2 = "(" + rs.getString(1) + ")";
                                timeOutStrNeTrogat = "(" + rs.getString(2) + ")";
                            }
                        } else {
                            str = "select [2] from [dbo].[getTableOutOfTime](" + intMe + ",'" + timeOutStr.replace("(", "").replace(")", "") + "')";
                            rs = stmt.executeQuery(str);
                            if (rs.next()) {
                                timeOutStrNeTrogat = "(" + rs.getString(1) + ")";
                            }
                        }
                        // Exchange rows of games this user wins by timeout are deleted on the
                        // server, except those the server said to leave alone.
                        if (!timeOutStr2.equals("()")) {
                            ps = con.prepareStatement("delete obmen where num in " + timeOutStr2 + " and num not in " + timeOutStrNeTrogat);
                            ps.executeUpdate();
                        }
                        // Each opponent of a timed-out game is reported in one batch, with result
                        // 1 for type-2 keys and 0 otherwise. statGameLocal applies the same result
                        // to the local totals as each row is queued, before the batch runs, so the
                        // local totals change even if the batch then fails.
                        if (timeOutStr2.equals("()")) {
                            str = "select distinct id, 0 from  dbgame  where type<=2 and key in " + timeOutStr + " and key not in " + timeOutStrNeTrogat;
                        } else {
                            str = "select distinct id, (case when key in " + timeOutStr2 + " then 1 else 0 end) from  dbgame  where type<=2  and key in " + timeOutStr + " and key not in " + timeOutStrNeTrogat;
                        }
                        c = db.rawQuery(str, null);
                        if (c.moveToFirst()) {
                            Statement stmt1 = con.createStatement();
                            do {
                                str = "exec p_statGames_new " + intMe + ", " + c.getString(1) + "," + c.getString(0);
                                stmt1.addBatch(str);
                                statGameLocal(c.getInt(0), c.getInt(1));
                            } while (c.moveToNext());
                            stmt1.executeBatch();
                            stmt1.close();
                        }
                        c.close();
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    // Fetches at most four incoming moves not yet read; a null vopros_time0 is
                    // turned into -1. They fill mas_Games from index 1, and countGameBadge counts
                    // them for the games badge.
                    str = "select top 4 num, isnull(vopros_time0,-1) as vt from [dbo].[obmen] where user_to=" + intMe + " and [read] is null";
                    rs = stmt.executeQuery(str);
                    countGameBadge = 0;
                    while (rs.next()) {
                        countGameBadge++;
                        mas_Games[countGameBadge][0] = rs.getInt("num");
                        mas_Games[countGameBadge][1] = rs.getInt("vt");
                    }
                    // updateGame handles entry 1 and chains through the rest on its own.
                    if (countGameBadge > 0) {
                        count_game = 1;
                        updateGame(mas_Games[count_game][0], stmt, "0", mas_Games[count_game][1]);
                    }

                    // Outgoing invites go out one per pass. The first dbheinvite row gets a push
                    // notification when the invited user is not online, then an invite_game row is
                    // written on the server. Only that one local row is deleted, so further
                    // invites wait for later passes.
                    c = db.rawQuery("select id from dbheinvite limit 1", null);
                    if (c.moveToFirst()) {
                        do {
                            str = "select dbo.IsOnlain(" + c.getString(0) + ") as IsOnlain";
                            rs = stmt.executeQuery(str);
                            if (rs.next()) {
                                if (rs.getInt("IsOnlain") == 0) {
                                    sendNotification(c.getString(0), prefs.getString("user", "nolog") + " бросил(-а) Вам вызов");
                                }
                            }
                            ps = con.prepareStatement("INSERT into [dbo].[invite_game]([user], [user_to]) values(" + intMe + ", " + c.getString(0) + ")");
                            ps.executeUpdate();
                        } while (c.moveToNext());
                        db.execSQL("delete from dbheinvite where id in (select id from dbheinvite limit 1)");
                    }
                    c.close();

                    if (isCancelled()) {
                        return null;
                    }

                    CallableStatement call;
                    // Incoming invites come back as the first result set. When user_name is empty,
                    // the name, status and photo come from the local dbusers row for that id;
                    // otherwise they are Base64-decoded from the result. Each invite is appended
                    // to dbmeinvite, where onPostExecute finds it.
                    call = con.prepareCall("{call [dbo].[p_getInviteDates](" + intMe + ",'" + getSpisokId() + "') }");
                    if (call.execute()) {
                        rs = call.getResultSet();
                        while (rs.next()) {
                            String str1 = "";
                            String str2 = "";
                            int iVal = 0;
                            if (rs.getString("user_name").equals("")) {
                                c = db.rawQuery("select name, status, foto from dbusers where id=" + rs.getString("id"), null);
                                if (c.moveToFirst()) {
                                    str1 = c.getString(0);
                                    str2 = c.getString(1);
                                    iVal = c.getInt(2);
                                }
                                c.close();
                            } else {
                                str1 = new String(Base64.decode(rs.getString("user_name"), Base64.DEFAULT), UTF8_CHARSET);
                                str2 = new String(Base64.decode(rs.getString("status"), Base64.DEFAULT), UTF8_CHARSET);
                                iVal = rs.getInt("foto");
                            }
                            db.execSQL("insert into dbmeinvite values(" + rs.getString("id") + ",?,?,'" + iVal + "')", new Object[]{str1, str2});
                        }
                        rs.close();
                    }
                    call.close();

                    if (isCancelled()) {
                        return null;
                    }

                    // Games still waiting for a random opponent (type 2, placeholder user) for
                    // strictly more than 24 hours are sent to getVisyakOutOfTime; note > here
                    // against the >= of the timeout queries. It returns the keys to keep as one
                    // comma list, and all others are deleted locally. delSluch makes updateList
                    // refresh that part of the games tab. With no row returned, (0) keeps none of
                    // them.
                    c = db.rawQuery("select g.key from dbgame g inner join dbusers us on us.id=g.id where type =2 and us.name='Случайный соперник' group by g.key having strftime('%s',datetime('now','localtime')) - strftime('%s',max(time))>24*3600", null);
                    boolean fl = false;
                    str = "(";
                    if (c.moveToFirst()) {
                        do {
                            if (!fl) {
                                str = str + c.getString(0);
                                fl = true;
                            } else {
                                str = str + "," + c.getString(0);
                            }
                        } while (c.moveToNext());
                    }
                    str = str + ")";
                    c.close();
                    if (!str.equals("()")) {

                        String str1;
                        rs = stmt.executeQuery("select * from [dbo].[getVisyakOutOfTime]('" + str.replace("(", "").replace(")", "") + "')");
                        if (rs.next()) {
                            str1 = "(" + rs.getString(1) + ")";
                        } else {
                            str1 = "(0)";
                        }
                        db.execSQL("delete from dbgame where key in " + str + " and key not in " + str1);
                        delSluch = true;
                    }

                }
            } catch (Exception e) {
                // Any exception ends the pass with isSuccess false, so onPostExecute takes its
                // failure branch. Local changes already committed by earlier steps are kept.
                isSuccess = false;
                // onPostExecute closes the connection only after a successful refresh; a cancelled
                // refresh leaves it, since the new game that cancelled it may have taken the field
                try {
                    if (con != null & !isCancelled()) {
                        con.close();
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }

            // z is never changed in this task, so the result is empty, or null after a cancel.
            // onPostExecute ignores it and reads isSuccess instead.
            return z;
        }

    }

    /**
     * Starts one game, either against the user in newGameUser (set by an accepted invite) or, when
     * that is '0', against an opponent found by the server. It cancels a running CheckLogin and
     * shows a modal wait dialog. It then opens its own connection in the shared con field and
     * calls updateGame with key 0 and heSec -1, which always reaches the game-creation branch.
     */
    class NewGame extends AsyncTask<String, String, String> {
        String z = "";
        Boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            gameOn = true;
            // newGameOn is raised only when a CheckLogin exists. callNewGame reads it and starts
            // no second NewGame while it is true.
            if (checkLogin != null) {
                checkLogin.cancel(true);
                newGameOn = true;
            }
            // cnt is this activity, so the dialog is attached to it. setCancelable(false) keeps
            // the user waiting until onPostExecute dismisses the dialog.
            dialogWait = new ProgressDialog(cnt);
            dialogWait.setCancelable(false);
            dialogWait.setMessage("Подождите...");
            dialogWait.show();


        }

        @Override
        protected void onPostExecute(String r) {
            if (dialogWait != null) {
                dialogWait.dismiss();
            }

            // z holds the connection hint when no connection was made. After a caught exception it
            // is still empty.
            if (!isSuccess) {
                Toast.makeText(MainGrid.this, z, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // newGameUser goes back to '0', so the next NewGame asks the server for an
                    // opponent. The shared statement, connection and result set are closed here
                    // because this task opened them.
                    newGameUser = "0";
                    stmt.close();
                    con.close();
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // The games tab reloads its new-game rows and becomes the current page.
                if (adapter.getItem(0) != null) {
                    Game currentFragment = (Game) adapter.getItem(0);
                    if (currentFragment != null) {
                        currentFragment.onlyNew(db);
                    }
                }
                viewPager.setCurrentItem(0);
            }
            newGameOn = false;
            gameOn = false;
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                con = cc.getconnect();
                if (con != null) {
                    isSuccess = true;
                }

                if (!isSuccess) {
                    z = "Проверьте соединение с интернетом...";
                    return z;
                }
                try {
                    stmt = con.createStatement();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // countGameBadge 0 with count_game 1 stops updateGame's chaining after this single
                // call.
                countGameBadge = 0;
                count_game = 1;
                // Key 0 and heSec -1 send updateGame to its creation branch. A positive
                // newGameUser starts a local game with that user. '0' asks p_getSopernikNum for an
                // open game first and creates a new local game if none comes back.
                updateGame(0, stmt, newGameUser, -1);

            } catch (Exception e) {
                isSuccess = false;
            }


            return z;
        }

    }

    /**
     * Holds the three tab fragments in the order they are added. getItem returns those same
     * instances, so MainGrid can cast adapter.getItem(0..2) and call methods on the live
     * fragments.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Opens the app's local SQLite file at schema version 11 and creates or upgrades its tables.
     * getInstance keeps one helper per process, built on the application context so that it holds
     * no activity.
     */
    public static class DBHelperContacts extends SQLiteOpenHelper {

        private static DBHelperContacts sInstance;

        public static synchronized DBHelperContacts getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new DBHelperContacts(context.getApplicationContext());
            }
            return sInstance;
        }

        public DBHelperContacts(Context context) {
            // Raising the version number here makes SQLiteOpenHelper call onUpgrade with the old
            // number on the next open.
            super(context, "MyBaseFinal31", null, 11);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates every table in its current layout, so a fresh install never runs onUpgrade.
            // The columns that onUpgrade adds to older files (autorVopr, countVopr, superGame) are
            // already part of these definitions.
            db.execSQL("create table  IF NOT EXISTS dbgamescena (key integer,type integer,rem_add NUMERIC);");
            db.execSQL("create table  IF NOT EXISTS dbmeinvite (id integer,name text,status text,foto text);");
            db.execSQL("create table   IF NOT EXISTS dbheinvite (id integer);");
            db.execSQL("create table  IF NOT EXISTS dbusers (id integer,name text,status text,foto integer,online NUMERIC);");
            db.execSQL("create table  IF NOT EXISTS dbgame (key integer,id integer,razdel integer,razdelName text,isklRazdel text,numVoprosa NUMERIC,globalNumVopr NUMERIC,Vopros text,Picture text,otvet1 text,otvet2 text,otvet3 text,otvet4 text,pravOtvet NUMERIC,myOtvet text,mySec real,myBal NUMERIC,heOtvet text,heSec real,heBal NUMERIC,send NUMERIC DEFAULT (-1),type NUMERIC,myVopros NUMERIC,time DATE DEFAULT (datetime('now','localtime')),superGame integer DEFAULT(0),autorVopr  text DEFAULT ('') );");
            db.execSQL("create table  IF NOT EXISTS dbselfy (id integer PRIMARY KEY,idVopros integer,Vopros text,Picture text,otvet1 text,otvet2 text,otvet3 text,otvet4 text,pravOtvet NUMERIC,myOtvet text,myBal NUMERIC,autorVopr  text DEFAULT ('') );");
            db.execSQL("create table  IF NOT EXISTS dbselfyhead (tema text,neprav integer,prav1 integer,prav2 integer,time_text text,timevopr_text text );");
            db.execSQL("create table  IF NOT EXISTS dbfriends (id integer,newmessage NUMERIC,newfriend NUMERIC,victory integer DEFAULT(0),allgames integer DEFAULT(0));");
            db.execSQL("create table  IF NOT EXISTS dbfriendsclone (num integer primary key autoincrement,id integer,stat NUMERIC);");
            db.execSQL("create table  IF NOT EXISTS dbchatlist (id integer,newmessage integer,marker integer  DEFAULT(0),time  DATE DEFAULT (datetime('now','localtime')) );");
            db.execSQL("create table  IF NOT EXISTS dbdialog (key integer,marker integer);");
            db.execSQL("create table  IF NOT EXISTS dbchat (id integer primary key autoincrement,targetid integer,msg text,isMine NUMERIC,isRead NUMERIC,time text);");
            db.execSQL("create table  IF NOT EXISTS dbstatgame (razdel integer,win_balls integer DEFAULT(0),all_balls integer DEFAULT(0) );");
            db.execSQL("create table  IF NOT EXISTS dbstatlocal (razdel integer,win_balls integer DEFAULT(0),all_balls integer DEFAULT(0) );");
            db.execSQL("create table  IF NOT EXISTS dbheadgame (rating integer,win_count integer DEFAULT(0),all_count integer DEFAULT(0),ochkov integer DEFAULT(0),superGame integer DEFAULT(0),countVopr integer DEFAULT(0));");
            db.execSQL("create table  IF NOT EXISTS dbheadlocal (bal0 integer DEFAULT(0),bal1 integer DEFAULT(0),bal2 integer DEFAULT(0));");
            db.execSQL("create table  IF NOT EXISTS dbrazdels (id integer,razdel text);");
            // The sixteen id/name pairs are seeded only here. onUpgrade neither adds nor changes
            // them.
            db.execSQL("insert into dbrazdels values " +
                    "    (1,'Биосфера'), " +
                    "    (2,'Вид и популяция'), " +
                    "    (3,'Вирусы'), " +
                    "    (4,'Генетика'), " +
                    "    (5,'Грибы и лишайники'), " +
                    "    (6,'Зоология'), " +
                    "    (7,'Клетка'), " +
                    "    (8,'Обмен веществ'), " +
                    "    (9,'Общая биология'), " +
                    "    (10,'Онтогенез'), " +
                    "    (11,'Селекция'), " +
                    "    (12,'Человек'), " +
                    "    (13,'Царство бактерий'), " +
                    "    (14,'Царство растений'), " +
                    "    (15,'Эволюция'), " +
                    "    (16,'Экология') ");
            db.execSQL("create table  IF NOT EXISTS dbtop10 (num integer,foto integer,name text,rating integer);");
            db.execSQL("create table  IF NOT EXISTS dbtop10month (num integer,foto integer,name text,rating integer);");
            db.execSQL("create table  IF NOT EXISTS dbspravopr (opr text,opr_search text,oprtext text);");
            db.execSQL("create table  IF NOT EXISTS dbspravopr2 (opr2 text,opr2_search text,opr2text text);");
            db.execSQL("create table  IF NOT EXISTS dbspravzak (id_sprav integer,time DATE DEFAULT (datetime('now','localtime')),opr text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each step is guarded by "older than" the version that introduced it, so a file from
            // any older version runs every later step in order. E.g. a version-7 file gets
            // dbtop10month, the dbselfy tables, the dbgame superGame column and the three sprav
            // tables.
            if (oldVersion == 1) {
                db.execSQL("create table  IF NOT EXISTS dbtop10 (num integer,foto integer,name text,rating integer);");
            }

            if (oldVersion < 11) {
                db.execSQL("create table  IF NOT EXISTS dbtop10month (num integer,foto integer,name text,rating integer);");
            }

            if (oldVersion < 3) {
                // SQLite's ALTER TABLE ADD COLUMN has no IF NOT EXISTS form, so these steps rely
                // on the version guard to run once per file.
                db.execSQL("ALTER TABLE dbgame ADD COLUMN autorVopr text DEFAULT ''");
                db.execSQL("ALTER TABLE dbheadgame ADD COLUMN countVopr integer DEFAULT 0");
            }

            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE dbheadgame ADD COLUMN superGame integer DEFAULT 0");
            }

            if (oldVersion < 8) {
                db.execSQL("create table  IF NOT EXISTS dbselfy (id integer PRIMARY KEY,idVopros integer,Vopros text,Picture text,otvet1 text,otvet2 text,otvet3 text,otvet4 text,pravOtvet NUMERIC,myOtvet text,myBal NUMERIC,autorVopr  text DEFAULT ('') );");
                db.execSQL("create table  IF NOT EXISTS dbselfyhead (tema text,neprav integer,prav1 integer,prav2 integer,time_text text,timevopr_text text );");
            }

            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE dbgame ADD COLUMN superGame integer DEFAULT 0");
            }

            if (oldVersion < 10) {
                db.execSQL("create table  IF NOT EXISTS dbspravopr (opr text,opr_search text,oprtext text);");
                db.execSQL("create table  IF NOT EXISTS dbspravopr2 (opr2 text,opr2_search text,opr2text text);");
                db.execSQL("create table  IF NOT EXISTS dbspravzak (id_sprav integer,time DATE DEFAULT (datetime('now','localtime')),opr text);");
            }

        }


    }


    /**
     * The latest pass started by the handler loop. NewGame, the menu items, the invite dialog and
     * onDestroy cancel it. sendGame and updateGame stop chaining once it reports cancelled, and
     * they need it to be non-null.
     */
    public static CheckLogin checkLogin;
    /**
     * One writable database shared by this activity, its tasks and the static helpers. It comes
     * from the singleton helper and is not closed in this class.
     */
    public static SQLiteDatabase db;
    /**
     * While true, the handler loop skips starting a pass. It is set by each task's onPreExecute
     * and by the search and profile items, and cleared by the tasks' onPostExecute, by
     * onActivityResult and by onCreate.
     */
    public static boolean gameOn;
    /**
     * Mirrors whether this screen is paused; onResume clears it and onPause sets it.
     */
    public static boolean activityPaused;
    /**
     * When set for a result with request code 99, onActivityResult starts a new game instead of
     * refreshing the lists. It is cleared as soon as it is used.
     */
    public static boolean newGameBack;
    /**
     * Highest photo number that loadFoto and loadStringFoto accept; larger numbers fall back to
     * image 0.
     */
    public static int maxFoto = 77;
    public final static String PATHTHIS = "market://details?id=com.example.din.biofight";
    public static final String PATHRIS = "market://details?id=org.example.funnypictures";
    public static final String PATHGEO = "market://details?id=com.example.din.geofight";
    public static final String PATHHIST = "market://details?id=com.example.din.histfight";

    /** Where the push notifications go; the system property biofight.push.url points it elsewhere. */
    static String pushUrl() {
        return System.getProperty("biofight.push.url", "https://onesignal.com/api/v1/notifications");
    }
    static Context cnt;
    static SharedPreferences.Editor editor;
    static SharedPreferences prefs;
    private static TabLayout tabLayout;
    /**
     * Static so a new instance of the activity can remove the callbacks an earlier instance queued
     * before it posts its own loop (see onCreate).
     */
    static Handler handler;
    /**
     * Collects the keys finished by gameOver as ', key' pieces, e.g. ', 12, 15'.
     * showDialogGameOver turns it into an SQL list and then empties it.
     */
    static String gameOverStr = "";
    /**
     * This user's id as read from preferences. It is spliced into the server SQL and used as the
     * push-notification tag.
     */
    static String intMe;
    public static Activity mainGridActivity;
    /**
     * Visible only until loadMainGrid runs. CheckLogin reads its visibility to choose between the
     * full first load and the short periodic pass.
     */
    ProgressBar progressbar;
    boolean actualVersionCode;
    int versionCode;
    AppBarLayout appBar;
    BadgeView badgeGames;
    BadgeView badgeChats;
    NotificationManager notificationManager;
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    ProgressDialog dialogWait;
    ProgressDialog dialog;
    boolean loadProf;
    TextView titleTxv;
    TextView subtitleTxv;
    boolean newGameOn;
    String myRat;
    /**
     * count_game walks mas_Games from 1 to countGameBadge while updateGame chains. countGameBadge
     * also feeds the games badge, and countChatBadge the chats badge.
     */
    int count_game;
    int countGameBadge;
    int countChatBadge;
    /**
     * Opponent id for the next NewGame, as a string; '0' lets the server pick. The invite dialog
     * sets it and a successful NewGame resets it.
     */
    String newGameUser = "0";
    /**
     * newFriend and delSluch are one-shot flags set during a pass and read and cleared by
     * updateList.
     */
    boolean newFriend;
    boolean delSluch;
    private InterstitialAd mInterstitialAd;
    AdRequest adRequest;
    /**
     * True while an invite dialog is open, so onPostExecute does not stack a second one.
     */
    boolean sh_dialog;
    /**
     * count_sendgame walks mas_SendGames from 1 to countSendGame while sendGame chains.
     */
    int count_sendgame;
    int countSendGame;
    Cursor c;
    ConnectionClass cc;
    Statement stmt;
    /**
     * The connection, statement, result-set and cursor fields are shared by CheckLogin, NewGame,
     * sendGame and updateGame. NewGame cancels a running CheckLogin before it reassigns them.
     */
    Connection con;
    String password;
    String status;
    ResultSet rs;
    PreparedStatement ps;
    /**
     * Seconds between passes; the loop reposts itself after secUpdate*1000 = 20000 ms.
     */
    int secUpdate = 20;
    Notification.Builder builder;
    /**
     * Rows 1 to 4 hold one pass's incoming moves as (game number, opponent time or -1); row 0 is
     * unused, so five rows fit the "top 4" query.
     */
    int[][] mas_Games = new int[5][2];
    String[][] mas_SendGames;
    int timeOutCount;
    /**
     * SQL lists of keys in the form (a,b), or () when empty. CheckLogin.doInBackground builds
     * them, and onPostExecute and showDialogGameOver read them: all timed-out active games, the
     * type-2 subset, and the keys the server says to leave alone.
     */
    String timeOutStr;
    String timeOutStr2;
    String timeOutStrNeTrogat;
    ViewPagerAdapter adapter;
    private ViewPager viewPager;
    DBHelperContacts dbHelper;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // gameOn is cleared because the search and profile items raised it when they opened the
        // other screen; clearing it lets the refresh loop run again. A result for code 99 with
        // newGameBack set starts a new game and skips the refresh below.
        gameOn = false;
        if (requestCode == 99 & newGameBack) {
            newGameBack = false;
            callNewGame();
            return;
        }

        // Code 2 comes back from the profile screen, so the action-bar photo and status are
        // reloaded. Codes above 2 refresh the games tab, but only once the main grid is showing
        // (progress bar invisible).
        if (requestCode == 2) {
            setPhotoAndStatus();
        } else if (requestCode > 2) {
            if (adapter.getItem(0) != null & progressbar.getVisibility() == View.INVISIBLE) {
                Game currentFragment = (Game) adapter.getItem(0);
                if (currentFragment != null) {
                    currentFragment.onlyNew(db);
                }
                // A non-zero schet_key preference carries a game key, with schet_line holding the
                // text for updateSchet. The key is reset to 0 first, so the update is applied only
                // once.
                if (prefs.getInt("schet_key", 0) != 0) {
                    int intKey = prefs.getInt("schet_key", 0);
                    String strSh = prefs.getString("schet_line", "");
                    editor.putInt("schet_key", 0);
                    editor.apply();
                    if (currentFragment != null) {
                        currentFragment.updateSchet(intKey, strSh);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every queued callback ends the refresh loop. Cancelling checkLogin stops a pass
        // that is still running. mainGridActivity is set back to null.
        mainGridActivity = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            checkLogin.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending push notifications are cleared when the screen is left; activityPaused is the
        // counterpart of onResume.
        OneSignal.clearOneSignalNotifications();
        activityPaused = true;
    }

    /**
     * Called after the interstitial closes or fails to show. loadProf, set by the menu item that
     * showed the ad, picks the profile screen (request code 2) or the statistics screen.
     */
    void nextStep() {
        if (loadProf) {
            Intent intent = new Intent(this, MyPrifile.class);
            startActivityForResult(intent, 2);
        } else {
            Intent intent = new Intent(this, Stat.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lifts the thread policy, so StrictMode reports no disk or network calls made on the main
        // thread. sendNotification does the same on its worker thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        if (getResources().getBoolean(R.bool.isTablet)) {
            getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        } else {
            getWindow().setBackgroundDrawableResource(R.drawable.bas);
        }

        // The helper is a singleton, so db is the same database object each time the activity is
        // created.
        dbHelper = DBHelperContacts.getInstance(this);
        db = dbHelper.getWritableDatabase();

        cc = new ConnectionClass();

        // Notifications that arrive while the app is open are shown as system notifications, and
        // any already shown are cleared at start.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        OneSignal.clearOneSignalNotifications();

        this.adRequest = new AdRequest.Builder().build();
        loadAdd();

        // Each start sends an explicit broadcast to BootUpReceiver, with the package name as the
        // action.
        BootUpReceiver receiver = new BootUpReceiver();

        Intent intent = new Intent(getApplicationContext(), receiver.getClass());
        intent.setAction(getPackageName());
        sendBroadcast(intent);

        setContentView(R.layout.grid_main);
        // cnt and mainGridActivity are static references to this instance. The static helpers
        // loadStringFoto and setBadge use cnt.
        cnt = this;
        mainGridActivity = this;

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        prefs = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        // The stored user id, empty if none. It also becomes the User_ID tag that sendNotification
        // filters on, so pushes reach this device by user id.
        intMe = prefs.getString("iduser", "");

        OneSignal.sendTag("User_ID", intMe);

        status = prefs.getString("status", "nolog");
        password = prefs.getString("password", "nolog");
        editor = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE).edit();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);


        setPhotoAndStatus();
        setTitle(prefs.getString("user", "nolog"));

        // Games against the placeholder user (id 0) are dropped after more than two days, measured
        // as a julianday difference in days.
        db.execSQL("delete from dbgame where id = 0 and julianday('now') - julianday(time) > 2");

        // dbusers gets the placeholder row (id 0) only while the table is empty. Queries elsewhere
        // find that row by its name.
        c = db.rawQuery("select count(*) from dbusers", null);
        if (c.moveToFirst()) {
            if (c.getInt(0) == 0) {
                db.execSQL("insert into dbusers values(0,'Случайный соперник','',0,0) ");
            }
        }
        c.close();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        appBar = (AppBarLayout) findViewById(R.id.appbar);

        progressbar = (ProgressBar) findViewById(R.id.progressBar);

        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);

        // The action bar stays hidden on the loading screen until loadMainGrid shows it.
        getSupportActionBar().hide();

        // gameOn is static and may still be true from an earlier instance, so it is reset before
        // the loop starts.
        gameOn = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler();
        // The loop runs at once (delay 0) and then every secUpdate seconds. A pass is skipped, not
        // queued, while gameOn is true. Passes run on the thread-pool executor.
        handler.postDelayed(new Runnable() {

            public void run() {
                if (!gameOn) {
                    checkLogin = new CheckLogin();
                    checkLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                handler.postDelayed(this, secUpdate * 1000);
            }
        }, 0);


    }

    /**
     * Loads one interstitial. Once it is shown the reference is dropped, so the menu handlers call
     * loadAdd again after each use. Closing the ad, or failing to show it, continues to nextStep.
     * A failed load leaves mInterstitialAd null, and the menu then opens its screen directly.
     */
    void loadAdd() {
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        nextStep();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        nextStep();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        mInterstitialAd = null;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Posts one push through pushUrl to every device tagged with User_ID equal to sendTo, on
     * AsyncTask's serial executor. The message text is escaped with JSONObject.quote. The body
     * length is fixed before writing, the response body is read and discarded, and any failure is
     * only printed.
     */
    private void sendNotification(final String sendTo, final String messageText) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT > 8) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    try {
                        URL url = new URL(pushUrl());
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setUseCaches(false);
                        con.setDoOutput(true);
                        con.setDoInput(true);
                        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        con.setRequestProperty("Authorization", "Basic " + getString(R.string.oneSignalBasic));
                        con.setRequestMethod("POST");

                        String strJsonBody = "{"
                                + "\"app_id\": \"" + getString(R.string.oneSignalCode) + "\","

                                + "\"filters\": [{\"field\": \"tag\", \"key\": \"User_ID\", \"relation\": \"=\", \"value\": \"" + sendTo + "\"}],"

                                + "\"data\": {\"foo\": \"bar\"},"
                                + "\"contents\": {\"en\": " + JSONObject.quote(messageText) + "}"
                                + "}";

                        byte[] sendBytes = strJsonBody.getBytes("UTF-8");
                        con.setFixedLengthStreamingMode(sendBytes.length);

                        OutputStream outputStream = con.getOutputStream();
                        outputStream.write(sendBytes);

                        // Codes from 200 up to 399 are read from the input stream and all others
                        // from the error stream. The \A delimiter makes the Scanner return the
                        // whole body as one token.
                        int httpResponse = con.getResponseCode();
                        if (httpResponse >= HttpURLConnection.HTTP_OK
                                && httpResponse < HttpURLConnection.HTTP_BAD_REQUEST) {
                            Scanner scanner = new Scanner(con.getInputStream(), "UTF-8");
                            String jsonResponse = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                            scanner.close();
                        } else {
                            Scanner scanner = new Scanner(con.getErrorStream(), "UTF-8");
                            String jsonResponse = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                            scanner.close();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Makes both action-bar texts one-line marquees that scroll once. setSelected(true) is what
     * starts a marquee, and the click listeners in setPhotoAndStatus rely on that.
     */
    void begstroka() {
        subtitleTxv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        subtitleTxv.setMarqueeRepeatLimit(1);
        subtitleTxv.setFocusable(true);
        subtitleTxv.setFocusableInTouchMode(true);
        subtitleTxv.setHorizontallyScrolling(true);
        subtitleTxv.setSelected(true);
        subtitleTxv.setSingleLine(true);
        titleTxv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleTxv.setMarqueeRepeatLimit(1);
        titleTxv.setFocusable(true);
        titleTxv.setFocusableInTouchMode(true);
        titleTxv.setHorizontallyScrolling(true);
        titleTxv.setSelected(true);
        titleTxv.setSingleLine(true);
    }

    /**
     * Returns a number in [min, max], both ends included. E.g. getRnd(1, 4) calls nextInt(4),
     * which yields 0 to 3, so the result is 1 to 4. If max is below min, the bound is 0 or less
     * and nextInt throws.
     */
    int getRnd(int min, int max) {
        Random rnd = new Random();
        return min + rnd.nextInt(max - min + 1);
    }

    /**
     * True when this process is not in the foreground, or when it is but the keyguard is locked.
     * False only for a foreground app on an unlocked screen.
     */
    public static boolean shouldShowNotification(Context context) {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        boolean isInBackground = myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        boolean showNotification;
        if (!isInBackground) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);
            showNotification = keyguardManager.inKeyguardRestrictedInputMode();
        } else {
            // in background, definitely show
            showNotification = true;
        }
        return showNotification;
    }

    /**
     * Sizes the user's photo to 95% of the action-bar height and shows it, rounded, in place of
     * the up arrow. The int times 0.95 truncates, e.g. 168 px becomes 159. The subtitle shows the
     * stored status.
     */
    void setPhotoAndStatus() {
        int sizeBar = 0;
        TypedValue tv = new TypedValue();

        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            sizeBar = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // Photos are drawable resources named img_ plus the number stored under foto.
        // getIdentifier returns 0 for a missing name, and decodeResource then gives no bitmap.
        int img_foto = getResources().getIdentifier("img_" + prefs.getInt("foto", 0), "drawable", getPackageName());

        Bitmap source = BitmapFactory.decodeResource(getResources(), img_foto);
        sizeBar *= 0.95;
        source = Bitmap.createScaledBitmap(source, sizeBar, sizeBar, true);
        RoundedBitmapDrawable roundContact = RoundedBitmapDrawableFactory.create(getResources(), source);
        getSupportActionBar().setHomeAsUpIndicator(roundContact);
        getSupportActionBar().setSubtitle(Html.fromHtml("<small>" + prefs.getString("status", "nolog") + "</small>"));

        // The title and subtitle TextViews are taken by position (children 0 and 2 of the
        // action_bar toolbar), so these casts depend on that child order.
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        titleTxv = (TextView) toolbar.getChildAt(0);
        subtitleTxv = (TextView) toolbar.getChildAt(2);
        toolbar.setContentInsetStartWithNavigation(0);

        if (prefs.getString("status", "").equals("")) {
            subtitleTxv.setVisibility(View.INVISIBLE);
        } else {
            subtitleTxv.setVisibility(View.VISIBLE);
        }
        begstroka();

        subtitleTxv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Turning selection off and on restarts the one-shot marquee, so tapping either
                // text scrolls both again.
                subtitleTxv.setSelected(false);
                subtitleTxv.setSelected(true);
                titleTxv.setSelected(false);
                titleTxv.setSelected(true);
            }
        });

        titleTxv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                subtitleTxv.setSelected(false);
                subtitleTxv.setSelected(true);
                titleTxv.setSelected(false);
                titleTxv.setSelected(true);
            }
        });
    }

    /**
     * Inserts a user only when the id is not cached yet; an existing row keeps its name, status
     * and photo. CheckLogin's full load refreshes photo and status instead. Name and status are
     * bound as parameters.
     */
    static void insertIntoUsers(SQLiteDatabase db, int id, String name, String statusS, int foto, byte online) {
        Cursor c = db.rawQuery("select count(*) from dbusers where id=" + id, null);
        if (c.moveToFirst()) {
            if (c.getInt(0) == 0) {
                db.execSQL("insert into dbusers values(" + id + ",?,?," + foto + "," + online + ") ", new Object[]{name, statusS});
            }
        }
        c.close();
    }

    /**
     * Switches from the loading screen to the tabs. Hiding the progress bar is also what ends
     * CheckLogin's full-load mode. The games and friends badges restart at 0, while chats keep the
     * count stored in preferences. The update dialog is offered only when veryfi is true and the
     * server marks a different version as actual.
     */
    void loadMainGrid(Boolean veryfi) {
        deleteNotifs();
        viewPager.setBackgroundResource(0);
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        getSupportActionBar().show();
        viewPager.setVisibility(View.VISIBLE);
        appBar.setVisibility(View.VISIBLE);
        progressbar.setVisibility(View.INVISIBLE);
        setBadge((byte) 0, 0, false);
        setBadge((byte) 1, 0, false);
        setBadge((byte) 2, prefs.getInt("badgechats", 0), false);

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            boolean showVersion = actualVersionCode & versionCode != info.versionCode;
            if (veryfi & showVersion) {
                showDialogVersion(MainGrid.this);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the server's 'yyyy-MM-dd HH:mm:ss' text in the zone set first, then formats the same
     * instant in the device's default zone. E.g. 12:00:00 read as GMT becomes 15:00:00 on a GMT+3
     * device. A parse failure leaves the date null, format then throws, and the callers' catch
     * blocks absorb it.
     */
    private String getServerTimeGame(String date) {
        Date dateshtamp = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("England/Greenwich"));
        try {
            dateshtamp = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        sdf.setTimeZone(TimeZone.getDefault());
        String formattedDate = sdf.format(dateshtamp);
        return formattedDate;
    }

    void deleteNotifs() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Draws four distinct numbers from 1 to count into row "row" of z, redrawing on each repeat.
     * count must be at least 4, or the redraw loops can never finish. E.g. count 18 may give 7, 2,
     * 15, 11.
     */
    void rndVopr(byte row, int count, int[][] z) {
        int val_castr1 = getRnd(1, count);
        int val_castr2 = getRnd(1, count);
        while (val_castr2 == val_castr1) {
            val_castr2 = getRnd(1, count);
        }
        int val_castr3 = getRnd(1, count);
        while (val_castr3 == val_castr1 ||
                val_castr3 == val_castr2) {
            val_castr3 = getRnd(1, count);
        }
        int val_castr4 = getRnd(1, count);
        while (val_castr4 == val_castr1 ||
                val_castr4 == val_castr2 ||
                val_castr4 == val_castr3) {
            val_castr4 = getRnd(1, count);
        }
        z[row][0] = val_castr1;
        z[row][1] = val_castr2;
        z[row][2] = val_castr3;
        z[row][3] = val_castr4;
    }

    /**
     * Allows at most ten active games (type at most 2). With ten or more a toast refuses, and no
     * task starts while newGameOn shows one running.
     */
    void callNewGame() {
        if (countOfGames() >= 10) {
            Toast.makeText(MainGrid.this, "Превышен максимальный лимит игр", Toast.LENGTH_SHORT).show();
        } else {
            if (!newGameOn) {
                NewGame newGame = new NewGame();
                newGame.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Uploads the local game of one mas_SendGames entry, then calls itself for the next entry, and
     * finally reports this game's points per section to the server and to dbstatgame. keyStr is
     * the local key, and razdelNameStr selects that game's section rows.
     */
    void sendGame(Statement stmt, String keyStr, String razdelNameStr) {
        try {
            String razdelIskStr;
            String keyLoc = keyStr;
            String sec = "";
            String str;
            List<String> values = new ArrayList<>();
            int razdLoc = 0;
            int kol_pr = 0;
            int razdHe = 0;
            int kol_prHe = 0;
            int iVal = Integer.parseInt(keyLoc);
            // A negative key marks a game made on this device that the server does not know yet.
            // Its four question rows become a new exchange row, and the server's number then
            // replaces the local key.
            if (iVal < 0) {
                str = "INSERT INTO [dbo].[obmen](nachalo_time, [user],[razdel],[razdel_iskl],[num_vopros1],[otvet1],[bal1],[num_vopros2],[otvet2],[bal2],[num_vopros3],[otvet3],[bal3],[num_vopros4],[otvet4],[bal4],[vopros_time]," +
                        "  [read]) VALUES(getdate(),";

                // Rows come in numVoprosa order, so the loop appends question number, answer and
                // points for questions 1 to 4 in turn. Answers (column 4) are bound as parameters
                // and the rest are inlined. Negative points count as 0 in kol_pr, and sec ends up
                // as mySec of the last row.
                c = db.rawQuery("select razdel,isklRazdel, mySec, globalNumVopr,myOtvet,myBal  from dbgame where razdelName=? and key=" + keyStr + " order by numVoprosa", new String[]{String.valueOf(razdelNameStr)});
                if (c.moveToFirst()) {
                    razdLoc = c.getInt(0);
                    str += intMe + "," + c.getString(0) + ",?";
                    values.add(String.valueOf(c.getString(1)));
                    do {
                        kol_pr += Math.max(c.getInt(5), 0);
                        for (int i = 3; i <= 5; i++) {
                            if (i == 4) {
                                str += ",?";
                                values.add(String.valueOf(c.getString(i)));
                            } else {
                                str += "," + c.getString(i);
                            }
                        }
                        sec = c.getString(2);
                    } while (c.moveToNext());
                }

                str += "," + sec + ",0)";

                ps = prepareWithValues(str, values);
                ps.executeUpdate();

                // The insert writes [read]=0 as a temporary mark so the new row can be found by
                // user and mark; it is set to null below once the local rows carry the new number.
                // E.g. local key -2 becomes server number 345, the dbgame rows move to 345, and
                // dbgamescena gets (-2,345,2).
                str = "select [num] from [dbo].[obmen] where [user]=" + intMe + " and [read]=0";
                rs = stmt.executeQuery(str);
                if (rs.next()) {
                    keyLoc = rs.getString(1);
                }

                db.execSQL("update dbgame set key=" + keyLoc + " where key=" + keyStr);

                str = "insert into dbgamescena values(" + keyStr + "," + keyLoc + ",2) ";
                db.execSQL(str);

                str = "update [dbo].[obmen] set [read]=null where [num]=" + keyLoc;
                ps = con.prepareStatement(str);
                ps.executeUpdate();
            } else {
                int i;
                int maxIndex;

                // For a game the server knows, the section's last row decides. myVopros 1 means
                // this user's own new questions are pending (i=1: send the answers to the
                // opponent's four plus the own four). Otherwise question 16 means the final
                // answers (i=0, the game ends). Anything else leaves nothing to send (i=2).
                c = db.rawQuery("select myVopros, numVoprosa from dbgame where  razdelName=? and key=" + keyStr + " order by numVoprosa desc limit 1", new String[]{String.valueOf(razdelNameStr)});
                if (c.moveToFirst()) {
                    if (c.getInt(0) == 1) {
                        i = 1;
                    } else if (c.getInt(1) == 16) {
                        i = 0;
                    } else {
                        i = 2;
                    }
                } else {
                    i = 2;
                }
                if (i < 2) {
                    iVal = Integer.parseInt(keyLoc);
                    c = db.rawQuery("select max(numVoprosa) from dbgame where key=" + iVal, null);
                    if (c.moveToFirst()) {
                        do {
                            maxIndex = c.getInt(0);
                        } while (c.moveToNext());
                    } else {
                        maxIndex = 0;
                    }

                    // Answers come from rows maxIndex-cntInd+1 to maxIndex-cntInd+4. With i=1 and
                    // maxIndex 12 that is rows 5 to 8, the opponent's questions before the own 9
                    // to 12. With i=0 and maxIndex 16 it is rows 13 to 16. user_to and
                    // vopros_time0 come from the fourth row.
                    str = "update [dbo].[obmen] set [read]=null, nachalo_time=getdate(), [user]=" + intMe;
                    String str2 = "";
                    int cntInd = 8;
                    if (i == 0) {
                        cntInd = 4;
                    }
                    String otVr = "";
                    for (int j = 1; j <= 4; j++) {
                        c = db.rawQuery("select myOtvet, myBal, mySec, id, razdel from dbgame where numVoprosa=" + String.valueOf(maxIndex - cntInd + j) + "  and key=" + iVal, null);
                        if (c.moveToFirst()) {
                            do {
                                razdHe = c.getInt(4);
                                if (j == 4) {
                                    sec = c.getString(2);
                                    otVr = c.getString(3);
                                }

                                str += ", answer" + j + "=?, bal_answer" + j + "=" + c.getString(1);
                                values.add(String.valueOf(c.getString(0)));
                                kol_prHe += Math.max(c.getInt(1), 0);
                            } while (c.moveToNext());
                        }
                    }
                    str += ", user_to=" + otVr + ", vopros_time0=" + sec;

                    // On the final answers, gameOverSend reports result 1 unless the game's stored
                    // type is 4.
                    if (i == 0) {
                        str += " where num=" + iVal;
                        ps = prepareWithValues(str, values);
                        ps.executeUpdate();
                        gameOverSend(iVal, con);
                    } else {
                        razdelIskStr = "";
                        for (int j = 1; j <= 4; j++) {
                            // The own new questions are the last four rows, maxIndex-3 to
                            // maxIndex. Their numbers, answers and points fill otvet, num_vopros
                            // and bal 1 to 4.
                            c = db.rawQuery("select razdel, isklRazdel, globalNumVopr, myOtvet, myBal, mySec from dbgame where numVoprosa=" + String.valueOf(maxIndex - 4 + j) + "  and key=" + iVal, null);
                            if (c.moveToFirst()) {
                                razdLoc = c.getInt(0);
                                do {
                                    if (j == 4) {
                                        str2 = c.getString(0);
                                        razdelIskStr = c.getString(1);
                                        sec = c.getString(5);
                                    }
                                    str += ", otvet" + j + "=?, num_vopros" + j + "=" + c.getString(2) + ", bal" + j + "=" + c.getString(4);
                                    values.add(String.valueOf(c.getString(3)));
                                    kol_pr += Math.max(c.getInt(4), 0);
                                } while (c.moveToNext());
                            }
                            c.close();
                        }
                        // Section, time and exclusion list come from the fourth of those rows.
                        // razdel_iskl is bound last, to match its place at the end of the
                        // statement.
                        str += ", razdel=" + str2 + ", vopros_time=" + sec + ", razdel_iskl=? where num=" + iVal;
                        values.add(String.valueOf(razdelIskStr));
                        ps = prepareWithValues(str, values);
                        ps.executeUpdate();
                    }
                }
            }

            // The game leaves the queue (send -1) with a fresh time before the next entry is sent,
            // so the next pass does not send it again.
            db.execSQL("update dbgame set send=-1, time=datetime('now','localtime')  where  key=" + keyLoc);
            count_sendgame++;
            // The chain stops once the pass is cancelled. Because the recursion comes before this
            // game's statistics call, with several pending games the last one's statistics are
            // sent first.
            if (count_sendgame <= countSendGame & !checkLogin.isCancelled()) {
                sendGame(stmt, mas_SendGames[count_sendgame][0], mas_SendGames[count_sendgame][1]);
            }
            // p_BallsStat_new and local_BallsStat get the own section and points (kol_pr) and the
            // answered section and points (kol_prHe). In the new-game branch only the first pair
            // is filled; the second stays 0 and is skipped locally.
            ps = con.prepareStatement("exec p_BallsStat_new " + intMe + "," + razdLoc + "," + kol_pr + "," + razdHe + "," + kol_prHe);
            ps.executeUpdate();
            local_BallsStat(razdLoc, kol_pr, razdHe, kol_prHe);
        } catch (Exception e) {

        }
    }

    /**
     * Binds values, in list order, to the ? markers of sql, starting at index 1. The list order
     * must match the order in which the markers were appended. Uses the shared connection field.
     */
    private PreparedStatement prepareWithValues(String sql, List<String> values) throws SQLException {
        PreparedStatement statement = con.prepareStatement(sql);
        for (int k = 0; k < values.size(); k++) {
            statement.setString(k + 1, values.get(k));
        }
        return statement;
    }

    /**
     * Rebuilds a comma list with each part parsed as an int, e.g. ' 3, 5' becomes '3,5'; null
     * gives the word null. An empty or non-numeric part throws NumberFormatException, which ends
     * the updateGame call that uses it.
     */
    private static String intList(String list) {
        if (list == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : list.split(",")) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Integer.parseInt(part.trim()));
        }
        return sb.toString();
    }

    /**
     * Adds one game to the local totals and to the friend's row, with result 1 counting as a win.
     * E.g. result 1 adds 1 to both win_count and all_count, while result 0 adds only to all_count.
     * ifnull lets null friend counters start from 0. No friend row changes when the id is not in
     * dbfriends.
     */
    static void statGameLocal(int friend, int result) {
        db.execSQL("update  dbheadgame set win_count=win_count+" + result + ", all_count=all_count+1");
        db.execSQL("update  dbfriends set victory=ifnull(victory,0)+" + result + ", allgames=ifnull(allgames,0)+1 where id=" + friend);
    }

    /**
     * For each (section, points) pair with both values above 0, adds the points to win_balls and 8
     * to all_balls, or inserts the section with those values. E.g. (3,5,7,2) gives section 3 +5/+8
     * and section 7 +2/+8, while a pair with 0 points is skipped.
     */
    public static void local_BallsStat(int _1_razdel, int _1_balls, int _2_razdel, int _2_balls) {
        Cursor c;
        if (_1_razdel > 0 & _1_balls > 0) {
            c = db.rawQuery("select count(*) from dbstatgame where razdel=" + _1_razdel, null);
            if (c.moveToFirst()) {
                if (c.getInt(0) > 0) {
                    db.execSQL("update dbstatgame set win_balls=win_balls+" + _1_balls + ", all_balls= all_balls+8 where razdel=" + _1_razdel);
                } else {
                    db.execSQL("insert into dbstatgame(razdel, win_balls, all_balls) values(" + _1_razdel + "," + _1_balls + " ,8) ");
                }
            }
            c.close();
        }
        if (_2_razdel > 0 & _2_balls > 0) {
            c = db.rawQuery("select count(*) from dbstatgame where razdel=" + _2_razdel, null);
            if (c.moveToFirst()) {
                if (c.getInt(0) > 0) {
                    db.execSQL("update dbstatgame set win_balls=win_balls+" + _2_balls + ", all_balls= all_balls+8 where razdel=" + _2_razdel);
                } else {
                    db.execSQL("insert into dbstatgame(razdel, win_balls, all_balls) values(" + _2_razdel + "," + _2_balls + " ,8) ");
                }
            }
            c.close();
        }
    }

    /**
     * Applies one incoming move, or starts a game when iKey is 0, then calls itself for the next
     * mas_Games entry. Local writes are collected in mas and masArgs from slot 1 upward and run in
     * one transaction at the end, together with marking the server row read.
     */
    void updateGame(int iKey, Statement stmt, String user_id, int heSec) {
        boolean clearDB = false;
        // clearDB is true when a timed incoming row belongs to an active local game. A timed row
        // for a key that is not active locally is only marked read and otherwise ignored. A row
        // with time -1 always takes the full branch, even for an uncached key, so a game with no
        // local rows is built from the opponent's questions (kol 0).
        if (iKey > 0 & heSec != -1) {
            Cursor cursor = db.rawQuery("select count(*) from dbgame where type<=2 and key=" + iKey, null);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    clearDB = true;
                }
            }
            cursor.close();
        }
        try {
            if (iKey != 0 & heSec != -1 & !clearDB) {
                ps = con.prepareStatement("update [dbo].[obmen] set [read]=1 where num=" + iKey);
                ps.executeUpdate();
            } else {
                String[] mas = new String[30];
                Object[][] masArgs = new Object[30][];
                int kol = 0;
                // kol is the highest question number stored for this key, or 0 when there are
                // none, since a null max reads as 0. It decides what the move applies: answers for
                // the last four above 0, the opponent's next four up to 12, the opponent's
                // identity up to 8, and the game's end at 16.
                Cursor cursor = db.rawQuery("select max(numVoprosa) from dbgame where key=" + iKey, null);
                if (cursor.moveToFirst()) {
                    do {
                        kol = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }

                cursor.close();

                boolean kon = false;
                boolean markRead = false;
                boolean setTime;
                boolean scenaAdded = false;
                int kol_edit = 0;
                int firstEdit = 1;
                int keyGame;
                String razdelNonUsers = "0";
                String timeSend = "";
                // There are three ways in. A named opponent (user_id above 0) starts a new local
                // game. Key 0 asks p_getSopernikNum (second result) for an open game that fits
                // myRat and otherwise creates one. Any other key updates that game. setTime is
                // false only in the matchmaking case.
                if (Integer.parseInt(user_id) > 0) {
                    kon = true;
                    setTime = true;
                    keyGame = iKey;
                } else {
                    if (iKey == 0) {
                        CallableStatement call = con.prepareCall("{call [dbo].[p_getSopernikNum](" + intMe + ", " + myRat + ") }");
                        call.execute();
                        if (call.getMoreResults() && (rs = call.getResultSet()).next()) {
                            keyGame = rs.getInt(1);
                        } else {
                            keyGame = iKey;
                        }
                        call.close();
                        setTime = false;
                    } else {
                        keyGame = iKey;
                        setTime = true;
                    }

                    if (keyGame > 0) {
                        String str = "select * from  [dbo].[getUpdateTable](" + intMe + ", " + String.valueOf(keyGame) + ")";
                        rs = stmt.executeQuery(str);
                        // getUpdateTable returns the exchange row. Its start time, converted to
                        // device time, becomes the game's time when setTime is set. Slot 1 always
                        // marks the game as type 1.
                        if (rs.next()) {
                            timeSend = getServerTimeGame(rs.getString("nachalo_time"));
                            kol_edit = 1;
                            mas[kol_edit] = "update dbgame set type=1 where key=" + keyGame;
                            // The opponent's answers land on the last four stored questions, kol-3
                            // to kol; e.g. kol 8 updates rows 5 to 8. Only the fourth carries the
                            // time vopros_time0, the others get 0.
                            if (kol > 0) {
                                for (int i = 1; i <= 4; i++) {
                                    String sec = "0";
                                    if (i == 4) {
                                        sec = rs.getString("vopros_time0");
                                    }
                                    kol_edit++;
                                    mas[kol_edit] = "update dbgame set heSec=?, heOtvet=?, heBal=? where key=" + keyGame + " and numVoprosa=" + String.valueOf(kol - 4 + i);
                                    masArgs[kol_edit] = new Object[]{sec, String.valueOf(rs.getString("answer" + i)), rs.getString("bal_answer" + i)};
                                    if (kol == 16) {
                                        // At kol 16 these updates run at once, outside the batch,
                                        // because gameOver further down sums heBal and heSec from
                                        // dbgame and needs them stored first.
                                        db.execSQL(mas[kol_edit], masArgs[kol_edit]);
                                    }
                                }
                            }
                            // While kol is at most 12, the row also holds the opponent's four new
                            // questions. Each question's text, options and picture are read from
                            // the server, and the question is queued as number kol+i with the
                            // opponent's answer, points and, for the fourth, time. user_id and the
                            // exclusion list switch to the opponent's values here.
                            if (kol <= 12) {
                                user_id = rs.getString("user_he");
                                razdelNonUsers = rs.getString("razdel_iskl");
                                Statement stmt1 = con.createStatement();
                                // scenaAdded records that dbgamescena rows were written for this
                                // key, so the creation step below does not write them a second
                                // time.
                                if (iKey != 0) {
                                    db.execSQL("insert into dbgamescena values(" + keyGame + ",2,0), (" + keyGame + ",1,1) ");
                                    scenaAdded = true;
                                }
                                for (int i = 1; i <= 4; i++) {
                                    ResultSet set = stmt1.executeQuery("select  vopros, otvet1, otvet2, otvet3, otvet4, otrue, isnull(v.Picture, p.picture) as Picture, isnull(complaint,'') as complaint from vopros_otvet v left outer join pictures p on v.pict_code=p.id where v.id=" + rs.getString("num_vopros" + i));
                                    if (set.next()) {
                                        String sec = "0";
                                        if (i == 4) {
                                            sec = rs.getString("vopros_time");
                                        }
                                        kol_edit++;
                                        mas[kol_edit] = "insert into dbgame(key, id, razdel, razdelName, isklRazdel, numVoprosa, Vopros, Picture,otvet1, otvet2, otvet3, otvet4, pravOtvet, type, myVopros,heSec,heOtvet,heBal, autorVopr, globalNumVopr) values(" +
                                                keyGame + ",?,?,?,?," + String.valueOf(i + kol) + ",?,?,?,?,?,?,?,1,0,?,?,?,?,? )";
                                        masArgs[kol_edit] = new Object[]{user_id, rs.getString("razdel"),
                                                String.valueOf(rs.getString("razdelName")), String.valueOf(rs.getString("razdel_iskl")),
                                                String.valueOf(set.getString("vopros")), String.valueOf(set.getString("Picture")),
                                                String.valueOf(set.getString("otvet1")), String.valueOf(set.getString("otvet2")),
                                                String.valueOf(set.getString("otvet3")), String.valueOf(set.getString("otvet4")),
                                                set.getString("otrue"), sec, String.valueOf(rs.getString("otvet" + i)),
                                                rs.getString("bal" + i),
                                                new String(Base64.decode(set.getString("complaint"), Base64.DEFAULT), UTF8_CHARSET),
                                                rs.getString("num_vopros" + i)};
                                    }
                                    if (set != null) {
                                        set.close();
                                    }
                                }
                                stmt1.close();
                            }

                            if (kol <= 8) {
                                String spisokId = getSpisokId();
                                // getSpisokId gives ',a,b,c'. The opponent is looked up on the
                                // server only when ',id,' does not occur in that string, and is
                                // inserted into dbusers only at kol 0 or 4. Either way the game's
                                // id is set to the opponent.
                                if ((spisokId.replace("," + user_id + ",", "")).equals(spisokId)) {
                                    str = "select  user_name, isnull(foto,'') as foto, status  from users where id=" + user_id;
                                    rs = stmt.executeQuery(str);
                                    if (rs.next()) {
                                        String s = new String(Base64.decode(rs.getString("user_name"), Base64.DEFAULT), UTF8_CHARSET);
                                        String status = new String(Base64.decode(rs.getString("status"), Base64.DEFAULT), UTF8_CHARSET);
                                        if (kol == 4 | kol == 0) {
                                            insertIntoUsers(db, Integer.parseInt(user_id), s, status, rs.getInt("foto"), (byte) 0);
                                        }
                                    }
                                }
                                kol_edit++;
                                mas[kol_edit] = "update dbgame set id=? where key=" + keyGame;
                                masArgs[kol_edit] = new Object[]{user_id};
                            }

                            // At kol 16 the game is over. The server exchange row is deleted, a
                            // dbdialog row with marker 1 asks showDialogGameOver for the score
                            // text, and gameOver stores the result.
                            if (kol == 16) {
                                ps = con.prepareStatement("delete dbo.[obmen] where num=" + keyGame);
                                ps.executeUpdate();

                                db.execSQL("insert into dbdialog values(" + keyGame + ",1) ");
                                db.execSQL("insert into dbgamescena values(" + keyGame + ",2,0), (" + keyGame + ",3,1) ");
                                gameOver(keyGame, con);
                                // the opponent's answers were already written directly
                                firstEdit = 2;
                            }

                            // kol now also counts the opponent's four questions. Below 16 this
                            // user still adds four questions, so kon leads into the creation step;
                            // e.g. kol 4 becomes 8 and new questions follow, while 12 becomes 16
                            // and none do. markRead makes the transaction also mark the exchange
                            // row read.
                            kol += 4;
                            if (kol < 16) {
                                kon = true;
                            }
                            markRead = true;
                        }
                    }
                }

                // Runs for a new or continued game. Four distinct section positions are drawn from
                // the number of server sections outside the exclusion list (18 if the count
                // returns no row) and mapped to section ids by p_getActRazdels. For each section,
                // four distinct question positions are drawn from its question count into rows 1
                // to 4 of idRazdels.
                if (kon | keyGame == 0) {
                    int idRazdels[][] = new int[5][4];
                    rs = stmt.executeQuery("select count(*) from razdels where id not in (" + intList(razdelNonUsers) + ")");
                    int maxRazd = 18;
                    if (rs.next()) {
                        maxRazd = Integer.parseInt(rs.getString(1));
                    }

                    rndVopr((byte) 0, maxRazd, idRazdels);

                    CallableStatement callSRazdel = con.prepareCall("{call dbo.p_getActRazdels (?,?,?,?,?) }");
                    callSRazdel.setInt(1, idRazdels[0][0]);
                    callSRazdel.setInt(2, idRazdels[0][1]);
                    callSRazdel.setInt(3, idRazdels[0][2]);
                    callSRazdel.setInt(4, idRazdels[0][3]);
                    callSRazdel.setString(5, String.valueOf(razdelNonUsers));
                    if (callSRazdel.execute()) {
                        rs = callSRazdel.getResultSet();
                        if (rs.next()) {
                            for (int i = 1; i <= 4; i++) {
                                idRazdels[0][i - 1] = rs.getInt("id" + i);
                            }
                        }
                    }
                    callSRazdel.close();

                    rs = stmt.executeQuery("select * from [dbo].[f_getCountRazdels](" + idRazdels[0][0] + "," +
                            idRazdels[0][1] + "," +
                            idRazdels[0][2] + "," +
                            idRazdels[0][3] + ")");
                    int i = 0;
                    while (rs.next()) {
                        maxRazd = Integer.parseInt(rs.getString(1));
                        rndVopr((byte) (i + 1), maxRazd, idRazdels);
                        i++;
                    }

                    // idRazdels is flattened row by row into a comma-terminated list of 20
                    // numbers: the four section ids, then four question positions per section,
                    // e.g. '3,7,9,12,5,1,8,2,...'. p_getNewVopr receives it together with kol.
                    String razdel = "";
                    for (int j = 0; j <= 4; j++) {
                        for (int k = 0; k <= 3; k++) {
                            razdel += idRazdels[j][k] + ",";
                        }
                    }
                    CallableStatement callNewVopr = con.prepareCall("{call [dbo].[p_getNewVopr] (" + kol + ",'" + razdel + "') }");
                    if (callNewVopr.execute()) {
                        rs = callNewVopr.getResultSet();
                        // The new rows' isklRazdel is the previous exclusion list plus the four
                        // chosen sections, e.g. '0,3,7,9,12' for a new game.
                        String razdelNameStr = razdelNonUsers + "," + String.valueOf(idRazdels[0][0]) + "," + String.valueOf(idRazdels[0][1]) + "," +
                                String.valueOf(idRazdels[0][2]) + "," + String.valueOf(idRazdels[0][3]);
                        String newKey = String.valueOf(keyGame);
                        if (keyGame == 0) {
                            // games not yet known to the server get negative local keys
                            Cursor ccc = db.rawQuery("select min(key)-1 as min from  dbgame", null);
                            if (ccc.moveToFirst()) {
                                newKey = ccc.getString(ccc.getColumnIndex("min"));
                            }
                            ccc.close();
                            // E.g. local keys -3 and 15 give -4. Keys 5 and 9 only give 4, which
                            // is not negative, so -1 is used. An empty table gives null and also
                            // -1.
                            if (newKey == null) {
                                newKey = "-1";
                            } else {
                                if (Integer.parseInt(newKey) >= 0) {
                                    newKey = "-1";
                                }
                            }
                        }
                        // dbgamescena gets one entry for a new game. For an existing game it gets
                        // the pair of entries, unless they were already written above.
                        if (rs.next()) {
                            if (iKey == 0) {
                                db.execSQL("insert into dbgamescena values(" + newKey + ",1,1) ");
                            } else if (!scenaAdded) {
                                db.execSQL("insert into dbgamescena values(" + iKey + ",2,0), (" + keyGame + ",1,1) ");
                            }
                            // Each returned row becomes one own question (myVopros 1, type 1)
                            // under newKey, carrying the server's question number, section and
                            // answer fields.
                            do {
                                kol_edit++;
                                mas[kol_edit] = "insert into dbgame(key, id, razdel, razdelName, isklRazdel, numVoprosa, Vopros, Picture,otvet1, otvet2, otvet3, otvet4, pravOtvet, type, globalNumVopr, myVopros, autorVopr) values(" +
                                        newKey + ",?,?,?,?,?,?,?,?,?,?,?,?, 1,?,1,? )";
                                masArgs[kol_edit] = new Object[]{user_id, rs.getString(1), String.valueOf(rs.getString(10)), razdelNameStr,
                                        rs.getString(9), String.valueOf(rs.getString(2)), String.valueOf(rs.getString(8)),
                                        String.valueOf(rs.getString(3)), String.valueOf(rs.getString(4)),
                                        String.valueOf(rs.getString(5)), String.valueOf(rs.getString(6)),
                                        rs.getString(7), rs.getString(11),
                                        new String(Base64.decode(rs.getString("complaint"), Base64.DEFAULT), UTF8_CHARSET)};
                            } while (rs.next());
                        }
                    }
                    callNewVopr.close();
                }

                System.out.println("out=user=" + user_id);

                // For a real opponent, that user's supergames count is copied onto every row of
                // the game.
                if (Integer.valueOf(user_id) > 0) {
                    String str = "select supergames from users where id=" + String.valueOf(user_id);
                    System.out.println("out=" + str);
                    rs = stmt.executeQuery(str);
                    if (rs.next()) {
                        kol_edit++;
                        mas[kol_edit] = "update dbgame set superGame=? where key=" + keyGame;
                        masArgs[kol_edit] = new Object[]{rs.getString(1)};
                    }
                }

                // setTime copies the server start time read above onto every row of the key. In
                // the matchmaking and fresh-game cases no server time is copied, and the rows keep
                // their default insert time.
                if (setTime) {
                    kol_edit++;
                    mas[kol_edit] = "update dbgame set time=? where key=" + keyGame;
                    masArgs[kol_edit] = new Object[]{timeSend};
                }

                // The queued statements run in slot order inside one transaction. Starting at
                // firstEdit skips slot 1 (type 1) when the game has just ended, which keeps the
                // result type gameOver stored. The server row is marked read before
                // setTransactionSuccessful, so if that call fails the local changes roll back and
                // the move is fetched again next pass.
                db.beginTransactionNonExclusive();
                try {
                    for (int i = firstEdit; i <= kol_edit; i++) {
                        if (masArgs[i] != null) {
                            db.execSQL(mas[i], masArgs[i]);
                        } else {
                            db.execSQL(mas[i]);
                        }
                        db.yieldIfContendedSafely();
                    }
                    if (markRead) {
                        String str = "update [dbo].[obmen] set [read]=1 where num=" + keyGame;
                        ps = con.prepareStatement(str);
                        ps.executeUpdate();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            }

            // The next mas_Games entry is handled while count_game is at most countGameBadge and
            // the pass is not cancelled. An exception ends this call before this line, so later
            // entries wait for the next pass; their server rows stay unread.
            count_game++;
            if (count_game <= countGameBadge & !checkLogin.isCancelled()) {
                updateGame(mas_Games[count_game][0], stmt, "0", mas_Games[count_game][1]);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Returns every cached user id with a leading comma, e.g. ',0,17,42', or ',0' when dbusers is
     * empty. The server calls receive it as a string argument.
     */
    String getSpisokId() {
        String spisokId = "";
        Cursor cursor = db.rawQuery("select id from dbusers", null);
        if (cursor.moveToFirst()) {
            do {
                spisokId += "," + cursor.getString(0);
            } while (cursor.moveToNext());
        } else {
            spisokId += ",0";
        }
        cursor.close();
        return spisokId;
    }

    /**
     * Turns gameOverStr into an SQL list, e.g. ', 12, 15' becomes '(12, 15)' after substring(2),
     * and an empty string becomes (0). It also reads timeOutStr and timeOutStrNeTrogat, which its
     * only caller, onPostExecute after a successful pass, has just set.
     */
    void showDialogGameOver() {
        if (gameOverStr.length() == 0) {
            gameOverStr = "(0)";
        } else {
            gameOverStr = "(" + gameOverStr.substring(2) + ")";
        }
        // For each game, win is 0 when the highest type is 4 or 6 and 1 otherwise. Marker 0 gives
        // the fixed timeout text. Otherwise the text is own:opponent points and then seconds, with
        // -1 points and nulls counted as 0, e.g. '14:10 (95:120)'.
        Cursor cursor = db.rawQuery("select name, foto, (case Max(type) when 4 then 0 when 6 then 0 else 1 end ) as win, " +
                "(case marker when 0 then 'Время вышло' else " +
                " cast(Sum(case myBal when -1 then 0 else myBal end) as text) || ':' || cast(Sum(ifnull((case heBal when -1 then 0 else heBal end),0)) as text) || " +
                "' (' || cast(Sum(ifnull(cast(mySec as int),0)) as text) || ':' || cast(Sum(ifnull(cast(heSec as int),0)) as text) || ')' end) as msg, g.key " +
                "from dbdialog d inner join dbgame g on d.key=g.key inner join dbusers u on g.id=u.id " +
                "where (g.key in " + timeOutStr + "  or g.key in " + gameOverStr + ")  and  (g.key not in " + timeOutStrNeTrogat + ") group by name, foto, g.key", null);
        if (cursor.moveToFirst()) {
            do {
                showDialogGameOver(MainGrid.this, cursor.getInt(1), cursor.getString(0), cursor.getString(3), cursor.getInt(2));
            } while (cursor.moveToNext());
            // dbdialog is emptied only when at least one dialog was shown; gameOverStr is reset
            // either way.
            db.execSQL("delete from dbdialog");
        }
        gameOverStr = "";
    }

    /**
     * Clamps numbers above maxFoto to 0; negative numbers are not clamped. Loads the matching img_
     * drawable through cnt's resources and wraps it as a rounded drawable.
     */
    RoundedBitmapDrawable loadFoto(int foto_id) {
        if (foto_id > maxFoto) {
            foto_id = 0;
        }
        int id = cnt.getResources().getIdentifier("img_" + String.valueOf(foto_id), "drawable", cnt.getPackageName());
        Bitmap source = BitmapFactory.decodeResource(cnt.getResources(), id);
        return RoundedBitmapDrawableFactory.create(cnt.getResources(), source);

    }

    /**
     * Encodes the photo as a 30x30 PNG in Base64. PNG is lossless and ignores the quality argument
     * 0. The scaled bitmap is recycled once compressed.
     */
    public static String loadStringFoto(int foto_id) {
        if (foto_id > maxFoto) {
            foto_id = 0;
        }
        int id = cnt.getResources().getIdentifier("img_" + String.valueOf(foto_id), "drawable", cnt.getPackageName());
        Bitmap source = BitmapFactory.decodeResource(cnt.getResources(), id);
        source = Bitmap.createScaledBitmap(source, 30, 30, true);
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 0, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        source.recycle();

        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Reads the first (type, id) row of the game and sends result 1 unless its type is 4, together
     * with the opponent id. Nothing is sent when the key has no rows, and an SQL error is only
     * printed.
     */
    void gameOverSend(int keyis, Connection c_loc) {
        Cursor c_start = db.rawQuery("select distinct type, id from dbgame where key=" + keyis, null);
        if (c_start.moveToFirst()) {
            int gOvR = 0;
            if (c_start.getInt(0) != 4) {
                gOvR = 1;
            }
            try {
                c_loc.prepareStatement("exec p_statGames_new " + intMe + ", " + gOvR + "," + c_start.getString(1)).executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        c_start.close();
    }

    /**
     * Decides a finished game from summed dbgame values, with -1 points counted as 0. The opponent
     * wins with more points, or with equal points and less total time. E.g. 20:20 with 95 s
     * against 80 s is a loss: type 4, result 0. A win gives type 3 and result 1; both outcomes are
     * recorded locally and on the server.
     */
    public static void gameOver(int keyis, Connection c_loc) {
        int myBal = 0;
        int myTimer = 0;
        int heBal = 0;
        int heTimer = 0;
        int gOvR = 0;
        int id = 0;
        Cursor c_start = db.rawQuery("select Sum(case myBal when -1 then 0 else myBal end), Sum(case heBal when -1 then 0 else heBal end), Sum(mySec), Sum(heSec), max(id) from dbgame where key=" + keyis, null);
        if (c_start.moveToFirst()) {
            myBal = c_start.getInt(0);
            heBal = c_start.getInt(1);
            myTimer = c_start.getInt(2);
            heTimer = c_start.getInt(3);


            if (heBal > myBal | (heBal == myBal & myTimer > heTimer)) {
                id = c_start.getInt(4);
                statGameLocal(id, 0);
                gOvR = 4;
                try {
                    c_loc.prepareStatement("exec p_statGames_new " + intMe + ", 0," + c_start.getString(4)).executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                id = c_start.getInt(4);
                statGameLocal(id, 1);
                try {
                    c_loc.prepareStatement("exec p_statGames_new " + intMe + ", 1," + c_start.getString(4)).executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                gOvR = 3;
            }
            // Exactly 32 own points also raise superGame, both locally and in the user's server
            // row.
            if (myBal == 32) {
                db.execSQL("update dbheadgame set superGame=superGame+1");
                try {
                    c_loc.prepareStatement("update users set supergames=isnull(supergames,0)+1 where id=" + intMe).executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            db.execSQL("update dbgame set type=" + gOvR + " where key=" + keyis);
            // The key is added to gameOverStr so that showDialogGameOver, run on the UI thread
            // after the pass, shows its result.
            gameOverStr += ", " + keyis;
        }
        c_start.close();


        // Keeps at most ten finished games: when more exist, the game whose row has the oldest
        // time is removed with a (key,3,0) scena row. One game is removed per call, unlike the
        // loop in CheckLogin.onPostExecute.
        c_start = db.rawQuery("select count(distinct key), (select key from dbgame where type>2 order by time limit 1) from dbgame where type>2", null);
        if (c_start.moveToFirst()) {
            if (c_start.getInt(0) > 10) {
                db.execSQL("insert into dbgamescena values(" + c_start.getString(1) + ",3,0)");
                db.execSQL("delete from dbgame where key=" + c_start.getString(1));
            }
        }
        c_start.close();
    }

    /**
     * True only when an active network exists and reports itself connected. No network, or any
     * exception, gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isConnected();
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ic_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            // Cancels the pass and raises gameOn, so the loop stays idle while the search screen
            // is open. onActivityResult clears gameOn again when it returns.
            case R.id.ic_search: {
                if (checkLogin != null) {
                    checkLogin.cancel(true);
                    gameOn = true;
                }
                Intent intent = new Intent(this, PoiskContact.class);
                startActivityForResult(intent, 1);
                return true;
            }
            case R.id.ic_nast: {
                if (checkLogin != null) {
                    checkLogin.cancel(true);
                    gameOn = true;
                }
                // When an ad is loaded it is shown first, and nextStep opens the profile once the
                // ad closes. Otherwise the profile opens at once. A fresh ad is requested either
                // way.
                if (mInterstitialAd != null) {
                    loadProf = true;
                    mInterstitialAd.show(this);
                } else {
                    Intent intent = new Intent(this, MyPrifile.class);
                    startActivityForResult(intent, 2);
                }
                loadAdd();
                return true;
            }
            case R.id.ic_stat: {
                // The statistics screen does not pause the refresh loop, unlike search and
                // profile.
                if (mInterstitialAd != null) {
                    loadProf = false;
                    mInterstitialAd.show(this);
                } else {
                    Intent intent = new Intent(this, Stat.class);
                    startActivity(intent);
                }
                loadAdd();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Counts distinct active games (type at most 2); callNewGame and the invite dialog compare it
     * with the limit of ten.
     */
    int countOfGames() {
        int result = 0;
        Cursor cursor = db.rawQuery("select count(distinct key) from dbgame where type<=2", null);
        if (cursor.moveToFirst()) {
            result += cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Device-local time to the minute, in the 'yyyy-MM-dd HH:mm' form stored in dbchat.time for
     * downloaded messages.
     */
    private String getFullDate() {
        Calendar dateAndTime = Calendar.getInstance();
        CharSequence sysDate = DateFormat.format("yyyy-MM-dd HH:mm", dateAndTime.getTime());
        String fullDate = sysDate.toString();
        return fullDate;
    }

    /**
     * Plays the message sound unless the sound_off preference is set. The player releases itself
     * when playback completes.
     */
    public void managerOfSound() {
        Boolean sound_off = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE).getBoolean("sound_off", false);
        if (!sound_off) {
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.soundmsg);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
    }

    /**
     * Tabs are games (0), friends (1) and chats (2); updateList, NewGame and onActivityResult cast
     * adapter.getItem by these positions. An offscreen limit of 2 keeps all three pages alive.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new Game(), "ИГРЫ");
        adapter.addFragment(new Frends(), "ДРУЗЬЯ");
        adapter.addFragment(new OneFragment(), "ЧАТЫ");
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    final ScrollView miScrollView = (ScrollView) findViewById(R.id.scr_game);
                    miScrollView.fullScroll(ScrollView.FOCUS_UP);
                } else if (position == 1) {
                    final ScrollView miScrollView = (ScrollView) findViewById(R.id.scr_ch_fr);
                    miScrollView.fullScroll(ScrollView.FOCUS_UP);
                } else {
                    final ScrollView miScrollView = (ScrollView) findViewById(R.id.scr_ch);
                    miScrollView.fullScroll(ScrollView.FOCUS_UP);
                }
                // Opening the games or chats tab clears its badge. badgeGames is null until
                // loadMainGrid's first setBadge calls have run.
                if (badgeGames != null) {
                    if (position == 0) {
                        if (badgeGames.isShown()) {
                            setBadge((byte) 0, 0, false);
                        }
                    } else if (position == 2) {
                        if (badgeChats.isShown()) {
                            setBadge((byte) 2, 0, false);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
    }

    /**
     * viewPos picks the tab: 0 games, 1 friends, 2 chats. With sh true the stored preference count
     * is added first; e.g. stored 2 plus badgePos 3 shows and stores 5. Games and chats store
     * their count; friends never keep a BadgeView, so each call for them builds a new custom tab
     * view.
     */
    void setBadge(byte viewPos, int badgePos, boolean sh) {
        LayoutInflater li = LayoutInflater.from(cnt);
        View view = li.inflate(R.layout.badget_t, null);
        TextView tv = (TextView) view.findViewById(R.id.TabText);
        BadgeView badge = null;
        TabLayout.Tab tab = null;
        String txt = "";
        if (viewPos == 0) {
            badge = badgeGames;
            tab = tabLayout.getTabAt(0);
            txt = "ИГРЫ";
            if (sh) {
                badgePos += prefs.getInt("badgegames", 0);
            }
            editor.putInt("badgegames", badgePos);
            editor.apply();
        } else if (viewPos == 1) {
            tab = tabLayout.getTabAt(1);
            txt = "ДРУЗЬЯ";
        } else {
            badge = badgeChats;
            tab = tabLayout.getTabAt(2);
            txt = "ЧАТЫ";
            if (sh) {
                badgePos += prefs.getInt("badgechats", 0);
            }
            editor.putInt("badgechats", badgePos);
            editor.apply();
        }

        // The first call for a tab installs the custom tab view and creates its badge, shown only
        // above 0. Later calls just update the text or hide it.
        if (badge == null) {
            tv.setText(txt);
            tab.setCustomView(tv);

            badge = new BadgeView(cnt, view);
            badge.setText(String.valueOf(badgePos));
            badge.setBadgeMargin(0, 0);
            if (badgePos > 0) {
                badge.show();
            }
            if (viewPos == 0) {
                badgeGames = badge;
            } else if (viewPos == 2) {
                badgeChats = badge;
            }
        } else {
            if (badgePos > 0) {
                badge.setText(String.valueOf(badgePos));
                badge.show();
            } else {
                badge.hide();
            }
        }
    }

    /**
     * Hands the pass's changes to the tabs: new friends once, then chat-list entries, then the
     * games tab. It runs on the UI thread after a pass, whether the pass finished or was
     * cancelled.
     */
    private void updateList() {
        if (newFriend) {
            c = db.rawQuery("select fr.id, us.name, us.foto, us.status from dbfriends fr inner join dbusers us on fr.id=us.id where fr.newfriend=1", null);
            if (c.moveToFirst()) {
                do {
                    Frends currentFragment = (Frends) adapter.getItem(1);
                    if (currentFragment != null) {
                        currentFragment.addList(c.getString(0), c.getInt(2), c.getString(1), c.getString(3));
                    }
                } while (c.moveToNext());
            }
            db.execSQL("update dbfriends set newfriend=0 where newfriend=1");
            newFriend = false;
        }

        // Marker 1 updates an existing chat entry with its new-message count, and any other
        // positive marker adds a new one. All markers are reset to 0 before the rows are handed
        // over, and countChatBadge is set to 1.
        c = db.rawQuery("select ch.marker, ch.id, us.name, us.foto, us.status, ch.newmessage from dbchatlist ch inner join dbusers us on us.id=ch.id where ch.marker>0", null);
        if (c.moveToFirst()) {
            countChatBadge = 1;
            db.execSQL("update dbchatlist set marker=0 where marker>0");
            do {
                if (c.getInt(0) == 1) {
                    OneFragment currentFragment = (OneFragment) adapter.getItem(2);
                    if (currentFragment != null) {
                        currentFragment.updateElem(c.getInt(1), true, c.getInt(5));
                    }
                } else {
                    OneFragment currentFragment = (OneFragment) adapter.getItem(2);
                    if (currentFragment != null) {
                        currentFragment.addList(c.getString(1), c.getInt(3), c.getString(2), c.getString(4), true, c.getInt(5));
                    }
                }
            } while (c.moveToNext());
        }

        // After stale random-opponent games were deleted, the games tab rebuilds that part of the
        // list. Otherwise it refreshes the opponent's-turn list. New games and own-turn games are
        // refreshed in both cases.
        if (adapter.getItem(0) != null) {
            if (delSluch) {
                delSluch = false;
                Game currentFragment = (Game) adapter.getItem(0);
                if (currentFragment != null) {
                    currentFragment.updateListSluchHe();
                }
            } else {
                Game currentFragment = (Game) adapter.getItem(0);
                if (currentFragment != null) {
                    currentFragment.updateListHeStep(db);
                }
            }

            Game currentFragment = (Game) adapter.getItem(0);
            if (currentFragment != null) {
                currentFragment.onlyNew(db);
            }

            currentFragment = (Game) adapter.getItem(0);
            if (currentFragment != null) {
                currentFragment.updateListMyStep(db);
            }

        }
        // Any new chat or game activity clears the push notifications and plays the sound.
        if (countChatBadge > 0 | countGameBadge > 0) {
            OneSignal.clearOneSignalNotifications();
            managerOfSound();
        }

    }

    /**
     * result 1 shows the victory image; anything else turns the text to the lose colour. Score
     * texts use the myasset.ttf font, while the timeout text keeps the default.
     */
    void showDialogGameOver(Activity activity, int foto, String name, String msg, int result) {
        final Dialog dialog = new Dialog(activity, R.style.myAlertDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog_gameover);
        ((ImageView) dialog.findViewById(R.id.foto_image)).setImageDrawable(loadFoto(foto));
        ((TextView) dialog.findViewById(R.id.user_name)).setText(name);
        ImageView victory = (ImageView) dialog.findViewById(R.id.imWin);
        TextView text = ((TextView) dialog.findViewById(R.id.dialog_text));
        if (result == 1) {
            victory.setImageDrawable(null);
            victory.setImageDrawable(getResources().getDrawable(R.drawable.victory));
        } else {
            text.setTextColor(getResources().getColor(R.color.colorLoseFone));
        }
        if (!msg.equals("Время вышло")) {
            Typeface type = Typeface.createFromAsset(getAssets(), "myasset.ttf");
            text.setTypeface(type);
        }
        text.setText(msg);
        ((Button) dialog.findViewById(R.id.but_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Offers one incoming invite with the inviter's photo and name. Both buttons delete that
     * invite and clear sh_dialog, which is set once the dialog is shown.
     */
    public void showDialog(Activity activity, final String getId, final int foto, final String username, final String status) {
        final Dialog dialog = new Dialog(activity, R.style.myAlertDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog_invite);
        ((ImageView) dialog.findViewById(R.id.foto_image)).setImageDrawable(loadFoto(foto));
        ((TextView) dialog.findViewById(R.id.user_name)).setText(username);
        ((Button) dialog.findViewById(R.id.but_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                db.execSQL("delete from dbmeinvite where id=" + getId);
                dialog.dismiss();
                sh_dialog = false;
                // Accepting checks the ten-game limit, caches the inviter, and starts NewGame with
                // their id. checkLogin is cancelled here, and NewGame.onPreExecute cancels it
                // again.
                if (countOfGames() < 10) {
                    insertIntoUsers(db, Integer.parseInt(getId), username, status, foto, (byte) 0);
                    newGameUser = getId;
                    checkLogin.cancel(true);
                    NewGame newGame = new NewGame();
                    newGame.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(MainGrid.this, "Превышен максимальный лимит игр", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((Button) dialog.findViewById(R.id.but_no)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                db.execSQL("delete from dbmeinvite where id=" + getId);
                dialog.dismiss();
                sh_dialog = false;
            }
        });
        dialog.show();
        sh_dialog = true;
    }

    /**
     * Asks whether to update. Accepting opens the store page in PATHTHIS, and declining just
     * closes the dialog.
     */
    public void showDialogVersion(Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.myAlertDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog);
        ((TextView) dialog.findViewById(R.id.dialog_text)).setText("Вышло обновление. Обновить?");
        ((Button) dialog.findViewById(R.id.but_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(PATHTHIS));
                startActivity(i);
            }
        });
        ((Button) dialog.findViewById(R.id.but_no)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
