/*
 * Shows a searchable list of reference terms from the dbspravopr table, ten rows per page, and
 * opens a term's text in SprText when a row is tapped. onActivityCreated wires the views and
 * listeners, restores the page and search text from the CommonPrefs preferences when spr_page is
 * 0, and then calls UpdateSpr. UpdateSpr queries the matching rows into spravFiltr and
 * spravFiltrSearch, recomputes maxPage and the spinner's page labels, and fills the first page.
 * NextPage re-renders one page from those lists without querying again; both methods build HTML
 * with the matched part of the search text in gray. Tapping a row records it in dbspravzak as a
 * recent entry, saves state for the next restore, and shows an interstitial ad if one is loaded.
 */
package com.braralio.din.biofight;

import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class SpravFragment extends Fragment {

    MainGrid.DBHelperContacts dbHelper;
    /**
     * Static, so the item-click handler and UpdateSpr use the same database opened in
     * onActivityCreated.
     */
    private static SQLiteDatabase db;
    ArrayAdapter<Spanned> adapter;
    AutoCompleteTextView txt_poisk;
    ListView lvSprav;
    /**
     * Rows of the current page only, at most ten; this list backs the ListView adapter, so it is
     * cleared and refilled in place.
     */
    ArrayList<Spanned> actSprav = new ArrayList<>();
    /**
     * Every opr value matched by the last query, in query order; pages are slices of ten from this
     * list.
     */
    ArrayList<String> spravFiltr = new ArrayList<>();
    /**
     * opr_search values at the same indexes as spravFiltr; match positions are found here and then
     * applied to spravFiltr.
     */
    ArrayList<String> spravFiltrSearch = new ArrayList<>();
    String oldFilter;
    /**
     * Set when saved state is restored, so the next UpdateSpr keeps actPage instead of resetting
     * it to 1; UpdateSpr clears it.
     */
    boolean backOpr;
    ImageView iv_cancel;
    ArrayAdapter<String> adaptersp;
    /**
     * Spinner labels "1" to maxPage; UpdateSpr rebuilds this same list, which the spinner adapter
     * wraps.
     */
    ArrayList<String> pages = new ArrayList<>();
    Spinner spinner;
    /**
     * One-based page number; page n covers rows (n-1)*10 to (n-1)*10+9.
     */
    int actPage = 1;
    /**
     * Sizes the spinner only until the first UpdateSpr replaces it with a value computed from the
     * row count.
     */
    int maxPage = 162;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.sprav_form, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dbHelper = MainGrid.DBHelperContacts.getInstance(getActivity());
        db = dbHelper.getWritableDatabase();

        // Initial labels for the starting maxPage; UpdateSpr replaces them once the real row count
        // is known.
        for (int i = 1; i <= maxPage; i++) {
            pages.add(String.valueOf(i));
        }

        // adaptersp is the spinner's own adapter (set below), so UpdateSpr's notify reaches it.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item_error, pages)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View dropDownVie = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) dropDownVie;

                tv.setTextColor(getResources().getColor(R.color.spr_lv_color));
                tv.setGravity(Gravity.CENTER);
                tv.setBackgroundResource(R.drawable.line_er);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.spr_t_size));

                return dropDownVie;
            }
        };
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);

        spinner = (Spinner) getActivity().findViewById(R.id.pageselector);
        spinner.setAdapter(spinnerAdapter);
        adaptersp = spinnerAdapter;
        spinner.setPrompt("Стр.");
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Spinner positions are zero-based, so position 2 selects page 3, which shows rows
                // 20 to 29.
                actPage = position + 1;
                NextPage(actPage);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        txt_poisk = (AutoCompleteTextView) getActivity().findViewById(R.id.msg_spr_find);
        SharedPreferences prefsPage = getActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        // spr_page 0 is what the item-click handler saves, so this restores the page and search
        // text left when a term was opened. The text is set before the watcher is attached, so it
        // does not run UpdateSpr while the list adapter is still null.
        if (prefsPage.getInt("spr_page", 0) == 0)
        {
            actPage = prefsPage.getInt("outer_page", 1);
            backOpr = true;
            txt_poisk.setText(prefsPage.getString("spr_searchtext", ""));
        }

        txt_poisk.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Captures the text before each edit so that afterTextChanged re-queries only when
                // the text really changed.
                oldFilter = txt_poisk.getText().toString();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!txt_poisk.getText().toString().equals(oldFilter)) {
                    UpdateSpr();
                }

                // The clear icon is shown only while there is search text.
                if (txt_poisk.getText().toString().equals(""))
                    iv_cancel.setVisibility(View.INVISIBLE);
                else
                    iv_cancel.setVisibility(View.VISIBLE);
            }
        });

        lvSprav = (ListView) getActivity().findViewById(R.id.spr1_listview);

        // Items are Spanned, so the gray font tags built by UpdateSpr and NextPage are rendered.
        adapter = new ArrayAdapter<Spanned>(getActivity(), R.layout.spr_listview, actSprav) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView myTextView = (TextView) view.findViewById(R.id.textView1);
                myTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.spr_lvt_size));
                return view;
            }
        };

        iv_cancel = (ImageView) getActivity().findViewById(R.id.spr1_cancel_search);
        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which calls UpdateSpr with an empty filter
                // and lists all rows again.
                txt_poisk.setText("");
                iv_cancel.setVisibility(View.INVISIBLE);
            }
        });

        ImageView iv_back = (ImageView) getActivity().findViewById(R.id.spr_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the page within 1 to maxPage; setSelection keeps the spinner in step, and
                // NextPage redraws the list directly.
                if (actPage > 1) {
                    actPage--;
                    spinner.setSelection(actPage - 1, true);
                    NextPage(actPage);
                }
            }
        });
        ImageView iv_frw = (ImageView) getActivity().findViewById(R.id.spr_frw);
        iv_frw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actPage < maxPage) {
                    actPage++;
                    spinner.setSelection(actPage - 1, true);
                    NextPage(actPage);
                }
            }
        });

        lvSprav.setAdapter(adapter);
        // First fill; it runs after the list adapter is attached because UpdateSpr notifies it.
        UpdateSpr();
        lvSprav.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String itemValue    = parent.getItemAtPosition(position).toString();
                String oprtext = "";
                String id0 = "";
                int cnt_z = 0;

                // If no row matches, oprtext stays empty and SprText receives an empty string.
                Cursor c = db.rawQuery("select oprtext from dbspravopr where opr=?", new String[]{itemValue});
                if (c.moveToFirst()) {
                    oprtext = c.getString(0);
                }
                c.close();

                // Removing any existing entry first means re-opening a term moves it to newest
                // instead of storing it twice.
                db.execSQL("delete from dbspravzak where opr=?", new Object[]{itemValue});

                // keep at most 10 recently opened entries: drop the oldest one
                c = db.rawQuery("select opr from dbspravzak order by time", null);
                // Counts the remaining entries and keeps the first one, the oldest by time.
                if (c.moveToFirst()) {
                    do {
                        if (cnt_z == 0)
                            id0 = c.getString(0);
                        cnt_z++;
                    } while (c.moveToNext());
                }
                c.close();

                // Example: with 10 entries stored and a new term opened, cnt_z is 10, the oldest
                // is dropped, and after the insert 10 remain.
                if (cnt_z > 9) {
                    db.execSQL("delete from dbspravzak where opr=?", new Object[]{id0});
                }
                db.execSQL("insert into dbspravzak(id_sprav, opr) values('1',?)", new Object[]{itemValue});

                // Saves tab 0, the current page and the search text; SpravTabs opens the saved
                // tab, and onActivityCreated restores the rest.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).edit();
                editor.putInt("spr_page", 0);
                editor.putInt("outer_page", actPage);
                editor.putString("spr_searchtext", txt_poisk.getText().toString());
                editor.apply();

                Intent intent = new Intent(getActivity(), SprText.class);
                intent.putExtra("opr",itemValue);
                intent.putExtra("oprtext",oprtext);
                startActivity(intent);

                // Shows an interstitial only if one has finished loading; loadAdd then requests
                // the next one.
                if (SpravTabs.mInterstitialAd != null) {
                    SpravTabs.mInterstitialAd.show(SpravTabs.mActivity);
                }

                SpravTabs.loadAdd();

            }
        });
    }

    /** The search text with \, % and _ escaped for a Like ? escape '\' pattern. */
    static String likeText(String text) {
        // The backslash is replaced first, so the backslashes added for % and _ are not doubled
        // again; "a_b%" becomes "a\_b\%".
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    void UpdateSpr() {

        String sql = "";
        String[] args = null;

        // One character does a prefix match and two or more do a substring match, both lowercased
        // against opr_search. Empty text adds no where clause, so all rows are listed. % and _ in
        // the text are escaped, so they match only themselves.
        if (txt_poisk.getText().toString().length() > 0 & txt_poisk.getText().toString().length() < 2) {
            sql = "where opr_search Like ? escape '\\'";
            // Example: "a" gives the pattern "a%" (starts with), and "ab" gives "%ab%" (contains).
            args = new String[]{likeText(txt_poisk.getText().toString().toLowerCase()) + "%"};
        } else if (txt_poisk.getText().toString().length() >= 2) {
            sql = "where opr_search Like ? escape '\\'";
            args = new String[]{"%" + likeText(txt_poisk.getText().toString().toLowerCase()) + "%"};
        }

        // With no filter, sql is empty and args is null, so every row is selected.
        Cursor oprz = db.rawQuery("select opr, opr_search from dbspravopr " + sql, args);
        int oprzP = 0;

        actSprav.clear();
        spravFiltr.clear();
        spravFiltrSearch.clear();
        // With zero matches the loop below is skipped and this leaves a single page.
        maxPage = 1;

        if (!backOpr)
            actPage = 1;
        backOpr = false;
        // The spinner's listener can call NextPage for this page, so the spinner must match
        // actPage.
        spinner.setSelection(actPage-1, true);

        if (oprz.moveToFirst()) {
            do {
                spravFiltr.add(oprz.getString(0));
                spravFiltrSearch.add(oprz.getString(1));

                oprzP++;
            } while (oprz.moveToNext());

            // Ceiling division: 25 rows give 3 pages, and 20 rows give 2.
            if (oprzP % 10 == 0)
                maxPage = oprzP / 10;
            else
                maxPage = oprzP / 10 + 1;

            int lnglv;
            if (oprzP > 10)
                lnglv = 10;
            else
                lnglv = oprzP;

            for (int i = 0; i < lnglv; i++) {
                // A one-character filter is a prefix match, so the first character of opr is
                // grayed.
                if (txt_poisk.getText().toString().length() > 0 & txt_poisk.getText().toString().length() < 2) {
                    actSprav.add(Html.fromHtml("<font color='gray'> " + spravFiltr.get(i).substring(0, txt_poisk.getText().toString().length()) + "</font>" +
                            spravFiltr.get(i).substring(txt_poisk.getText().toString().length())));
                } else if (txt_poisk.getText().toString().length() >= 2) {
                    // The offset found in opr_search is used to cut opr, so the two strings must
                    // line up character for character. Example: opr "Cell wall" with filter "ll"
                    // gives inds 2 and renders "Ce", then gray "ll", then " wall".
                    int inds = spravFiltrSearch.get(i).indexOf(txt_poisk.getText().toString().toLowerCase());
                    if (inds == 0) {
                        actSprav.add(Html.fromHtml("<font color='gray'> " + spravFiltr.get(i).substring(0, txt_poisk.getText().toString().length()) + "</font>" +
                                spravFiltr.get(i).substring(txt_poisk.getText().toString().length())));
                    } else if (txt_poisk.getText().toString().length() + inds == spravFiltr.get(i).length()) {
                        actSprav.add(Html.fromHtml(spravFiltr.get(i).substring(0, inds) + "<font color='gray'>" +
                                spravFiltr.get(i).substring(inds, txt_poisk.getText().toString().length() + inds) + "</font>"));
                    } else {
                        actSprav.add(Html.fromHtml(spravFiltr.get(i).substring(0, inds) + "<font color='gray'>" +
                                spravFiltr.get(i).substring(inds, txt_poisk.getText().toString().length() + inds) + "</font>" +
                                spravFiltr.get(i).substring(inds + txt_poisk.getText().toString().length())));
                    }
                } else {
                    // Without a filter the text is passed through fromHtml unchanged, with no gray
                    // part.
                    actSprav.add(Html.fromHtml(spravFiltr.get(i)));
                }
            }

        }

        // Rebuilt in place because adaptersp wraps this list; the notify below updates the
        // spinner's page count.
        pages.clear();
        for (int i = 1; i <= maxPage; i++) {
            pages.add(String.valueOf(i));
        }

        adaptersp.notifyDataSetChanged();

        adapter.notifyDataSetChanged();

        oprz.close();
    }

    void NextPage(Integer page) {

        actSprav.clear();

        // Rows left from the page's first row, capped at 10. Example: 25 rows on page 3 start at
        // row 20 with end 5, so rows 20 to 24 are shown.
        int end = spravFiltr.size() - (page - 1) * 10;
        if (end > 10)
            end = 10;

        for (int i = (page - 1) * 10; i < (page - 1) * 10 + end; i++) {
            // The same highlighting rules as in UpdateSpr, applied to this page's slice.
            if (txt_poisk.getText().toString().length() > 0 & txt_poisk.getText().toString().length() < 2) {
                actSprav.add(Html.fromHtml("<font color='gray'> " + spravFiltr.get(i).substring(0, txt_poisk.getText().toString().length()) + "</font>" +
                        spravFiltr.get(i).substring(txt_poisk.getText().toString().length())));
            } else if (txt_poisk.getText().toString().length() >= 2) {
                int inds = spravFiltrSearch.get(i).indexOf(txt_poisk.getText().toString().toLowerCase());
                if (inds == 0) {
                    actSprav.add(Html.fromHtml("<font color='gray'> " + spravFiltr.get(i).substring(0, txt_poisk.getText().toString().length()) + "</font>" +
                            spravFiltr.get(i).substring(txt_poisk.getText().toString().length())));
                } else if (txt_poisk.getText().toString().length() + inds == spravFiltr.get(i).length()) {
                    actSprav.add(Html.fromHtml(spravFiltr.get(i).substring(0, inds) + "<font color='gray'>" +
                            spravFiltr.get(i).substring(inds, txt_poisk.getText().toString().length() + inds) + "</font>"));
                } else {
                    actSprav.add(Html.fromHtml(spravFiltr.get(i).substring(0, inds) + "<font color='gray'>" +
                            spravFiltr.get(i).substring(inds, txt_poisk.getText().toString().length() + inds) + "</font>" +
                            spravFiltr.get(i).substring(inds + txt_poisk.getText().toString().length())));
                }
            } else {
                actSprav.add(Html.fromHtml(spravFiltr.get(i)));
            }
        }

        adapter.notifyDataSetChanged();
    }

}
