/*
 * Runs a quiz over the questions returned for the user id stored in preferences, fetched by a
 * database stored procedure on a background task and kept in a flat list of nine strings per
 * question. When loading succeeds, the question count is set from the list size and the first
 * question is drawn. When loading fails, a toast is shown and the screen closes. Each question's
 * four answers are dealt to the four slots in a shuffled order, and the correct answer and the two
 * slots a fifty-fifty hint would hide are stored as slot numbers. Tapping a slot scores it,
 * reveals the correct slot and advances after two seconds, or sooner if the question image is
 * tapped, until the last question closes the activity.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Views, flags and score counters are fields shared by the click handlers, the loading task and
 * the delayed advance; the list is filled in doInBackground and read only after onPostExecute.
 */
public class My_vopros extends Activity {

    TextView vopros, ot1, ot2, ot3, ot4, rzd, autor, numVoprosText;
    /**
     * Runs the two-second delayed advance that follows an answer, on the main thread.
     */
    private Handler handler = new Handler();
    private Handler handlerAllSec = new Handler();
    RelativeLayout r_ot1, r_ot2, r_ot3, r_ot4, ll_vpr_image, llvopros;
    // each question takes 9 consecutive entries: text, four answers, correct answer number,
    // Base64 image, section, Base64 author
    ArrayList<String> arrayList = new ArrayList<String>();
    /**
     * Static reference to the running quiz screen; onCreate finishes any earlier one before
     * replacing it.
     */
    public static Activity actRun;
    ResultSet rs;
    PreparedStatement ps;
    Connection con;
    Context cnt;
    /**
     * Points for the current answer: 2 when correct without the hint, 1 with it, reset to 0 for
     * each new question.
     */
    byte Ochko;
    /**
     * trueo is the slot (1..4) holding the correct answer after loadVopros; f_1 and f_2 are the
     * two distinct wrong slots for the hint; countEnd starts at 50 and is replaced by the loaded
     * question count; prav1 and prav2 count correct answers with and without the hint, neprav
     * counts wrong ones, and Verno sums the points.
     */
    int trueo, f_1, f_2, countEnd = 50, prav1, prav2, neprav, Verno, znam, voprosWidth, voprosHeight;
    TextView tv_ot1, tv_ot2, tv_ot3, tv_ot4;
    int razdel, pStatusOut;
    /**
     * podsk is set once the hint is used on the current question; nextVopr records that the user
     * already advanced by tapping the image, so the pending delayed task must not advance again.
     */
    boolean podsk, nextVopr;
    ImageView fifty;
    String intMe;
    LinearLayout all_vis;
    /**
     * True during the two seconds after an answer, when a tap on the question image advances
     * early.
     */
    boolean klikuskor;
    /**
     * Zero-based index of the current question; its entries start at numVopros * 9 in arrayList.
     */
    int numVopros = 0;
    ProgressDialog dialog;
    int thr_sleep;
    Animation animFadeOut;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Views have no measured size before layout, so the size is read on focus; the zero check
        // keeps the first non-zero reading.
        if (voprosWidth == 0) {
            voprosWidth = ll_vpr_image.getWidth();
            voprosHeight = ll_vpr_image.getHeight();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the quiz the same way finishing the last question does.
        gotoIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpr_50);
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);

        // Finishing the earlier instance before replacing the static reference leaves one quiz
        // screen open.
        if (actRun != null)
            actRun.finish();
        actRun = this;
        // Lifts StrictMode thread checks, so main-thread calls such as the connection close in
        // onPostExecute raise no StrictMode penalty.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        cnt = this;

        SharedPreferences settings = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        // intMe is read only when a user entry exists; otherwise it stays null.
        if (settings.contains("user"))
            intMe = settings.getString("iduser", "");

        vopros = findViewById(R.id.etVopros);
        llvopros = findViewById(R.id.ll_vpr);
        ll_vpr_image = findViewById(R.id.ll_vpr_image);
        ll_vpr_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Honoured only in the window after an answer; nextVopr tells the pending delayed
                // task that this question has already been advanced.
                if (klikuskor) {
                    nextVopr = true;
                    nextVopros();
                }
            }
        });
        all_vis = findViewById(R.id.all_vis);
        rzd = findViewById(R.id.razdel);
        autor = findViewById(R.id.tv_vopr_by);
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
        numVoprosText = findViewById(R.id.numVopros);

        fifty = findViewById(R.id.fifty);
        fifty.setImageDrawable(getResources().getDrawable(R.drawable.fifty_click));
        fifty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first limits the hint to one use per question; nextVopros
                // enables it again through Enable(true).
                fifty.setEnabled(false);

                animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fide_out);

                fifty.startAnimation(animFadeOut);
                managerOfSound(2);
                // With podsk set, a correct answer scores 1 point instead of 2.
                podsk = true;
                // f_1 and f_2 are never the correct slot and never equal each other, so exactly
                // two wrong answers are faded and disabled.
                if (f_1 == 1 || f_2 == 1) {
                    r_ot1.setEnabled(false);
                    r_ot1.startAnimation(animFadeOut);
                }
                if (f_1 == 2 || f_2 == 2) {
                    r_ot2.setEnabled(false);
                    r_ot2.startAnimation(animFadeOut);
                }
                if (f_1 == 3 || f_2 == 3) {
                    r_ot3.setEnabled(false);
                    r_ot3.startAnimation(animFadeOut);
                }
                if (f_1 == 4 || f_2 == 4) {
                    r_ot4.setEnabled(false);
                    r_ot4.startAnimation(animFadeOut);
                }
            }
        });

        // answer_click is the neutral slot background; nextVopros restores it after a slot was
        // coloured right or wrong.
        r_ot1.setBackgroundResource(R.drawable.answer_click);
        r_ot2.setBackgroundResource(R.drawable.answer_click);
        r_ot3.setBackgroundResource(R.drawable.answer_click);
        r_ot4.setBackgroundResource(R.drawable.answer_click);

        r_ot1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setVO(1, r_ot1);
            }
        });

        r_ot2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setVO(2, r_ot2);
            }
        });

        r_ot3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setVO(3, r_ot3);
            }
        });

        r_ot4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setVO(4, r_ot4);
            }
        });

        // Runs the database load on the thread pool; the question views are filled only when it
        // finishes.
        new LoadVopros().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    int getRnd(int min, int max) {
        // Returns a value in min..max inclusive; getRnd(1, 4) is nextInt(4) + 1, one of 1, 2, 3 or
        // 4.
        return new Random().nextInt((max - min) + 1) + min;
    }

    // answer 0 only loads the current question; 1..4 is the clicked answer slot
    void setVO(int answer, RelativeLayout layout) {
        if (answer > 0) {
            Animation animpr = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);

            // The correct slot is pulsed and its marker shown whichever slot was tapped; any trueo
            // other than 1..3 falls to slot 4.
            if (trueo == 1) {
                r_ot1.startAnimation(animpr);
                tv_ot1.setVisibility(View.VISIBLE);
            } else if (trueo == 2) {
                r_ot2.startAnimation(animpr);
                tv_ot2.setVisibility(View.VISIBLE);
            } else if (trueo == 3) {
                r_ot3.startAnimation(animpr);
                tv_ot3.setVisibility(View.VISIBLE);
            } else {
                r_ot4.startAnimation(animpr);
                tv_ot4.setVisibility(View.VISIBLE);
            }

            // Example: a correct answer after using the hint adds 1 to Verno and prav1, and
            // without the hint it adds 2 to Verno and 1 to prav2.
            if (trueo == answer) {
                if (podsk) {
                    Ochko = 1;
                    prav1++;
                } else {
                    Ochko = 2;
                    prav2++;
                }
                Verno += Ochko;
                layout.setBackgroundResource(R.drawable.vh_correctly);
                managerOfSound(1);
            } else {
                neprav++;
                layout.setBackgroundResource(R.drawable.wrong);
                managerOfSound(0);
            }

            // Locking all answers and the hint stops a second answer to the same question.
            Enable(false);
            klikuskor = true;

            // Unless the image was tapped first, this advances after 2000 ms; either way the flags
            // are cleared and the image re-enabled for the next round.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!nextVopr)
                        nextVopros();
                    nextVopr = false;
                    ll_vpr_image.setEnabled(true);
                    klikuskor = false;
                }
            }, 2000);

        } else
            loadVopros();
    }

    void nextVopros() {
        // The image is disabled so that a tap cannot advance again until the delayed task
        // re-enables it.
        ll_vpr_image.setEnabled(false);
        numVopros++;
        // numVopros counts from 0, so with countEnd 47 the screen closes when the answer to index
        // 46, the 47th question, moves on.
        if (numVopros == countEnd)
            gotoIntent();
        else {
            // Clears the right/wrong colours, animations and correct-answer markers left by the
            // previous answer and hint before the next question is drawn.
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
            // Resetting podsk makes the next question score 2 unless the hint is used again.
            podsk = false;
            Ochko = 0;
            loadVopros();
        }
    }

    // 0 - wrong answer, 1 - correct answer, otherwise the fifty-fifty hint
    void managerOfSound(int soundType) {
        // The preference is reread on each call, so a change to sound_off applies to the next
        // sound.
        SharedPreferences settings = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        boolean msoundOff = settings.getBoolean("sound_off", false);
        if (!msoundOff) {


            MediaPlayer mpr;
            if (soundType == 0)
                mpr = MediaPlayer.create(this, R.raw.no);
            else if (soundType == 1)
                mpr = MediaPlayer.create(this, R.raw.yes);
            else
                mpr = MediaPlayer.create(this, R.raw.fifty);

            // A new player is created for each sound, and the completion listener releases it.
            mpr.setLooping(false);
            mpr.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            mpr.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });

        }
    }

    /**
     * Loads all questions in one pass; results come back through the activity fields con, rs and
     * arrayList and through this task's isSuccess and message.
     */
    public class LoadVopros extends AsyncTask<String, String, String> {
        String message = "";
        Boolean isSuccess = false;

        @Override
        protected String doInBackground(String... strings) {
            try {
                ConnectionClass cc = new ConnectionClass();
                con = cc.getconnect();
                if (con == null)
                {
                    message = "Проверьте соединение с интернетом...";
                    isSuccess = false;
                }
                else
                {
                    isSuccess = true;
                    SharedPreferences settings = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
                    // The stored procedure takes the user id saved in preferences; an empty string
                    // is passed when none is stored.
                    CallableStatement ct50v = con.prepareCall("{call [dbo].[p_get50myvopr](?) }");
                    ct50v.setString(1, settings.getString("iduser", ""));
                    // An SQLException while executing or reading is swallowed: rows already read
                    // are kept, and an empty list is reported below as having no questions.
                    try {
                        if (ct50v.execute()) {
                            rs = ct50v.getResultSet();
                            while (rs.next()) {
                                // Each row adds its first nine columns in order, so the list holds
                                // nine entries per fully read row.
                                for (int i = 1; i <= 9; i++)
                                    arrayList.add(rs.getString(i));
                            }
                        }
                    } catch (SQLException e) {

                    }
                    ct50v.close();
                    // An empty list counts as failure, with a message that the user has no
                    // accepted questions, which onPostExecute shows before closing.
                    if (arrayList.isEmpty()) {
                        isSuccess = false;
                        message = "У Вас нет  принятых вопросов";
                    }
                }
            }
            catch (Exception ex) {
                // Any other error, including one from opening the connection, ends the load with
                // the exception's own message.
                isSuccess = false;
                message = ex.getMessage();
            }
            return message;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String r) {
            if (isSuccess) {
                try {

                    // Connection and result set are closed on the main thread before the views are
                    // shown; if a close throws, the rest of this block is skipped and no question
                    // is displayed.
                    if (con != null)
                        con.close();
                    if (ps != null)
                        ps.close();
                    if (rs != null)
                        rs.close();

                    all_vis.setVisibility(View.VISIBLE);
                    numVoprosText.setVisibility(View.VISIBLE);
                    LinearLayout bck = findViewById(R.id.bck);
                    ProgressBar pb = findViewById(R.id.loadpr);
                    pb.setVisibility(View.INVISIBLE);

                    // Integer division drops any incomplete final row; for example, 423 entries
                    // give 47 questions.
                    countEnd = arrayList.size() / 9;
                    // Answer 0 makes setVO go straight to loadVopros for question index 0.
                    setVO(0, r_ot1);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                // Shows the connection or exception message, or that there are no questions, and
                // closes the screen without showing a question.
                try {
                    if (con != null)
                        con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                Toast.makeText(My_vopros.this, message, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void loadVopros() {
        // Shows a one-based position, for example 1/47 for index 0.
        numVoprosText.setText(String.valueOf(numVopros + 1) + "/" + countEnd);
        int rndstart, counter, rndFins;
        int[][] rndMass = new int[2][3];
        // pick which answer column goes to each of the four slots
        rndstart = getRnd(1, 4);
        // Traced: counter moves only when it matches rndstart, so rndstart 3 fills all three
        // entries with 1 and rndstart 1 fills them with 2; rndFins therefore always differs from
        // rndstart.
        counter = 0;
        for (int i = 0; i < 3; i++) {
            rndMass[0][i] = i + 1;
            if (counter + 1 == rndstart)
                counter++;
            rndMass[1][i] = counter + 1;
        }

        rndFins = rndMass[1][getRnd(1, 3) - 1];

        // counter stops at the first column that is neither rndstart nor rndFins, and both entries
        // hold that column; for rndstart 3 and rndFins 1 it is 2.
        counter = 0;
        for (int i = 0; i < 2; i++) {
            rndMass[0][i] = i + 1;
            while (true) {
                if (counter + 1 != rndstart && counter + 1 != rndFins) {
                    rndMass[1][i] = counter + 1;
                    break;
                }
                counter++;
            }
        }

        int randomiz = rndMass[1][getRnd(1, 2) - 1];
        // fin4 takes the one column left over; with 3, 1 and 2 above it is 4, so each slot gets a
        // distinct column.
        int fin4 = 0;
        for (int k = 1; k <= 4; k++)
            if (rndstart != k & rndFins != k & randomiz != k)
                fin4 = k;

        // Offsets within a row: 0 question, 1..4 answers, 5 correct column, 6 image, 7 section, 8
        // author; slots ot1..ot4 show columns rndstart, rndFins, randomiz and fin4.
        rzd.setText(arrayList.get(7 + numVopros * 9));
        // The question is sized from startsize 2 with the non-answer rules, while answers and
        // author use startsize 0 with the answer rules.
        vopros.setTextSize(TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(0 + numVopros * 9), 2, false));
        vopros.setText(arrayList.get(0 + numVopros * 9));
        ot1.setTextSize(TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(0 + rndstart + numVopros * 9), 0, true));
        ot2.setTextSize(TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(0 + rndFins + numVopros * 9), 0, true));
        ot3.setTextSize(TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(0 + randomiz + numVopros * 9), 0, true));
        ot4.setTextSize(TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(0 + fin4 + numVopros * 9), 0, true));
        autor.setTextSize(TypedValue.COMPLEX_UNIT_SP, setTSize(arrayList.get(0 + 8 + numVopros * 9), 0, true));
        ot1.setText(arrayList.get(0 + rndstart + numVopros * 9));
        ot2.setText(arrayList.get(0 + rndFins + numVopros * 9));
        ot3.setText(arrayList.get(0 + randomiz + numVopros * 9));
        ot4.setText(arrayList.get(0 + fin4 + numVopros * 9));

        // An empty author entry hides the line; otherwise the Base64 text is decoded as UTF-8 and
        // shown after the question-author label.
        if (!arrayList.get(0 + 8 + numVopros * 9).equals("")) {
            autor.setVisibility(View.VISIBLE);
            autor.setText("Автор вопроса: " + new String(Base64.decode(arrayList.get(0 + 8 + numVopros * 9), Base64.DEFAULT), Charset.forName("UTF-8")));
        } else
            autor.setVisibility(View.INVISIBLE);

        // Parsed as the correct column number; a non-numeric entry throws NumberFormatException
        // here.
        trueo = Integer.parseInt(arrayList.get(0 + 5 + numVopros * 9));

        // Colour, background and gravity are reset for every question because the views are reused
        // and the image branch below changes them.
        vopros.setBackground(null);
        vopros.setTextColor(Color.BLACK);
        llvopros.setGravity(Gravity.CENTER);
        ll_vpr_image.setBackgroundResource(R.drawable.questions);

        // With an image, it becomes the question area background and the text moves to the bottom,
        // drawn white on a coloured band.
        if (!arrayList.get(0 + 6 + numVopros * 9).equals("")) {
            byte[] decodedString = Base64.decode(arrayList.get(0 + 6 + numVopros * 9), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            vopros.setBackgroundColor(getResources().getColor(R.color.colorBgrVopros));
            vopros.setTextColor(Color.WHITE);
            llvopros.setGravity(Gravity.BOTTOM);
            Drawable dr = new BitmapDrawable(getResources(), decodedByte);
            ll_vpr_image.setBackground(dr);
        }

        // translate the correct answer column into its slot number
        if (rndstart == trueo)
            trueo = 1;
        else if (rndFins == trueo)
            trueo = 2;
        else if (randomiz == trueo)
            trueo = 3;
        else if (fin4 == trueo)
            trueo = 4;

        // two wrong slots hidden by the fifty-fifty hint
        f_1 = getRnd(1, 4);

        // Each redraw stops at a slot other than the correct one; three wrong slots remain, so the
        // loop ends.
        while (f_1 == trueo)
            f_1 = getRnd(1, 4);

        f_2 = getRnd(1, 4);

        // f_2 must avoid both the correct slot and f_1, which leaves two choices.
        while (f_2 == trueo || f_2 == f_1)
            f_2 = getRnd(1, 4);
    }

    /**
     * Returns a text size in sp: startsize plus 14 by default and less for longer text; for
     * example, a 60-character answer (startsize 0, otvet true) gives 9, and a 50-character
     * question (startsize 2) gives 14.
     */
    private int setTSize(String strvopr, int startsize, boolean otvet) {
        int setSize = startsize + 14;
        if (strvopr.length() > 55 & otvet)
            setSize = startsize + 9;
        else if (strvopr.length() > 40)
            setSize = startsize + 12;
        else if (strvopr.length() > 100)
            setSize = startsize + 10;
        else if (strvopr.length() > 180)
            setSize = startsize + 8;

        // Density can then override the size: on medium density the same answer gets 7 and the
        // question 12, on high density 9 and 14; densities not listed keep the first result.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                if (otvet && strvopr.length() > 55)
                    setSize = startsize + 7;
                else if (strvopr.length() > 30)
                    setSize = startsize + 10;
                else if (strvopr.length() > 100)
                    setSize = startsize + 8;
                else if (strvopr.length() > 180)
                    setSize = startsize + 6;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                if (otvet && strvopr.length() > 55)
                    setSize = startsize + 9;
                else if (strvopr.length() > 30)
                    setSize = startsize + 12;
                else if (strvopr.length() > 100)
                    setSize = startsize + 10;
                else if (strvopr.length() > 180)
                    setSize = startsize + 8;
                break;
            // On extra-high density and above the result is startsize + 14 for any length, since
            // shorter text keeps the default from the first block.
            case DisplayMetrics.DENSITY_XHIGH:
                if (strvopr.length() > 40)
                    setSize = startsize + 14;
                else if (strvopr.length() > 100)
                    setSize = startsize + 12;
                else if (strvopr.length() > 180)
                    setSize = startsize + 10;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                if (strvopr.length() > 40)
                    setSize = startsize + 14;
                else if (strvopr.length() > 100)
                    setSize = startsize + 12;
                else if (strvopr.length() > 180)
                    setSize = startsize + 10;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                if (strvopr.length() > 40)
                    setSize = startsize + 14;
                else if (strvopr.length() > 100)
                    setSize = startsize + 12;
                else if (strvopr.length() > 180)
                    setSize = startsize + 10;
                break;
        }

        return setSize;
    }

    void gotoIntent() {
        // Ends the quiz by finishing the activity, both on back and after the last question.
        finish();
    }

    /**
     * Enable(false) after an answer and Enable(true) in nextVopros bracket each question, which
     * re-enables the hint and any slots the hint disabled.
     */
    void Enable(boolean ena) {
        vopros.setEnabled(ena);
        ot1.setEnabled(ena);
        ot2.setEnabled(ena);
        ot3.setEnabled(ena);
        ot4.setEnabled(ena);
        r_ot1.setEnabled(ena);
        r_ot2.setEnabled(ena);
        r_ot3.setEnabled(ena);
        r_ot4.setEnabled(ena);
        fifty.setEnabled(ena);
    }

}
