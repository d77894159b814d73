/*
 * Shows the friends stored in the local dbfriends table, joined to dbusers for name, picture and
 * status. A tap offers to open the chat and a long press offers removal, both through one
 * confirmation dialog. onActivityCreated sets the static list, adapter and database and then loads
 * rows with updateList. addList and showDialog edit the same list in place. Every change
 * recomputes the list height before notifying the adapter.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Friends tab. Its state is static, like OneFragment's, so addList, showDialog and updateList can be
 * called without an attached instance; the list methods do nothing until onActivityCreated has set
 * the list, adapter and database.
 */
public class Frends extends Fragment {

    /**
     * Null until onActivityCreated runs, so the static methods test it to know whether the view
     * exists.
     */
    private static ArrayAdapter<ContactsMessage> adapter;
    private static ListView listView;
    private static SQLiteDatabase db;
    private static List<ContactsMessage> contactsMessages;
    MainGrid.DBHelperContacts dbHelper;

    /**
     * "Перейти в чат?" creates the chat list row if absent and opens the chat; any other message
     * removes the friend, queued for the server as dbfriendsclone stat 0 (MainGrid sends it when
     * new_friends is 1).
     */
    public static void showDialog(final Activity activity, final String id, final int foto, final String name,
                                  final String status, final String msg) {
        // Takes the database from the helper singleton rather than the static field, so the dialog
        // works even when this tab has never been created.
        final SQLiteDatabase base = MainGrid.DBHelperContacts.getInstance(activity).getWritableDatabase();
        final Dialog dialog = new Dialog(activity, R.style.myAlertDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog);
        TextView text = dialog.findViewById(R.id.dialog_text);
        text.setText(msg);

        Button but = dialog.findViewById(R.id.but_ok);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice rests on the exact prompt text, and both callers below pass one of
                // the two literal strings.
                if (msg.equals("Перейти в чат?")) {
                    Cursor cursor = base.rawQuery("select count(*) from dbchatlist where id=?", new String[]{id});
                    // The count check keeps the chat list to one row per id: a second "go to chat"
                    // on the same friend only opens the chat.
                    if (cursor.moveToFirst() && cursor.getInt(0) == 0) {
                        base.execSQL("insert into dbchatlist(id,newmessage) values(?,0)", new Object[]{id});
                        OneFragment.addList(id, foto, name, status, false, 0);
                    }
                    cursor.close();
                    Intent intent = new Intent(activity, ChatClass.class);
                    intent.putExtra("userhe", id);
                    intent.putExtra("username", name);
                    activity.startActivityForResult(intent, 0);
                } else {
                    // The local delete alone would not reach the server, so this flag and the
                    // queued clone row record the removal for MainGrid to send.
                    activity.getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE).edit().putInt("new_friends", 1).apply();
                    base.execSQL("insert into dbfriendsclone(id,stat) values(?,0)", new Object[]{id});
                    base.execSQL("delete from dbfriends where id=?", new Object[]{id});
                    // The database rows are removed even when no list is shown; only the on-screen
                    // list update needs the adapter.
                    if (adapter != null) {
                        // Walks backwards so removing an item does not shift the next index, and
                        // removes every row with that id, not just the first.
                        for (int i = contactsMessages.size() - 1; i >= 0; i--) {
                            if (contactsMessages.get(i).getId().equals(id)) contactsMessages.remove(i);
                        }
                        OneFragment.ListUtils.setDynamicHeight(listView);
                        adapter.notifyDataSetChanged();
                    }
                }
                dialog.dismiss();
            }
        });
        but = dialog.findViewById(R.id.but_no);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /** A new friend goes to the top; an id already listed is ignored. */
    public static void addList(String id, int foto, String name, String status) {
        // Without an attached list there is nothing to add to; the friend will appear on the next
        // updateList.
        if (adapter == null) return;
        // Duplicate check: an id already on screen returns without change.
        for (ContactsMessage message : contactsMessages) {
            if (message.getId().equals(id)) return;
        }
        // newMessage true shows the row's chat icon
        contactsMessages.add(0, new ContactsMessage(id, foto, name, status, false, true, 0));
        OneFragment.ListUtils.setDynamicHeight(listView);
        adapter.notifyDataSetChanged();
    }

    public static void updateList() {
        if (adapter == null) return;
        // Clearing first makes this a full reload, so rows deleted from dbfriends also disappear.
        contactsMessages.clear();
        // Newest friends first
        Cursor cursor = db.rawQuery("select fr.id, us.name, us.foto, us.status from dbfriends fr " +
                "inner join dbusers us on fr.id=us.id order by fr.rowid desc", null);
        // An empty result leaves the list empty but still refreshes height and adapter below.
        if (cursor.moveToFirst()) {
            do {
                contactsMessages.add(new ContactsMessage(cursor.getString(0), cursor.getInt(2), cursor.getString(1),
                        cursor.getString(3), false, true, 0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        OneFragment.ListUtils.setDynamicHeight(listView);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_frends, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = (ListView) getView().findViewById(R.id.list_frends);
        // A new list per creation; the adapter built below holds this same list, so later edits to
        // it show on screen.
        contactsMessages = new ArrayList<ContactsMessage>();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no fixed header rows, so the tapped position indexes
                // contactsMessages directly.
                ContactsMessage m = contactsMessages.get(position);
                showDialog(requireActivity(), m.getId(), m.getFoto(), m.getName(), m.getStatus(), "Перейти в чат?");
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ContactsMessage m = contactsMessages.get(position);
                showDialog(requireActivity(), m.getId(), m.getFoto(), m.getName(), m.getStatus(), "Удалить из друзей?");
                return true;
            }
        });
        dbHelper = MainGrid.DBHelperContacts.getInstance(getActivity());
        db = dbHelper.getWritableDatabase();
        adapter = new MessageAdapterContacts(requireActivity(), R.layout.contacts_frends, contactsMessages);
        listView.setAdapter(adapter);
        // Fills the list only after the adapter and database are set, since updateList returns
        // early without them.
        updateList();
    }
}
