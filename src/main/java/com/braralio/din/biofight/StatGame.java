/*
 * Fills the game statistics page from the app's SQLite database. Once the activity exists,
 * onActivityCreated takes the shared database from the helper into a static field, then loadStat
 * shows the player's totals and a win/loss pie chart, loadShriftText sizes the labels, and
 * loadtop10 fills the monthly and all-time leader tables. Separately, onViewCreated posts a task
 * that runs after layout and fills per-category percentages with progress bars; it reads the same
 * static database field, which must be set by the time the task runs. All of these find views
 * through getView, so they need the view made in onCreateView.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.Locale;

public class StatGame extends Fragment {
    MainGrid.DBHelperContacts dbHelper;

    /**
     * Static, so every instance of this fragment shares the handle last opened in
     * onActivityCreated.
     */
    private static SQLiteDatabase db;

    /**
     * Parallel arrays for the chart: index 0 is wins and index 1 is losses, with labels in xData
     * and counts in yData.
     */
    String[] xData;
    int[] yData;
    PieChart pieChart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Appends a header row and then one row per cursor row to the all-time table when vse is true,
     * or to the monthly table when false; nothing is cleared first, so a second call on the same
     * table repeats its rows, and an empty result adds no header either.
     */
    void loadtop10(Boolean vse) {
        String table = "";
        if (vse) {
            table = "dbtop10";
        } else
            table = "dbtop10Month";
        Cursor c = db.rawQuery("select * from " + table, null);
        if (c.moveToFirst()) {

            TableLayout stk;
            if (vse)
                stk = (TableLayout) getView().findViewById(R.id.tabRat);
            else
                stk = (TableLayout) getView().findViewById(R.id.tabRatMonth);
            LayoutInflater inflater1 = LayoutInflater.from(getContext());

            TableRow tr = new TableRow(getContext());

            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 17));
            // Three header cells line up with the three data cells built below; only the last one
            // is labelled, above the score column.
            for (int j = 0; j < 3; j++) {

                // The default layout is inflated first and then replaced for medium, high and
                // extra-high densities; any other density keeps the default.
                View linearLayout = inflater1.inflate(R.layout.table_friend_schet, null);
                switch (getResources().getDisplayMetrics().densityDpi) {
                    case DisplayMetrics.DENSITY_MEDIUM:
                        linearLayout = inflater1.inflate(R.layout.table_friend_schet_m, null);
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        linearLayout = inflater1.inflate(R.layout.table_friend_schet_h, null);
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        linearLayout = inflater1.inflate(R.layout.table_friend_schet_xh, null);
                        break;
                }
                TextView listItem = (TextView) linearLayout.findViewById(R.id.listItemFirstLine);
                listItem.setTextColor(Color.WHITE);

                if (j == 2) {
                    listItem.setText("Баллы");
                } else
                    listItem.setText("");
                tr.addView(linearLayout);
            }
            stk.addView(tr);
            do {
                TableRow tr1 = new TableRow(getContext());
                tr1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 17));
                // j runs 0 to 3, but the j == 1 branch builds one cell holding both the picture
                // from column 1 and the name from column 2 and then skips j == 2, so each row gets
                // three cells: column 0, picture with name, and column 3.
                for (int j = 0; j <= 3; j++) {
                    View linearLayout = null;
                    if (j == 1) {
                        linearLayout = inflater1.inflate(R.layout.table_friend, null);
                        switch (getResources().getDisplayMetrics().densityDpi) {
                            case DisplayMetrics.DENSITY_MEDIUM:
                                linearLayout = inflater1.inflate(R.layout.table_friend_m, null);
                                break;
                            case DisplayMetrics.DENSITY_HIGH:
                                linearLayout = inflater1.inflate(R.layout.table_friend_h, null);
                                break;
                            case DisplayMetrics.DENSITY_XHIGH:
                                linearLayout = inflater1.inflate(R.layout.table_friend_xh, null);
                                break;
                        }
                        ImageView listItem2 = (ImageView) linearLayout.findViewById(R.id.icon);
                        RoundedBitmapDrawable dr = loadFoto(c.getInt(1));
                        listItem2.setImageDrawable(dr);

                        TextView listItem = (TextView) linearLayout.findViewById(R.id.listItemFirstLine);

                        String text = c.getString(2);
                        int i = text.length();
                        // Pads the name with spaces to 25 characters, e.g. an 8-character name
                        // gets 17 spaces; names of 25 or more characters get none.
                        for (int k = 1; k <= 20 - i + 5; k++) text = text + " ";
                        listItem.setText(text);
                        j++;
                    } else {
                        linearLayout = inflater1.inflate(R.layout.table_friend_schet, null);
                        switch (getResources().getDisplayMetrics().densityDpi) {
                            case DisplayMetrics.DENSITY_MEDIUM:
                                linearLayout = inflater1.inflate(R.layout.table_friend_schet_m, null);
                                break;
                            case DisplayMetrics.DENSITY_HIGH:
                                linearLayout = inflater1.inflate(R.layout.table_friend_schet_h, null);
                                break;
                            case DisplayMetrics.DENSITY_XHIGH:
                                linearLayout = inflater1.inflate(R.layout.table_friend_schet_xh, null);
                                break;
                        }
                        TextView listItem = (TextView) linearLayout.findViewById(R.id.listItemFirstLine);
                        listItem.setTextColor(Color.WHITE);
                        if (j == 0) {
                            // Column 0 is followed by three spaces, widening its cell.
                            String text = c.getString(0);
                            for (int k = 1; k <= 3; k++) text = text + " ";
                            listItem.setText(text);
                        } else {
                            // Reached only with j == 3, so this shows column 3.
                            listItem.setText(c.getString(j));
                        }
                    }
                    tr1.addView(linearLayout);
                }
                stk.addView(tr1);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Returns the drawable named img_ plus the number as a rounded drawable at its decoded size,
     * with no scaling.
     */
    RoundedBitmapDrawable loadFoto(int foto) {
        int resID = getContext().getResources().getIdentifier("img_" + String.valueOf(foto), "drawable", getContext().getPackageName());
        Bitmap srcBmp = BitmapFactory.decodeResource(getContext().getResources(), resID);

        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getContext().getResources(), srcBmp);
        return dr;
    }

    /**
     * Reads only the first row of dbheadgame; if there is none, the text views are left as they
     * are and the chart is built with zero wins and zero losses.
     */
    void loadStat() {

        TextView rat = (TextView) getView().findViewById(R.id.MyRating);
        TextView ochkov = (TextView) getView().findViewById(R.id.MyOckov);
        TextView srOchkov = (TextView) getView().findViewById(R.id.MySrOchkov);
        TextView SuperGame = (TextView) getView().findViewById(R.id.SuperGame);


        int win_count = 0;
        int pr_count = 0;
        String sql = "select * from dbheadgame ";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            rat.setText(c.getString(c.getColumnIndex("rating")));
            ochkov.setText(c.getString(c.getColumnIndex("ochkov")));
            SuperGame.setText((c.getString(c.getColumnIndex("superGame"))));
            win_count = c.getInt(c.getColumnIndex("win_count"));
            // Losses are the games that were not wins, all_count minus win_count.
            pr_count = c.getInt(c.getColumnIndex("all_count")) - win_count;
            if (c.getInt(c.getColumnIndex("all_count")) > 0) {
                // Sums myBal over dbgame rows of type 2 or less, counting -1 as 0; the result is
                // subtracted from the total points below.
                String sql1 = "select Sum(case myBal when -1 then 0 else myBal end) as minusMB from dbgame where type<=2";
                Cursor c2 = db.rawQuery(sql1, null);
                if (c2.moveToFirst()) {
                    // Average per game is (ochkov - 15 per win - minusMB) / all_count, e.g. 200
                    // points, 4 wins, minusMB 50 and 10 games give (200 - 60 - 50) / 10 = 9.00;
                    // dividing by the float column keeps the fraction, and a negative result is
                    // shown as 0.
                    float sr = (c.getInt(c.getColumnIndex("ochkov")) - win_count * 15 - c2.getInt(c2.getColumnIndex("minusMB"))) / c.getFloat(c.getColumnIndex("all_count"));
                    if (sr < 0) sr = 0;
                    srOchkov.setText(String.format(Locale.US, "%.2f", sr));
                }
                c2.close();
            } else srOchkov.setText("0.00");
        }
        c.close();

        yData = new int[2];
        yData[0] = win_count;
        yData[1] = pr_count;

        //initializing object
        pieChart = (PieChart) getView().findViewById(R.id.idPieChart);
        pieChart.setRotationEnabled(true);
        pieChart.setHoleRadius(25f);
        pieChart.setTransparentCircleAlpha(0);

        pieChart.setHoleColor(getResources().getColor(android.R.color.transparent));

        // The centre of the chart shows the total number of games.
        pieChart.setCenterText(String.valueOf(yData[0] + yData[1]));
        pieChart.setCenterTextColor(Color.WHITE);
        int dpi = Integer.valueOf(getResources().getString(R.string.stat_selfygame_text_size));
        pieChart.setCenterTextSize(dpi);
        pieChart.setDescription("");
        pieChart.setDrawSliceText(false);
        // Win percentage is rounded, e.g. 3 wins and 5 losses give 37.5 and so 38, leaving 62 for
        // losses; with no games 0 / 0.0 is NaN, which Math.round turns into 0, so the labels read
        // 0% and 100%.
        int proc1 = Math.round(yData[0] * 100 / Float.valueOf(yData[0] + yData[1]));
        int proc2 = 100 - proc1;
        xData = new String[2];
        xData[0] = "Победы (" + proc1 + "%)";
        xData[1] = "Поражения (" + proc2 + "%)";
        addDataSet();

        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {

                int pos1 = e.toString().indexOf("(sum): ");
                String amount = e.toString().substring(pos1 + 7);
                for (int i = 0; i < yData.length; i++) {
                    if (yData[i] == Float.parseFloat(amount)) {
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
     * Turns yData and xData into chart data; only counts above zero become slices, and colours are
     * added under the same conditions so each slice keeps its colour, e.g. 0 wins and 5 losses
     * give a single red slice.
     */
    private void addDataSet() {
        ArrayList<PieEntry> yEntrys = new ArrayList<>();
        ArrayList<String> xEntrys = new ArrayList<>();

        for (int i = 0; i < yData.length; i++) {
            if (yData[i] > 0)
                yEntrys.add(new PieEntry(yData[i], xData[i]));
        }

        for (int i = 1; i < xData.length; i++) {
            xEntrys.add(xData[i]);
        }

        //create the data set
        PieDataSet pieDataSet = new PieDataSet(yEntrys, "");
        pieDataSet.setSliceSpace(0);
        pieDataSet.setValueTextSize(Integer.valueOf(getResources().getString(R.string.stat_selfygame_text_size)));
        pieDataSet.setValueTextColor(Color.BLACK);

        //add colors to dataset
        ArrayList<Integer> colors = new ArrayList<>();
        if (yData[0] > 0) colors.add(Color.GREEN);
        if (yData[1] > 0) colors.add(Color.RED);

        pieDataSet.setColors(colors);

        Legend legend = pieChart.getLegend();
        legend.setTextColor(Color.WHITE);
        legend.setForm(Legend.LegendForm.SQUARE);
        // The legend text size from the resource is applied only when it is positive; otherwise
        // the chart's default stays.
        if (Integer.valueOf(getResources().getString(R.string.stat_legend_text_size)) > 0)
            legend.setTextSize(Integer.valueOf(getResources().getString(R.string.stat_legend_text_size)));
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

        //create pie data object
        PieData pieData = new PieData(pieDataSet);
        // Slice values are shown as whole numbers, e.g. 7.0 as 7.
        pieData.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return "" + (int) value;
            }
        });
        pieChart.setData(pieData);
        pieChart.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inflated without attaching it to the container, since a fragment's
        // onCreateView returns it unattached.
        return inflater.inflate(R.layout.stat_games, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Posting defers the work until after the view has been laid out, so the container and
        // progress bar bounds read below are real rather than zero.
        view.post(new Runnable() {
            @Override
            public void run() {
                // Lists every category with its win percentage cast down to a whole number, e.g. 7
                // of 9 gives 77, and 0 when there is no stats row or all_balls is 0. Rows sort by
                // ratio, highest first, then by name; a missing stats row or a zero all_balls
                // yields a NULL ratio, which SQLite sorts after every number in descending order.
                String sql = "select rzd.razdel, " +
                        "(case ifnull(all_balls,0) when 0 then 0 else cast(cast(win_balls as real)/all_balls*100 as int) end) as proc " +
                        "from  dbrazdels rzd " +
                        "left outer join  dbstatgame st on st.razdel=rzd.id  " +
                        "order by cast(win_balls as real)/all_balls desc, rzd.razdel";
                int razdCount = 0;

                Cursor c = db.rawQuery(sql, null);
                if (c.moveToFirst()) {
                    LinearLayout sv = (LinearLayout) getView().findViewById(R.id.lkat);

                    do {
                        razdCount++;
                        // Base text size by density: 10 for medium, 12 for high and 14 otherwise,
                        // to which the integer in lv_dob is added.
                        int dpi = 14;
                        switch (getResources().getDisplayMetrics().densityDpi) {
                            case DisplayMetrics.DENSITY_MEDIUM:
                                dpi = 10;
                                break;
                            case DisplayMetrics.DENSITY_HIGH:
                                dpi = 12;
                                break;
                            case DisplayMetrics.DENSITY_XHIGH:
                                dpi = 14;
                                break;
                        }
                        // The nth result row goes into the views razdn, prn and pbn, looked up by
                        // name, so the layout must define such a set for every category row
                        // returned.
                        int id_l = getResources().getIdentifier("razd" + razdCount, "id", getActivity().getPackageName());

                        TextView tx1 = (TextView) getView().findViewById(id_l);
                        tx1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(getResources().getString(R.string.lv_dob)) + dpi);
                        tx1.setText(c.getString(c.getColumnIndex("razdel")));
                        int id_l2 = getResources().getIdentifier("pr" + razdCount, "id", getActivity().getPackageName());
                        TextView proc = (TextView) getView().findViewById(id_l2);
                        proc.setText(c.getString(c.getColumnIndex("proc")) + "%");
                        int id___ = getResources().getIdentifier("pb" + razdCount, "id", getActivity().getPackageName());
                        ProgressBar pb = (ProgressBar) getView().findViewById(id___);

                        pb.setProgress(c.getInt(c.getColumnIndex("proc")));
                        // The bar is set to half the width of the lkat container.
                        pb.getLayoutParams().width = (sv.getRight() - sv.getLeft()) / 2;


                        RelativeLayout.LayoutParams layoutParams =
                                new RelativeLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The percentage label starts at the bar's horizontal middle as laid out
                        // in the last pass, e.g. a bar spanning 40 to 240 pixels puts it at 140.
                        layoutParams.setMargins(pb.getLeft() + (pb.getRight() - pb.getLeft()) / 2, 1, 0, 0);
                        proc.setLayoutParams(layoutParams);
                    } while (c.moveToNext());
                }
                c.close();
            }

        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The database must be opened here before loadStat and the top-10 loads, which all query
        // the static db field.
        dbHelper = MainGrid.DBHelperContacts.getInstance(getActivity());
        db = dbHelper.getWritableDatabase();
        loadStat();


        loadShriftText();

        // The monthly table is filled before the all-time one; each call only appends, so running
        // this method again would add the rows a second time.
        loadtop10(false);
        loadtop10(true);

    }

    void loadShriftText() {
        // Text size in sp is a density base of 10, 12 or 14 plus the integer in lv_dob, e.g. a
        // value of 2 at high density gives 14; densities other than those three use 14.
        int dpi = 14 + Integer.valueOf(getResources().getString(R.string.lv_dob));
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                dpi = 10 + Integer.valueOf(getResources().getString(R.string.lv_dob));
                break;
            case DisplayMetrics.DENSITY_HIGH:
                dpi = 12 + Integer.valueOf(getResources().getString(R.string.lv_dob));
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                dpi = 14 + Integer.valueOf(getResources().getString(R.string.lv_dob));
                break;
        }
        TextView textView7 = (TextView) getView().findViewById(R.id.textView7);
        TextView textView8 = (TextView) getView().findViewById(R.id.textView8);
        TextView textView9 = (TextView) getView().findViewById(R.id.textView9);
        TextView textView10 = (TextView) getView().findViewById(R.id.textView10);
        TextView tSr = (TextView) getView().findViewById(R.id.textViewSr);
        TextView tOchk = (TextView) getView().findViewById(R.id.MyOckov);
        TextView tSrOch = (TextView) getView().findViewById(R.id.MySrOchkov);
        TextView tSG = (TextView) getView().findViewById(R.id.textViewSG);
        TextView textTop10 = (TextView) getView().findViewById(R.id.textTop10);
        TextView MyRating = (TextView) getView().findViewById(R.id.MyRating);
        TextView SuperGame = (TextView) getView().findViewById(R.id.SuperGame);

        tOchk.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpi);
        MyRating.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpi);
        tSrOch.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpi);
        SuperGame.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpi);
        textTop10.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpi);

        textView7.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpi);
        textView8.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpi);
        textView9.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpi);
        tSr.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpi);
        textView10.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpi);
        tSG.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpi);

    }
}
