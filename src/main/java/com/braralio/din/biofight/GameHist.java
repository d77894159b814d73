/*
 * Shows the history screen for one game, picked by the "key" extra, and drives what the user can
 * do next from it. onCreate fills the fixed views (medals, names, photos), wires the buttons and
 * then calls loadHist. loadHist reads the game type into typeGame, paints the 32 answer cells with
 * getDrw and the four section titles with getRazdel, and writes the score text. The play button
 * branches on typeGame, so it must not run before loadHist has set it. Everything reads and writes
 * the shared SQLite database held in the static db field, which the static invite dialog also
 * uses.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayOutputStream;

public class GameHist extends AppCompatActivity {

    MainGrid.DBHelperContacts dbHelper;

    /**
     * Static so that the static showDialogInvent can query it; it is only set in onCreate, so the
     * dialog works only after a GameHist has been created.
     */
    static private SQLiteDatabase db;
    String key, fotoDefault;
    ImageView h_play;
    TextView schet, hename;
    ImageView heImgage;
    /**
     * The screen that is currently open; onCreate uses it to close an older copy, so at most one
     * history screen stays alive through this field.
     */
    public static Activity ghActivity;
    /**
     * 0 until loadHist finds a dbgame row for the key, then 1 (type up to 1), 2 (type 2) or 3
     * (type above 2); with 0 the play button falls through to the rematch branch.
     */
    byte typeGame;

    /**
     * Shared with showDialog, which writes "new_friends" through it; loadHist replaces it with a
     * fresh editor on each score row.
     */
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_history);

        // Finishing the previous instance before storing this one keeps repeated openings from
        // stacking several history screens.
        if (ghActivity!=null) ghActivity.finish();
        ghActivity = this;

        getSupportActionBar().hide();
        Bundle extras = getIntent().getExtras();
        key = extras.getString("key");
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        dbHelper = MainGrid.DBHelperContacts.getInstance(this);
        db = dbHelper.getWritableDatabase();
        editor = getSharedPreferences("CommonPrefs", MODE_PRIVATE).edit();

        Bitmap ba = BitmapFactory.decodeResource(getResources(), R.drawable.img_0);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ba.compress(Bitmap.CompressFormat.PNG, 0, baos);
        byte[] byteArray = baos.toByteArray();
        fotoDefault = Base64.encodeToString(byteArray, Base64.DEFAULT);

        // Groups this game's rows by id. Column 1 is the highest superGame for that id. Column 2
        // is a scalar subquery that yields superGame from the first row SQLite returns from
        // dbheadgame. Only the first group is read below.
        Cursor cur = db.rawQuery("select id, max(superGame), (select superGame from dbheadgame) from dbgame where key=? group by id", new String[]{key});

        h_play = (ImageView) findViewById(R.id.b_hist_play);

        final ImageView friend = (ImageView) findViewById(R.id.b_friend);
        final ImageView coward = (ImageView) findViewById(R.id.b_coward);

        final ImageView medaHe = (ImageView) findViewById(R.id.imageMedaHe);
        final TextView sschHe = (TextView) findViewById(R.id.tvSuperHe);

        final ImageView medaMy = (ImageView) findViewById(R.id.imageMedaMy);
        final TextView sschMy = (TextView) findViewById(R.id.tvSuperMy);

        if (cur.moveToFirst()) {
            // An id of 0 hides both the add-friend and the chat buttons, leaving nothing to act on
            // for that player.
            if (cur.getInt(0) == 0)
            {
                friend.setVisibility(View.INVISIBLE);
                coward.setVisibility(View.INVISIBLE);
            }

            // A positive value shows the opponent's medal with the number in the Leksa font; zero
            // or less hides both views.
            if (cur.getInt(1) > 0)
            {
                medaHe.setVisibility(View.VISIBLE);
                sschHe.setVisibility(View.VISIBLE);
                Typeface face = Typeface.createFromAsset(getAssets(), "Leksa.ttf");
                sschHe.setTypeface(face);

                sschHe.setText(cur.getString(1));
            }
            else
            {
                medaHe.setVisibility(View.INVISIBLE);
                sschHe.setVisibility(View.INVISIBLE);
            }

            // Same rule for the user's own medal, driven by the dbheadgame value.
            if (cur.getInt(2) > 0)
            {
                medaMy.setVisibility(View.VISIBLE);
                sschMy.setVisibility(View.VISIBLE);
                Typeface face = Typeface.createFromAsset(getAssets(), "Leksa.ttf");
                sschMy.setTypeface(face);

                sschMy.setText(cur.getString(2));
            }
            else
            {
                medaMy.setVisibility(View.INVISIBLE);
                sschMy.setVisibility(View.INVISIBLE);
            }
        }
        cur.close();


        h_play.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          // Type 1: find the first unanswered question, meaning
                                          // myBal is null or -5, lowest numVoprosa first. A null
                                          // send reads as -1. send equal to 0 reopens HeadForm and
                                          // closes this screen. Otherwise myVopros 1 opens
                                          // Razdels, and any other value opens Razdels_actual with
                                          // that row's razdel.
                                          if (typeGame == 1)
                                          {
                                              Cursor cur = db.rawQuery("select ifnull(send,-1), myVopros, razdel from dbgame where ifnull(myBal,-5) = -5 and key=?" +
                                                      " order by numVoprosa limit 1", new String[]{key});
                                              if (cur.moveToFirst()) {
                                                  if (cur.getInt(0) == 0) {
                                                      Intent intGame = new Intent(GameHist.this, HeadForm.class);
                                                      intGame.putExtra("key", key);
                                                      finish();
                                                      startActivity(intGame);
                                                  } else {
                                                      if (cur.getInt(1) == 1) {
                                                          Intent intGame = new Intent(GameHist.this, Razdels.class);
                                                          intGame.putExtra("key", key);
                                                          startActivity(intGame);
                                                      } else {
                                                          Intent mainRGActivity = new Intent(GameHist.this, Razdels_actual.class);
                                                          mainRGActivity.putExtra("key", key);
                                                          mainRGActivity.putExtra("id_res", cur.getInt(2));
                                                          mainRGActivity.putExtra("my_vopros", 0);
                                                          startActivity(mainRGActivity);
                                                      }
                                                  }
                                              }
                                              cur.close();
                                          } else if (typeGame == 2)
                                          {
                                              loadHist();
                                          }else{
                                              Cursor cur = db.rawQuery("select id from dbgame where key=? limit 1" , new String[]{key});
                                              if (cur.moveToFirst())
                                                  showDialogInvent(GameHist.this, cur.getString(0));
                                              cur.close();
                                          }
                                      }
                                  }
        );

        friend.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          // Uses the id of the first row for this key; with no row
                                          // the click does nothing.
                                          Cursor cur = db.rawQuery("select id from dbgame where key=? limit 1" , new String[]{key});
                                          if (cur.moveToFirst())
                                              showDialog(GameHist.this, cur.getString(0), "", "Добавить в друзья?");
                                          cur.close();
                                      }
                                  }
        );



        coward.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          // The join on dbusers means the chat dialog appears only
                                          // when the opponent exists in dbusers; the name is
                                          // passed on to ChatClass.
                                          Cursor cur = db.rawQuery("select us.id, us.name from dbgame g inner join dbusers us on g.id=us.id  where key=? limit 1" , new String[]{key});
                                          if (cur.moveToFirst())
                                              showDialog(GameHist.this, cur.getString(0), cur.getString(1), "Перейти в чат?");
                                          cur.close();
                                      }
                                  }
        );



        schet = (TextView)findViewById(R.id.textSchet);
        TextView hist_myname=(TextView)findViewById(R.id.hist_myname);
        hename=(TextView)findViewById(R.id.hist_hename);
        ImageView meImage=(ImageView)findViewById(R.id.MeImage);
        heImgage=(ImageView)findViewById(R.id.HeImage);

        // A TextView scrolls as a marquee only while selected, when ellipsize is marquee. Toggling
        // off and on in the click handlers restarts the scroll.
        hist_myname.setSelected(true);
        hename.setSelected(true);
        hist_myname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(false);
                view.setSelected(true);
            }
        });
        hename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(false);
                view.setSelected(true);
            }
        });

        Typeface face = Typeface.createFromAsset(getAssets(), "myasset.ttf");
        schet.setTypeface(face);
        schet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(GameHist.this, "в скобках - затрачено секунд на ответы", Toast.LENGTH_SHORT).show();
            }
        });
        SharedPreferences pref = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        // The avatar number from preferences picks drawable img_<n>; a missing value falls back to
        // img_0.
        meImage.setImageDrawable(loadFoto(pref.getInt("foto",0)));
        hist_myname.setText(pref.getString("user","nolog"));

        loadHist();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Looks the drawable up by name, so avatar n must exist as resource img_n. Example: 7 resolves
     * to img_7, wrapped as a RoundedBitmapDrawable.
     */
    RoundedBitmapDrawable loadFoto(int img){
        Bitmap bmpq;
        int ids = getBaseContext().getResources().getIdentifier("img_" + String.valueOf(img), "drawable", getBaseContext().getPackageName());
        bmpq= BitmapFactory.decodeResource(getBaseContext().getResources(),ids);
        RoundedBitmapDrawable pic1 = RoundedBitmapDrawableFactory.create(getBaseContext().getResources(), bmpq);
        return pic1;
    }

    void loadHist(){
        // Only the first row's type is read; when no row exists the button image and typeGame keep
        // their previous values.
        Cursor cur = db.rawQuery("select type from dbgame where key=? limit 1" , new String[]{key});
        if (cur.moveToFirst())
        {
            if (cur.getInt(0) == 2)
            {
                h_play.setImageDrawable(getResources().getDrawable(R.drawable.hist_udate));
                typeGame = 2;
            }else if (cur.getInt(0) > 2)
            {
                h_play.setImageDrawable(getResources().getDrawable(R.drawable.hist_replay));
                typeGame = 3;
            }
            else
            {
                typeGame = 1;
                h_play.setImageDrawable(getResources().getDrawable(R.drawable.hist_play));
            }
        }
        cur.close();

        // cells 1..16 show my answers, 17..32 the opponent's answers to the same questions
        for (int i=1;i<=32;i++)
        {
            // Resource ids are zero-padded to two digits (v_01 … v_32), so cells 1 to 9 need the
            // extra "0".
            String m =(i<=9 ? "v_0" : "v_");
            ImageView img = (ImageView) findViewById(getResources().getIdentifier(m + String.valueOf(i), "id", getPackageName()));
            getDrw(i,img);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String resourceName = v.getResources().getResourceName(v.getId());
                    // Reads the last two characters of the resource name, which the padding
                    // guarantees are digits. Cells above 16 map back to the same question: v_21
                    // gives 21, then 21 - 16 = 5.
                    int numV = Integer.parseInt(resourceName.substring(resourceName.length()-2, resourceName.length()));
                    if (numV > 16) numV=-16+numV;

                    Intent mainRGActivity = new Intent(GameHist.this, VprHist.class);
                    mainRGActivity.putExtra("key", key);
                    mainRGActivity.putExtra("numVopr", String.valueOf(numV));
                    mainRGActivity.putExtra("razdel","");

                    startActivity(mainRGActivity);
                }
            });
        }

        for (int i=1;i<=4;i++)
        {
            // vo is 1, 5, 9 and 13, the first question of each block of four. Each section title
            // comes from that question's row.
            int vo = (i-1) * 4 + 1;
            TextView rz = (TextView) findViewById(getResources().getIdentifier("h_razdel" + String.valueOf(i), "id", getPackageName()));
            getRazdel(vo,rz);
        }



        // schet1 totals the user's and the opponent's points over rows whose myBal is not null. A
        // -1 counts as 0, and so does a null heBal. Example: myBal 2, 1, -1 with heBal 0, null, 2
        // gives "3:2". schet2 totals the seconds the same way in parentheses, for example
        // "(40:35)". With no such rows the texts are "0:0" and "(0:0)".
        cur = db.rawQuery("select distinct g.key, us.foto, us.name, " +
                "  (case (select count(*) from  dbgame where key=? and ifnull(myBal,-2) <>-2) " +
                "when 0 then '0:0' else  (select cast(Sum(case myBal when -1 then 0 else myBal end) as text) ||" +
                " ':' || cast(Sum(ifnull((case heBal when -1 then 0 else heBal end),0)) as text) from dbgame where key=? and ifnull(myBal,-2) <>-2 )  end)" +
                " as  schet1, " +
                " (case (select count(*) from  dbgame where key=? and ifnull(myBal,-2) <>-2 ) " +
                "when 0 then '(0:0)' else  (select '(' || cast(Sum(ifnull(cast(mySec as int),0)) as text) ||" +
                " ':' || cast(Sum(ifnull(cast(heSec as int),0)) as text) || ')' from dbgame where key=? and ifnull(myBal,-2) <>-2 )  end)" +
                " as  schet2 " +
                "from dbgame g inner join dbusers us on us.id=g.id where g.key=?", new String[]{key, key, key, key, key});
        if (cur.moveToFirst())
            do {
                heImgage.setImageDrawable(loadFoto(cur.getInt(cur.getColumnIndex("foto"))));
                String he1 = cur.getString(cur.getColumnIndex("schet1"));
                String he2 = cur.getString(cur.getColumnIndex("schet2"));
                editor = getSharedPreferences("CommonPrefs", MODE_PRIVATE).edit();
                editor.putString("schet_line",he1 + " " + he2);
                editor.apply();
                SpannableString myName = new SpannableString(he1 + System.getProperty("line.separator") + he2);
                RelativeSizeSpan ss1=new RelativeSizeSpan((float) 0.65);
                // The span starts at he1.length(), which is where the line separator begins. The
                // whole second line, the seconds, is drawn at 65% size.
                myName.setSpan(ss1, he1.length(), myName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                schet.setText(myName);
                hename.setText(cur.getString(cur.getColumnIndex("name")));
            }
            while (cur.moveToNext());
        cur.close();

    }

    private void getRazdel(int vop, TextView rz2){
        // Takes the section name only from a row where someone has answered. If neither player has
        // answered that question, the TextView keeps its current text.
        Cursor cur2 = db.rawQuery("select razdelName from dbgame where ((ifnull(myBal,-5) != -5) or (ifnull(heBal,-5) != -5))" +
                "  and numVoprosa=" + vop + " and key=? limit 1", new String[]{key});
        if (cur2.moveToFirst()){

            rz2.setText(cur2.getString(cur2.getColumnIndex("razdelName")));
        }
        cur2.close();
    }


    private void getDrw(int i, ImageView img){
        int color=0, heBal;
        Cursor curFoto;
        Drawable dr = null;
        if (i <= 16)
        {
            // Own cells: 0 red, 1 yellow, 2 green, -1 or lower grey. A value above 2 leaves no
            // image and marks the cell with color 1. So does a missing row.
            curFoto = db.rawQuery("select myBal from dbgame where ifnull(myBal,-5) != -5 and numVoprosa=" + i + " and key=?", new String[]{key});
            if (curFoto.moveToFirst())
            {
                heBal=curFoto.getInt(curFoto.getColumnIndex("myBal"));

                if (heBal==0) dr=getResources().getDrawable(R.drawable.red_round);
                else {if (heBal==1) dr=getResources().getDrawable(R.drawable.yellow_round);
                    else { if (heBal==2) dr=getResources().getDrawable(R.drawable.green_round);
                        else {if (heBal<=-1) dr=getResources().getDrawable(R.drawable.grey_round);
                            else color = 1;
                        }}}
            } else color = 1;


        } else {
            // Opponent cells read question i - 16. myBal is turned into -5 when null so the next
            // check can spot a question the user has not answered.
            curFoto = db.rawQuery("select ifnull(myBal,-5) as myBal, heBal from dbgame where ifnull(heBal,-5) != -5 and numVoprosa=" + (i - 16) + " and key=?", new String[]{key});
            if (curFoto.moveToFirst()) {
                int myBal = curFoto.getInt(curFoto.getColumnIndex("myBal"));
                heBal = curFoto.getInt(curFoto.getColumnIndex("heBal"));

                // the opponent's result stays hidden until I have answered the question myself
                if (myBal==-5) { dr=getResources().getDrawable(R.drawable.ic_unknown); color = 1;}
                else {            if (heBal==0) dr=getResources().getDrawable(R.drawable.red_round);
                            else {if (heBal==1) dr=getResources().getDrawable(R.drawable.yellow_round);
                                else { if (heBal==2) dr=getResources().getDrawable(R.drawable.green_round);
                                    else {if (heBal<=-1) dr=getResources().getDrawable(R.drawable.grey_round);
                                        else color = 1;
                                    }}}}
            } else color = 1;
        }

        curFoto.close();
        // dr stays null when no rule matched, which clears any image left from an earlier refresh.
        img.setImageDrawable(dr);
        // Disabled cells never fire their click listener, so VprHist opens only for cells that
        // show a result. Empty cells, hidden cells and scores above 2 stay inert; a cell that
        // gains a result on update is enabled again.
        img.setEnabled(color != 1);

    }

    /**
     * Static, so it uses the static db and whatever Activity is passed in. Nothing is sent from
     * here; the invite is queued as a row in dbheinvite.
     */
    public static void showDialogInvent(final Activity con, final String getId){
        final Dialog dialog = new Dialog(con, R.style.myAlertDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog);
        TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
        text.setText("Предложить переиграть?");

        Button b_ok = (Button) dialog.findViewById(R.id.but_ok);
        b_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = 0;
                // Counts distinct games with type 2 or less. A new invite is queued only while
                // fewer than 10 such games exist.
                Cursor cur = db.rawQuery("select count(distinct key) from dbgame where type<=2", null);
                if (cur.moveToFirst()) {count = cur.getInt(0);}
                cur.close();
                if (count < 10) {
                    Cursor cur1 = db.rawQuery("select count(*) from dbheinvite where id=?", new String[]{getId});
                    if (cur1.moveToFirst()) {
                        // Skips the insert when this id is already queued, so one id gets at most
                        // one pending row. The "invite sent" toast shows in either case.
                        if (cur1.getInt(0) == 0)
                            db.execSQL("insert into dbheinvite values(?)", new Object[]{getId});
                    }
                    cur1.close();
                    Toast.makeText(con, "Приглашение в игру отправлено", Toast.LENGTH_SHORT).show();
                } else
                {
                    Toast.makeText(con, "Превышен максимальный лимит игр", Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });

        Button b_no = (Button) dialog.findViewById(R.id.but_no);
        b_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * One dialog serves two actions. The branch is chosen by comparing msg with the exact chat
     * prompt string, so any other text, including the friend prompt, runs the add-friend branch.
     */
    public void showDialog(final Activity con, final String getId, final String getName, final String msg){
        final Dialog dialog = new Dialog(con, R.style.myAlertDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog);
        TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
        text.setText(msg);

        Button b_ok = (Button) dialog.findViewById(R.id.but_ok);
        b_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cursor cur;
                Cursor cur1;

                if (msg.equals("Перейти в чат?")) {
                        // The count subquery always returns one row, so moveToFirst needs no
                        // check. The chat list entry is created only once per id.
                        cur = db.rawQuery("select count(*) as count from dbchatlist where id=?", new String[]{getId});
                        cur.moveToFirst();
                        if (cur.getInt(cur.getColumnIndex("count")) == 0) {
                            db.execSQL("insert into dbchatlist(id,newmessage ) values(?,0)", new Object[]{getId});
                            cur1 = db.rawQuery("select foto, status, name  from dbusers where id=?", new String[]{getId});
                            if (cur1.moveToFirst()) {
                                // Arguments are passed as id, foto, name and status; the query
                                // lists status before name, hence indexes 2 and 1.
                                OneFragment.addList(getId, cur1.getInt(0), cur1.getString(2), cur1.getString(1), false, 0);
                            }
                            cur1.close();
                        }

                        Intent mainIntent = new Intent(con, ChatClass.class);
                        mainIntent.putExtra("userhe", getId);
                        mainIntent.putExtra("username", getName);
                        // Started for a result from the passed Activity, so that Activity receives
                        // the result with request code 0.
                        con.startActivityForResult(mainIntent, 0);
                }else{
                    // One query returns both whether this id is already a friend (count) and the
                    // size of the whole friend list (countall).
                    cur = db.rawQuery("select (select count(*) from dbfriends where id=?) as count,  (select count(*) from dbfriends) as countall", new String[]{getId});
                    cur.moveToFirst();

                    // A list of 99 or more friends blocks any addition. The check runs before the
                    // duplicate test, so at the limit even an existing friend gets this toast.
                    if (cur.getInt(cur.getColumnIndex("countall")) >= 99)
                    {
                        Toast.makeText(con, "Превышено максимальное число допустимых друзей", Toast.LENGTH_SHORT).show();
                    } else {
                    // Already a friend: nothing is written and no message is shown.
                    if (cur.getInt(cur.getColumnIndex("count")) == 0) {
                        // MainGrid.checkLogin is cancelled with interruption allowed before the
                        // new rows are written, and "new_friends" is set to 1.
                        MainGrid.checkLogin.cancel(true);
                        editor.putInt("new_friends", 1);
                        editor.apply();

                        // The friend is written to both dbfriends and dbfriendsclone (stat 1).
                        // These inserts run even when no dbusers row exists for the id.
                        db.execSQL("insert into dbfriends(id,newmessage) values(?,0)", new Object[]{getId});
                        db.execSQL("insert into dbfriendsclone(id,stat) values(?, 1)", new Object[]{getId});

                        cur1 = db.rawQuery("select foto, status, name  from dbusers where id=?", new String[]{getId});
                        if (cur1.moveToFirst()) {

                            // The list entry and the confirmation toast depend on the dbusers row.
                            // Without it the friend is stored but not added to Frends' list.
                            Frends.addList(getId, cur1.getInt(0), cur1.getString(2), cur1.getString(1));
                            Toast.makeText(GameHist.this, "Добавлен(-а) в друзья", Toast.LENGTH_SHORT).show();

                        }

                        cur1.close();
                    }
                    }
                }

                // cur is closed once here for both branches; each branch assigns it before this
                // point.
                cur.close();
                dialog.dismiss();
            }
        });

        Button b_no = (Button) dialog.findViewById(R.id.but_no);
        b_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }



}
