/*
 * Runs one player's turn in a quiz round. It loads the unanswered questions of the current section
 * for a game key from the local SQLite table dbgame and shows them one at a time with shuffled
 * answers, a 60-second countdown shared by the whole section, and a fifty-fifty hint. Each answer
 * and the elapsed seconds are written back to dbgame. onCreate fills arrayList before
 * onWindowFocusChanged loads the first question through setVO(0, ...). The background timer
 * thread, handler callbacks and click handlers share the fields numVopros, nextSec and b_endGame.
 * When the section ends, endGame either uploads the round to a remote SQL server through the
 * NextRazdel task or goes straight on, and gotoIntent then opens GameHist, possibly after an
 * interstitial ad.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

public class HeadForm extends Activity{
    /**
     * JDBC objects are assigned inside NextRazdel.doInBackground and closed in its onPostExecute.
     */
    Connection con;
    ResultSet rs;
    PreparedStatement ps;
    Statement stmt;

    TextView  tv,vopros, rzd;
    RelativeLayout ll_vpr_image, r_ot1, r_ot2, r_ot3, r_ot4, llvopros;
    ImageView kr_answ1, kr_answ2, kr_answ3, kr_answ4, fifty;
    TextView tv_ot1, tv_ot2, tv_ot3, tv_ot4;
    TextView ot1,ot2,ot3,ot4;
    /**
     * heAnsw, heName and heBal hold the opponent's answer text, name and points for the current
     * question; intMe is this user's id, taken from preferences and spliced into remote SQL.
     */
    String heAnsw, userName, NRazd, heName, key, intMe;
    private Handler handler;

    SharedPreferences.Editor editor;
    TextView autor;
    Animation animFadeOut;
    /**
     * trueo is the 1-based screen slot of the correct answer after shuffling. numVopros is the
     * offset of the current question from minVopros, the smallest unanswered numVoprosa. f_1 and
     * f_2 are the two wrong slots that the hint hides.
     */
    int trueo, voprosHeight, voprosWidth, numVopros=0, f_1, f_2, minVopros;
    /**
     * Points for the current answer: 2 when correct without the hint, 1 when correct after the
     * hint, and 0 otherwise, because nextVopros resets it to 0 before each question.
     */
    byte Ochko;
    /**
     * nextSec lets the timer count and add seconds. nextVopr records that a tap already advanced
     * past the current answer. podsk marks the hint as used for this question. b_endGame stops the
     * timer loop.
     */
    boolean nextSec,
            nextVopr,
            podsk, b_endGame;
    ProgressDialog dialog;
    Context cnt;
    /**
     * stepMy is true when the first unanswered row has myVopros=1, so this player is answering a
     * section of their own choice. klikuskor is true during the two seconds after an answer, when
     * a tap on the question advances early. in3 marks that the final section (numVoprosa 16)
     * closes the game.
     */
    boolean stepMy, klikuskor, in3;
    /**
     * stepCount is the number of questions in this section answered in an earlier session (4 -
     * countEnd), used to pick which progress circle to paint.
     */
    int Verno, stepCount, heBal;
    MainGrid.DBHelperContacts dbHelper;
    SQLiteDatabase db;
    /**
     * Flat list holding 11 strings per unanswered question in query order, so the fields of
     * question n start at index n*11.
     */
    ArrayList<String> arrayList=new ArrayList<>();
    /**
     * Seconds left in the section. It starts at 60 and is reduced in onCreate by the seconds
     * already stored for this section.
     */
    int pStatus = 60;
    /**
     * Number of unanswered questions in the section. The default of 4 is replaced in onCreate by
     * the row count.
     */
    int countEnd=4;
    AdRequest adRequest;
    private InterstitialAd mInterstitialAd;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(voprosWidth==0){
            voprosWidth=ll_vpr_image.getWidth();
            voprosHeight=ll_vpr_image.getHeight();
            if (voprosWidth>0)
            {setVO(0,r_ot1, ot1);}
            Enable(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        b_endGame = true;
        nextSec=false;
    }

    @Override
    public void onBackPressed(){

    }

    @Override
    protected void onPause(){
        super.onPause();
        if (!b_endGame) {
            // Highest numVoprosa of the section, which tells whether it is the game's final block
            // (16).
            Cursor cursor = db.rawQuery("select numVoprosa from dbgame where  razdelName='" + NRazd + "' and key=" + key + " order by numVoprosa desc limit 1", null);
            if (cursor.moveToFirst()) {
                if (!(numVopros == countEnd - 1 & stepMy) && !(!stepMy & cursor.getInt(0) == 16)) {
                    MainGrid.gameOn = false;
                    handler.removeCallbacksAndMessages(null);
                    b_endGame = true;
                    nextSec = false;
                    finish();
                    Intent intent = new Intent(this, MainGrid.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }

                else {
                    endGame();
                }
            }
            cursor.close();
        }
    }

    /**
     * Loads an interstitial ad into mInterstitialAd. Whether the shown ad is dismissed or fails to
     * show, GameHist is opened through nextStep. The field is cleared once the ad shows so it
     * cannot be shown twice, and it is null after a failed load, so gotoIntent falls back to
     * opening GameHist directly.
     */
    void loadAdd(){
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                nextStep();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                nextStep();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                                mInterstitialAd=null;
                            }
                        });
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }});
    }

    /**
     * Opens the game history screen for this game key. It is reached only from the ad callbacks.
     */
    void nextStep(){
        Intent intent = new Intent(this, GameHist.class);
        intent.putExtra("key", key);
        startActivity(intent);
    }

    @Override
    protected void  onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vpr_main);
        this.getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        SharedPreferences preferences = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        // The editor is kept so endGame can store schet_key.
        editor = preferences.edit();

        // Relaxes StrictMode on this thread for API levels above 9, so every operation is
        // permitted on it.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        adRequest = new AdRequest.Builder().build();
        loadAdd();
        // When MainGrid's checkLogin task exists, the game is flagged as running and that task is
        // cancelled.
        if(MainGrid.checkLogin!=null) {

            MainGrid.gameOn = true;
            MainGrid.checkLogin.cancel(true);
        }
        // The game key comes from the launching intent. An intent without extras makes this line
        // throw a NullPointerException.
        key=getIntent().getExtras().getString("key");
        nextSec=true;
        cnt=this;
        handler = new Handler();

        Drawable customDrawable=getResources().getDrawable(R.drawable.circular);
        final ProgressBar mProgress = findViewById(R.id.circularProgressbar);
        mProgress.setProgress(100);
        mProgress.setSecondaryProgress(100);
        mProgress.setMax(100);    // progress max
        mProgress.setProgressDrawable(customDrawable);
        tv=findViewById(R.id.tv);
        // Ticks once a second until pStatus reaches 0 or b_endGame is set. The decrement happens
        // only while nextSec is true, so the pause between questions does not count. Each tick
        // posts a UI-thread update that reads pStatus when it runs.
        Thread th = new Thread(new Runnable() {
            public void run() {
                while(pStatus > 0 & ! b_endGame) {
                    // Update the progress bar
                    if (nextSec) {
                        pStatus -= 1;
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            if (nextSec) {
                                // The seconds are accumulated on the last row of the section's
                                // block of four. For example, minVopros 5 gives 5/4*4+4 = 8, the
                                // same row that onCreate reads mySec from.
                                db.execSQL("update dbgame set mySec=ifnull(mySec,0)+1 where numVoprosa=" +
                                        String.valueOf(minVopros/4*4+4) + " and razdelName='" + NRazd + "' and key=" + key);
                            }
                            // On timeout, every unanswered row of the section (null myBal,
                            // coalesced to -5) gets -1 points and send=1. When this player chose
                            // the section, type becomes 2 for the whole game. endGame then closes
                            // the turn.
                            if (pStatus == 0) {
                                if (stepMy) {
                                    db.execSQL("update dbgame set send=1, myBal=(case ifnull(myBal,-5) when -5 then -1 else myBal end), type=2 where " +
                                            "razdelName='" + NRazd + "' and key=" + key);
                                    db.execSQL("update dbgame set  type=2 where key=" + key);
                                } else {
                                    db.execSQL("update dbgame set send=1, myBal=(case ifnull(myBal,-5) when -5 then -1 else myBal end) where " +
                                            "razdelName='" + NRazd + "' and key=" + key);
                                }

                                endGame();
                            }
                            // Maps 60 seconds onto the 0–100 progress range: 30 seconds left gives
                            // 50.
                            mProgress.setProgress((int) (pStatus * 5.0F / 3.0F));
                            tv.setText(pStatus + "");
                        }
                    });

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        th.start();

        SharedPreferences sp = getSharedPreferences("CommonPrefs",Activity.MODE_PRIVATE);
        // userName becomes the title. intMe defaults to an empty string when iduser is missing.
        if (sp.contains("user")) {
            userName = sp.getString("user", "nolog");
            intMe = sp.getString("iduser", "");
            setTitle(userName);
        }
        vopros = findViewById(R.id.etVopros);
        llvopros=findViewById(R.id.ll_vpr);
        ll_vpr_image = findViewById(R.id.ll_vpr_image);
        autor = findViewById(R.id.tv_vopr_by);

        // During the two-second pause after an answer, tapping the question advances at once.
        // nextVopr tells the pending delayed runnable not to advance a second time.
        ll_vpr_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (klikuskor) {
                    nextVopr = true;
                    nextVopros();
                }
            }
        });

        rzd = findViewById(R.id.razdel);
        tv_ot1 = findViewById(R.id.tvotvet11);
        tv_ot2 = findViewById(R.id.tvotvet21);
        tv_ot3 = findViewById(R.id.tvotvet31);
        tv_ot4 = findViewById(R.id.tvotvet41);

        r_ot1 = findViewById(R.id.hist_llotvet1);
        r_ot2 = findViewById(R.id.hist_llotvet2);
        r_ot3 = findViewById(R.id.hist_llotvet3);
        r_ot4 = findViewById(R.id.hist_llotvet4);

        ot1 = findViewById(R.id.otvet1);
        ot2 = findViewById(R.id.otvet2);
        ot3 = findViewById(R.id.otvet3);
        ot4 = findViewById(R.id.otvet4);

        kr_answ1 = findViewById(R.id.krug1);
        kr_answ2 = findViewById(R.id.krug2);
        kr_answ3 = findViewById(R.id.krug3);
        kr_answ4 = findViewById(R.id.krug4);
        fifty=findViewById(R.id.fifty);

        kr_answ1.setImageDrawable(getResources().getDrawable(R.drawable.ic_grey));
        kr_answ2.setImageDrawable(getResources().getDrawable(R.drawable.ic_grey));
        kr_answ3.setImageDrawable(getResources().getDrawable(R.drawable.ic_grey));
        kr_answ4.setImageDrawable(getResources().getDrawable(R.drawable.ic_grey));
        fifty.setImageDrawable(getResources().getDrawable(R.drawable.fifty_click));

        // The hint can be used once per question: it disables itself, fades out the two wrong
        // slots f_1 and f_2 chosen by loadVopros, and sets podsk so a correct answer scores 1
        // instead of 2.
        fifty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fifty.setEnabled(false);
                animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fide_out);
                fifty.startAnimation(animFadeOut);
                managerOfSound(2);
                podsk=true;
                if (f_1 == 1 | f_2 == 1){
                    r_ot1.setEnabled(false);
                    r_ot1.startAnimation(animFadeOut);
                }
                if (f_1 == 2 | f_2 == 2) {
                    r_ot2.setEnabled(false);
                    r_ot2.startAnimation(animFadeOut);
                }
                if (f_1 == 3 | f_2 == 3){
                    r_ot3.setEnabled(false);
                    r_ot3.startAnimation(animFadeOut);
                }
                if (f_1 == 4 | f_2 == 4) {
                    r_ot4.setEnabled(false);
                    r_ot4.startAnimation(animFadeOut);
                }
            }
        });

        // Answers stay disabled until onWindowFocusChanged loads the first question.
        Enable(false);

        dbHelper = MainGrid.DBHelperContacts.getInstance(this);
        db = dbHelper.getWritableDatabase();

        // The lowest-numbered unanswered row of the game decides the current section and whether
        // this player chose it. If no row matches, NRazd stays null.
        Cursor cursor = db.rawQuery("select razdelName, myVopros from dbgame where ifnull(myBal,-5) = -5 and key="
                +key + " order by numVoprosa limit 1", null);
        if (cursor.moveToFirst()) {
            NRazd = cursor.getString(0);
            if(cursor.getInt(1)==1){
                stepMy=true;
            }
        }
        cursor.close();
        // Resets send to 0 for every row of this section.
        db.execSQL("update dbgame set send=0 where razdelName='"+NRazd+"' and key="+key);

        rzd.setText(NRazd);

        // Restores time already spent on this section. A stored mySec of 25 leaves pStatus at 35.
        cursor = db.rawQuery("select ifnull(mySec,0) from dbgame where  razdelName='" + NRazd  +
                "'  and key=" + key + " order by numVoprosa desc limit 1", null);
        if (cursor.moveToFirst()) {

            pStatus-= cursor.getInt(0);
        }
        cursor.close();
        // countEnd counts the section's unanswered rows. When earlier answers exist, their circles
        // krug1, krug2… are repainted in numVoprosa order: myBal 1 ic_gr, 2 ic_green, 0 ic_red,
        // and any other value (such as -1) grey.
        cursor = db.rawQuery("select count(*) from dbgame where  razdelName='" + NRazd
                + "' and ifnull(myBal,-5) = -5  and key=" + key, null);
        if(cursor.moveToFirst()){
            countEnd=cursor.getInt(0);
            stepCount=4-countEnd;
            if (stepCount>0){
                Cursor balCursor = db.rawQuery("select myBal from dbgame where  razdelName='" + NRazd
                        + "' and ifnull(myBal,-5) != -5  and key=" + key+" order by numVoprosa", null);
                if (balCursor.moveToFirst()) {
                    int id;
                    ImageView imageView;
                    id=1;
                    do{
                        String imageViewId = "krug" + String.valueOf(id);
                        imageView = findViewById(getResources().getIdentifier(imageViewId, "id",
                                getPackageName()));
                        if (balCursor.getInt(0)==1) {
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_gr));
                        }
                        else if (balCursor.getInt(0)==2) {
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_green));
                        }
                        else if (balCursor.getInt(0)==0) {
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_red));
                        }
                        else {
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_grey));
                        }
                        id=id+1;
                    }while (balCursor.moveToNext());
                    balCursor.close();
                }}
        }
        cursor.close();

        // Joins dbusers on the opponent id. Each row appends 11 strings in column order: question,
        // four answers, correct answer number, picture, opponent points (-1 when null), opponent
        // answer, opponent name, author.
        cursor = db.rawQuery("select g.Vopros, g.otvet1, g.otvet2, g.otvet3, g.otvet4, g.pravOtvet, g.Picture, " +
                " ifnull(g.heBal,-1), g.heOtvet, us.name, g.autorVopr from dbgame g inner join dbusers us on g.id=us.id where ifnull(myBal,-5) = -5 and razdelName='"
                +NRazd+"' and key=" + key, null);
        if (cursor.moveToFirst()) {
            do{
                for(int j=0;j<=10;j++){
                    arrayList.add(cursor.getString(j));
                }
            }while (cursor.moveToNext());

        }
        cursor.close();
        // minVopros is the first unanswered row's number. Row minVopros+numVopros is the one
        // updated for each answer.
        cursor = db.rawQuery("select min(numVoprosa) from dbgame where ifnull(myBal,-5) = -5 and razdelName='"
                +NRazd+"' and key=" + key, null);
        if (cursor.moveToFirst()) {
            minVopros=cursor.getInt(0);
        }
        cursor.close();

        r_ot1.setBackgroundResource(R.drawable.answer_click);
        r_ot2.setBackgroundResource(R.drawable.answer_click);
        r_ot3.setBackgroundResource(R.drawable.answer_click);
        r_ot4.setBackgroundResource(R.drawable.answer_click);

        // Each answer box passes its 1-based screen slot to setVO, which compares it with trueo.
        r_ot1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVO(1,r_ot1, ot1);
            }
        });
        r_ot2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVO(2,r_ot2, ot2);
            }
        });
        r_ot3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVO(3, r_ot3, ot3);
            }
        });
        r_ot4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVO(4,r_ot4, ot4);
            }
        });
    }

    /**
     * Inclusive range: getRnd(1, 4) returns 1, 2, 3 or 4.
     */
    int  getRnd(int min, int max){
        Random rnd=new Random();
        return  min+rnd.nextInt(max-min+1);
    }

    /**
     * arg 0 only loads the current question. A slot of 1–4 scores the answer, paints the feedback,
     * saves it and schedules the next question two seconds later.
     */
    void  setVO(int arg, RelativeLayout relativeLayout, TextView btn){
        if (arg>0 ) {
            boolean visibl=false;
            // When answering the opponent's section, the opponent's choice is located by comparing
            // heAnsw with each slot's text, then labelled with their name and coloured by heBal.
            // visibl is set when the opponent scored, and it suppresses the blink on the correct
            // slot.
            if (!stepMy) {

                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
                if (heAnsw.equals(ot1.getText())){
                    r_ot1.startAnimation(anim);
                    tv_ot1.setVisibility(View.VISIBLE);
                    tv_ot1.setText(heName);
                    if (heBal == 1) {
                        tv_ot1.setBackgroundResource(R.drawable.green_red);
                        visibl=true;
                    } else {
                        if(heBal==2){
                            tv_ot1.setBackgroundResource(R.drawable.correctgreen);
                            visibl=true;
                        }else{
                            tv_ot1.setBackgroundResource(R.drawable.wrongred);
                        }
                    }
                }
                else if (heAnsw.equals(ot2.getText())){
                    r_ot2.startAnimation(anim);
                    tv_ot2.setVisibility(View.VISIBLE);
                    tv_ot2.setText(heName);
                    if (heBal == 1) {
                        tv_ot2.setBackgroundResource(R.drawable.green_red);
                        visibl=true;

                    } else {
                        if(heBal==2){
                            tv_ot2.setBackgroundResource(R.drawable.correctgreen);
                            visibl=true;
                        }else{
                        tv_ot2.setBackgroundResource(R.drawable.wrongred);
                    }}
                }
                else if (heAnsw.equals(ot3.getText())){
                    r_ot3.startAnimation(anim);
                    tv_ot3.setVisibility(View.VISIBLE);
                    tv_ot3.setText(heName);
                    if (heBal == 1) {
                        tv_ot3.setBackgroundResource(R.drawable.green_red);
                        visibl=true;

                    } else {
                        if(heBal==2){
                            tv_ot3.setBackgroundResource(R.drawable.correctgreen);
                            visibl=true;
                        }else{
                            tv_ot3.setBackgroundResource(R.drawable.wrongred);
                        }
                    }
                }
                if (heAnsw.equals(ot4.getText())){
                    r_ot4.startAnimation(anim);
                    tv_ot4.setVisibility(View.VISIBLE);
                    tv_ot4.setText(heName);
                    if (heBal == 1) {
                        tv_ot4.setBackgroundResource(R.drawable.green_red);
                        visibl=true;
                    } else {
                        if(heBal==2){
                            tv_ot4.setBackgroundResource(R.drawable.correctgreen);
                            visibl=true;
                        }else{
                            tv_ot4.setBackgroundResource(R.drawable.wrongred);
                        }
                    }
                }
            }



            // A wrong answer leaves Ochko at the 0 set by nextVopros. Verno accumulates points
            // across the session.
            if (trueo == arg) {
                if (podsk) {
                    Ochko = 1;
                } else {
                    Ochko = 2;
                }
                Verno = Verno + Ochko;
                relativeLayout.setBackgroundResource(R.drawable.vh_correctly);
                managerOfSound(1);
            } else {

                // After a wrong answer, the correct slot is highlighted, and it blinks unless the
                // opponent's marker is already showing there.
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
                if (trueo == 1) {
                    r_ot1.setBackgroundResource(R.drawable.vh_correctly);
                    if(!visibl) {
                        r_ot1.startAnimation(anim);
                    }}
                else if (trueo == 2) {
                    r_ot2.setBackgroundResource(R.drawable.vh_correctly);
                    if(!visibl) {
                        r_ot2.startAnimation(anim);
                    }}
                else if (trueo == 3){
                    r_ot3.setBackgroundResource(R.drawable.vh_correctly);
                    if(!visibl) {
                        r_ot3.startAnimation(anim);
                    }}
                else {
                    r_ot4.setBackgroundResource(R.drawable.vh_correctly);
                    if(!visibl) {
                        r_ot4.startAnimation(anim);
                    }}
                relativeLayout.setBackgroundResource(R.drawable.wrong);
                managerOfSound(0);

            }

            // Answers are locked, the circle is painted from Ochko, and the chosen text (bound as
            // a parameter) and points are written to row minVopros+numVopros. The timer then stops
            // for the pause.
            Enable(false);

            smenaKruga();
            db.execSQL("update dbgame set myOtvet=? ,myBal=" +
                    String.valueOf(Ochko) + " where numVoprosa=" + String.valueOf(minVopros + numVopros)
                    + " and razdelName='" + NRazd + "' and key=" + key, new Object[]{btn.getText().toString()});
            nextSec=false;
            klikuskor = true;

            // Advances two seconds after answering unless a tap already did. The flags are then
            // reset for the next answer.
            handler.postDelayed(new Runnable() { //выполнить следущий вопрос
                @Override
                public void run() {
                    if (!nextVopr) {
                        nextVopros();
                    }
                    nextVopr = false;
                    ll_vpr_image.setEnabled(true);
                    klikuskor = false;
                }
            }, 2000);
        }else{
            loadVopros();
        }

    }

    /**
     * Moves to the next question or ends the section. With countEnd 4, the fourth answer raises
     * numVopros to 4 and calls endGame. Otherwise the slots, animations, opponent labels, hint
     * flag and points are reset before loadVopros, and the timer resumes.
     */
    void nextVopros(){
        ll_vpr_image.setEnabled(false);
        numVopros=numVopros+1;
        if(numVopros==countEnd){
            endGame();
        }
        else {
            r_ot1.setBackgroundResource(R.drawable.answer_click);
            r_ot2.setBackgroundResource(R.drawable.answer_click);
            r_ot3.setBackgroundResource(R.drawable.answer_click);
            r_ot4.setBackgroundResource(R.drawable.answer_click);

            Enable(true);
            r_ot1.clearAnimation();
            r_ot2.clearAnimation();
            r_ot3.clearAnimation();
            r_ot4.clearAnimation();
            fifty.clearAnimation();
            tv_ot1.setVisibility(View.INVISIBLE);
            tv_ot2.setVisibility(View.INVISIBLE);
            tv_ot3.setVisibility(View.INVISIBLE);
            tv_ot4.setVisibility(View.INVISIBLE);
            podsk=false;
            Ochko=0;
            loadVopros();
            nextSec=true;
        }
    }

    /**
     * Posts a JSON push message on a background thread to the URL from MainGrid.pushUrl. It uses
     * an authorization header and app id from string resources and targets devices whose User_ID
     * tag equals send_to. The response body, read whole through the \A delimiter, is discarded,
     * and any error is only printed.
     */
    private void sendNotification(final String send_to, final String txt) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT > 8) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    try {
                        URL url = new URL(MainGrid.pushUrl());
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setUseCaches(false);
                        con.setDoOutput(true);
                        con.setDoInput(true);
                        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        con.setRequestProperty("Authorization", "Basic " + getString(R.string.oneSignalBasic));
                        con.setRequestMethod("POST");
                        String strJsonBody = "{"
                                + "\"app_id\": \"" + getString(R.string.oneSignalCode) + "\","
                                + "\"filters\": [{\"field\": \"tag\", \"key\": \"User_ID\", \"relation\": \"=\", \"value\": \"" + send_to + "\"}],"
                                + "\"data\": {\"foo\": \"bar\"},"
                                + "\"contents\": {\"en\": " + org.json.JSONObject.quote(txt) + "}"
                                + "}";
                        byte[] sendBytes = strJsonBody.getBytes("UTF-8");
                        con.setFixedLengthStreamingMode(sendBytes.length);
                        OutputStream outputStream = con.getOutputStream();
                        outputStream.write(sendBytes);
                        int httpResponse = con.getResponseCode();
                        // Status codes from 200 up to 399 are read from the input stream, all
                        // others from the error stream.
                        Scanner scannerHttpResponse =
                                httpResponse >= HttpURLConnection.HTTP_OK
                                        && httpResponse < HttpURLConnection.HTTP_BAD_REQUEST
                                        ? new Scanner(con.getInputStream(), "UTF-8")
                                        : new Scanner(con.getErrorStream(), "UTF-8");
                        String jsonResponse = scannerHttpResponse.useDelimiter("\\A").hasNext() ? scannerHttpResponse.next() : "";
                        scannerHttpResponse.close();
                    }
                    catch(Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Plays the sound for 0 (wrong), 1 (correct) or any other value (hint) unless the sound_off
     * preference is true.
     */
    void managerOfSound(int i){
        SharedPreferences prefs = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        boolean sound_off=prefs.getBoolean("sound_off", false);
        if(!sound_off) {
            MediaPlayer mp;
            if (i == 0) {
                mp = MediaPlayer.create(this, R.raw.no);
            } else if (i == 1) {
                mp = MediaPlayer.create(this, R.raw.yes);
            } else {
                mp = MediaPlayer.create(this, R.raw.fifty);
            }
            mp.setLooping(false);

            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                public void onPrepared(MediaPlayer player) {

                    player.start();

                }

            });

            // release the player once playback completes
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {

                    mp.release();

                }

            });
        }
    }

    /**
     * Circle index = stepCount + numVopros. With one earlier answer and numVopros 2, the index is
     * 3, so krug4 is painted. Any index of 3 or more maps to the fourth circle.
     */
    private void smenaKruga(){
        ImageView krug;
        if ((numVopros+stepCount)==0){krug=kr_answ1;}
        else if((numVopros+stepCount)==1){krug=kr_answ2;}
        else if((numVopros+stepCount)==2){krug=kr_answ3;}
        else {krug=kr_answ4;}

        if (Ochko == 1) {
            krug.setImageDrawable(getResources().getDrawable(R.drawable.ic_gr));
        } else if (Ochko == 2) {
            krug.setImageDrawable(getResources().getDrawable(R.drawable.ic_green));
        } else {
            krug.setImageDrawable(getResources().getDrawable(R.drawable.ic_red));
        }
    }

    /**
     * Shows question numVopros from arrayList and prepares its scoring state.
     */
    private void loadVopros(){
        // Setting myBal to -1 as soon as the question is shown means a question left unanswered
        // counts as answered with -1 points. It no longer matches the ifnull(myBal,-5) = -5
        // filters in onCreate.
        db.execSQL("update dbgame set myBal=-1 where numVoprosa=" +
                String.valueOf(minVopros+numVopros) + " and razdelName='" + NRazd + "' and key=" + key);

        // On the last question, rows that are this player's own or numbered above 12 get send=1,
        // and the whole game gets type=2 when this player chose the section.
        if(numVopros==countEnd-1){
            db.execSQL("update dbgame set send=1 where (myVopros=1 or numVoprosa>12) and razdelName='"+NRazd+"' and key="+key);
            if(stepMy){
                db.execSQL("update dbgame set type=2 where key="+key);
            }
        }

        // Shuffles the answer order: screen slot s shows answer column spisok[s-1] of the
        // question.
        List<Integer> spisok=new ArrayList<Integer>();
        for (int i=0; i<=3; ++i){
            spisok.add(i+1);
        }
        Collections.shuffle(spisok);

        vopros.setTextSize( TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(numVopros*11),2,false));
        vopros.setText(arrayList.get(numVopros*11));

        ot1.setTextSize( TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(numVopros*11+spisok.get(0)),0,true));
        ot2.setTextSize( TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(numVopros*11+spisok.get(1)),0,true));
        ot3.setTextSize( TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(numVopros*11+spisok.get(2)),0,true));
        ot4.setTextSize( TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(numVopros*11+spisok.get(3)),0,true));
        autor.setTextSize( TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(numVopros*11+10),0,true));

        ot1.setText(arrayList.get(numVopros*11+spisok.get(0)));
        ot2.setText(arrayList.get(numVopros*11+spisok.get(1)));
        ot3.setText(arrayList.get(numVopros*11+spisok.get(2)));
        ot4.setText(arrayList.get(numVopros*11+spisok.get(3)));
        trueo=Integer.parseInt(arrayList.get(numVopros*11+5));
        heBal=Integer.parseInt(arrayList.get(numVopros*11+7));
        heAnsw=arrayList.get(numVopros*11+8);
        heName=arrayList.get(numVopros*11+9);

        // An empty author string hides the author line.
        if (!arrayList.get(numVopros*11+10).equals("")){
            autor.setVisibility(View.VISIBLE);
            autor.setText("Автор вопроса: "+arrayList.get(numVopros*11+10));
        }
        else{
            autor.setVisibility(View.INVISIBLE);
        }

        vopros.setBackground(null);
        vopros.setTextColor(Color.BLACK);

        llvopros.setGravity(Gravity.CENTER);
        ll_vpr_image.setBackgroundResource(R.drawable.questions);

        // The picture column holds base64 image data, or the text null when there is none. An
        // image becomes the question background, with the text turned white and moved to the
        // bottom.
        if (!arrayList.get(numVopros*11+6).equals("null")) {
            byte[] decodedString = Base64.decode(arrayList.get(numVopros*11+6), Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            vopros.setBackgroundColor(getResources().getColor(R.color.colorBgrVopros));
            vopros.setTextColor(Color.WHITE);

            llvopros.setGravity(Gravity.BOTTOM);
            ll_vpr_image.setBackground(new BitmapDrawable(getResources(), bmp));
        }

        // Converts the stored correct answer number into its screen slot. With spisok [3,1,4,2]
        // and correct answer 4, trueo becomes 3.
        if(spisok.get(0)==trueo){
            trueo=1;
        }
        else if(spisok.get(1)==trueo){
            trueo=2;
        }
        else if(spisok.get(2)==trueo){
            trueo=3;
        }
        else if(spisok.get(3)==trueo){
            trueo=4;
        }
        // Draws two distinct wrong slots for the hint by redrawing until they differ from trueo
        // and from each other.
        f_1=getRnd(1,4);
        while (f_1 == trueo) {
            f_1 = getRnd(1, 4);
        }
        f_2 = getRnd(1, 4);
        while (f_2==trueo || f_2==f_1){
            f_2 = getRnd(1, 4);
        }
    }

    /**
     * Stops the timer loop and picks how the turn ends. If this player chose the section, the
     * round is uploaded. If the opponent's section was the final block (16), the round is uploaded
     * and the game is closed. Otherwise schet_key is saved and the activity leaves without
     * uploading.
     */
    void endGame(){
        b_endGame=true;
        Cursor cursor = db.rawQuery("select numVoprosa from dbgame where  razdelName='" + NRazd + "' and key=" + key + " order by numVoprosa desc limit 1", null);
        if (cursor.moveToFirst()) {
            if(stepMy){
                new NextRazdel().execute("");}

            else{
                if(cursor.getInt(0)==16){
                    in3=true;
                    stepMy=false;
                    new NextRazdel().execute("");
                }
                else {

                    editor.putInt("schet_key", Integer.valueOf(key));
                    editor.apply();
                    gotoIntent();
                    }
            }
        }
        cursor.close();
    }

    /**
     * Clears the running state and finishes. The interstitial is shown if one is loaded, and its
     * dismissal opens GameHist; otherwise GameHist starts directly. A new ad load is always
     * started.
     */
    void gotoIntent(){
        MainGrid.gameOn = false;
        handler.removeCallbacksAndMessages(null);
        b_endGame = true;
        nextSec = false;
        finish();
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        } else {
            Intent intent = new Intent(this, GameHist.class);
            intent.putExtra("key", key);
            startActivity(intent);
        }
        loadAdd();
    }

    /**
     * Settles a finished game locally. Points are summed with -1 counted as 0. This player loses
     * on fewer points, or on equal points with more seconds used: at 5–5 with mySec 40 against
     * heSec 35, the game is lost. m_b is reused as the result type, 4 for a loss and 3 for a win.
     */
    void gameOverLocal(int key_2){
        int m_b=0;
        int h_b=0;
        int m_sek=0;
        int h_sek=0;
        boolean winner=false;
        int id=0;
        Cursor cursor = db.rawQuery("select Sum(case myBal when -1 then 0 else myBal end), Sum(case heBal when -1 then 0 else heBal end), Sum(mySec), Sum(heSec), max(id) from dbgame where key="+key_2,null);
        if(cursor.moveToFirst()) {
            m_b=cursor.getInt(0);
            h_b=cursor.getInt(1);
            m_sek=cursor.getInt(2);
            h_sek=cursor.getInt(3);
            id=cursor.getInt(4);
            if(h_b>m_b | h_b==m_b & m_sek>h_sek){
                winner=false;
                m_b=4;
            }
            else{
                winner=true;
                m_b=3;
            }
            db.execSQL("update  dbheadgame set win_count=win_count+"+(winner?1:0)+", all_count=all_count+1");
            // Win and game totals are updated in dbheadgame and for the opponent row in dbfriends,
            // taken as max(id) of the game.
            db.execSQL("update  dbfriends set victory=ifnull(victory,0)+"+(winner?1:0)+", allgames=ifnull(allgames,0)+1 where id="+id);
            db.execSQL("update dbgame set type="+m_b+" where key="+key_2);
        }
        cursor.close();

        // When more than 10 finished games (type above 2) are stored, the oldest one by time gets
        // a scene row and its dbgame rows are deleted.
        cursor = db.rawQuery("select count(distinct key), (select key from dbgame where type>2 order by time limit 1) from dbgame where type>2",null);
        if(cursor.moveToFirst()){
            if (cursor.getInt(0)>10){
                db.execSQL("insert into dbgamescena values("+cursor.getString(1)+",3,0)");
                db.execSQL("delete from dbgame where key="+cursor.getString(1));
            }
        }
        cursor.close();

        db.execSQL("insert into dbgamescena values("+key+",1,0), ("+key+",3,1) ");

    }

    /**
     * Binds strings to the ? placeholders in list order. JDBC parameter indexes start at 1, so
     * list item 0 goes to parameter 1.
     */
    private void bindArgs(PreparedStatement st, List<String> args) throws SQLException {
        for (int p = 0; p < args.size(); ++p) {
            st.setString(p + 1, args.get(p));
        }
    }

    /**
     * Toggles the question, answer texts, answer boxes and hint together, so no input is possible
     * between answers or before the first question loads.
     */
    void Enable(boolean b){
        vopros.setEnabled(b);
        ot1.setEnabled(b);
        ot2.setEnabled(b);
        ot3.setEnabled(b);
        ot4.setEnabled(b);
        fifty.setEnabled(b);
        r_ot1.setEnabled(b);
        r_ot2.setEnabled(b);
        r_ot3.setEnabled(b);
        r_ot4.setEnabled(b);
    }

    /**
     * Font size in sp is dob (from a string resource) + 14 + startsize, reduced for long text. On
     * screen densities without a branch, the default-density result stands. With flag set, a
     * 60-character text gets dob+9, or dob+7 on a medium-density screen.
     */
    private int  setTSize(String string,int startsize, boolean flag){
        int dob=Integer.valueOf(getResources().getString(R.string.lv_dob));
        int  size=dob+14+startsize;
        if((string.length()>55)&flag) size=dob+9+startsize;
        else if (string.length()>40) size=dob+12+startsize;
        else if (string.length()>100) size=dob+10+startsize;
        else if (string.length()>180) size=dob+8+startsize;
        int  dig= this.getResources().getDisplayMetrics().densityDpi;
        switch (dig) {
            case DisplayMetrics.DENSITY_MEDIUM: //160
                if((string.length()>55)&flag) size=dob+7+startsize;
                else if (string.length()>30) size= dob+10+startsize;
                else if (string.length()>100) size= dob+8+startsize;
                else if (string.length()>180) size= dob+6+startsize;
                break;
            case DisplayMetrics.DENSITY_TV: //213
                break;
            case DisplayMetrics.DENSITY_HIGH: //240
                if((string.length()>55)&flag) size=dob+9+startsize;
                else if (string.length()>30) size= dob+12+startsize;
                else if (string.length()>100) size= dob+10+startsize;
                else if (string.length()>180) size= dob+8+startsize;
                break;
            case DisplayMetrics.DENSITY_280:
                break;
            case DisplayMetrics.DENSITY_XHIGH: //320
                if (string.length()>40) size= dob+14+startsize;
                else if (string.length()>100) size= dob+12+startsize;
                else if (string.length()>180) size= dob+10+startsize;
                break;
            case DisplayMetrics.DENSITY_400:
                break;
            case DisplayMetrics.DENSITY_XXHIGH: //480
                if (string.length()>40) size= dob+14+startsize;
                else if (string.length()>100) size= dob+12+startsize;
                else if (string.length()>180) size= dob+10+startsize;
                break;
            case DisplayMetrics.DENSITY_560:
                break;
            case DisplayMetrics.DENSITY_XXXHIGH: //640
                if (string.length()>40) size= dob+14+startsize;
                else if (string.length()>100) size= dob+12+startsize;
                else if (string.length()>180) size= dob+10+startsize;
                break;
            default:
                break;
        }
        return  size;
    }

    /**
     * Uploads the finished round to the remote server while a non-cancellable progress dialog is
     * shown. Afterwards it closes the JDBC objects, does local bookkeeping if the upload failed,
     * and always leaves through gotoIntent.
     */
    public class NextRazdel extends AsyncTask<String,String,String> {
        String message="";
        Boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            Enable(false);
            dialog = new ProgressDialog(cnt);
            dialog.setCancelable(false);
            dialog.setMessage("Подождите...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(String r) {
            try {
                if (con != null) {
                    con.close();
                }
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (dialog != null) {dialog.dismiss();}
            // When the upload failed, the final block is settled locally with gameOverLocal;
            // otherwise only the scene rows (key,1,0) and (key,2,1) are inserted.
            if(!isSuccess){
                if(in3){
                    gameOverLocal(Integer.parseInt(key));
                    }
                else{

                    db.execSQL("insert into dbgamescena values("+key+",1,0), ("+key+",2,1) ");}
            }
            gotoIntent();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // section chosen by this player and its points
                int razdel=0;
                int belkaBal=0;
                // section answered in the previous round and its points
                int answerRazdel=0;
                int answerBal=0;
                ConnectionClass cn = new ConnectionClass();
                con = cn.getconnect();
                if (con == null) {
                    isSuccess = false;
                    message = "Проверьте соединение с интернетом...";
                } else {
                    isSuccess = true;
                    stmt = con.createStatement();
                    String btn = "";
                    List<String> sqlArgs = new ArrayList<>();
                    // In this branch the obmen row is reopened: read is cleared, the start time is
                    // reset and the user is set to intMe.
                    if (Integer.parseInt(key) >= 0) {
                        btn = "update [dbo].[obmen] set [read]=null, nachalo_time=getdate(), [user]=" + intMe;

                        Cursor c = db.rawQuery("select max(numVoprosa) from dbgame where key=" + Integer.parseInt(key), null);
                        int numVopr = 0;
                        if (c.moveToFirst()) {
                            do {
                                numVopr = c.getInt(0);
                            } while (c.moveToNext());
                        }

                        // ra selects the block holding the answers to the opponent's section. With
                        // stepMy and max numVoprosa 12, rows 5–8 fill answer1–4 and rows 9–12 fill
                        // otvet1–4. Without stepMy and max 16, rows 13–16 fill answer1–4.
                        int ra = 8;
                        if (!stepMy) {
                            ra = 4;
                        }
                        String sekun = "";
                        String raz = "", razIsk = "", user_to = "";
                        int mol;
                        for (int i = 1; i <= 4; ++i) {
                            c = db.rawQuery("select myOtvet, myBal, mySec, id, razdel from dbgame where numVoprosa=" + String.valueOf(numVopr - ra + i) + "  and key=" + Integer.parseInt(key), null);
                            if (c.moveToFirst()) {
                                answerRazdel = c.getInt(4);
                                do {
                                    if (i == 4) {
                                        sekun = c.getString(2);
                                        user_to = c.getString(3);
                                    }
                                    // Answer text is a bound parameter while points are spliced
                                    // in. Negative points such as -1 count as 0 in the stats sum.
                                    btn += ", answer" + i + "=?, bal_answer" + i + "=" + c.getString(1);
                                    sqlArgs.add(String.valueOf(c.getString(0)));
                                    try {
                                        mol=c.getInt(1);
                                        if (mol < 0) {
                                            mol = 0;
                                        }
                                    } catch (Exception e) {
                                        isSuccess = false;
                                        message = e.getMessage();
                                        return message;
                                    }
                                    answerBal = answerBal + mol;
                                } while (c.moveToNext());
                            }
                        }
                        // user_to and vopros_time0 come from the fourth row of the answered block.
                        btn += ", user_to=" + user_to;
                        btn += ", vopros_time0=" + sekun;
                        // Answers to the opponent's section end the exchange for this key: the row
                        // is updated, scene rows are inserted, and MainGrid.gameOver runs with the
                        // open connection.
                        if (!stepMy) {
                            btn += " where num=" + Integer.parseInt(key);
                            ps = con.prepareStatement(btn);
                            bindArgs(ps, sqlArgs);
                            ps.executeUpdate();

                            db.execSQL("insert into dbgamescena values(" + Integer.parseInt(key) + ",1,0), (" + Integer.parseInt(key) + ",3,1) ");
                            MainGrid.gameOver(Integer.parseInt(key), con);
                        } else {
                            raz = "";
                            // Reads this player's own four questions, sending global question
                            // number, answer and points for each. Section number, excluded section
                            // and seconds are taken from the fourth row.
                            for (int i = 1; i <= 4; ++i) {
                                c = db.rawQuery("select razdel, isklRazdel, globalNumVopr, myOtvet, myBal, mySec from dbgame where numVoprosa=" + String.valueOf(numVopr - 4 + i) + "  and key=" + Integer.parseInt(key), null);
                                if (c.moveToFirst()) {
                                    razdel = c.getInt(0);
                                    do {
                                        if (i == 4) {
                                            raz = c.getString(0);
                                            razIsk = c.getString(1);
                                            sekun = c.getString(5);
                                        }
                                        btn += ", otvet" + i + "=?" +
                                                ", num_vopros" + i + "=" + c.getString(2) + ", bal" + i + "=" + c.getString(4);
                                        sqlArgs.add(String.valueOf(c.getString(3)));
                                        try {
                                            mol=c.getInt(4);
                                            if (mol < 0) {
                                                mol = 0;
                                            }
                                        } catch (Exception e) {
                                            isSuccess = false;
                                            message = e.getMessage();
                                            return message;
                                        }
                                        belkaBal = belkaBal + mol;
                                    } while (c.moveToNext());
                                }
                            }
                            btn += ", razdel=" + raz;
                            btn += ", vopros_time=" + sekun;
                            btn += ", razdel_iskl=?";
                            sqlArgs.add(String.valueOf(razIsk));
                            btn += " where num=" + Integer.parseInt(key);
                            ps = con.prepareStatement(btn);
                            bindArgs(ps, sqlArgs);
                            ps.executeUpdate();
                            c.close();
                            db.execSQL("insert into dbgamescena values(" + key + ",1,0), (" + key + ",2,1) ");
                        }
                    } else {

                        Cursor cursor = db.rawQuery("select razdel,isklRazdel, mySec, globalNumVopr,myOtvet,myBal,id  from dbgame where razdelName='" + NRazd +
                                "' and key=" + key + " order by numVoprosa", null);
                        String sekun="";
                        if (cursor.moveToFirst()) {
                            razdel = cursor.getInt(0);
                            // An id of 0 means no opponent is set yet, so the insert omits
                            // user_to.
                            if(cursor.getInt(6)==0) {
                                btn = "INSERT INTO [dbo].[obmen](nachalo_time, [user],[razdel],[razdel_iskl],[num_vopros1],[otvet1],[bal1],[num_vopros2],[otvet2]," +
                                        "[bal2],[num_vopros3],[otvet3],[bal3],[num_vopros4],[otvet4],[bal4],[vopros_time],  [read]) VALUES(getdate()," + intMe + "," +
                                        cursor.getString(0) + ",?";
                                sqlArgs.add(String.valueOf(cursor.getString(1)));
                            }
                            else{
                                btn = "INSERT INTO [dbo].[obmen](nachalo_time, [user],[user_to], [razdel],[razdel_iskl],[num_vopros1],[otvet1],[bal1],[num_vopros2],[otvet2]," +
                                        "[bal2],[num_vopros3],[otvet3],[bal3],[num_vopros4],[otvet4],[bal4],[vopros_time],  [read]) VALUES(getdate()," + intMe + "," + cursor.getString(6)+"," +
                                        cursor.getString(0) + ",?";
                                sqlArgs.add(String.valueOf(cursor.getString(1)));
                            }
                            do {
                                int mol=cursor.getInt(5);
                                if(mol<0){mol=0;}
                                belkaBal = belkaBal + mol;
                                // Columns 3–5 are globalNumVopr, myOtvet (bound) and myBal,
                                // appended in the order num_vopros, otvet, bal for each question.
                                for (int i = 3; i <= 5; ++i) {
                                    if (i==4){
                                        btn+=",?";
                                        sqlArgs.add(String.valueOf(cursor.getString(i)));
                                    }
                                    else{
                                        btn += "," + cursor.getString(i);
                                    }
                                }
                                sekun = cursor.getString(2);
                            } while (cursor.moveToNext());
                        }
                        // Ends the VALUES list with the last row's seconds and read=0. That read=0
                        // marker is how the next query finds the inserted row.
                        btn += ","+sekun+",0)";
                        cursor.close();
                        ps = con.prepareStatement(btn);
                        bindArgs(ps, sqlArgs);
                        ps.executeUpdate();
                        String key_2=key;

                        rs=stmt.executeQuery("select [num] from [dbo].[obmen] where [user]="+intMe+" and [read]=0");
                        if(rs.next()){
                            key_2=rs.getString(1);
                        }

                        // Local rows are moved to the server-assigned key, and the scene rows
                        // reference both the old key and the new one.
                        db.execSQL("update dbgame set key="+key_2+" where key="+key);
                        db.execSQL("insert into dbgamescena values("+key+",1,0), ("+key_2+",2,1) ");
                        key=key_2;

                        ps=con.prepareStatement("update [dbo].[obmen] set [read]=null where [num]="+key);
                        ps.executeUpdate();
                    }

                    // Marks every row of the game as sent (-1) and stamps the local time.
                    db.execSQL("update dbgame set send=-1, time=datetime('now','localtime') where key="+key);

                    // Reports the section and points of this player's own block and of the
                    // answered block, both remotely through a stored procedure and locally.
                    ps = con.prepareStatement("exec p_BallsStat_new "+intMe+","+razdel+","+belkaBal+","+answerRazdel+","+answerBal);
                    ps.executeUpdate();
                    MainGrid.local_BallsStat(razdel,belkaBal,answerRazdel,answerBal);
                    Cursor cursor=db.rawQuery("select distinct id from dbgame where key="+key,null);
                    if(cursor.moveToFirst()){
                        // A push notification is sent only when the opponent is reported offline.
                        rs=stmt.executeQuery("select dbo.IsOnlain("+cursor.getString(0)+") as IsOnlain");
                        if(rs.next()){
                            if(rs.getInt("IsOnlain")==0){
                                sendNotification(cursor.getString(0), userName+" завершил(-а) свой раунд");
                            }
                        }
                    }
                    cursor.close();

                }
            } catch (Exception e) {
                isSuccess = false;
                message = e.getMessage();
            }
            return message;
        }
    }

}
