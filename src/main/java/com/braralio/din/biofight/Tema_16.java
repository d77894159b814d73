/*
 * Fills the rows of a table layout with a grid of image buttons, one per topic, numbered row by
 * row from 1. Tapping a button plays a click, disables every button, spins the tapped one and
 * after one second opens Tema16_actual. That screen receives the tapped number as "id_tema"
 * together with the received "isRazdel" flag, and this screen is closed. Back simply closes it.
 */
package com.braralio.din.biofight;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AppCompatActivity;

public class Tema_16 extends AppCompatActivity {

    private TableLayout buttonTableLayout=null;
    /**
     * The grid is 4 by 4 by default; the isRazdel branch in onCreate assigns the same size.
     */
    int rowCount=4, columnCount=4;
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);
        setContentView(R.layout.tema_16);
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        getSupportActionBar().hide();
        buttonTableLayout = (TableLayout) findViewById(R.id.tlay);
        // Existing children of each row are cleared, so only the generated buttons remain.
        for (int i=0;i<buttonTableLayout.getChildCount();i++) {
        TableRow row=(TableRow) buttonTableLayout.getChildAt(i);
        row.removeAllViews();
        }
        LayoutInflater inflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (getIntent().getExtras().getBoolean("isRazdel")){
                rowCount = 4;
                columnCount = 4;
        }
        for(int rowNum=0;rowNum<rowCount;rowNum++) {
            // This is the layout's row at that index; if the layout has fewer rows it is null, and
            // then the button is never added to a row, although it still gets a listener.
            final TableRow currentTableRow=getTableRow(rowNum);
        for(int columnNum=0;columnNum<columnCount;columnNum++) {
        final ImageButton newGuessButton=(ImageButton)inflater.inflate(R.layout.my_but,currentTableRow,false);
            if (getIntent().getExtras().getBoolean("isRazdel")) {
                // The topic number uses a fixed width of 4, not columnCount. For example, row 1,
                // column 2 gives 1*4+1+2=7, which loads "tema7_click".
                newGuessButton.setBackgroundResource(getResources().getIdentifier("tema"+String.valueOf(rowNum*4+1+columnNum)+"_click",
                        "drawable", getPackageName()));
            } else {
                // Outside isRazdel mode the buttons get no background image.
                newGuessButton.setBackgroundResource(0);
            }
            if (currentTableRow != null) {currentTableRow.addView(newGuessButton);}
            newGuessButton.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(View view) {
                    managerOfSound();
                    // Disabling every button in every row lets only the first tap start a
                    // transition.
                    for (int i = 0; i < buttonTableLayout.getChildCount(); i++) {
                        TableRow row = (TableRow) buttonTableLayout.getChildAt(i);
                        for (int j = 0; j < row.getChildCount(); j++) {
                            row.getChildAt(j).setEnabled(false);
                        }
                    }
                    view.animate().setDuration(900).rotationY(360).start();
                    // The number is recomputed from view indices and matches the one used for the
                    // drawable. For example, the fourth button in the third row gives 2*4+3+1=12.
                    final int position=(buttonTableLayout.indexOfChild(currentTableRow)*4+currentTableRow.indexOfChild(newGuessButton)+1);
                    final Intent intent=new Intent(Tema_16.this,Tema16_actual.class);
                    intent.putExtra("isRazdel",getIntent().getExtras().getBoolean("isRazdel"));
                    intent.putExtra("id_tema", String.valueOf(position));
                    Handler handler = new Handler();
                    Runnable sender = new Runnable() {
                        public void run() {
                            startActivity(intent);
                            finish();
                        }
                    };
                    // The 1000 ms delay lets the 900 ms spin finish before Tema16_actual opens.
                    handler.postDelayed(sender, 1000);
                }
                });
            }
            }
    }
    private TableRow getTableRow(int row) {
        return (TableRow) buttonTableLayout.getChildAt(row);
    }

    /**
     * Behaves the same as managerOfSound in Tema16_actual: it skips the sound when "sound_off" is
     * set, and otherwise uses a new player that is released when playback completes.
     */
    public void managerOfSound() {
        boolean soundOff = getSharedPreferences("CommonPrefs",
                MODE_PRIVATE).getBoolean("sound_off", false);
        if (!soundOff) {
            MediaPlayer mPlayer1 = MediaPlayer.create(this, R.raw.tik2);
            mPlayer1.setLooping(false);
            mPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start(); // распочато воспроизвидение контента
                }
            });

            mPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
    }
}
