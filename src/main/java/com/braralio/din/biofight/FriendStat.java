/*
 * Shows game statistics across all friends: a pie chart of total wins against losses, and a table
 * with one row per friend (photo, name, wins, losses, total games). onCreateView inflates the
 * layout, and onViewCreated posts the table-building step to run later on the view's queue; that
 * step reads the static db, which only onActivityCreated assigns. onActivityCreated opens the
 * database, then calls loadStat, which fills yData and xData and hands them to addDataSet to build
 * the chart, and then calls loadShriftText to size two header labels. Several layouts are chosen
 * by screen density: medium, high or extra-high, with a default for other densities.
 */
package com.braralio.din.biofight;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;

public class FriendStat extends Fragment{

    /**
     * Static, so it is shared by every instance; it is set in onActivityCreated and read by
     * loadStat and by the table-building Runnable.
     */
    private static SQLiteDatabase db;
    MainGrid.DBHelperContacts dbHelper;

    /**
     * Index 0 holds wins and index 1 holds losses; addDataSet's colour choice depends on this
     * order.
     */
    int [] yData;
    /**
     * Slice labels, index-aligned with yData.
     */
    String[] xData;
    PieChart pieChart;
    TextView meRat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void loadStat(){
       meRat = (TextView) getView().findViewById(R.id.MyRating);
       // An aggregate query with no GROUP BY returns exactly one row, so the totals cover every
       // row of dbfriends.
       String quere = "select Sum(victory) as win, Sum(allgames)-Sum(victory) as lose from dbfriends ";
       Cursor cursor = db.rawQuery(quere, null);

        // Wins, losses and total games; they stay 0 if the cursor has no row.
        int v=0,l=0,a=0;

        if (cursor.moveToFirst()){
            v = cursor.getInt(cursor.getColumnIndex("win"));
            l = cursor.getInt(cursor.getColumnIndex("lose"));
            a = v+l;
        }
        cursor.close();

        yData = new int [] { v,l};
        pieChart = (PieChart) getView().findViewById(R.id.idPieChart);
        pieChart.setRotationEnabled(true);
        pieChart.setHoleRadius(25f);
        pieChart.setTransparentCircleAlpha(0);
        pieChart.setHoleColor(getResources().getColor(android.R.color.transparent));
        // The centre of the ring shows the total number of games.
        pieChart.setCenterText(String.valueOf(a));
        pieChart.setCenterTextColor(Color.WHITE);
        // The size is stored as a string resource and parsed here, so a non-numeric value throws
        // NumberFormatException.
        pieChart.setCenterTextSize(Integer.valueOf(getResources().getString(R.string.stat_selfygame_text_size)));
        pieChart.setDescription("");
        pieChart.setDrawSliceText(false);
        // Win share rounded to a whole percent, e.g. v=3, l=1, a=4 gives 300/4 = 75.0 and "75".
        // Losses are taken as the complement, "25", so the two always add to 100. With a=0 the
        // division yields NaN and Math.round returns 0, giving "0" and "100".
        String cent=String.valueOf(Math.round(((float)v*100)/(float)a));
        String cent2=String.valueOf(100-Integer.parseInt(cent));
        xData = new String[] { "Победы ("+cent+"%)", "Поражения ("+cent2+"%)"};
        addDataSet();

        // Reads the tapped slice's value back from the entry's string form and compares it with
        // the stored counts.
        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                String st = e.toString();
                int index = st.indexOf("(sum): ");
                // index+7 skips the seven characters of "(sum): ", leaving only the number.
                String s = st.substring(index+7);
                float pay = Float.parseFloat(s);
                for (int i=0; i<yData.length;i++){
                    // The int count is widened to float for this comparison.
                    if (yData[i] == pay){
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
    }

    /**
     * Only positive counts become slices, so a zero count draws no slice. The colour list is built
     * under the same conditions, so colours stay aligned with entries. For example, 5 wins and 0
     * losses gives a single green slice labelled with the win percent.
     */
    private void addDataSet() {
        ArrayList<PieEntry> yEntrys = new ArrayList<>();
        ArrayList<String> xEntrys = new ArrayList<>();
        for (int i = 0; i < yData.length; i++) {
            if(yData[i]>0) {
                yEntrys.add(new PieEntry(yData[i], xData[i]));
            }
        }

        for(int i = 1; i < xData.length; i++)
            xEntrys.add(xData[i]);

        // создаем набор данных и даем совем пока что пустой лейбл
        PieDataSet pieDataSet = new PieDataSet(yEntrys, "");
        pieDataSet.setSliceSpace(0);
        // Uses the same numeric string resource as the chart's centre text.
        pieDataSet.setValueTextSize(Integer.valueOf(getResources().getString(R.string.stat_selfygame_text_size)));
        pieDataSet.setValueTextColor(Color.BLACK);

        //время для разноцветности диаграмы
        ArrayList<Integer> colors = new ArrayList<Integer>();

        if (yData[0]>0) {
            colors.add(Color.GREEN);
        }
        if (yData[1]>0) {
            colors.add(Color.RED);
        }
        pieDataSet.setColors(colors);

        Legend legend = pieChart.getLegend();
        legend.setTextColor(Color.WHITE);
        legend.setForm(Legend.LegendForm.SQUARE);
        // The legend text size is applied only when the resource value is positive; otherwise the
        // chart library's default remains.
        if (Integer.valueOf(getResources().getString(R.string.stat_legend_text_size))>0) {
            legend.setTextSize(Integer.valueOf(getResources().getString(R.string.stat_legend_text_size)));
        }
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

        // создаем пирог данных и задаем значения
        PieData pieData = new PieData( pieDataSet);
        // Prints slice values as whole numbers by truncating the float, so 7.0 shows as "7".
        pieData.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return ""+(int)value;
            }
        });
        pieChart.setData(pieData);

