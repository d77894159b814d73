/*
 * Shows the image for the topic passed as id_res and, on tap, trims this game's unscored rows and
 * moves on to HeadForm. The tap handler reads the earliest dbgame row for the key that has no own
 * score. If that row's myVopros is 1, it deletes unscored rows from that question number onward
 * whose razdel differs from the chosen one. It then flips the image and starts HeadForm after one
 * second. Back returns to Razdels when started with my_vopros 1 and to GameHist otherwise, passing
 * key and type 1 in both cases.
 */
package com.braralio.din.biofight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class Razdels_actual extends AppCompatActivity {
    String key;
    MainGrid.DBHelperContacts dbHelper;
    SQLiteDatabase db;
    Context cnt;
    @Override
    public void onBackPressed() {
        Intent intent=new Intent(Razdels_actual.this,GameHist.class);
        Bundle arguments = getIntent().getExtras();
        // getInt yields 0 when my_vopros is absent, so GameHist stays the target for callers that
        // do not set it.
        if (arguments.getInt("my_vopros")==1){
            intent=new Intent(Razdels_actual.this,Razdels.class);
        }
        intent.putExtra("key", key);
        intent.putExtra("type", 1);
        // Finishing first keeps this screen off the back stack once the target opens.
        finish();
        startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.razdel_actual);
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        cnt = this;
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }getSupportActionBar().hide();
        Bundle arguments = getIntent().getExtras();
        key = arguments.getString("key");
        final ImageView view = (ImageView) findViewById(R.id.tema_actual);
        // The image name comes from the numeric topic; id_res 4 gives tema4_2.
        String img_name = getIntent().getExtras().getInt("id_res")+"_2";
        int resID = getResources().getIdentifier("tema"+img_name, "drawable", getPackageName());
        view.setBackgroundResource(resID);
        dbHelper = MainGrid.DBHelperContacts.getInstance(this);
        db = dbHelper.getWritableDatabase();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                managerOfSound();
                RelativeLayout rl=(RelativeLayout) findViewById(R.id.actrl);
                // Disabling both the layout and the image stops a repeated tap from running the
                // delete again or starting HeadForm twice.
                rl.setEnabled(false);v.setEnabled(false);
                // ifnull(myBal,-5)=-5 selects rows with no own score (or exactly -5). Both values
                // come from the earliest such row.
                Cursor cursor2  = db.rawQuery("select myVopros, numVoprosa from dbgame where  ifnull(myBal,-5)=-5 and key=? order by numVoprosa limit 1", new String[]{key});
                if (cursor2.moveToFirst()) {
                    int myVopros = cursor2.getInt(0);
                    if (myVopros==1) {
                        // secondhalf is the numVoprosa of that earliest unscored row, used as the
                        // lower bound of the delete.
                        String secondhalf = cursor2.getString(1);
                        String razdel = getIntent().getExtras().getString("razdel");
                        // For example, with the earliest unscored question at 6 and chosen razdel
                        // 2, unscored rows of this key with numVoprosa 6 or above are removed
                        // unless their razdel is 2.
                        String sql = "delete from dbgame where myBal is null and heBal is null and numVoprosa>=? and key=? and razdel<>?";
                        db.execSQL(sql, new Object[]{secondhalf, key, razdel});
                    }
                }
                cursor2.close();
                // The 900 ms flip finishes inside the 1000 ms delay before the screen changes.
                v.animate().setDuration(900).rotationX(-360).start();
                final Intent intent=new Intent(Razdels_actual.this,HeadForm.class);
                intent.putExtra("key", key);
                Handler h=new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        startActivity(intent);
                    }
                },1000);
            }
        });
    }
    /**
     * Same sound helper as in Razdels: it reads CommonPrefs' sound_off and, when false, builds a
     * tik2 player with start and release tied to its callbacks.
     */
    void managerOfSound(){
        String sound_off="CommonPrefs";
        SharedPreferences settings = getSharedPreferences(sound_off, Context.MODE_PRIVATE);//создаем экземпляр настроечного файла
        boolean sndootk = settings.getBoolean("sound_off",false);//находим в нем конкретно нашу переменную-логическую
        if (!sndootk){

            MediaPlayer player = MediaPlayer.create(this,R.raw.tik2);
            player.setLooping(false);


            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.start();
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    player.release();

                }
            });
        }
    }
}
