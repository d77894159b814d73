package com.braralio.din.biofight;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Games tab. Three fixed rows (new game, reference, refresh) are followed by the games in three
 * sections: my move, their move, finished (the section types 1, 2, 3 of dbgamescena). The state is
 * static, like OneFragment's, so MainGrid and MessageAdapterContacts can call the list methods on
 * any instance; they do nothing until onActivityCreated has set the list, adapter and database.
 */
public class Game extends Fragment {

    private static ArrayAdapter<ContactsMessage> adapter;
    private static ListView listView;
    private static SQLiteDatabase db;
    private static List<ContactsMessage> contactsMessages;
    /** Rows of the sections: index 0 my move, 1 their move, 2 finished. */
    private static List<List<ContactsMessage>> sections;
    MainGrid.DBHelperContacts dbHelper;

    // One row per game key: opponent, highest type, opponent medals, score and hours since the
    // last move. The score counts only the questions I have answered, as GameHist does.
    private static final String SELECT = "select t.*, ifnull(us.name,'') as name, ifnull(us.foto,0) as foto from " +
            "(select key, max(id) as id, max(type) as type, max(superGame) as medal, max(time) as time, " +
            "sum(case when myBal is null or myBal=-1 then 0 else myBal end) as my, " +
            "sum(case when myBal is null or ifnull(heBal,-1)=-1 then 0 else heBal end) as he, " +
            "sum(case when myBal is null then 0 else ifnull(cast(mySec as int),0) end) as mysec, " +
            "sum(case when myBal is null then 0 else ifnull(cast(heSec as int),0) end) as hesec, " +
            "(strftime('%s',datetime('now','localtime'))-strftime('%s',max(time)))/3600 as hours from dbgame ";
    private static final String GROUP = " group by key) t left join dbusers us on us.id=t.id order by t.time desc";

    /**
     * My move: orange hours marker and the step icon (isOnline). Their move: green hours marker.
     * Finished: victory (isOnline) or lose icon through newMessage. The adapter hides hours above 24.
     */
    private static ContactsMessage makeRow(Cursor cursor) {
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String hours = cursor.getInt(cursor.getColumnIndex("hours")) + " ч.";
        if (type == 1) {
            name = name + "#$#$#$" + hours;
        } else if (type == 2) {
            name = name + "$#$#$#" + hours;
        }
        String schet = cursor.getInt(cursor.getColumnIndex("my")) + ":" + cursor.getInt(cursor.getColumnIndex("he")) +
                " (" + cursor.getInt(cursor.getColumnIndex("mysec")) + ":" + cursor.getInt(cursor.getColumnIndex("hesec")) + ")";
        return new ContactsMessage(cursor.getString(cursor.getColumnIndex("key")), cursor.getInt(cursor.getColumnIndex("foto")),
                name, schet, type == 1 || type == 3 || type == 5, type > 2, 0, cursor.getInt(cursor.getColumnIndex("medal")));
    }

    /** The row of one game, or null when dbgame no longer has the key. */
    private static ContactsMessage loadRow(String key) {
        ContactsMessage row = null;
        Cursor cursor = db.rawQuery(SELECT + "where key=?" + GROUP, new String[]{key});
        if (cursor.moveToFirst()) {
            row = makeRow(cursor);
        }
        cursor.close();
        return row;
    }

