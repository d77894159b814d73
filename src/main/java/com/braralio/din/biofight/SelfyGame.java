/*
 * Shows the player's answer statistics as a pie chart of 0-, 1- and 2-point answers plus
 * per-category success bars, all read from the local SQLite database. onActivityCreated opens the
 * shared database and calls loadStat and loadShriftText, while onViewCreated posts loadPBar to run
 * after the view has been laid out. loadStat fills the score fields, fills yData and xData, and
 * then calls addDataSet to build the chart from them. The reset dialog deletes both statistic
 * tables and reruns loadStat and loadPBar so the screen shows the emptied data.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class SelfyGame extends Fragment {

    public SelfyGame() {
    }
    MainGrid.DBHelperContacts dbHelper;
    /**
     * Static, so every instance shares one connection; it is set in onActivityCreated and used by
     * loadStat, loadPBar and the reset handler.
     */
    private static SQLiteDatabase db;

    TextView meOchkov;
    TextView meSrOchkov;

    PieChart pieChart;
    /**
     * Counts of 0-, 1- and 2-point answers by index; addDataSet relies on these indices matching
     * xData labels and the red, yellow and green colors.
     */
    int[] yData;
    String[] xData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows a modal confirm dialog; OK wipes the statistics and refreshes the screen, and NO only
     * closes it.
     */
    private void showDialogReset(Activity a) {
        final Dialog dialog = new Dialog(a, R.style.myAlertDialog);
        dialog.setCancelable(false); // нельзя закрыть по кнопке НАЗАД

        dialog.setContentView(R.layout.alert_dialog);
        TextView dtext = (TextView) dialog.findViewById(R.id.dialog_text);
        dtext.setText("Обнулить статистику?");

        Button btOK = (Button) dialog.findViewById(R.id.but_ok);
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.execSQL("delete from dbheadlocal");
                db.execSQL("delete from dbstatlocal");

                // loadStat sets the points text only when dbheadlocal has a row, so without this
                // the old total would stay visible after the delete.
                meOchkov.setText("0");
                meSrOchkov.setText("0");

                // Both reloads read the now-empty tables: the chart gets zero counts and every
                // category bar drops to 0%.
                loadStat ();
                loadPBar();


                dialog.dismiss();
            }
        });

        Button btNO = (Button) dialog.findViewById(R.id.but_no);

        btNO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


        /**
         * Reads the totals from dbheadlocal, writes points, percentage and average, then
         * configures the pie chart and hands its data to addDataSet.
         */
        void loadStat () {
        int bal0 = 0;
        int bal1 = 0;
        int bal2 = 0;

        meOchkov = (TextView) getView().findViewById(R.id.MyOckov);
        meSrOchkov = (TextView) getView().findViewById(R.id.MySrOckov);


        //Обнулить все

        ImageView btReset = (ImageView) getView().findViewById(R.id.reset);

        // Setting the listener again on each call replaces the previous one, so repeated reloads
        // do not stack handlers.
        btReset.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {
                showDialogReset(getActivity());
             }
         });


        // Only the first row is read; if the table is empty all three counts stay 0.
        Cursor alert = db.rawQuery("select * from dbheadlocal ", null);
        if (alert.moveToFirst() ) {
            bal0 = alert.getInt(alert.getColumnIndex("bal0"));
            bal1 = alert.getInt(alert.getColumnIndex("bal1"));
            bal2 = alert.getInt(alert.getColumnIndex("bal2"));
            // Points are 2 per 2-point answer plus 1 per 1-point answer, e.g. bal1=3, bal2=5 gives
            // 13.
            meOchkov.setText(String.valueOf(2*bal2 + bal1));
        }
        alert.close();

        TextView diagOceka = (TextView) getView().findViewById(R.id.ppo);
        //0 - красный
        //1 - желтый
        //2 - зеленый
        float srBal = 0.0f;

        // Share of the maximum possible points, e.g. bal0=2, bal1=3, bal2=5: 1300 / 20.0 = 65,
        // shown as "65%"; with no answers 0/0.0f is NaN and Math.round turns it into 0.
        srBal = Math.round((bal1 + 2 * bal2) * 100 / (2.0f * (bal0 + bal1 + bal2)));
        diagOceka.setText(String.valueOf((int)srBal) + "%");

        // Guard keeps the average from dividing by zero; with the example counts it shows 13/10 as
        // "1.30".
        if (bal0 + bal1 + bal2 > 0) {
            meSrOchkov.setText(String.format(Locale.US, "%.2f", (float) (bal1 + 2 * bal2) / (float) (bal0 + bal1 + bal2)));

        } else {
            meSrOchkov.setText("0.00");
        }

        yData = new int[]{bal0, bal1, bal2};
        pieChart = (PieChart) getView().findViewById(R.id.idPieChart);
        pieChart.setRotationEnabled(true);
        pieChart.setHoleRadius(25f);
        pieChart.setTransparentCircleAlpha(0);

        pieChart.setHoleColor(getResources().getColor(android.R.color.transparent));

        // The hole in the middle shows the total number of answers.
        pieChart.setCenterText(String.valueOf(bal0 + bal1 + bal2));
        pieChart.setCenterTextColor(Color.WHITE);
        pieChart.setCenterTextSize(Integer.valueOf(getResources().getString(R.string.stat_selfygame_text_size)));

        pieChart.setDescription("");
        pieChart.setDrawSliceText(false);



        // Float division gives NaN when all counts are 0, and Math.round maps that to 0, so the
        // labels read 0%, 0% and 100%.
        String b0 = String.valueOf(Math.round((float) bal0/(bal0+bal1+bal2)*100.0f));
        String b1 = String.valueOf(Math.round((float) bal1/(bal0+bal1+bal2)*100.0f));
        // The 2-point share is the remainder so the three labels always add to 100, e.g. counts
        // 1,1,1 give 33, 33 and 34.
        String b2 = String.valueOf(100 - Integer.parseInt(b0) - Integer.parseInt(b1));

        xData = new String[] {"0 баллов (" + b0 + "%)", "1 балл (" + b1 + "%)", "2 балла (" + b2 + "%)"};


        // Must run after yData, xData and pieChart are assigned, because addDataSet reads all
        // three.
        addDataSet();

        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                int pos1 = e.toString().indexOf("(sum): ");
                String amount = e.toString().substring(pos1 + 7);

                for (int i = 0; i < yData.length; i++) {
                    if (yData[i] == Float.parseFloat(amount)) {
                        pos1 = i;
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
     * Fills one text label, one percentage text and one progress bar per category row, and needs
     * the layout already measured because it reads the container's bounds.
     */
    void loadPBar () {
        // Left join keeps categories with no statistics; proc is the integer win percentage,
        // forced to 0 when all_balls is null or 0, and rows sort by win ratio descending, then by
        // name.
        Cursor alert = db.rawQuery("select rzd.razdel, (case ifnull(all_balls,0) when 0 then 0 else cast(cast(win_balls as real)/all_balls*100 as int) end) as proc from  dbrazdels rzd left outer join  dbstatlocal st on st.razdel=rzd.id  order by cast(win_balls as real)/all_balls desc, rzd.razdel", null);
        if (alert.moveToFirst()) {
            int i = 0;
            LinearLayout lrr = (LinearLayout) getView().findViewById(R.id.lkat);

            do{
                int shrText = 14;
                int density = getResources().getDisplayMetrics().densityDpi;

                // Only exact HIGH and MEDIUM densities shrink the text; every other density keeps
                // 14.
                switch(density)
                {
                    case DisplayMetrics.DENSITY_HIGH:
                        shrText = 12;
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        shrText = 10;
                        break;
                }

                i++;
                // Views are found by generated names razd1, pr1, pb1 and so on, so the layout
                // needs one such set for each category row returned.
                int nF = getResources().getIdentifier("razd" + i, "id", getActivity().getPackageName());
                TextView rz = (TextView) getView().findViewById(nF);
                rz.setTextSize(TypedValue.COMPLEX_UNIT_SP,shrText + Integer.valueOf(getResources().getString(R.string.lv_dob)));
                String strRzd = alert.getString(alert.getColumnIndex("razdel"));

                // Long category names are shortened to fit beside the bar; any other name is shown
                // unchanged.
                if (strRzd.equals("Туристические маршруты")) {
                    strRzd = "Тур. маршруты";
                } else if (strRzd.equals("Социальная география")) {
                    strRzd = "Соц. география";
                } else if (strRzd.equals("Физическая география")) {
                    strRzd = "Физ. география";
                } else if (strRzd.equals("Экономическая география")) {
                    strRzd = "Эконом. география";
                } else if (strRzd.equals("Загадочное и необъяснимое")) {
                    strRzd = "Загадочное";
                } else if (strRzd.equals("Географические открытия")) {
                    strRzd = "Геогр. открытия";
                }

                rz.setText(strRzd);
                int nP = getResources().getIdentifier("pr" + i, "id", getActivity().getPackageName());
                TextView pr = (TextView) getView().findViewById(nP);
                pr.setText(alert.getString(alert.getColumnIndex("proc")) + "%");

                int np = getResources().getIdentifier("pb" + i, "id", getActivity().getPackageName());
                ProgressBar pbr = (ProgressBar) getView().findViewById(np);

                pbr.setProgress(alert.getInt(alert.getColumnIndex("proc")));
                // Each bar is sized to half of the container's current width.
                pbr.getLayoutParams().width = (lrr.getRight() - lrr.getLeft()) / 2;


                // настраиваем отображение
                // Параметры Layout-а для расположения текста под полосой ProgressBar
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Places the percentage text from the bar's horizontal midpoint, using the bar's
                // bounds from the last layout pass.
                lp.setMargins(pbr.getLeft() +  (pbr.getRight() - pbr.getLeft()) / 2, 1, 0, 0);

                pr.setLayoutParams(lp);

            } while (alert.moveToNext());

        }

        alert.close();
    }


    private void addDataSet() {



        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        ArrayList<String> xEntrys = new ArrayList<>();

        //for Data Sets
        for (int i = 0; i < yData.length; i++){
            // Zero counts get no slice, so the chart draws no empty segments or labels.
            if (yData[i] > 0) {
                pieEntries.add(new PieEntry(yData[i], xData[i]));
            }
        }


        // Collects the 1- and 2-point labels.
        for (int i = 1; i < xData.length; i++){
            xEntrys.add(xData[i]);
        }


        PieDataSet pieDataSet = new PieDataSet(pieEntries, "");
        pieDataSet.setSliceSpace(0);
        pieDataSet.setValueTextSize(Integer.valueOf(getResources().getString(R.string.stat_selfygame_text_size)));
        pieDataSet.setValueTextColor(Color.BLACK);

        ArrayList<Integer> colors = new ArrayList<>();

        // Colors are added under the same zero checks and in the same index order as the entries,
        // so each slice keeps its color: red 0, yellow 1, green 2.
        if (yData[0] > 0){
            colors.add(Color.RED);
        }
        if (yData[1] > 0){
            colors.add(Color.YELLOW);
        }
        if (yData[2] > 0){
            colors.add(Color.GREEN);
        }


        pieDataSet.setColors(colors);

        Legend legend = pieChart.getLegend();
        legend.setTextColor(Color.WHITE);

        legend.setForm(Legend.LegendForm.SQUARE);
        // A non-positive legend size in resources leaves the chart's default size in place.
        if (Integer.valueOf(getResources().getString(R.string.stat_legend_text_size)) > 0) {
            legend.setTextSize(Integer.valueOf(getResources().getString(R.string.stat_legend_text_size)));
        }

        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

        PieData pieData = new PieData(pieDataSet);


        pieData.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Slice values are shown as whole answer counts, without decimals.
                return "" + ((int) value);
            }
        });

        pieChart.setData(pieData);
        pieChart.invalidate();
    }


        @Override
    public View onCreateView(LayoutInflater inflater,
                       ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.selfy_games, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting delays loadPBar until after layout, so the container's getLeft and getRight used
        // for bar widths are already measured.
        view.post(new Runnable() {
            public void run() {
                loadPBar();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The database must be assigned here before loadStat runs, since loadStat queries it at
        // once.
        dbHelper = MainGrid.DBHelperContacts.getInstance(getActivity());

        db = dbHelper.getWritableDatabase();

        loadStat ();

        loadShriftText();
    }


    /**
     * Picks a base text size from screen density, adds the resource offset, and applies it to the
     * eight statistic texts.
     */
    void loadShriftText () {
        int shrText = 16;
        int density = getResources().getDisplayMetrics().densityDpi;
        // Matches exact density constants only: XHIGH 14, HIGH 12, MEDIUM 10, and any other
        // density keeps 16.
        switch(density)
        {
            case DisplayMetrics.DENSITY_XHIGH:
                shrText = 14;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                shrText = 12;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                shrText = 10;
                break;
        }
        // lv_dob is parsed as an integer and added to the size, e.g. 12 plus 2 gives 14sp on a
        // HIGH screen.
        shrText = shrText + Integer.valueOf(getResources().getString(R.string.lv_dob));

        TextView tv1 = (TextView) getView().findViewById(R.id.textView7);
        TextView tv2 = (TextView) getView().findViewById(R.id.textView8);
        TextView tv3 = (TextView) getView().findViewById(R.id.textView9);
        TextView tv4 = (TextView) getView().findViewById(R.id.textView10);
        TextView tv5 = (TextView) getView().findViewById(R.id.textViewSr);
        TextView tv6 = (TextView) getView().findViewById(R.id.MyOckov);
        TextView tv7 = (TextView) getView().findViewById(R.id.ppo);
        TextView tv8 = (TextView) getView().findViewById(R.id.MySrOckov);

        tv6.setTextSize(TypedValue.COMPLEX_UNIT_SP,shrText);
        tv7.setTextSize(TypedValue.COMPLEX_UNIT_SP,shrText);
        tv8.setTextSize(TypedValue.COMPLEX_UNIT_SP,shrText);

        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP,shrText);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP,shrText);
        tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP,shrText);
        tv4.setTextSize(TypedValue.COMPLEX_UNIT_SP,shrText);
        tv5.setTextSize(TypedValue.COMPLEX_UNIT_SP,shrText);
    }
}