        // обновляем пирог
        pieChart.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.friend_stat, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Building is deferred to a later pass of the view's message queue instead of running
        // inside onViewCreated.
        view.post(new Runnable() {
            @Override
            public void run() {

                // One row per friend, joined to dbusers by id, so friends without a user row are
                // dropped. ifnull turns missing counts into 0. The columns are 0 foto, 1 name, 2
                // wins, 3 losses and 4 total games, sorted by wins descending and then by name.
                String quere = "select us.foto, us.name, ifnull(db.victory,0), ifnull(db.allgames,0)-ifnull(db.victory,0) as lose, ifnull(db.allgames,0) " +
                        "from dbfriends db " +
                        "inner join dbusers us on db.id=us.id " +
                        "order by db.victory desc, us.name";
                Cursor cursor = db.rawQuery(quere, null);

                // The header and the friend rows are added only when at least one friend row
                // exists; otherwise the table is left as the layout defines it.
                if (cursor.moveToFirst())
                {
                    TableLayout tLayout = (TableLayout) getView().findViewById(R.id.tabFriend);
                    LayoutInflater inflater = LayoutInflater.from(getContext());


                    // Header row of four cells placed over the name, wins, losses and total
                    // columns.
                    TableRow tRow = new TableRow(getContext());
                    tRow.setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.MATCH_PARENT,
                            17f));
                    for (int i = 0; i < 4; i++) {
                        // The default cell is inflated first and then replaced for medium, high
                        // and extra-high density; any other density keeps the default.
                        View cell = inflater.inflate(R.layout.table_friend_image, null);

                        switch (getResources().getDisplayMetrics().densityDpi) {
                            case DisplayMetrics.DENSITY_MEDIUM:
                                cell = inflater.inflate(R.layout.table_friend_image_m, null);
                                break;
                            case DisplayMetrics.DENSITY_HIGH:
                                cell = inflater.inflate(R.layout.table_friend_image_h, null);
                                break;
                            case DisplayMetrics.DENSITY_XHIGH:
                                cell = inflater.inflate(R.layout.table_friend_image_xh, null);
                                break;
                        }

                        ImageView imageView = (ImageView) cell.findViewById(R.id.icon);
                        if (i == 0) {
                            // INVISIBLE, not GONE, so the empty cell still takes up space and the
                            // icons stay above their columns.
                            cell.setVisibility(View.INVISIBLE);
                        } else if (i ==1) {
                            // Clears the image before setting the icon.
                            imageView.setImageResource(0);
                            imageView.setImageResource(R.drawable.victory);
                        } else if (i == 2) {
                            imageView.setImageResource(0);
                            imageView.setImageResource(R.drawable.lose);
                        } else if (i == 3) {
                            imageView.setImageResource(0);
                            imageView.setImageResource(R.drawable.ic_wl);
                        }
                        tRow.addView(cell);
                    }
                    tLayout.addView(tRow);

                    do {
                        TableRow tRow2 = new TableRow(getContext());
                        tRow2.setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.MATCH_PARENT,
                                TableRow.LayoutParams.MATCH_PARENT,
                                17f));

                        // The i == 0 branch fills photo and name and bumps i, so the loop's own
                        // increment moves it to 2. The remaining passes, i = 2, 3 and 4, read
                        // wins, losses and total.
                        for (int i = 0; i <= 4; i++)
                        {
                            View cell2;
                            if (i==0)
                            {
                                cell2 = inflater.inflate(R.layout.table_friend, null);

                                switch (getResources().getDisplayMetrics().densityDpi) {
                                    case DisplayMetrics.DENSITY_MEDIUM:
                                        cell2 = inflater.inflate(R.layout.table_friend_m, null);
                                        break;
                                    case DisplayMetrics.DENSITY_HIGH:
                                        cell2 = inflater.inflate(R.layout.table_friend_h, null);
                                        break;
                                    case DisplayMetrics.DENSITY_XHIGH:
                                        cell2 = inflater.inflate(R.layout.table_friend_xh, null);
                                        break;
                                }

                                ImageView foto = ((ImageView) cell2.findViewById(R.id.icon));
                                // The foto column is read as an int and used as the numeric suffix
                                // of a drawable name.
                                foto.setImageDrawable(loadFoto(cursor.getInt(0)));
                                TextView textView = (TextView) cell2.findViewById(R.id.listItemFirstLine);
                                // i+1 is 1 here, the name column.
                                String columnTextStr = cursor.getString(i+1);

                                // Right-pads the name with spaces up to 20 characters, e.g. a
                                // 4-character name gets 16 spaces. Names of 20 or more characters
                                // are left unchanged.
                                int v = columnTextStr.length();
                                for (int a=1; a<=20-v; a++){
                                    columnTextStr+=" ";
                                }
                                textView.setText(columnTextStr);
                                // the name cell covers column 1, so skip it
                                i++;
                            }
                            else
                            {
                                cell2 = inflater.inflate(R.layout.table_friend_schet, null);

                                switch (getResources().getDisplayMetrics().densityDpi) {
                                    case DisplayMetrics.DENSITY_MEDIUM:
                                        cell2 = inflater.inflate(R.layout.table_friend_schet_m, null);
                                        break;
                                    case DisplayMetrics.DENSITY_HIGH:
                                        cell2 = inflater.inflate(R.layout.table_friend_schet_h, null);
                                        break;
                                    case DisplayMetrics.DENSITY_XHIGH:
                                        cell2 = inflater.inflate(R.layout.table_friend_schet_xh, null);
                                        break;
                                }

                                TextView textView = (TextView) cell2.findViewById(R.id.listItemFirstLine);
                                // Wins are green and totals white; the losses cell keeps the
                                // colour set in its layout.
                                if (i==2)
                                    textView.setTextColor(Color.GREEN);
                                else if (i==4)
                                    textView.setTextColor(Color.WHITE);
                                // The integer columns are read as text for display.
                                String columnTextStr = cursor.getString(i);
                                textView.setText(columnTextStr);
                            }
                            tRow2.addView(cell2);
                        }
                        tLayout.addView(tRow2);
                    } while (cursor.moveToNext());
                }
                // Closed whether or not any rows were read.
                cursor.close();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // db is assigned before loadStat runs, because loadStat queries it straight away.
        dbHelper = MainGrid.DBHelperContacts.getInstance(getActivity());
        db = dbHelper.getWritableDatabase();
        loadStat();
        loadShriftText();
    }

    RoundedBitmapDrawable loadFoto(int a){
        // Looks up a drawable by name, e.g. a = 12 looks up "img_12". getIdentifier returns 0 when
        // no such resource exists.
        int id = getContext().getResources().getIdentifier("img_" + String.valueOf(a), "drawable", getContext().getPackageName());
        Bitmap img = BitmapFactory.decodeResource(getContext().getResources(), id);
        RoundedBitmapDrawable roundBit = RoundedBitmapDrawableFactory.create(getContext().getResources(), img);

        return roundBit;
    }

    /**
     * Sets two header labels to the lv_dob resource plus a density offset: +10 for medium, +12 for
     * high, +14 for extra-high and +16 for any other density. For example, with lv_dob of 2 on a
     * high-density screen the size is 14sp.
     */
    void loadShriftText(){

        int d = Integer.valueOf(getResources().getString(R.string.lv_dob))+16;
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                d =  Integer.valueOf(getResources().getString(R.string.lv_dob))+10;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                d =  Integer.valueOf(getResources().getString(R.string.lv_dob))+12;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                d =  Integer.valueOf(getResources().getString(R.string.lv_dob))+14;
                break;
        }

        TextView text = (TextView) getView().findViewById(R.id.textView7);
        TextView text2 = (TextView) getView().findViewById(R.id.textView8);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, d);
        text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, d);
    }
}
