/*
 * Shows the result of a self-check round from two tables. onCreate reads the first row of
 * dbselfyhead for topic, three score counts and two time strings. It colours twenty tiles v_01 to
 * v_20 by myBal from dbselfy and gives each scored tile a handler that opens VprHist. From the
 * counts it derives the earned points, the percentage of the maximum and the chart labels.
 * addDataSet uses yData and xData, and loadShriftText uses views from the layout, so both run only
 * after onCreate has set these.
 */
package com.braralio.din.biofight;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

public class ResultSelfyClass extends AppCompatActivity {
    MainGrid.DBHelperContacts dbHelper;
    SQLiteDatabase db;
    PieChart pieChart;
    /**
     * How many questions scored 0, 1 and 2 points, in that order, taken from columns 1 to 3 of
     * dbselfyhead.
     */
    private int[] yData;
    /**
     * Legend labels with percentages, index-aligned with yData.
     */
    private String[] xData;
    @Override
    public void onBackPressed() {
        // Only closes this screen, returning to whatever started it.
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog_result_checkselfy);
        getSupportActionBar().hide();
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);

        TextView tv = (TextView) this.findViewById(R.id.tv_tema);
        TextView vt = (TextView) findViewById(R.id.voprTime);
        TextView at = (TextView) findViewById(R.id.allTime);
        int[] yD = new int[3];

        dbHelper = MainGrid.DBHelperContacts.getInstance(this);
        db = dbHelper.getWritableDatabase();
        // Only the first row is used, read by position: 0 topic, 1 to 3 counts, 4 into allTime and
        // 5 into voprTime.
        Cursor cursor=db.rawQuery("select * from dbselfyhead",null);
        if (cursor.moveToFirst()){
            tv.setText(cursor.getString(0));
            for (int i=0;i<3;i++) yD[i]=cursor.getInt(i+1);
            at.setText(cursor.getString(4));
            vt.setText(cursor.getString(5));
        }
        cursor.close();
        Typeface tf = Typeface.createFromAsset(getAssets(), "FRADM.TTF");

        // f1 is the question number from 1 to 20; view ids are zero-padded to two digits, so 7
        // gives v_07 and 15 gives v_15.
        for (int f1=1;f1<=20;f1++){
            String base1="v_";
            if (f1<10) base1+="0";
            Cursor cursor2=db.rawQuery("select myBal, idVopros from dbselfy where id="+f1,null);
            TextView btn = (TextView) findViewById(getResources().getIdentifier(base1+f1, "id", getPackageName()));
            btn.setTypeface(tf);
            if (cursor2.moveToFirst()) {
                do {
                    // myBal 1 gives orange and 2 gives green; any other value keeps the layout
                    // background, and a question with no row gets the grey history icon.
                    if (cursor2.getInt(0)==1){
                        btn.setBackgroundResource(R.drawable.orange20);
                    } else if (cursor2.getInt(0)==2){
                        btn.setBackgroundResource(R.drawable.green20);
                    }
                    // Final copy captured by the listener; if several rows share an id, each pass
                    // replaces the listener, so the last row's idVopros is used.
                    final String idVopros = cursor2.getString(1);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String s = v.getResources().getResourceName(v.getId());
                            // The last two characters of the resource name give the tile number,
                            // so v_07 sends "7" as key.
                            int f= Integer.parseInt(s.substring(s.length() - 2, s.length()));
                            // The topic is read again at tap time; if dbselfyhead has no row,
                            // nothing opens.
                            Cursor c=db.rawQuery("select tema from dbselfyhead",null);
                            if (c.moveToFirst()) {
                                Intent intent = new Intent(ResultSelfyClass.this, VprHist.class);
                                intent.putExtra("key", String.valueOf(f));
                                intent.putExtra("numVopr", idVopros);
                                intent.putExtra("razdel", c.getString(0));
                                startActivity(intent);
                            }
                            c.close();
                        }
                    });
                } while (cursor2.moveToNext());
            } else {
                btn.setBackgroundResource(R.drawable.ic_grey_history);
            }
            cursor2.close();
        }
        yData = yD;
        int total = yD[0]+yD[1]+yD[2];
        // The 0- and 1-point shares are rounded separately and the 2-point share is what is left
        // of 100, so the three always add to 100; counts 1, 1, 1 give 33%, 33% and 34%.
        String nul = String.valueOf(Math.round(yD[0]/(total*1f)*100));
        String odn = String.valueOf(Math.round(yD[1]/(total*1f)*100));
        String dv = String.valueOf(100-Integer.parseInt(nul)-Integer.parseInt(odn));
        xData = new String[]{"0 баллов (" + nul + "%)", "1 балл (" + odn + "%)", "2 балла (" + dv + "%)"};
        pieChart = (PieChart) findViewById(R.id.idPieChart);
        TextView ov = (TextView) this.findViewById(R.id.MyOckov);
        // Each 1-point question adds 1 and each 2-point question adds 2; counts 3, 5 and 12 give 5
        // + 24 = 29.
        int ocKov = (yD[1]+2*yD[2]);
        ov.setText(String.valueOf(ocKov));
        TextView ppo = (TextView) this.findViewById(R.id.ppo);
        // Share of the maximum of 2 per question; 29 of 40 is 72.5, which Math.round makes 73%.
        ppo.setText(String.valueOf(Math.round(ocKov*100/(2*total*1f)))+"%");
        loadShriftText();
        // configure pie chart
        pieChart.setRotationEnabled(true);
        // enable hole and configure
        pieChart.setHoleRadius(25f);
        pieChart.setTransparentCircleAlpha(0);
        pieChart.setHoleColor(getResources().getColor(android.R.color.transparent));
        // The hole in the middle shows the total number of questions.
        pieChart.setCenterText(String.valueOf(total));
        pieChart.setCenterTextColor(Color.WHITE);
        pieChart.setCenterTextSize(Integer.valueOf(getResources().getString(R.string.stat_selfygame_text_size)));
        pieChart.setDescription("");
        pieChart.setDrawSliceText(false);
        // add data
        addDataSet();
        // add a listener to the graph
        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Takes the text after "(sum): " in the entry's string form as the slice value.
                int pos1 = e.toString().indexOf("(sum): ");
                String sales = e.toString().substring(pos1 + 7);
                for (int i = 0; i < yData.length; i++) {
                    if (yData[i] == Float.parseFloat(sales)) {
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });
    }
    private void addDataSet() {
        ArrayList<PieEntry> yEntrys = new ArrayList<>();
        ArrayList<String> xEntrys = new ArrayList<>();

        // Zero counts get no slice, so the entry list holds only the categories that occur.
        for (int i = 0; i < yData.length; i++) {
            if (yData[i]>0) yEntrys.add(new PieEntry(yData[i], xData[i]));
        }

        for (int i = 1; i < xData.length; i++) {
            xEntrys.add(xData[i]);
        }
        // create the data set
        PieDataSet pieDataSet = new PieDataSet(yEntrys, "");
        pieDataSet.setSliceSpace(0);
        pieDataSet.setValueTextSize(Integer.valueOf(getResources().getString(R.string.stat_selfygame_text_size)));
        pieDataSet.setValueTextColor(Color.BLACK);
        ArrayList<Integer> colors = new ArrayList<Integer>();
        // Colours are added under the same conditions as the slices, so each stays paired with its
        // slice: red for 0 points, yellow for 1 and green for 2. Counts 0, 4 and 6 give a yellow
        // slice and a green slice.
        if (yData[0]>0) colors.add(Color.RED);
        if (yData[1]>0) colors.add(Color.YELLOW);
        if (yData[2]>0) colors.add(Color.GREEN);
        pieChart.animateXY(1400, 1400);
        pieDataSet.setColors(colors);
        Legend legend = pieChart.getLegend();
        legend.setTextColor(Color.WHITE);
        legend.setForm(Legend.LegendForm.SQUARE);
        // The legend text size changes only when the resource is positive; otherwise the chart's
        // default stays.
        if (Integer.valueOf(getResources().getString(R.string.stat_legend_text_size))>0){
            legend.setTextSize(Integer.valueOf(getResources().getString(R.string.stat_legend_text_size)));
        }
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
        //create pie data object and set it to the pieChart
        PieData pieData = new PieData(pieDataSet);
        // Slice values are shown as whole counts, so 12.0 is drawn as "12".
        pieData.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler
                    viewPortHandler) {
                return "" + (int) value;
            }
        });
        pieChart.setData(pieData);
        pieChart.invalidate();
    }
    void loadShriftText(){
        // Base size is lv_dob plus 16; mdpi, hdpi and xhdpi use plus 10, 12 and 14 instead, so
        // lv_dob 2 at hdpi gives 14 sp.
        int stw = Integer.valueOf(getResources().getString(R.string.lv_dob))+16;
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM: //160dpi
                stw = Integer.valueOf(getResources().getString(R.string.lv_dob))+10;
                break;
            case DisplayMetrics.DENSITY_HIGH: //240dpi
                stw = Integer.valueOf(getResources().getString(R.string.lv_dob))+12;
                break;
            case DisplayMetrics.DENSITY_XHIGH: //320dpi
                stw = Integer.valueOf(getResources().getString(R.string.lv_dob))+14;
                break;
        }
        TextView tv1=(TextView) findViewById(R.id.textView7);
        TextView tv2=(TextView) findViewById(R.id.textView8);
        TextView tv3=(TextView) findViewById(R.id.textView9);
        TextView tv4=(TextView) findViewById(R.id.textView10);
        TextView ov=(TextView) findViewById(R.id.MyOckov);
        TextView ppo=(TextView) findViewById(R.id.ppo);
        TextView at=(TextView) findViewById(R.id.allTime);
        TextView vt=(TextView) findViewById(R.id.voprTime);
        // All eight result texts get the same size in sp, so they also scale with the user's font
        // setting.
        ov.setTextSize(TypedValue.COMPLEX_UNIT_SP,stw);
        ppo.setTextSize(TypedValue.COMPLEX_UNIT_SP,stw);
        at.setTextSize(TypedValue.COMPLEX_UNIT_SP,stw);
        vt.setTextSize(TypedValue.COMPLEX_UNIT_SP,stw);
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP,stw);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP,stw);
        tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP,stw);
        tv4.setTextSize(TypedValue.COMPLEX_UNIT_SP,stw);
    }
}
