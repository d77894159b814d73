/*
 * Shows the history table dbspravzak newest first and reopens an entry when it is tapped.
 * UpdateSpr reads the rows into two lists kept at the same index: actZak with the entry names the
 * list shows, and doubleZak with each entry's id_sprav. A tap uses id_sprav to choose which
 * reference table holds the entry's text, stamps the entry with the current local time, writes
 * spr_page 2 to shared preferences and opens SprText.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class ZaklFragment extends Fragment {
    int countZap;

    ArrayAdapter<String> adapterzak;
    ArrayList<String> actZak = new ArrayList<String>();
    /**
     * id_sprav, as text, of the entry at the same position in actZak.
     */
    ArrayList<String> doubleZak= new ArrayList<String>();
    ListView lvZak;
    MainGrid.DBHelperContacts dbHelper;

    /**
     * Static, so every instance of this fragment uses the connection opened last.
     */
    private static SQLiteDatabase db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.sprav_zaklform, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dbHelper = MainGrid.DBHelperContacts.getInstance(getActivity());
        //open Connection to Database.
        db = dbHelper.getWritableDatabase();

        lvZak = (ListView) getActivity().findViewById(R.id.sprzakl_listview);

        adapterzak = new ArrayAdapter<String>(getActivity(), R.layout.spr_listview, actZak) {

            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);

                TextView myText = (TextView) v.findViewById(R.id.textView1);

                return v;
            }
        };
        lvZak.setAdapter(adapterzak);
        // Loaded only here, so an entry moved to the top by a tap shows there the next time the
        // fragment is created.
        UpdateSpr();
        //обработчик нажатия
        lvZak.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                //смотрим какой пункт списка был нажат
                Cursor cursor;
                // The position indexes both actZak and doubleZak, since the list shows actZak in
                // order. Any id_sprav other than 2 is looked up in dbspravopr; parseInt throws if
                // the stored value is not a number.
                String strText = parent.getItemAtPosition(position).toString();
                // id_sprav 2 means the entry comes from the second reference table
                if (Integer.parseInt(doubleZak.get(position))==2)
                {  cursor = db.rawQuery("select opr2text from dbspravopr2 where opr2=?", new String[]{strText});}
                else
                {  cursor = db.rawQuery("select oprtext from dbspravopr where opr=?", new String[]{strText});}


                String oprtext="";
                if (cursor.moveToFirst()) {
                    oprtext = cursor.getString(0);
                }
                cursor.close();
                SharedPreferences editor = getActivity().getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor1 = editor.edit();
                // 2 tells the search list that the last entry came from history, so it does not
                // restore its saved page and search text.
                editor1.putInt("spr_page", 2);
                editor1.apply();
                // The new time puts this entry first in the newest-first order the next time
                // UpdateSpr runs, and makes it the last one dropped by the ten-entry trim in the
                // search list.
                db.execSQL("update dbspravzak set time=datetime('now','localtime') where opr=?", new Object[]{strText});
                Intent intent = new Intent(getActivity(), SprText.class);
                intent.putExtra("opr", strText);
                intent.putExtra("oprtext", oprtext);
                startActivity(intent);

            }
        });
    }
    /**
     * Reads every history row, newest first, into the two lists; countZap ends as the row count.
     */
    void UpdateSpr()
    {
        Cursor cursor1 = db.rawQuery("select id_sprav, opr from dbspravzak order by time desc", null);
        countZap = 0;
        actZak.clear();
        doubleZak.clear();
        if (cursor1.moveToFirst()) {
            do {
                String oprzak = cursor1.getString(1);
                actZak.add(oprzak);
                oprzak=cursor1.getString(0);
                doubleZak.add(oprzak);
                countZap = countZap + 1;
            } while (cursor1.moveToNext());
            adapterzak.notifyDataSetChanged();
        }

        cursor1.close();

    }


}
