/*
 * Shows the picture for one chosen topic and, when it is tapped, plays a click, spins it and after
 * one second replaces this screen with Tema16_vopros, passing a filter string. The filter is built
 * in onCreate from the launching intent's "isRazdel" flag and "id_tema" value, so that intent must
 * carry both extras. Back returns to Tema_16 with the same flag.
 */
package com.braralio.din.biofight;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class Tema16_actual extends AppCompatActivity {
    /**
     * Filter clause handed to Tema16_vopros as "str_where"; it stays empty until onCreate fills
     * it.
     */
    String strWhere="";
    @Override
    public void onBackPressed() {

        Intent intent=new Intent(this,Tema_16.class);
        Bundle extras=getIntent().getExtras();
        // Forwarding the flag lets Tema_16 rebuild the grid in the same mode, since its onCreate
        // reads "isRazdel".
        boolean b=extras.getBoolean("isRazdel");
        intent.putExtra("isRazdel", b);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.razdel_actual);
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);

        if(Build.VERSION.SDK_INT>9){
            // permitAll stops StrictMode from flagging disk or network work on the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        getSupportActionBar().hide();
        Bundle extras = getIntent().getExtras();
        // For example, with isRazdel true and id_tema "5" this gives "where v.Razdel=5"; with
        // false it gives "where v.Ege=5".
        if (extras.getBoolean("isRazdel")){
            strWhere="where v.Razdel="+getIntent().getExtras().getString("id_tema");
        }
        else{
            strWhere="where v.Ege="+getIntent().getExtras().getString("id_tema");
        }
        ImageView tvId = (ImageView) findViewById(R.id.tema_actual);
        // The drawable is found by name, so id_tema "5" loads "tema5_2"; getIdentifier yields 0
        // when no such drawable exists.
        tvId.setBackgroundResource(getResources().getIdentifier("tema"+getIntent().getExtras().getString("id_tema")+"_2",
                "drawable", getPackageName()));
        tvId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                managerOfSound();
                v.animate().setDuration(900).rotationX(-360).start();
                // Disabling the view stops a second tap from scheduling another transition during
                // the delay.
                v.setEnabled(false);
                final Intent intent = new Intent(Tema16_actual.this, Tema16_vopros.class);
                intent.putExtra("str_where", strWhere);
                Handler handler = new Handler();
                Runnable sender = new Runnable() {
                    public void run() {
                        finish();
                        startActivity(intent);
                    }
                };
                // The 1000 ms delay outlasts the 900 ms rotation, so the spin finishes before the
                // screen changes.
                handler.postDelayed(sender, 1000);
            }
        });
    }


    /**
     * Plays the click unless "sound_off" is true in "CommonPrefs", with false as the default. It
     * creates a new player on each call, starts it from the prepared listener and releases it in
     * the completion listener.
     */
    public void managerOfSound() {
        boolean soundOff = getSharedPreferences("CommonPrefs",
                MODE_PRIVATE).getBoolean("sound_off",false);
        if (!soundOff){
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