    private static int indexOf(List<ContactsMessage> rows, String key) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getId().equals(key)) return i;
        }
        return -1;
    }

    private static boolean shown(String key) {
        for (List<ContactsMessage> rows : sections) {
            if (indexOf(rows, key) >= 0) return true;
        }
        return false;
    }

    private static void removeKey(String key) {
        for (List<ContactsMessage> rows : sections) {
            int i = indexOf(rows, key);
            if (i >= 0) rows.remove(i);
        }
    }

    /** Re-reads the rows of one section and drops the games that are gone from dbgame. */
    private static void refresh(int section) {
        List<ContactsMessage> rows = sections.get(section);
        for (int i = rows.size() - 1; i >= 0; i--) {
            ContactsMessage row = loadRow(rows.get(i).getId());
            if (row == null) {
                rows.remove(i);
            } else {
                rows.set(i, row);
            }
        }
    }

    private static void show() {
        int count = contactsMessages.size();
        contactsMessages.clear();
        contactsMessages.add(new ContactsMessage("0", 1004, "Новая игра", "Соперник, самопроверка, вопросы", false, false, 0));
        contactsMessages.add(new ContactsMessage("0", 1002, "Справочник", "Термины и законы", false, false, 0));
        // foto 1007 is the adapter's refresh row; isOnline keeps its icon visible
        contactsMessages.add(new ContactsMessage("0", 1007, "Обновить", "Игры, друзья и чаты", true, false, 0));
        for (List<ContactsMessage> rows : sections) {
            contactsMessages.addAll(rows);
        }
        if (count != contactsMessages.size()) {
            OneFragment.ListUtils.setDynamicHeight(listView);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Applies the queued changes of dbgamescena in order (rem_add 0: remove key from section type,
     * 1: add it at the top of section type, 2: the game key was renamed to type) and deletes them.
     */
    public static void onlyNew(SQLiteDatabase base) {
        if (adapter == null) return;
        long last = -1;
        Cursor cursor = db.rawQuery("select rowid, key, type, rem_add from dbgamescena order by rowid", null);
        if (cursor.moveToFirst()) {
            do {
                last = cursor.getLong(0);
                String key = cursor.getString(1);
                int type = cursor.getInt(2);
                int remAdd = cursor.getInt(3);
                if (remAdd == 2) {
                    String newKey = cursor.getString(2);
                    for (List<ContactsMessage> rows : sections) {
                        int i = indexOf(rows, key);
                        if (i >= 0) {
                            rows.remove(i);
                            ContactsMessage row = loadRow(newKey);
                            if (row != null && !shown(newKey)) rows.add(i, row);
                        }
                    }
                } else if (type >= 1 && type <= 3) {
                    if (remAdd == 0) {
                        int i = indexOf(sections.get(type - 1), key);
                        if (i >= 0) sections.get(type - 1).remove(i);
                    } else {
                        removeKey(key);
                        ContactsMessage row = loadRow(key);
                        if (row != null) sections.get(type - 1).add(0, row);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (last >= 0) {
            db.execSQL("delete from dbgamescena where rowid<=?", new Object[]{last});
        }
        show();
    }

    /** The score line "a:b (s:s)" that GameHist left in the prefs for this game. */
    public static void updateSchet(int key, String schet) {
        if (adapter == null) return;
        for (List<ContactsMessage> rows : sections) {
            int i = indexOf(rows, String.valueOf(key));
            if (i >= 0) {
                ContactsMessage m = rows.get(i);
                rows.set(i, new ContactsMessage(m.getId(), m.getFoto(), m.getName(), schet, m.isOnline(),
                        m.newMessage(), m.countMessage(), m.getMedalCount()));
            }
        }
        show();
    }

    /** Random-opponent games that MainGrid deleted from dbgame without queueing a change. */
    public static void updateListSluchHe() {
        if (adapter == null) return;
        refresh(1);
        show();
    }

    /** Their-move rows: a random opponent may have been found, the hours go on. */
    public static void updateListHeStep(SQLiteDatabase base) {
        updateListSluchHe();
    }

    public static void updateListMyStep(SQLiteDatabase base) {
        if (adapter == null) return;
        refresh(0);
        show();
    }

    /**
     * all: rebuilds the sections from dbgame and drops the queued changes it already shows;
     * otherwise only re-reads the rows of every section.
     */
    public static void updateList(boolean all) {
        if (adapter == null) return;
        if (all) {
            long last = 0;
            Cursor cursor = db.rawQuery("select ifnull(max(rowid),0) from dbgamescena", null);
            if (cursor.moveToFirst()) {
                last = cursor.getLong(0);
            }
            cursor.close();
            for (List<ContactsMessage> rows : sections) {
                rows.clear();
            }
            cursor = db.rawQuery(SELECT + GROUP, null);
            if (cursor.moveToFirst()) {
                do {
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    sections.get(type <= 1 ? 0 : type == 2 ? 1 : 2).add(makeRow(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.execSQL("delete from dbgamescena where rowid<=?", new Object[]{last});
        } else {
            for (int i = 0; i < sections.size(); i++) {
                refresh(i);
            }
        }
        show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_game, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = (ListView) getView().findViewById(R.id.list_game);
        contactsMessages = new ArrayList<ContactsMessage>();
        sections = new ArrayList<List<ContactsMessage>>();
        for (int i = 0; i < 3; i++) {
            sections.add(new ArrayList<ContactsMessage>());
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // MainGrid.onActivityResult starts the game for request code 99
                    Intent intent = new Intent(getActivity(), NewGame.class);
                    requireActivity().startActivityForResult(intent, 99);
                } else if (position == 1) {
                    startActivity(new Intent(getActivity(), SpravTabs.class));
                } else if (position == 2) {
                    Frends.updateList();
                    OneFragment.updateList();
                    updateList(true);
                } else {
                    // A request code above 2 makes MainGrid call onlyNew and updateSchet on return
                    Intent intent = new Intent(getActivity(), GameHist.class);
                    intent.putExtra("key", contactsMessages.get(position).getId());
                    requireActivity().startActivityForResult(intent, 3);
                }
            }
        });
        dbHelper = MainGrid.DBHelperContacts.getInstance(getActivity());
        db = dbHelper.getWritableDatabase();
        adapter = new MessageAdapterContacts(requireActivity(), R.layout.contacts_game, contactsMessages);
        listView.setAdapter(adapter);
        updateList(true);
    }
}
