/*
 * Runs a timed quiz session for one section. A background task calls a remote stored procedure
 * chosen by the "str_where" extra and flattens each returned row into ten strings in arrayList.
 * Questions are then shown one at a time with shuffled answers and an optional 50/50 hint. Each
 * answer is scored (2 points, or 1 after the hint), logged to the local dbselfy table, and
 * followed by a two-second pause that a tap on the question area can cut short. A worker thread
 * counts down four minutes while a main-thread handler counts elapsed seconds; both advance only
 * while nextSec is true, which is how the back-button dialog freezes the clock. The session ends
 * after the last question, at time-out or on confirmation, and then, after an optional
 * interstitial ad, writes summary tables and opens the result screen.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.nio.charset.Charset;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Tema16_vopros extends Activity {
    
    LinearLayout all_vis;
    ProgressBar mProgress;
    RelativeLayout ll_vpr_image,llvopros;
    TextView tv,vopros,rzd,autor,tv_ot1,tv_ot2,tv_ot3,tv_ot4,ot1, ot2,ot3,ot4,numVoprosText;
    ImageView fifty;
    RelativeLayout r_ot1,r_ot2,r_ot3,r_ot4;
    /**
     * Points for the current answer: 0 when wrong or unanswered, 2 when right, 1 when right after
     * the 50/50 hint; nextVopros resets it for each question.
     */
    byte Ochko;
    /**
     * b_endGame stops the countdown thread's loop; podsk marks the hint as used on the current
     * question; nextSec gates both clocks; klikuskor opens the tap-to-skip window during the
     * post-answer pause; first1 records that the countdown switched to seconds; nextVopr tells the
     * delayed advance that a tap already moved on.
     */
    boolean b_endGame, podsk, nextSec,klikuskor,first1,nextVopr;
    SQLiteDatabase db;
    MainGrid.DBHelperContacts dbHelper;
    Context cnt;
    String intMe, myOtvet;
    /**
     * pStatus is the countdown value, in minutes while znam is 1 and in seconds once znam becomes
     * 60; thr_sleep is the countdown tick in ms; countEnd is replaced by the number of loaded
     * questions; numVopros is the zero-based index of the current question; allSec counts elapsed
     * seconds.
     */
    int pStatus=4, pStatusOut=0, countEnd=20, numVopros=0, allSec=1, voprosWidth, voprosHeight,thr_sleep,znam;
    /**
     * Both handlers run on the main thread; gotoIntent and onDestroy clear both queues, which
     * stops the elapsed-seconds loop and drops pending countdown updates and delayed advances.
     */
    private Handler handler = new Handler(), handlerAllSec = new Handler();
    /**
     * Flat question store, ten strings per result row: index 0 question text, 1 to 4 answers, 5
     * the correct answer's slot (1 to 4), 6 a Base64 picture or empty, 7 section name, 8 a Base64
     * author name or empty, 9 question id; question n starts at n*10.
     */
    ArrayList<String> arrayList = new ArrayList<String>();
    PreparedStatement ps = null;
    ResultSet rs = null;
    Connection con;
    /**
     * neprav, prav1 and prav2 count wrong answers, right answers with the hint and right answers
     * without it; Verno sums points; trueo is the displayed position (1 to 4) of the correct
     * answer; f_1 and f_2 are the two wrong positions the hint hides; razdel is the section number
     * parsed in gotoStat.
     */
    int neprav, prav1, prav2, f_1, f_2, Verno, trueo, razdel;
    Animation animFadeOut;
    String str_where;
    /**
     * Holds the running instance so that a new one can finish the previous one in onCreate,
     * leaving at most one quiz screen alive.
     */
    public static Activity actRun;
    ProgressDialog dialog;
    
    /**
     * Null until an ad loads, and set back to null once an ad is shown or a load fails, so
     * gotoIntent falls back to gotoStat.
     */
    private InterstitialAd mInterstitialAd;
    AdRequest adRequest;
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Captures the size of the question/picture area once, on the first focus change after
        // layout; later calls keep the first values.
        if (voprosWidth==0){
            voprosWidth = ll_vpr_image.getWidth();
            voprosHeight = ll_vpr_image.getHeight();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing both queues and setting b_endGame lets the countdown thread leave its loop at
        // its next check instead of posting to a destroyed screen.
        handlerAllSec.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        b_endGame = true;
        nextSec = false;
    }
    
    @Override
    public void onBackPressed() {
        // Freezes both clocks before asking whether to quit; the No button sets nextSec back to
        // true.
        nextSec = false;
        showDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpr_50);
        if (getResources().getBoolean(R.bool.isTablet)){
            // Для планшетов
            getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        }else{
            // Для смартфонов
            getWindow().setBackgroundDrawableResource(R.drawable.bas);
        }
        
        // The interstitial is requested at start so that it may be ready when the session ends.
        adRequest = new AdRequest.Builder().build();
        loadAdd();
        
        // Finishes any previous quiz screen before registering this one as actRun.
        if (actRun != null) { actRun.finish(); }
		actRun = Tema16_vopros.this;

		// Lifts every StrictMode thread check for the main thread, so disk or network work done
		// there is not flagged.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
        
        // Filter passed to the stored procedure; gotoStat later expects it to be "where v.Razdel="
        // or "where v.Ege=" followed by a number.
        str_where = getIntent().getExtras().getString("str_where");
        
        nextSec=true;
        cnt = this;
        
        Drawable drawable = getResources().getDrawable(R.drawable.circular);
        mProgress = (ProgressBar) findViewById(R.id.circularProgressbar);
        // A full ring matches the starting four minutes, since progress is pStatus*25/znam and
        // 4*25/1 = 100.
        mProgress.setProgress(100);
        mProgress.setSecondaryProgress(100);
        mProgress.setMax(100);
        mProgress.setProgressDrawable(drawable);
        
        // The countdown starts with four one-minute ticks (pStatus=4, znam=1); the timer thread
        // switches to one-second ticks for the last minute.
        thr_sleep = 60000; // 1 минута
        znam=1;
        
        tv = (TextView)findViewById(R.id.tv);
        
        SharedPreferences sp = getSharedPreferences("CommonPrefs", MODE_PRIVATE);
        // intMe is read from "iduser" only when a "user" key exists; otherwise it stays null.
        if (sp.contains("user")) intMe = sp.getString("iduser", "");
        
        vopros = (TextView)findViewById(R.id.etVopros);
        llvopros = (RelativeLayout)findViewById(R.id.ll_vpr);
        ll_vpr_image = (RelativeLayout)findViewById(R.id.ll_vpr_image);
        // Tapping the question area during the two-second pause after an answer advances at once;
        // nextVopr tells the pending delayed post not to advance a second time.
        ll_vpr_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (klikuskor){
                    nextVopr=true;
                    nextVopros();
                }
            }
        });
        all_vis = (LinearLayout)findViewById(R.id.all_vis);
        rzd = (TextView)findViewById(R.id.razdel);
        autor = (TextView)findViewById(R.id.tv_vopr_by);
        tv_ot1 = (TextView)findViewById(R.id.tvotvet11);
        tv_ot2 = (TextView)findViewById(R.id.tvotvet21);
        tv_ot3 = (TextView)findViewById(R.id.tvotvet31);
        tv_ot4 = (TextView)findViewById(R.id.tvotvet41);
        r_ot1 = (RelativeLayout)findViewById(R.id.hist_llotvet1);
        r_ot2 = (RelativeLayout)findViewById(R.id.hist_llotvet2);
        r_ot3 = (RelativeLayout)findViewById(R.id.hist_llotvet3);
        r_ot4 = (RelativeLayout)findViewById(R.id.hist_llotvet4);
        ot1 = (TextView)findViewById(R.id.otvet1);
        ot2 = (TextView)findViewById(R.id.otvet2);
        ot3 = (TextView)findViewById(R.id.otvet3);
        ot4 = (TextView)findViewById(R.id.otvet4);
        numVoprosText = (TextView)findViewById(R.id.numVopros);
        fifty = (ImageView)findViewById(R.id.fifty);
        fifty.setImageDrawable(getResources().getDrawable(R.drawable.fifty_click));
        // 50/50 hint: fades and disables the two wrong answers chosen in loadVopros and sets
        // podsk, which drops a right answer's points from 2 to 1; Enable(true) in nextVopros makes
        // the hint available again for the next question.
        fifty.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fifty.setEnabled(false);
                animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.fide_out);
                fifty.startAnimation(animFadeOut);
                managerOfSound(2);
                podsk = true;
                if (f_1==1 || f_2==1){ r_ot1.setEnabled(false);
                    r_ot1.startAnimation(animFadeOut);
                }
                if (f_1==2 || f_2==2){ r_ot2.setEnabled(false);
                    r_ot2.startAnimation(animFadeOut);
                }
                if (f_1==3 || f_2==3){ r_ot3.setEnabled(false);
                    r_ot3.startAnimation(animFadeOut);
                }
                if (f_1==4 || f_2==4){ r_ot4.setEnabled(false);
                    r_ot4.startAnimation(animFadeOut);
                }
            }
        });
        
        dbHelper = MainGrid.DBHelperContacts.getInstance(Tema16_vopros.this);
        db = dbHelper.getWritableDatabase();
        // Clears the per-session answer log and resets its AUTOINCREMENT counter, so the rows of
        // this run are numbered from 1.
        db.execSQL("delete from dbselfy");
        db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME='dbselfy'");
        
        r_ot1.setBackgroundResource(R.drawable.answer_click);
        r_ot2.setBackgroundResource(R.drawable.answer_click);
        r_ot3.setBackgroundResource(R.drawable.answer_click);
        r_ot4.setBackgroundResource(R.drawable.answer_click);
   
        // Each answer records its displayed text as the user's answer and passes its position 1 to
        // 4 to setVO, which compares it with trueo.
        r_ot1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myOtvet=ot1.getText().toString();
                setVO(1, r_ot1);
            }
        });
        r_ot2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myOtvet=ot2.getText().toString();
                setVO(2, r_ot2);
            }
        });
        r_ot3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myOtvet=ot3.getText().toString();
                setVO(3, r_ot3);
            }
        });
        r_ot4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myOtvet=ot4.getText().toString();
                setVO(4, r_ot4);
            }
        });
        
        // Loads questions off the main thread; the quiz UI and both clocks start only in
        // onPostExecute.
        new LoadVopros().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads an interstitial whose dismiss and show-failure callbacks both lead to gotoStat, so the
     * result screen opens either way once an ad is shown.
     */
    void loadAdd(){
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
              @Override
              public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                    
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                          super.onAdDismissedFullScreenContent();
                          gotoStat();
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                          super.onAdFailedToShowFullScreenContent(adError);
                          gotoStat();
                    }
                    @Override
                    public void onAdShowedFullScreenContent() {
                          super.onAdShowedFullScreenContent();
                          // Cleared once displayed so the same ad is not shown twice; gotoIntent
                          // then goes straight to gotoStat until loadAdd delivers a new one.
                          mInterstitialAd = null;
                    }
                });
              }
              @Override
              public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAd = null;
              }
        });
    }
    
    /**
     * The range is inclusive: getRnd(1,4) returns 1, 2, 3 or 4.
     */
    int getRnd(int min, int max) { 
        return new Random().nextInt(max - min + 1) + min; 
    }
    
    /**
     * Scores a chosen position tr against trueo, logs it and schedules the next question; a tr of
     * 0 only shows the current question, which onPostExecute uses to display the first one.
     */
    void setVO(int tr, RelativeLayout answerLayout) {
        if (tr>0){
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
            
            // Whatever was chosen, the correct answer is animated and its marker revealed; a trueo
            // outside 1 to 3 falls through to the fourth row.
            if (trueo==1) {
                r_ot1.startAnimation(hyperspaceJumpAnimation); tv_ot1.setVisibility(View.VISIBLE);
            } else
                if (trueo==2) {
                    r_ot2.startAnimation(hyperspaceJumpAnimation); tv_ot2.setVisibility(View.VISIBLE);
                } else
                    if (trueo==3) {
                        r_ot3.startAnimation(hyperspaceJumpAnimation); tv_ot3.setVisibility(View.VISIBLE);
                    } else {
                        r_ot4.startAnimation(hyperspaceJumpAnimation); tv_ot4.setVisibility(View.VISIBLE);
                    }

            if (trueo == tr) {
                // A right answer after the hint gives Ochko 1 and prav1+1; without the hint it
                // gives Ochko 2 and prav2+1. A wrong answer leaves Ochko at the 0 set by
                // nextVopros.
                if (podsk){Ochko=1; prav1++;} else {Ochko=2; prav2++;}
                    Verno+= Ochko;
                answerLayout.setBackgroundResource(R.drawable.vh_correctly);
                managerOfSound(1);
            } else {
                neprav++;
                answerLayout.setBackgroundResource(R.drawable.wrong);
                managerOfSound(0);
            }
            // Locks all answers and the hint so that one question cannot be scored twice.
            Enable(false);

            String rz="";
            // The author is stored decoded, and only when loadVopros showed it because field 8 was
            // non-empty.
            if (autor.getVisibility()==View.VISIBLE) rz=new String(Base64.decode(arrayList.get(numVopros*10+8),Base64.DEFAULT), Charset.forName("UTF-8"));
            // Answers are logged in their stored order with the stored correct slot (field 5), not
            // the shuffled positions, so the log does not depend on the display shuffle. The id,
            // correct slot and points are concatenated into the SQL; the texts are bound.
            db.execSQL("insert into dbselfy(idVopros, Vopros, Picture,"
                    +"otvet1, otvet2, otvet3, otvet4,pravOtvet, myOtvet,"
                    +"myBal,autorVopr) values("
                    +arrayList.get(numVopros*10+9)+",?,?,?,?,?,?,"
                    +arrayList.get(numVopros*10+5)+",?,"
                    +Ochko+",?)",
                    new Object[]{
                        vopros.getText().toString(),
                        arrayList.get(numVopros*10+6),
                        arrayList.get(numVopros*10+1),
                        arrayList.get(numVopros*10+2),
                        arrayList.get(numVopros*10+3),
                        arrayList.get(numVopros*10+4),
                        myOtvet,
                        rz});
            // Opens the tap-to-skip window; after 2000 ms the post advances unless a tap already
            // did, then closes the window.
            klikuskor=true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!nextVopr) nextVopros();
                    nextVopr=false;
                    ll_vpr_image.setEnabled(true);
                    klikuskor=false;
                }
            }, 2000);

        }else loadVopros();
    }
    
    /**
     * Advances the index; reaching countEnd ends the session. For example, with 20 loaded
     * questions, the call that makes numVopros 20 goes to gotoIntent.
     */
    void nextVopros(){
        ll_vpr_image.setEnabled(false);
        numVopros++;
        if (numVopros==countEnd){
            gotoIntent();
        }else{
            r_ot1.setBackgroundResource(R.drawable.answer_click);
            r_ot2.setBackgroundResource(R.drawable.answer_click);
            r_ot3.setBackgroundResource(R.drawable.answer_click);
            r_ot4.setBackgroundResource(R.drawable.answer_click);
            // Re-enables the answers and hint that setVO or the hint disabled, and clears the fade
            // animations that left them faded.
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
            
            // The hint flag and points apply to one question only.
            podsk=false;
            Ochko = 0;
            loadVopros();
        }
    }
    
    /**
     * Plays a one-shot sound unless the "sound_off" preference is true: 0 for a wrong answer, 1
     * for a right one, any other value for the hint; the player releases itself when playback
     * completes.
     */
    void managerOfSound(int tr){
        SharedPreferences sp = getSharedPreferences("CommonPrefs",MODE_PRIVATE);
        boolean c = sp.getBoolean("sound_off", false);
        if (!c) {
            MediaPlayer mPlayer;
            if (tr==0) mPlayer = MediaPlayer.create(this, R.raw.no); 
            else if (tr==1) mPlayer = MediaPlayer.create(this, R.raw.yes);
            else mPlayer = MediaPlayer.create(this, R.raw.fifty);         
            mPlayer.setLooping(false);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
           });
            mPlayer.setOnCompletionListener (new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
           });
        }
    }
    
    /**
     * Shows question numVopros with a one-based counter, so index 0 of 20 shows "1/20".
     */
    private void loadVopros() {
        numVoprosText.setText(String.valueOf(numVopros+1)+"/"+countEnd);
        
        // numbers maps displayed position k+1 to stored answer slot numbers.get(k).
        List<Integer> numbers = new ArrayList<Integer>();
        for(int i = 0; i <= 3; i++) numbers.add(i+1);
        Collections.shuffle(numbers);
        
        rzd.setText(arrayList.get(numVopros*10+7));
        // Question text gets 2 extra size units over answers (h=2 against 0) before setTSize
        // applies its length rules.
        vopros.setTextSize(TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(numVopros*10),2,false));
        vopros.setText(arrayList.get(numVopros*10));
        
        ot1.setTextSize(TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(numVopros*10+numbers.get(0)),0,true));
        ot2.setTextSize(TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(numVopros*10+numbers.get(1)),0,true));
        ot3.setTextSize(TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(numVopros*10+numbers.get(2)),0,true));
        ot4.setTextSize(TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(numVopros*10+numbers.get(3)),0,true));
        autor.setTextSize(TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(numVopros*10+8),0,true));

        ot1.setText(arrayList.get(numVopros*10+numbers.get(0)));
        ot2.setText(arrayList.get(numVopros*10+numbers.get(1)));
        ot3.setText(arrayList.get(numVopros*10+numbers.get(2)));
        ot4.setText(arrayList.get(numVopros*10+numbers.get(3)));
        // An empty field 8 hides the author line; otherwise it is Base64-decoded as UTF-8.
        if (!arrayList.get(numVopros*10+8).equals("")){
            autor.setVisibility(View.VISIBLE);
            autor.setText("Автор вопроса: "+new String(Base64.decode(arrayList.get(numVopros*10+8),Base64.DEFAULT), Charset.forName("UTF-8")));
        }else autor.setVisibility(View.INVISIBLE);
        // trueo first holds the stored correct slot; it is turned into a displayed position
        // further down, after the picture setup.
        trueo = Integer.parseInt(arrayList.get(numVopros*10+5));
        // Styling is reset for every question, then overridden when a picture exists: white text
        // on a coloured band at the bottom, over the picture.
        vopros.setBackground(null);
        vopros.setTextColor(Color.BLACK);
        llvopros.setGravity(Gravity.CENTER);
        ll_vpr_image.setBackgroundResource(R.drawable.questions);

        if (!arrayList.get(numVopros*10+6).equals("")) {
        
            byte[] imageArray = Base64.decode(arrayList.get(numVopros*10+6), Base64.DEFAULT);
            Bitmap bmImg = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
                vopros.setBackgroundColor(getResources().getColor(R.color.colorBgrVopros));
                vopros.setTextColor(Color.WHITE);
                llvopros.setGravity(Gravity.BOTTOM);
                ll_vpr_image.setBackground(new BitmapDrawable(getResources(), bmImg));
        }

        // Translates the stored slot into a displayed position: with numbers [3,1,4,2] and stored
        // slot 4, numbers.get(2) matches, so trueo becomes 3.
        if (numbers.get(0)==trueo) trueo = 1;
        else if (numbers.get(1)==trueo) trueo = 2;
        else if (numbers.get(2)==trueo) trueo = 3;
        else if (numbers.get(3)==trueo) trueo = 4;
        
        // Picks the two distinct wrong positions the hint will hide, redrawing until they differ
        // from trueo and from each other; for example, with trueo 3, f_1 might be 1 and f_2 then 2
        // or 4.
        f_1=getRnd(1,4);
        while (f_1==trueo) f_1=getRnd(1,4);
    
        f_2=getRnd(1,4);
        while (f_2==trueo || f_2==f_1) f_2=getRnd(1,4);
    }
    
    /**
     * Formats seconds: 125 gives "2 мин 5 сек", 45 gives "45 сек", 120 gives "2 мин ", and 0 also
     * falls through to "0 мин ".
     */
    String getTime(int allSec){
        boolean miN = allSec/60>0;
        boolean miSek = allSec%60>0;

        if (miN & miSek) return String.valueOf(allSec/60)+" мин "+String.valueOf(allSec%60)+" сек";
        else if (miSek & (allSec/60==0)) return String.valueOf(allSec%60)+" сек";
        else return String.valueOf(allSec/60)+" мин ";
    }

    /**
     * Ends the session from the last question, the time-out or the quit dialog. It stops both
     * clocks and the countdown loop and finishes the screen. Stats and the result screen follow
     * only if numVopros>0, either at once or after the interstitial closes.
     */
    void gotoIntent(){
        handlerAllSec.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        b_endGame = true;
        nextSec = false;
        MainGrid.gameOn=false;
        finish();
        if (numVopros>0 ) {

            if (mInterstitialAd!= null) {
                mInterstitialAd.show(Tema16_vopros.this);
            }
            else gotoStat();
            // Starts the next ad load after this one was used or was missing.
            loadAdd();
        }
    }
    
    /**
     * Strips the filter prefix to get the section number, so "where v.Razdel=7" gives 7; any other
     * remainder makes parseInt throw.
     */
    void gotoStat(){
        String tempS = str_where.replace("where v.Razdel=","");
        tempS = tempS.replace("where v.Ege=","");
        razdel = Integer.parseInt(tempS);
        nextSec = false;
        localStat();
        Intent intent = new Intent(Tema16_vopros.this, ResultSelfyClass.class);
        
        // dbselfyhead keeps one summary row, for the latest session.
        db.execSQL("delete from dbselfyhead");
        
        // Average time is allSec/numVopros in float, then truncated: 240 s over 20 questions gives
        // 12 and "12 сек". numVopros is above 0 because gotoIntent checks it.
        db.execSQL("insert into dbselfyhead values(?,"
            +neprav+","
            +prav1+","
            +prav2+",'"
            +getTime(allSec)+"','"
            +getTime((int) ((float)allSec/numVopros))
            +"')",
            new Object[]{rzd.getText().toString()});

        // After the countdown's switch to seconds, pStatusOut is 180, so 20 seconds left gives
        // 180+40=220; before the switch it becomes pStatus*60.
        if (pStatusOut > 0){
            pStatusOut = pStatusOut + (60-pStatus);
        }else{
            pStatusOut=pStatus*60;
        }
        startActivity(intent);
    }
    
    /**
     * Adds this session to the running local totals. Per-section points go to dbstatlocal, where
     * all_balls grows by 2 per passed question as the maximum score. Overall answer counts go to
     * dbheadlocal, kept as one row.
     */
    void localStat(){
        // Sessions with no points leave dbstatlocal untouched.
        if (Verno>0) {
            Cursor cursor = db.rawQuery("select count(*) from dbstatlocal where razdel="+razdel, null);
            if (cursor.moveToFirst()){
                if (cursor.getInt(0)>0){
                    db.execSQL("update dbstatlocal set win_balls="+"win_balls+"+Verno
                        +", all_balls= all_balls+"+ numVopros*2 + " where razdel="+razdel);
                }else db.execSQL("insert into dbstatlocal(razdel, win_balls, all_balls) values("
                    +razdel+","+Verno+","+numVopros*2+") ");
            }
            cursor.close();
        }
        
        int Rows=0;
        Cursor cursor9 = db.rawQuery("select count(*) from dbheadlocal", null);
        if (cursor9.moveToFirst()) {
          Rows=cursor9.getInt(0);
        }
        cursor9.close();
        // The first session inserts the single totals row; later sessions add to it.
        if (Rows==0) {
        
          db.execSQL("insert into dbheadlocal(bal0,bal1,bal2) values("
                +neprav+","+prav1+","+prav2+" )");
        }else db.execSQL("update dbheadlocal set bal0=bal0+"+neprav
                +", bal1=bal1+"+prav1
                +", bal2=bal2+"+prav2);
    }
    
    void Enable(boolean b){
        vopros.setEnabled(b);
        ot1.setEnabled(b); ot2.setEnabled(b); ot3.setEnabled(b); ot4.setEnabled(b);
        r_ot1.setEnabled(b); r_ot2.setEnabled(b); r_ot3.setEnabled(b); r_ot4.setEnabled(b);
        fifty.setEnabled(b);
    }

    /**
     * Picks a text size in sp from text length and screen density. h is the caller's extra (2 for
     * questions, 0 for answers) plus the lv_dob string resource, which must hold an integer.
     */
    private int setTSize(String strVopros, int h, boolean otv){
        int lenVopros = 0;
        int mSize = Integer.valueOf(getResources().getString(R.string.lv_dob));
        h=h+mSize;
        lenVopros=h+14;
        // This default rule is then replaced by the density rules below. For example, an answer of
        // 60 characters gets h+9 here and on high density, h+7 on medium, and h+14 on xhdpi and
        // above.
        if (otv & strVopros.length()>55) lenVopros=h+9;
        else if (strVopros.length()>40) lenVopros=h+12;
        else if (strVopros.length()>100) lenVopros=h+10;
        else if (strVopros.length()>180) lenVopros=h+8;
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
        case DisplayMetrics.DENSITY_MEDIUM:
            if (otv & strVopros.length()>55) lenVopros=h+7;
            else if (strVopros.length()>30) lenVopros=h+10;
            else if (strVopros.length()>100) lenVopros=h+8;
            else if (strVopros.length()>180) lenVopros=h+6;
            break;
        
        case DisplayMetrics.DENSITY_XHIGH:
        case DisplayMetrics.DENSITY_XXHIGH:
        case DisplayMetrics.DENSITY_XXXHIGH:
            if (strVopros.length()>40) lenVopros=h+14;
            else if (strVopros.length()>100) lenVopros=h+12;
            else if (strVopros.length()>180) lenVopros=h+10;
            break;
        
        case DisplayMetrics.DENSITY_HIGH:
            if (otv & strVopros.length()>55) lenVopros=h+9;
            else if (strVopros.length()>30) lenVopros=h+12;
            else if (strVopros.length()>100) lenVopros=h+10;
            else if (strVopros.length()>180) lenVopros=h+8;
            break;
        
        default:
            break;
        }
        return lenVopros;
    }
    
    
    /**
     * Fetches the questions over JDBC in doInBackground, then on the main thread either starts the
     * quiz or reports the error and opens Tema_16.
     */
    public class LoadVopros extends AsyncTask<String, String, String> {
        String z = "";
        
        /**
         * Set true once a connection exists, then back to false for an empty result or any
         * exception.
         */
        Boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            // Marks a game as running in MainGrid; gotoIntent clears the flag.
            MainGrid.gameOn=true;
        }

        @Override
        protected void onPostExecute(String r) {
            if (isSuccess) {
            
                try{
                    if (con != null) { con.close(); } 
                    if (ps != null) { ps.close(); }
                    if (rs != null) { rs.close(); }
                    all_vis.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);
                    numVoprosText.setVisibility(View.VISIBLE);
                    getWindow().setBackgroundDrawableResource(R.drawable.bas1);
                    ProgressBar mProgressBar = (ProgressBar)findViewById(R.id.loadpr);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    
                    // There is one question per ten strings, so countEnd follows the number of
                    // rows returned.
                    countEnd=arrayList.size()/10;
                    // Shows the first question.
                    setVO(0,r_ot1);

                    // Elapsed-seconds loop: the first run is posted on handler with no delay, then
                    // it reposts itself on handlerAllSec every 1000 ms and counts only while
                    // nextSec is true.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (nextSec) allSec++;
                            handlerAllSec.postDelayed(this, 1000);
                        }
                    }, 0);
                    
                    // The countdown runs on its own thread and posts each UI update to handler.
                    // Progress is pStatus*25/znam, so 4, 3 and 2 minutes show 100, 75 and 50, and
                    // the last minute runs from 25 down in seconds (30 s shows 12).
                    Runnable timer = new Runnable() {
                    @Override
                    public void run() {         
                        // The loop ends when pStatus drops below zero or b_endGame is set.
                        while (pStatus*10.0F/znam>=0 & !b_endGame) {
                            handler.post(new Runnable() {
                                public void run() {
                                    mProgress.setProgress((int) (pStatus*25.0F/znam));
                                    tv.setText(""+pStatus);
                                    // At zero, the full 240 seconds (4 minutes) are booked as
                                    // elapsed before the session ends; -1 then ends the loop.
                                    if (pStatus==0){ allSec=240; gotoIntent(); pStatus=-1;}
                                }
                            });
                            try {
                                Thread.sleep(thr_sleep);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Paused time does not count: the tick still sleeps, but pStatus only
                            // falls while nextSec is true.
                            if (nextSec) pStatus--;
                            // When one minute is left, the countdown switches once to one-second
                            // ticks; 60 with znam 60 shows 25, the same as one minute in the first
                            // phase.
                            if (pStatus==1 ) {
                                if (!first1) {
                                    pStatusOut=180;
                                    thr_sleep = 1000; pStatus=60; znam=60; first1 = true; // 60 секунд
                                }
                            }
                        }
                    }   };
                    new Thread(timer).start();
                
                }catch (SQLException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    if (con != null) con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Shows the error text z, then opens Tema_16 with isRazdel and stops the clocks
                // before finishing.
                Toast.makeText(Tema16_vopros.this, z, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Tema16_vopros.this, Tema_16.class);
                intent.putExtra("isRazdel", true);
                startActivity(intent);

                handlerAllSec.removeCallbacksAndMessages(null);
                handler.removeCallbacksAndMessages(null);
                b_endGame = true;
                nextSec = false;
                finish();
            }
        } 
                
        @Override
        protected String doInBackground(String... uri) {
            // Create connection
            try
            {
                // Runs the stored procedure with the filter and appends the ten columns of every
                // row to arrayList. A null connection, an empty result or any exception sets
                // isSuccess to false, with a message in z.
                ConnectionClass cc = new ConnectionClass();
                con = cc.getconnect();
                if (con == null)
                {
                    z = "Проверьте соединение с интернетом...";
                    isSuccess = false;
                }
                else
                {
                    isSuccess = true;
                    CallableStatement cStmt = con.prepareCall("{call [dbo].[p_get50Razdels_new2](?) }");
                    cStmt.setString(1, str_where);
                    // An SQL error while reading keeps the rows already read; only an empty list
                    // counts as failure.
                    try{
                        boolean hasResults = cStmt.execute();
                        if (hasResults)  { 
                          rs = cStmt.getResultSet();
                          while (rs.next()) {
                              for (int i = 1; i <=10; i++) arrayList.add(rs.getString(i));
                          }
                        }
                    }catch(SQLException e) { }
                    cStmt.close();
                    if (arrayList.isEmpty()) {
                        isSuccess = false;
                        z = "Ничего не найдено";
                    }
                }

            }
            catch (Exception ex)
            {
                isSuccess = false;
                z = ex.getMessage();
            }
            return z;
        }
    }
    
    /**
     * Non-cancelable quit confirmation: OK ends the session through gotoIntent, and No resumes
     * both clocks.
     */
    public void showDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.myAlertDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog);
        TextView tv = (TextView)dialog.findViewById(R.id.dialog_text);
        tv.setText("Закончить упражнение?");
        Button btn_ok = (Button) dialog.findViewById(R.id.but_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoIntent();
                    dialog.dismiss();
                }
            });
            Button btn_no = (Button) dialog.findViewById(R.id.but_no);
            btn_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {   
                    dialog.dismiss();
                    nextSec=true;
                }
            });
            
            dialog.show();  
    }

}
