/*
 * Shows up to four topic buttons for one game, identified by the "key" extra, and opens
 * Razdels_actual for the button tapped. onCreate first looks up a user photo and name joined to
 * this game's dbgame rows, and uses them as the action bar icon and title. It then sizes and
 * centres the two button rows. Next it fills buttons rzd1, rzd2 and so on, in query order, from
 * dbgame rows that have neither myBal nor heBal, storing each row's razdelName and razdel in the
 * razdels column for that button. The click handler finds its column from the last digit of the
 * button's resource name, so fill order and id naming must stay aligned.
 */
package com.braralio.din.biofight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public class Razdels extends AppCompatActivity {
    /**
     * Game key from the launching intent; it is the parameter of both queries and is passed on to
     * every activity started from here.
     */
    String key;
    /**
     * Set the first time the margin adjustment runs, so later focus changes do not apply it again
     * on top of the new layout.
     */
    boolean chSize;
    /**
     * Row 0 holds razdelName and row 1 holds razdel; column i-1 belongs to button rzd<i>, so the
     * four columns match the four buttons.
     */
    String[][] razdels = new String[2][4];
    MainGrid.DBHelperContacts dbHelper;
    SQLiteDatabase db;
    Context cnt;
    @Override
    public void onBackPressed() {
        // Finishing before starting GameHist keeps this screen off the back stack; when key is not
        // positive the screen simply closes.
        finish();
        // Integer.valueOf needs key to be numeric text.
        if (Integer.valueOf(key) > 0) {
            Intent intent = new Intent(Razdels.this, GameHist.class);
            intent.putExtra("type", 1);
            intent.putExtra("key", key);
            startActivity(intent);
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final LinearLayout ll = (LinearLayout) findViewById(R.id.rzdll);
        // Height is only known after layout, so the adjustment waits for a positive height and
        // then runs once.
        if (ll.getHeight()>0 & !chSize) {
            chSize = true;
            LinearLayout.MarginLayoutParams marginParams = (LinearLayout.MarginLayoutParams) ll.getLayoutParams();
            // Splits the spare height evenly above and below, leaving a square box; for example, a
            // layout 1000 px high and 700 px wide gets 150 px top and bottom.
            marginParams.setMargins(0, (ll.getHeight() - ll.getWidth()) / 2, 0, (ll.getHeight() - ll.getWidth()) / 2);
            ll.setLayoutParams(marginParams);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.razdels);
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        cnt = this;
        // Relaxes the thread policy so StrictMode does not flag the database work this method does
        // on the main thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        Bundle arguments = getIntent().getExtras();
        // The starter must put "key" in the extras; the queries and every outgoing intent use it.
        key = arguments.getString("key");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dbHelper = MainGrid.DBHelperContacts.getInstance(this);
        db = dbHelper.getWritableDatabase();
        // limit 1: only the first matching user row supplies the icon and title.
        Cursor cursor = db.rawQuery("select us.foto, us.name from dbgame g inner join dbusers us on us.id=g.id where key=? limit 1", new String[]{key});
        if (cursor.moveToFirst()) {
            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            // actionBarHeight stays 0 unless the theme resolves actionBarSize; the icon size below
            // is derived from it.
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
            Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
            toolbar.setContentInsetStartWithNavigation(0);
            // The drawable name is built from the integer foto column; for example, foto 7 gives
            // img_7.
            String drName = "img_" + cursor.getInt(cursor.getColumnIndex("foto"));
            int resID = getResources().getIdentifier(drName, "drawable", getPackageName());
            Bitmap b = BitmapFactory.decodeResource(getResources(), resID);
            // The icon is a square at 95% of the action bar height; a 168 px bar gives (int)159.6
            // = 159 px.
            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), Bitmap.createScaledBitmap(b, (int) (actionBarHeight * 0.95), (int) (actionBarHeight * 0.95), true));
            getSupportActionBar().setHomeAsUpIndicator(dr);
            setTitle(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        // размещение кнопок выбора тем в центре экрана
        LinearLayout ll1 = (LinearLayout)findViewById(R.id.rzdll1);
        LinearLayout ll2 = (LinearLayout)findViewById(R.id.rzdll2);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Screen width minus two widths of tema2, since each row holds two buttons; the next line
        // turns the leftover, less 5, into one side margin. For example, 1080 px and a 400 px
        // drawable give 280, then (280-5)/2 = 137 px.
        int width = displaymetrics.widthPixels-getResources().getDrawable(R.drawable.tema2).getIntrinsicWidth()*2;
        width = (width-5)/2;
        ImageButton b1 = (ImageButton) findViewById(R.id.rzd1);
        ImageButton b2 = (ImageButton) findViewById(R.id.rzd2);
        ImageButton b3 = (ImageButton) findViewById(R.id.rzd3);
        ImageButton b4 = (ImageButton) findViewById(R.id.rzd4);
        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) b1.getLayoutParams();
        // A positive razdels_imgCarMarginPx switches to density-based sizing; otherwise the margin
        // computed above is kept and the buttons keep their layout height.
        if (Float.valueOf(getResources().getString(R.string.razdels_imgCarMarginPx))>0) {
            switch (getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM: //160dpi
                    // Base factors 150, 225, 300, 450 and 600 rise in step with dpi, so a resource
                    // value of 0.5 gives 150 px at xhdpi. Height factors fall from 1.2 to 0.8 as
                    // density rises. Densities not listed keep the earlier width and height.
                    width = (int) (Float.valueOf(getResources().getString(R.string.razdels_imgCarMarginPx)) * 150);
                    lp1.height = (int) (lp1.height * 1.2*(Float.valueOf(getResources().getString(R.string.razdels_koefimgCarMarginPx))));
                    break;
                case DisplayMetrics.DENSITY_HIGH: //240dpi
                    width = (int) (Float.valueOf(getResources().getString(R.string.razdels_imgCarMarginPx)) * 225);
                    lp1.height = (int) (lp1.height * 1.05*(Float.valueOf(getResources().getString(R.string.razdels_koefimgCarMarginPx))));
                    break;
                case DisplayMetrics.DENSITY_XHIGH: //320dpi
                    width = (int) (Float.valueOf(getResources().getString(R.string.razdels_imgCarMarginPx)) * 300);
                    lp1.height = (int) (lp1.height*(Float.valueOf(getResources().getString(R.string.razdels_koefimgCarMarginPx))));
                    break;
                case DisplayMetrics.DENSITY_XXHIGH: //480dpi
                    width = (int) (Float.valueOf(getResources().getString(R.string.razdels_imgCarMarginPx)) * 450);
                    lp1.height = (int) (lp1.height * 0.9*(Float.valueOf(getResources().getString(R.string.razdels_koefimgCarMarginPx))));
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH: //640dpi
                    width = (int) (Float.valueOf(getResources().getString(R.string.razdels_imgCarMarginPx)) * 600);
                    lp1.height = (int) (lp1.height * 0.8*(Float.valueOf(getResources().getString(R.string.razdels_koefimgCarMarginPx))));
                    break;
            }
            // One LayoutParams object is shared by all four buttons, so they all get the same
            // height.
            b1.setLayoutParams(lp1);
            b2.setLayoutParams(lp1);
            b3.setLayoutParams(lp1);
            b4.setLayoutParams(lp1);
        }
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) ll1.getLayoutParams();
        // The same left and right margin on both rows centres the buttons horizontally.
        marginParams.setMargins(width, 0,width, 0);
        ll1.setLayoutParams(marginParams);
        marginParams = (ViewGroup.MarginLayoutParams) ll2.getLayoutParams();
        marginParams.setMargins(width, 0,width, 0);
        ll2.setLayoutParams(marginParams);
        // настройка отображения избранных тем
        cursor = db.rawQuery("select distinct razdel, razdelName from dbgame where myBal is null and heBal is null and key=?", new String[]{key});
        if (cursor.moveToFirst()) {
            // i is the 1-based button number; only four buttons and four array columns exist, so
            // this relies on at most four rows.
            int i = 1;
            do {
                final ImageButton b = (ImageButton) findViewById(getResources().getIdentifier("rzd" + i, "id", getPackageName()));
                String id = cursor.getString(cursor.getColumnIndex("razdel"));
                // The pressed-state background is chosen by razdel; for example, razdel 3 gives
                // tema3_click.
                String drawable = "tema" + id + "_click";
                int resID = getResources().getIdentifier(drawable, "drawable", getPackageName());
                b.setBackgroundResource(resID);
                razdels[0][i-1] = cursor.getString(cursor.getColumnIndex("razdelName"));
                razdels[1][i-1] = cursor.getString(cursor.getColumnIndex("razdel"));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        managerOfSound();
                        // Full resource name, such as "...:id/rzd2"; its last character is the
                        // button number.
                        String s = v.getResources().getResourceName(v.getId());
                        v.animate().setDuration(900).rotationY(360).start();
                        // All four buttons are disabled so no second tap can start another
                        // transition during the delay.
                        for (int i = 1; i <= 4; i++) {
                            int resID = getResources().getIdentifier("rzd" + i, "id", getPackageName());
                            ImageButton button = (ImageButton) findViewById(resID);
                            button.setEnabled(false);
                        }
                        final Intent intent = new Intent(Razdels.this, Razdels_actual.class);
                        intent.putExtra("key", key);
                        // my_vopros 1 makes Razdels_actual's back press return to this screen
                        // instead of GameHist.
                        intent.putExtra("my_vopros", 1);
                        // The last digit minus one indexes razdels; rzd3 reads razdels[1][2].
                        // id_res parses the same value, so razdel must be numeric.
                        intent.putExtra("razdel", razdels[1][Integer.parseInt(s.substring(s.length() - 1, s.length())) - 1]);
                        intent.putExtra("id_res", Integer.parseInt(razdels[1][Integer.parseInt(s.substring(s.length() - 1, s.length())) - 1]));
                        // The Handler is made on the main thread, so run executes there; the 1000
                        // ms delay lets the 900 ms flip finish first.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                startActivity(intent);
                            }
                        }, 1000);
                    }
                });
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    /**
     * Builds a one-shot player for tik2 unless the CommonPrefs flag sound_off is true; start is
     * tied to the prepared callback, and the completion callback releases the player.
     */
    void managerOfSound(){
        String sound_off="CommonPrefs";
        SharedPreferences settings = getSharedPreferences(sound_off, Context.MODE_PRIVATE);//создаем экземпляр настроечного файла
        // Defaults to false, so sound counts as on when the preference was never written.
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
                    // Frees the player once playback ends; the reference is not kept anywhere
                    // else.
                    player.release();

                }
            });
        }
    }
}
