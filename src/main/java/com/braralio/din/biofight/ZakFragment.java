/*
 * Lists the rows of the dbspravopr2 table whose search column matches the text in the search box,
 * ten to a page, with the matched part grayed through Html spans. UpdateSpr runs the query, fills
 * the parallel lists spravFiltr and spravFiltrSearch, and rebuilds the page labels and the first
 * page. NextPage later cuts any page out of those lists into actSprav, which backs the list
 * adapter. The page spinner and the back and forward buttons move actPage and call NextPage.
 * Tapping an entry records it in the dbspravzak history table, saves the page and search text to
 * shared preferences so they can be restored when the fragment is rebuilt, and opens SprText with
 * the entry's text.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class ZakFragment extends Fragment {
    ImageView iv_cancel;
    AutoCompleteTextView txt_poisk;
    /**
     * Search text captured just before each edit; afterTextChanged compares against it so the list
     * is reloaded only when the text really changed.
     */
    String oldFilter;
    ListView lvSprav;
    /**
     * Backs lvSprav with actSprav, which holds only the spans of the page being shown.
     */
    ArrayAdapter<Spanned> adapter;
    /**
     * Spinner adapter over pages, kept so UpdateSpr can signal it after rebuilding the page
     * labels.
     */
    ArrayAdapter<String> adaptersp;
    ArrayList<Spanned> actSprav = new ArrayList<Spanned>();
    /**
     * Display values (opr2) of the rows that matched the last query, in query order;
     * spravFiltrSearch holds opr2_search for the same row at the same index.
     */
    ArrayList<String> spravFiltr = new ArrayList<String>();
    ArrayList<String> spravFiltrSearch = new ArrayList<String>();

    Spinner spinner;
    /**
     * Spinner labels "1" to maxPage; spinner position p stands for page p+1.
     */
    ArrayList<String> pages = new ArrayList<String>();
    int actPage = 1;
    /**
     * Until UpdateSpr recomputes it, maxPage is 4, so the spinner first gets four labels.
     */
    int maxPage = 4;
    /**
     * Set when a saved page is restored, so the next UpdateSpr keeps actPage instead of resetting
     * it to 1; UpdateSpr clears it again.
     */
    boolean backOpr;


    MainGrid.DBHelperContacts dbHelper;

    /**
     * Static, so every instance of this fragment uses the connection opened last in
     * onActivityCreated.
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
        // The views are looked up later, in onActivityCreated, through the activity rather than
        // through this returned view.
        return inflater.inflate(R.layout.sprav2_form, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);


    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The helper, the database and all views are fetched through the activity, and the views
        // from the activity's view hierarchy, so this setup runs here rather than in onCreateView.
        dbHelper = MainGrid.DBHelperContacts.getInstance(getActivity());
        //open Connection to Database.
        db = dbHelper.getWritableDatabase();
        //Start of Spinner
        for (int i=1;i<=maxPage;i++)
        {pages.add(String.valueOf(i));}
        // Only the dropdown rows are restyled here: centered text, a color, a background drawable
        // and a text size from dimens.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_error, pages) {

            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);

                TextView tv = (TextView) v;


                    tv.setTextColor(getResources().getColor(R.color.colorFon));


                tv.setGravity(Gravity.CENTER);
                tv.setBackgroundResource(R.drawable.line_er);

                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                        R.dimen.spr_t_size));

                return v;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);

        spinner= (Spinner) getActivity().findViewById(R.id.pageselector2);
        spinner.setAdapter(adapter);
        adaptersp = adapter;

        spinner.setPrompt("Стр.");
        spinner.setSelection(0);




        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Spinner positions are 0-based and pages 1-based, so position 2 shows page 3.
                actPage = position+1;

                NextPage(actPage);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });



        //END of spinner

        //Start of SEARCHTEXTVIEW


        txt_poisk = (AutoCompleteTextView) getActivity().findViewById(R.id.msg_spr2_find);


        SharedPreferences phoneDataPrefs = getActivity().getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        // spr_page is 1 only when the last entry opened came from this list (the item click writes
        // 1, the history list writes 2), so only then are the saved page and search text restored.
        if (phoneDataPrefs.getInt("spr_page",1) ==1)
        {actPage = phoneDataPrefs.getInt("outer_page",1);
            backOpr=true;
            // The text is set before the watcher below is attached, so it triggers no reload here;
            // the later UpdateSpr call loads the filtered list, and backOpr keeps the restored
            // page.
            txt_poisk.setText(phoneDataPrefs.getString("spr_searchtext", ""));}
        txt_poisk.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                oldFilter = txt_poisk.getText().toString() ;

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {


            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each reload goes back to page 1 unless backOpr is set.
                if (!txt_poisk.getText().toString().equals(oldFilter))
                { UpdateSpr();}
                // The clear icon is shown only while there is text to clear.
                if (txt_poisk.getText().toString().equals(""))
                {
                    iv_cancel.setVisibility(View.INVISIBLE); }
                else
                {  iv_cancel.setVisibility(View.VISIBLE);}
            }
        });
        iv_cancel = (ImageView) getActivity().findViewById(R.id.spr2_cancel_search);
        iv_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting empty text goes through the watcher, which reloads the unfiltered list.
                txt_poisk.setText("");
                iv_cancel.setVisibility(View.INVISIBLE);
            }
        });


        lvSprav = (ListView) getActivity().findViewById(R.id.spr2_listview);

        // Each row's text size comes from the spr_lvt_size dimension, applied in pixels.
        this.adapter = new ArrayAdapter<Spanned>(getActivity(), R.layout.spr_listview, actSprav) {

            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);

                TextView myText = (TextView) v.findViewById(R.id.textView1);
                myText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                        R.dimen.spr_lvt_size));

                return v;
            }
        };
        ImageView btn_back = (ImageView) getActivity().findViewById(R.id.spr2_back);
        btn_back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                // Nothing happens on page 1; otherwise the spinner is moved to the new page as
                // well, so both controls show the same page.
                if (actPage>1)
                {  actPage--;

                    spinner.setSelection(actPage-1,true);
                    NextPage(actPage);}



            }});
        ImageView btn_frw = (ImageView) getActivity().findViewById(R.id.spr2_frw);
        btn_frw.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                // Forward stops at maxPage, the page count from the last UpdateSpr.
                if(actPage<maxPage  )
                {actPage++;

                    spinner.setSelection(actPage-1,true);
                    NextPage(actPage);}

            }});

        lvSprav.setAdapter(this.adapter);
        // First load of the list; it comes after the adapter, spinner and search box are set up,
        // since UpdateSpr uses all three.
        UpdateSpr();

        //обработчик нажатия
        lvSprav.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                //смотрим какой пункт списка был нажат
                String strText = parent.getItemAtPosition(position).toString();

                Cursor cursor1 = db.rawQuery("select opr2text from dbspravopr2 where opr2=?", new String[]{strText});
                String oprtext="";
                String oldestOpr="";

                // If no row matches, oprtext stays empty and SprText still opens.
                if (cursor1.moveToFirst()) {
                    oprtext = cursor1.getString(0);
                }
                cursor1.close();
                int count=0;
                // Removing the entry first means reopening it moves it to the newest place instead
                // of adding a duplicate, and the count below leaves it out.
                db.execSQL("delete from dbspravzak where opr=?", new Object[]{strText});
                // Rows come oldest first, so the first row read is the one to drop; the loop only
                // counts the rest.
                Cursor cursor = db.rawQuery("select opr from dbspravzak order by time", null);
                if (cursor.moveToFirst()) {
                    // переход на следующую строку
                    // а если следующей нет (текущая - последняя), то false - выходим из цикла
                    do {
                        if (count==0) {oldestOpr= cursor.getString(0);}
                        count=count+1;
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // keep the history at ten entries: drop the oldest one
                if (count > 9)
                {db.execSQL("delete from dbspravzak where opr=?", new Object[]{oldestOpr});}
                // id_sprav '2' marks the entry as coming from dbspravopr2; the history list uses
                // it to pick the table that holds the text.
                db.execSQL("insert into dbspravzak(id_sprav, opr) values('2',?)", new Object[]{strText});
                SharedPreferences editor = getActivity().getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor1 = editor.edit();
                // Read back in onActivityCreated to restore the page and search when this list is
                // shown again.
                editor1.putInt("spr_page", 1);
                editor1.putInt("outer_page", actPage);
                editor1.putString("spr_searchtext",txt_poisk.getText().toString());
                editor1.apply();
                Intent intent = new Intent(getActivity(), SprText.class);
                intent.putExtra("opr", strText);
                intent.putExtra("oprtext", oprtext);

                startActivity(intent);

                // The ad is shown only if one has loaded; loadAdd is called either way.
                if (SpravTabs.mInterstitialAd != null) {
                    SpravTabs.mInterstitialAd.show(SpravTabs.mActivity);
                }
                SpravTabs.loadAdd();
            }
        });

    }
    /**
     * Reruns the query for the current search text and rebuilds the whole state: both parallel
     * lists, maxPage, the spinner labels and the first page of actSprav. NextPage reads only the
     * lists filled here, so this must run first.
     */
    void UpdateSpr()
    {
        String strspravSort="";
        String[] sortArgs=null;
        // One character matches the start of opr2_search ("a" gives "a%"), two or more match
        // anywhere ("ki" gives "%ki%"). The text is lowercased, so opr2_search is expected to hold
        // lowercase text. % and _ in the text are escaped, so they match only themselves.
        if ((txt_poisk.getText().toString().length()>0)&(txt_poisk.getText().toString().length()<2))
        {strspravSort="where opr2_search Like ? escape '\\'";
            sortArgs=new String[]{SpravFragment.likeText(txt_poisk.getText().toString().toLowerCase())+"%"};}
        else
        {if ((txt_poisk.getText().toString().length()>=2))
        {strspravSort="where opr2_search Like ? escape '\\'";
            sortArgs=new String[]{"%"+SpravFragment.likeText(txt_poisk.getText().toString().toLowerCase())+"%"};}
        else
        {strspravSort="";}}
        // With empty search text strspravSort stays empty and sortArgs null, so every row is
        // listed.
        Cursor cursor1 = db.rawQuery("select opr2, opr2_search from dbspravopr2 "+strspravSort, sortArgs);
        int i=0;
        actSprav.clear();
        spravFiltrSearch.clear();
        spravFiltr.clear();
        // A new filter starts at page 1; a restored page survives only this one call.
        if (!backOpr) {actPage = 1;}
        backOpr=false;
        maxPage=1;
        spinner.setSelection(actPage-1,true);
        if (cursor1.moveToFirst()) {
            do {


                String valueopr = cursor1.getString(0);
                spravFiltr.add(valueopr);
                valueopr = cursor1.getString(1);
                spravFiltrSearch.add(valueopr);
                i=i+1;

            } while (cursor1.moveToNext());
            // Ten rows per page, rounded up: 23 rows give 3 pages, 20 give 2; with no rows maxPage
            // stays 1, so the spinner still has one label.
            if ((i%10)==0)
            {maxPage=(i/10);}
            else
            {maxPage=(i/10)+1;}
            // Only the first page is built here; other pages come from NextPage.
            if (i>10) {i = 10;}
            for(int j=0;j<i;j++)
            {if ((txt_poisk.getText().toString().length()>0)&(txt_poisk.getText().toString().length()<2))
            {actSprav.add(Html.fromHtml(
                    "<font color='gray'> " + spravFiltr.get(j).substring(0,txt_poisk.getText().toString().length()) + "</font>"
                            + spravFiltr.get(j).substring(txt_poisk.getText().toString().length())));}
            else
            {if (txt_poisk.getText().toString().length()>=2)
            {
                // The match position is found in the lowercased search column but used to cut
                // opr2, so the two columns are expected to line up character for character.
                int inds = spravFiltrSearch.get(j).indexOf(txt_poisk.getText().toString().toLowerCase());
                // At index 0 the grayed part is a prefix; if it ends where opr2 ends (search "ka"
                // at index 3 of a five-letter value: 2+3=5) it is a suffix; otherwise opr2 is
                // split in three with the middle grayed.
                if (inds==0)
                {actSprav.add(Html.fromHtml(
                        "<font color='gray'> " + spravFiltr.get(j).substring(0,txt_poisk.getText().toString().length()) + "</font>"
                                + spravFiltr.get(j).substring(txt_poisk.getText().toString().length())));}
                else
                {if  ((txt_poisk.getText().toString().length()+inds)==spravFiltr.get(j).length())
                {
                    actSprav.add(Html.fromHtml(spravFiltr.get(j).substring(0,inds)+
                            "<font color='gray'>"+ spravFiltr.get(j).substring(inds,(txt_poisk.getText().toString().length()+inds)) + "</font>"));
                }
                else

                {actSprav.add(Html.fromHtml(spravFiltr.get(j).substring(0,inds)+
                        "<font color='gray'>"+ spravFiltr.get(j).substring(inds,(txt_poisk.getText().toString().length()+inds)) + "</font>"
                        +spravFiltr.get(j).substring(inds+txt_poisk.getText().toString().length())));}}}
            else
            {actSprav.add(Html.fromHtml( spravFiltr.get(j)));}}}
        }
        // The labels are rebuilt in place, since adaptersp wraps this same list.
        pages.clear();
        for (int i1=1;i1<=maxPage;i1++)
        {
            pages.add(String.valueOf(i1));
        }
        adaptersp.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        cursor1.close();

    }

    /**
     * Fills actSprav with page pageinner of the last UpdateSpr result, highlighting matches the
     * same way UpdateSpr does, then refreshes the list. Page p starts at index (p-1)*10.
     */
    void NextPage(Integer pageinner)
    {

        actSprav.clear();
        // With 23 matches, page 2 has 13 left, so ten rows, indexes 10 to 19, are shown; page 3
        // has 3 left and takes the branch below.
        if(spravFiltr.size()-((pageinner-1)*10)>10)
        { for(int i1=(pageinner-1)*10;i1<((pageinner-1)*10)+10;i1++)
        {
            if ((txt_poisk.getText().toString().length()>0)&(txt_poisk.getText().toString().length()<2))
            {actSprav.add(Html.fromHtml(
                    "<font color='gray'> " + spravFiltr.get(i1).substring(0,txt_poisk.getText().toString().length()) + "</font>"
                            + spravFiltr.get(i1).substring(txt_poisk.getText().toString().length())));}
            else
            {if (txt_poisk.getText().toString().length()>=2)
            {
                int inds = spravFiltrSearch.get(i1).indexOf(txt_poisk.getText().toString().toLowerCase());
                if (inds==0)
                {actSprav.add(Html.fromHtml(
                        "<font color='gray'> " + spravFiltr.get(i1).substring(0,txt_poisk.getText().toString().length()) + "</font>"
                                + spravFiltr.get(i1).substring(txt_poisk.getText().toString().length())));}
                else
                {if  ((txt_poisk.getText().toString().length()+inds)==spravFiltr.get(i1).length())
                {
                    actSprav.add(Html.fromHtml(spravFiltr.get(i1).substring(0,inds)+
                            "<font color='gray'>"+ spravFiltr.get(i1).substring(inds,(txt_poisk.getText().toString().length()+inds)) + "</font>"));
                }
                else

                {actSprav.add(Html.fromHtml(spravFiltr.get(i1).substring(0,inds)+
                        "<font color='gray'>"+ spravFiltr.get(i1).substring(inds,(txt_poisk.getText().toString().length()+inds)) + "</font>"
                        +spravFiltr.get(i1).substring(inds+txt_poisk.getText().toString().length())));}}}
            else
            {actSprav.add(Html.fromHtml( spravFiltr.get(i1)));}}

        }}
        else
        {
            // The bound reduces to spravFiltr.size(), so the loop runs from the page start to the
            // last match: page 3 of 23 covers indexes 20 to 22.
            for(int i1=(pageinner-1)*10;i1<((pageinner-1)*10)+spravFiltr.size()-((pageinner-1)*10);i1++) {

                if ((txt_poisk.getText().toString().length()>0)&(txt_poisk.getText().toString().length()<2))
                {actSprav.add(Html.fromHtml(
                        "<font color='gray'> " + spravFiltr.get(i1).substring(0,txt_poisk.getText().toString().length()) + "</font>"
                                + spravFiltr.get(i1).substring(txt_poisk.getText().toString().length())));}
                else
                {if (txt_poisk.getText().toString().length()>=2)
                {
                    int inds = spravFiltrSearch.get(i1).indexOf(txt_poisk.getText().toString().toLowerCase());
                    if (inds==0)
                    {actSprav.add(Html.fromHtml(
                            "<font color='gray'> " + spravFiltr.get(i1).substring(0,txt_poisk.getText().toString().length()) + "</font>"
                                    + spravFiltr.get(i1).substring(txt_poisk.getText().toString().length())));}
                    else
                    {if  ((txt_poisk.getText().toString().length()+inds)==spravFiltr.get(i1).length())
                    {
                        actSprav.add(Html.fromHtml(spravFiltr.get(i1).substring(0,inds)+
                                "<font color='gray'>"+ spravFiltr.get(i1).substring(inds,(txt_poisk.getText().toString().length()+inds)) + "</font>"));
                    }
                    else

                    {actSprav.add(Html.fromHtml(spravFiltr.get(i1).substring(0,inds)+
                            "<font color='gray'>"+ spravFiltr.get(i1).substring(inds,(txt_poisk.getText().toString().length()+inds)) + "</font>"
                            +spravFiltr.get(i1).substring(inds+txt_poisk.getText().toString().length())));}}}
                else
                {actSprav.add(Html.fromHtml( spravFiltr.get(i1)));}}
            }

        }
        adapter.notifyDataSetChanged();
    }
}
