/*
 * Shows the chat list: a fixed general-chat row at index 0 followed by one row per dbchatlist
 * entry joined with its dbusers record. The adapter, ListView, database handle and row list are
 * static, so the static methods addList, updateElem and updateList can change the list from
 * elsewhere. They depend on onActivityCreated having created these objects first. Tapping a row
 * clears its unread count and opens ChatClass, and a long press on any row after the first asks to
 * delete that chat. addList and updateElem both put the affected chat at index 1, directly under
 * the general chat.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class OneFragment extends Fragment {

    /**
     * Static fields are shared by every instance of this fragment; each call to onActivityCreated
     * replaces them with the newest instance's objects.
     */
    private static ArrayAdapter<ContactsMessage> adapter;
    private static ListView listView;
    private static SQLiteDatabase db;
    private static List<ContactsMessage> contactsMessages;
    MainGrid.DBHelperContacts dbHelper;
    static ContactsMessage contactsMessage;
    /**
     * Starts true when the class loads; updateList uses it to decide whether to notify the
     * adapter.
     */
    private static boolean updChat=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    /**
     * The dialog is not cancelable, so it closes only through its two buttons; pos is the row
     * being deleted and is above 0 because the long-click handler excludes the general chat.
     */
    private void showDialog(final Activity contact, final int pos) {
        final Dialog dialog = new Dialog(contact, R.style.myAlertDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog);
        TextView text = dialog.findViewById(R.id.dialog_text);
        text.setText("Удалить чат?");

        Button but = dialog.findViewById(R.id.but_ok);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the chat entry first; the user record is then checked separately.
                db.execSQL("delete from dbchatlist where id="+contactsMessages.get(pos).getId());
                // The user record is removed only if it is not referenced as a friend or a game opponent
                Cursor cursor= db.rawQuery("select (select count(*) from dbfriends where id="+contactsMessages.get(pos).getId()+
                        ")+ (select count(*) from dbgame where id="+contactsMessages.get(pos).getId()+")",null);
                // For example, one matching row in dbfriends and none in dbgame sums to 1, so the
                // dbusers row is kept.
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(0)==0) {
                        db.execSQL("delete from dbusers where id=" + contactsMessages.get(pos).getId());
                    }
                }
                cursor.close();
                cursor = db.rawQuery("select count(*) from dbchatlist",null);
                cursor.moveToFirst();
                cursor.close();
                // The in-memory row is removed only after the database changes, so pos still
                // points at the deleted chat during the queries above.
                contactsMessages.remove(pos);
                adapter.notifyDataSetChanged();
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

    /**
     * Scans the rows by numeric id and adds a new row only when no row has that id, so a repeated
     * call is ignored; ids are compared as integers, so "07" and "7" count as the same.
     */
    public static void addList(String id, int foto, String name, String status, boolean online, int newMessage) {
        int i=-1;
        boolean newList=true;
        while (i<contactsMessages.size()-1 && newList) {
            i++;
            if (Integer.parseInt(contactsMessages.get(i).getId())==Integer.valueOf(id)) newList=false;
        }
        if (newList) {
            contactsMessage = new ContactsMessage(id, foto, name, status, false, online, newMessage);
            // Inserted at index 1, just below the general chat; this relies on the general chat
            // row already being present from updateList.
            contactsMessages.add(1, contactsMessage);
            ListUtils.setDynamicHeight(listView);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Does nothing when no row has the id. The replacement keeps the id, photo, name and status of
     * the found row and takes the new online flag and unread count.
     */
    public static void updateElem(int id, boolean online, int newMessage) {
        boolean elem=false;
        int i=-1;
        while (i<contactsMessages.size()-1 && !elem) {
            i++;
            if (Integer.parseInt(contactsMessages.get(i).getId())==id) elem=true;
        }
        if (elem) {
            ContactsMessage message = new ContactsMessage(contactsMessages.get(i).getId(), contactsMessages.get(i).getFoto(),
                    contactsMessages.get(i).getName(), contactsMessages.get(i).getStatus(), contactsMessages.get(i).isOnline(), online, newMessage);
            // Moves the updated chat right below the general chat entry
            if (i>1) {
                // For example, a match at index 4 is removed and reinserted at index 1, shifting
                // the rows formerly at 1 to 3 down by one.
                contactsMessages.remove(i);
                contactsMessages.add(1,message);
            }
            else if (i==1) contactsMessages.set(i, message);
            // A match at index 0, the general chat, changes no row, but the adapter is still
            // notified.
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * Rebuilds the whole list from the database: the general chat first, then chats with more
     * unread messages before fewer, with ties broken by the most recent time. The inner join
     * leaves out any dbchatlist entry that has no matching dbusers row.
     */
    public static void updateList() {
        contactsMessages.clear();

        contactsMessage = new ContactsMessage("0", 1008, "ОБЩИЙ ЧАТ", "Обсуждения", false, false, 0);
        contactsMessages.add(contactsMessage);
        Cursor cursor = db.rawQuery("select db.id, db.newmessage, us.name, us.foto, us.status from dbchatlist db "+
                "inner join dbusers us on db.id=us.id order by newmessage desc, db.time desc", null);
        if (cursor.moveToFirst()) {
            do {
                // Columns are looked up by name, so the order of the select list does not matter.
                contactsMessage = new ContactsMessage(cursor.getString(cursor.getColumnIndex("id")),
                        cursor.getInt(cursor.getColumnIndex("foto")), cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("status")), false, false,
                        cursor.getInt(cursor.getColumnIndex("newmessage")));
                contactsMessages.add(contactsMessage);
            }
            while (cursor.moveToNext());
            // The height is recomputed only when at least one chat row was loaded.
            updChat=true;
            ListUtils.setDynamicHeight(listView);
        }
        // When rows were loaded, the adapter is always notified; on an empty result it is notified
        // only if no earlier call has reset the flag, which is the case on the first call after
        // the class loads.
        if (updChat) {
            adapter.notifyDataSetChanged();
            updChat=false;
        }
        cursor.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.contacts_for_chat, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list and its backing ArrayList are created before the listeners, and the database
        // and adapter after them; updateList runs last because it needs both.
        listView = (ListView) getView().findViewById(R.id.list_contacts);
        contactsMessages = new ArrayList<ContactsMessage>();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Skips the tap while this thread holds the database lock.
                if (!db.isDbLockedByCurrentThread()) {
                    // Stamps the chat with the current local time and zero unread messages, so on
                    // the next updateList it sorts first among chats with no unread messages.
                    db.execSQL("update dbchatlist set time=datetime('now','localtime'), newmessage=0 where id=" +
                            contactsMessages.get(position).getId());
                    contactsMessages.set(position, new ContactsMessage(contactsMessages.get(position).getId(), contactsMessages.get(position).getFoto(),
                            contactsMessages.get(position).getName(), contactsMessages.get(position).getStatus(), contactsMessages.get(position).isOnline(),
                            false, 0));
                    adapter.notifyDataSetChanged();
                    Intent intent = new Intent(getActivity(), ChatClass.class);
                    intent.putExtra("userhe", contactsMessages.get(position).getId());
                    intent.putExtra("username", contactsMessages.get(position).getName());
                    // Started with request code 0 so that a result can come back to this fragment.
                    startActivityForResult(intent, 0);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the general chat and cannot be deleted; returning true consumes
                // the long press so that no click follows.
                if (!db.isDbLockedByCurrentThread() & position > 0) showDialog(getActivity(),position);
                return true;
            }
        });
        dbHelper = MainGrid.DBHelperContacts.getInstance(getActivity());
        db = dbHelper.getWritableDatabase();
        adapter = new MessageAdapterContacts(getActivity(), R.layout.contacts, contactsMessages);
        listView.setAdapter(adapter);
        updateList();
    }

    static class ListUtils {
        // Sizes the list to the summed height of all its rows plus a fixed margin
        public static void setDynamicHeight(ListView listView) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                return;
            }
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View view = listAdapter.getView(i, null, listView);
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // For example, four rows of 70 px with a 1 px divider give 280 + 3 + 50 = 333 px.
            params.height = totalHeight
                    + (listView.getDividerHeight() * (listAdapter.getCount() - 1))+50;

            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }
}
