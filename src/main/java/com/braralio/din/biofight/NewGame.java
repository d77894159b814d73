/*
 * Builds a menu screen of five short lists, each filled with fixed rows whose clicks open another
 * activity, share an invite, or close the screen. onCreate reads the accepted-question count from
 * dbheadgame once, and that count both labels a row and gates the click that opens My_vopros. Each
 * list follows the same sequence: set the click listener, attach a MessageAdapterContacts over a
 * fresh ArrayList, add rows, size the ListView with ListUtils.setDynamicHeight, then notify the
 * adapter. Because onPause finishes the activity, launching any other screen from here closes this
 * one, so the count is re-read each time the screen is opened.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class NewGame extends AppCompatActivity {

    /**
     * Scratch holders: each is reassigned for every row before being added to its list, so after
     * onCreate each points only at the last row of its list.
     */
    ContactsMessage cmGame, cmSelfy, cmFriends, cmMyVopr, cmOurGames;

    /**
     * Backing lists for the five adapters; rows are added once in onCreate and never removed, and
     * the click handlers rely on their order through the position argument.
     */
    private List<ContactsMessage> cmsGame, cmsSelfy, cmsFriends, cmsMyVopr, cmsOurGames;

    private ArrayAdapter<ContactsMessage> adaptGame, adaptSelfy, adaptFriends, adaptMyVopr, adaptOurGames;

    /**
     * Accepted-question count read from dbheadgame; it stays 0 when that table has no row.
     */
    int countVopr;
    Activity act;

    /**
     * Finishing on every pause means this screen is never resumed: opening Tema_16, SendVopr or
     * any other target, or leaving the app, removes it from the back stack.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_game);
        countVopr = 0;
        act = NewGame.this;

        getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        // One database handle from the shared helper is opened for the whole screen and is reused
        // later by the self-check click handler.
        final SQLiteDatabase db = MainGrid.DBHelperContacts.getInstance(NewGame.this).getWritableDatabase();
        // Only the first row's countVopr value is used.
        Cursor cursorVopr = db.rawQuery("select countVopr from dbheadgame", null);
        if (cursorVopr.moveToFirst()) {
            countVopr = cursorVopr.getInt(0);
        }
        cursorVopr.close();

        ListView lvGame = findViewById(R.id.list_sop);
        // The single row here does not start a game itself; it sets MainGrid.newGameBack and
        // closes the screen.
        lvGame.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MainGrid.newGameBack=true;
                finish();
            }
        });
        cmsGame = new ArrayList<ContactsMessage>();
        adaptGame = new MessageAdapterContacts(this, R.layout.contacts_game, cmsGame);
        lvGame.setAdapter(adaptGame);
        cmGame = new ContactsMessage("1", 1004,"Случайный игрок", "Новая игра", false, false, 0);
        cmsGame.add(cmGame);
        ListUtils.setDynamicHeight(lvGame);
        adaptGame.notifyDataSetChanged();

        ListView lvSelfy = findViewById(R.id.list_selfy);
        lvSelfy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the self-check row and position 1 the last-game statistics row,
                // matching the order in which the rows are added below.
                if (position == 0) {
                    Intent intentMain = new Intent(NewGame.this, Tema_16.class);
                    intentMain.putExtra("isRazdel",true);
                    startActivity(intentMain);
                }
                else {
                    // Statistics open only when dbselfy holds at least one row; an empty table
                    // shows a toast instead.
                    Cursor cursor = db.rawQuery("select count(*) from dbselfy", null);
                    if (cursor.moveToFirst()) {
                        if (cursor.getInt(0) > 0) {
                            Intent intent = new Intent(NewGame.this, ResultSelfyClass.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(NewGame.this, "Статистика недоступна", Toast.LENGTH_SHORT).show();
                        }
                    }
                    cursor.close();
                }
            }
        });

        cmsSelfy = new ArrayList<ContactsMessage>();
        adaptSelfy = new MessageAdapterContacts(this, R.layout.contacts_game, cmsSelfy);
        lvSelfy.setAdapter(adaptSelfy);
        cmSelfy = new ContactsMessage("1", 1003,"Самопроверка", "Начать", false, false, 0);
        cmsSelfy.add(cmSelfy);
        cmSelfy = new ContactsMessage("2", 1006,"Последняя игра", "Статистика", false, false, 0);
        cmsSelfy.add(cmSelfy);
        ListUtils.setDynamicHeight(lvSelfy);
        adaptSelfy.notifyDataSetChanged();

        ListView lvFriends = findViewById(R.id.list_friends);
        lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds a plain-text share intent bound by setPackage to a single app, so no
                // chooser is offered; if that app is absent, startActivity throws
                // ActivityNotFoundException, which is caught below.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.whatsapp");
                SharedPreferences loginPrefs = getSharedPreferences("CommonPrefs", MODE_PRIVATE);
                // Falls back to "nolog" when no user name was stored in CommonPrefs.
                String user = loginPrefs.getString("user","nolog");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Приглашаю сыграть со мной в Битву Знатоков. Биология. В игре мой ник - " + user + ". " +
                        "Ссылка для android: " + Html.fromHtml("http://link.example/biofight"));
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getBaseContext(), "WhatsApp не установлен", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cmsFriends = new ArrayList<ContactsMessage>();
        adaptFriends = new MessageAdapterContacts(this, R.layout.contacts_game, cmsFriends);
        lvFriends.setAdapter(adaptFriends);
        cmFriends = new ContactsMessage("1", 1001,"Друзья", "WhatsApp", false, false, 0);
        cmsFriends.add(cmFriends);
        ListUtils.setDynamicHeight(lvFriends);
        adaptFriends.notifyDataSetChanged();

        TextView txtView = findViewById(R.id.myVopr4);
        // The same asset font is loaded again for each of the five headings; each call creates a
        // new Typeface.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Leksa.ttf");
        txtView.setTypeface(typeface);

        txtView = findViewById(R.id.myVopr3);
        typeface = Typeface.createFromAsset(getAssets(), "Leksa.ttf");
        txtView.setTypeface(typeface);

        txtView = findViewById(R.id.myVopr2);
        typeface = Typeface.createFromAsset(getAssets(), "Leksa.ttf");
        txtView.setTypeface(typeface);

        txtView = findViewById(R.id.myVopr);
        typeface = Typeface.createFromAsset(getAssets(), "Leksa.ttf");
        txtView.setTypeface(typeface);

        txtView = findViewById(R.id.ourGame);
        typeface = Typeface.createFromAsset(getAssets(), "Leksa.ttf");
        txtView.setTypeface(typeface);

        ListView lvMyVopr = findViewById(R.id.list_vopr);
        lvMyVopr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent intent = new Intent(NewGame.this, SendVopr.class);
                    startActivity(intent);
                }
                else {
                    // Uses the count read in onCreate, so questions accepted while this screen is
                    // open are not reflected until it is reopened.
                    if (countVopr > 0) {
                        Intent intent = new Intent(NewGame.this, My_vopros.class);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(NewGame.this, "У Вас нет  принятых вопросов",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        cmsMyVopr = new ArrayList<ContactsMessage>();
        adaptMyVopr = new MessageAdapterContacts(this, R.layout.contacts_game, cmsMyVopr);
        lvMyVopr.setAdapter(adaptMyVopr);
        cmMyVopr = new ContactsMessage("1", 1005,"Вопрос", "Отправить", false, false, 0);
        cmsMyVopr.add(cmMyVopr);
        // The label embeds the count; for example, a count of 3 shows as "Принято вопросов: 3".
        cmMyVopr = new ContactsMessage("2", 1002,"Принято вопросов: " + countVopr, "Посмотреть", false, false, 0);
        cmsMyVopr.add(cmMyVopr);
        ListUtils.setDynamicHeight(lvMyVopr);
        adaptMyVopr.notifyDataSetChanged();

        ListView lvOurGames = findViewById(R.id.list_ourgame);
        cmsOurGames = new ArrayList<ContactsMessage>();
        adaptOurGames = new MessageAdapterContacts(this, R.layout.contacts_game, cmsOurGames);
        lvOurGames.setAdapter(adaptOurGames);
        lvOurGames.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent intent = new Intent(NewGame.this, OurGames.class);
                    startActivity(intent);
                }
                else {
                    Intent intentMarket = new Intent(Intent.ACTION_VIEW);
                    intentMarket.setData(Uri.parse("market://details?id=com.sampledev.din.biofight"));
                    OurGames.openStore(NewGame.this, intentMarket);
                }
            }
        });
        cmOurGames = new ContactsMessage("1", 1020,"Другие наши игры", "Посмотреть", false, false, 0);
        cmsOurGames.add(cmOurGames);
        cmOurGames = new ContactsMessage("2", 1010,"Оцените", "Игра", false, false, 0);
        cmsOurGames.add(cmOurGames);
        ListUtils.setDynamicHeight(lvOurGames);
        adaptOurGames.notifyDataSetChanged();
    }

    /**
     * This helper is kept separate from the OneFragment version, which adds a fixed 50-pixel
     * margin; this one adds none.
     */
    private static class ListUtils {
        // Sizes the list to the summed height of all its rows so it does not scroll on its own
        public static void setDynamicHeight(ListView listView) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                return;
            }
            // The width spec is UNSPECIFIED, so each row is measured at its natural width; the
            // list's current width serves only as a size hint.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // Passing null as convertView asks the adapter for a fresh row view rather than a
                // recycled one.
                View view = listAdapter.getView(i, null, listView);
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Adds one divider between each pair of rows: two rows of 60 px with a 2 px divider
            // give 60 + 60 + 2 * (2 - 1) = 122 px.
            params.height = totalHeight
                    + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

            listView.setLayoutParams(params);
            // requestLayout makes the new height take effect on the next layout pass.
            listView.requestLayout();
        }
    }
}
