/*
 * Shows one past quiz question, with the players' answers marked, and lets the user report an
 * error in it to a remote database. onCreate sets the layout and keeps the containers and
 * preferences. onWindowFocusChanged waits until the picture area has a measured width, then calls
 * loadVopros. loadVopros reads the intent extras and builds the error-type spinner. It fills the
 * question, answers, author and picture from local SQLite, using either the dbgame/dbusers join or
 * dbselfy depending on whether the "razdel" extra is empty. The send button starts SendError,
 * which writes the chosen spinner position and the user id against globalNumVopr and toasts the
 * result.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class VprHist extends Activity {
    String tema, key, numVopr;
    /**
     * Remote question id, used as the row key by SendError; it comes from dbgame.globalNumVopr, or
     * from dbselfy.idVopros through an alias.
     */
    int globalNumVopr;
    Spinner spinner;
    TextView ot1, ot2, ot3, ot4;
    MainGrid.DBHelperContacts dbHelper;
    SQLiteDatabase db;
    RelativeLayout llvopros, ll_vpr_image, RLo1, RLo2, RLo3, RLo4;
    Context cnt;
    SharedPreferences prefs;
    /**
     * Zero until the picture area has been measured; it acts as the gate that keeps loadVopros
     * from running again on later focus changes.
     */
    int voprosWidth, voprosHeight;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first focus change can arrive before layout. While the width is still 0 the field
        // stays 0, so the check runs again on the next focus change, and the question is loaded
        // only once a positive width is seen.
        if (voprosWidth==0) {
            voprosWidth = ll_vpr_image.getWidth();
            voprosHeight = ll_vpr_image.getHeight();
            if (voprosWidth > 0) {loadVopros();}
        }
    }

    /**
     * Needs the views and prefs set in onCreate and the "key", "numVopr" and "razdel" extras;
     * getExtras() is dereferenced directly, so the intent must carry extras.
     */
    void loadVopros() {
        dbHelper = MainGrid.DBHelperContacts.getInstance(this);
        db = dbHelper.getWritableDatabase();
        key = getIntent().getExtras().getString("key");
        numVopr = getIntent().getExtras().getString("numVopr");
        tema=getIntent().getExtras().getString("razdel");
        spinner = findViewById(R.id.spinner);
        // Position 0 is a prompt, not an error type; positions 1 to 4 are the error kinds, and
        // that position number is what SendError stores in the Error column.
        String[] listitems = {"Выберите тип ошибки...", "Орфографические ошибки", "Неправильная категория",
                "Неправильный ответ", "Некорректный вопрос"};
        int int_spinner;
        // Picks a spinner item layout by exact density bucket; XHIGH and any unlisted dpi fall to
        // the default layout.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                int_spinner = R.layout.spinner_item_error_m;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                int_spinner = R.layout.spinner_item_error_h;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_XXXHIGH:
                int_spinner = R.layout.spinner_item_error_xx;
                break;
            default:
                int_spinner = R.layout.spinner_item_error;
                break;
        }

        // Overrides only the dropdown rows: the prompt row is grey and the others use colorFon.
        // The text size is parsed from the sp_error_text_size string resource, so that string must
        // hold an integer or valueOf throws.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, int_spinner, listitems) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(getResources().getColor(R.color.colorFon));
                }
                tv.setBackgroundResource(R.drawable.line_er);
                tv.setTextSize(Integer.valueOf(getResources().getString(R.string.sp_error_text_size)));
                return view;
            }
        };
        // The dropdown row layout is the platform simple item, but getDropDownView above restyles
        // each row's colour, background and size anyway.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinner.setAdapter(adapter);
        TextView  tvVopros = findViewById(R.id.etVopros);
        ot1 = findViewById(R.id.otvet1);
        ot2 = findViewById(R.id.otvet2);
        ot3 = findViewById(R.id.otvet3);
        ot4 = findViewById(R.id.otvet4);
        TextView tvRazdel = findViewById(R.id.razdel);
        TextView tv_vopr_by = findViewById(R.id.tv_vopr_by);
        ImageView send_error = findViewById(R.id.send_error);
        send_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending is refused while the prompt (position 0) is selected. The task runs on
                // the thread pool executor so that it doesn't queue behind other AsyncTasks on the
                // serial executor.
                if (spinner.getSelectedItemPosition() > 0) {
                    new SendError().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {Toast.makeText(VprHist.this, "Не выбран тип ошибки", Toast.LENGTH_SHORT).show();}
            }
        });


        // An empty "razdel" extra means a played game, looked up by game key plus question number.
        // Otherwise it is a self-test row looked up by id alone, and the extra itself is shown as
        // the section name.
        if (tema.equals("")) {
            Cursor c = db.rawQuery("select us.name, g.razdelName, g.Vopros, g.Picture, g.otvet1, g.otvet2, g.otvet3, g.otvet4, g.pravOtvet, " +
                    "g.myOtvet, g.heOtvet, g.myBal,  g.heBal, g.autorVopr, g.globalNumVopr from dbgame g inner join dbusers us on g.id=us.id where g.key=?" +
                    " and g.numVoprosa=?", new String[]{key, numVopr});
            if (c.moveToFirst()) {
                // Only the first row is used; if the query returns nothing, every view keeps its
                // layout defaults.
                globalNumVopr = c.getInt(c.getColumnIndex("globalNumVopr"));
                // naprav 2 makes the question text two sp larger than answers of the same length;
                // answers pass increment true, so long answers can step down to the smaller size.
                tvVopros.setTextSize(TypedValue.COMPLEX_UNIT_SP,setTSize(c.getString(c.getColumnIndex("Vopros")),2, false));
                tvVopros.setText(c.getString(c.getColumnIndex("Vopros")));
                tvRazdel.setText(c.getString(c.getColumnIndex("razdelName")));
                ot1.setTextSize(TypedValue.COMPLEX_UNIT_SP,setTSize(c.getString(c.getColumnIndex("otvet1")),0,true));
                ot2.setTextSize(TypedValue.COMPLEX_UNIT_SP,setTSize(c.getString(c.getColumnIndex("otvet2")),0,true));
                ot3.setTextSize(TypedValue.COMPLEX_UNIT_SP,setTSize(c.getString(c.getColumnIndex("otvet3")),0,true));
                ot4.setTextSize(TypedValue.COMPLEX_UNIT_SP,setTSize(c.getString(c.getColumnIndex("otvet4")),0,true));
                tv_vopr_by.setTextSize(TypedValue.COMPLEX_UNIT_SP,setTSize(c.getString(c.getColumnIndex("otvet4")),0,true));
                ot1.setText(c.getString(c.getColumnIndex("otvet1")));
                ot2.setText(c.getString(c.getColumnIndex("otvet2")));
                ot3.setText(c.getString(c.getColumnIndex("otvet3")));
                ot4.setText(c.getString(c.getColumnIndex("otvet4")));
                // getString on a NULL column yields null, so this check expects autorVopr to be
                // stored as text, with an empty string meaning no author.
                if (!c.getString(c.getColumnIndex("autorVopr")).equals("")) {
                    tv_vopr_by.setVisibility(View.VISIBLE);
                    tv_vopr_by.setText("Автор вопроса: " + c.getString(c.getColumnIndex("autorVopr")));}
                else {tv_vopr_by.setVisibility(View.INVISIBLE); }

                // Marks the local player with their saved login name, or "nolog" if none is saved,
                // and then the opponent with the name from dbusers. The suffixes "1" and "2"
                // select separate label views for each player.
                setPlayeransw(c.getString(c.getColumnIndex("myOtvet")),c.getInt(c.getColumnIndex("myBal")),"1",prefs.getString("user","nolog"));
                setPlayeransw(c.getString(c.getColumnIndex("heOtvet")),c.getInt(c.getColumnIndex("heBal")),"2",c.getString(c.getColumnIndex("name")));
                setCorrectOtv(c.getInt(c.getColumnIndex("pravOtvet")));
                tvVopros.setBackground(null);
                tvVopros.setTextColor(Color.BLACK);
                llvopros.setGravity(Gravity.CENTER);
                ll_vpr_image.setBackgroundResource(R.drawable.questions);
                // In this branch a picture is absent when the column holds the literal text
                // "null"; otherwise it is Base64-decoded to a bitmap that becomes the background.
                // The question text then gets a tinted strip and moves to the bottom.
                if (!c.getString(c.getColumnIndex("Picture")).equals("null")) {
                    byte[] b = Base64.decode(c.getString(c.getColumnIndex("Picture")), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                    tvVopros.setBackgroundColor(getResources().getColor(R.color.colorBgrVopros));
                    tvVopros.setTextColor(Color.WHITE);
                    llvopros.setGravity(Gravity.BOTTOM);
                    ll_vpr_image.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            }
            c.close();
        } else {
            // Self-test rows have no opponent or section columns, so only the local player's
            // answer is marked below.
            Cursor c = db.rawQuery("select Vopros, Picture, otvet1, otvet2, otvet3, otvet4, pravOtvet, myOtvet, myBal, autorVopr, idVopros as globalNumVopr from " +
                    "dbselfy  where id=?", new String[]{key});
            if (c.moveToFirst()) {
                globalNumVopr = c.getInt(c.getColumnIndex("globalNumVopr"));
                tvVopros.setTextSize(TypedValue.COMPLEX_UNIT_SP,setTSize(c.getString(c.getColumnIndex("Vopros")),2, false));
                tvVopros.setText(c.getString(c.getColumnIndex("Vopros")));
                tvRazdel.setText(tema);
                ot1.setTextSize(TypedValue.COMPLEX_UNIT_SP,setTSize(c.getString(c.getColumnIndex("otvet1")),0,true));
                ot2.setTextSize(TypedValue.COMPLEX_UNIT_SP,setTSize(c.getString(c.getColumnIndex("otvet2")),0,true));
                ot3.setTextSize(TypedValue.COMPLEX_UNIT_SP,setTSize(c.getString(c.getColumnIndex("otvet3")),0,true));
                ot4.setTextSize(TypedValue.COMPLEX_UNIT_SP,setTSize(c.getString(c.getColumnIndex("otvet4")),0,true));
                tv_vopr_by.setTextSize(TypedValue.COMPLEX_UNIT_SP,setTSize(c.getString(c.getColumnIndex("otvet4")),0,true));
                ot1.setText(c.getString(c.getColumnIndex("otvet1")));
                ot2.setText(c.getString(c.getColumnIndex("otvet2")));
                ot3.setText(c.getString(c.getColumnIndex("otvet3")));
                ot4.setText(c.getString(c.getColumnIndex("otvet4")));
                if (!c.getString(c.getColumnIndex("autorVopr")).equals("")) {
                    tv_vopr_by.setVisibility(View.VISIBLE);
                    tv_vopr_by.setText("Автор вопроса: " + c.getString(c.getColumnIndex("autorVopr")));}
                else {tv_vopr_by.setVisibility(View.INVISIBLE); }
                setPlayeransw(c.getString(c.getColumnIndex("myOtvet")),c.getInt(c.getColumnIndex("myBal")),"1",
                        prefs.getString("user","nolog"));
                setCorrectOtv(c.getInt(c.getColumnIndex("pravOtvet")));

                tvVopros.setBackground(null);
                tvVopros.setTextColor(Color.BLACK);
                llvopros.setGravity(Gravity.CENTER);
                ll_vpr_image.setBackgroundResource(R.drawable.questions);
                // Unlike the game branch, here an empty string marks a missing picture.
                if (!c.getString(c.getColumnIndex("Picture")).equals("")) {
                    byte[] b = Base64.decode(c.getString(c.getColumnIndex("Picture")), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                    tvVopros.setBackgroundColor(getResources().getColor(R.color.colorBgrVopros));
                    tvVopros.setTextColor(Color.WHITE);
                    llvopros.setGravity(Gravity.BOTTOM);
                    ll_vpr_image.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            }
            c.close();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and returns true so that the event is consumed; every other key
        // goes to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Finds which answer view shows the given answer text and, from its 1-based index, builds a
     * view name such as "tvotvet3" + "2" = "tvotvet32". That name is resolved at runtime with
     * getIdentifier, so the layout must contain ids of exactly that form.
     */
    void setPlayeransw(String otvet, int correct, String number, String user) {
        String idTV = "";
        // Views are checked in order, so if two answers have the same text the earlier one wins;
        // if none matches, idTV stays empty and nothing is shown.
        if (ot1.getText().equals(otvet)) {
            idTV="tvotvet1"+number;
        } else if (ot2.getText().equals(otvet)) {
            idTV="tvotvet2"+number;
        } else if (ot3.getText().equals(otvet)) {
            idTV="tvotvet3"+number;
        } else if (ot4.getText().equals(otvet)) {
            idTV="tvotvet4"+number;
        }
        if (!idTV.equals("")) {
            int resID = getResources().getIdentifier(idTV , "id", getPackageName());
            TextView tv = findViewById(resID);
            // Any non-negative score shows the name, but only 1 and 2 change the label's
            // background; 0 shows the name with the layout's default background.
            if (correct >= 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(user);
                if (correct == 1) {
                    tv.setBackgroundResource(R.drawable.green_red);
                } else if (correct == 2) {
                    tv.setBackgroundResource(R.drawable.correctgreen);
                }
            }
        }
    }
    /**
     * Highlights the correct answer block; 1, 2 and 3 select their own blocks, and every other
     * value, including 0 and 4, highlights the fourth.
     */
    void setCorrectOtv(int correct) {
        if (correct == 1) {
        RLo1.setBackgroundResource(R.drawable.vh_correctly);
        } else if (correct == 2) {
            RLo2.setBackgroundResource(R.drawable.vh_correctly);
        } else if (correct == 3) {
            RLo3.setBackgroundResource(R.drawable.vh_correctly);
        } else {
            RLo4.setBackgroundResource(R.drawable.vh_correctly);
        }
    }
    // text size in sp, chosen by text length and screen density
    private int setTSize(String s, int naprav, boolean increment) {
        // The base is the integer in the lv_dob string resource plus naprav; the text length then
        // selects an offset. For example, if lv_dob is 10, a 45-character question (naprav 2, no
        // increment) on a HIGH screen gives size 12, passes the length-over-30 test and returns
        // 24.
        int size = Integer.valueOf(getResources().getString(R.string.lv_dob)) + naprav;
        int size_old = size + 14;
        int newSize;
        // This fallback result is used only when the density bucket below doesn't return first,
        // for example at low density or other dpi values. There, texts over 40 characters get +12
        // and shorter ones get size_old (+14); answers over 55 characters with increment get +9.
        if (increment && s.length() > 55) {newSize = size + 9;}
        else if (s.length() > 40) {newSize = size + 12;}
        else if (s.length() > 100) {newSize = size + 10;}
        else if (s.length() > 180) {newSize = size + 8;}
        else {newSize = size_old;}
        // Each bucket returns early when a length test passes and otherwise breaks to the
        // fallback. With base 10 and increment, a 60-character answer gives 17 on MEDIUM and 19 on
        // HIGH.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                if (increment && s.length() > 55) {return size + 7;}
                if (s.length() > 30) {return size + 10;}
                if (s.length() > 100) {return size + 8;}
                if (s.length() > 180) {return size + 6;}
                break;
            case DisplayMetrics.DENSITY_HIGH:
                if (increment && s.length() > 55) {return size + 9;}
                if (s.length() > 30) {return size + 12;}
                if (s.length() > 100) {return size + 10;}
                if (s.length() > 180) {return size + 8;}
                break;
            // The extra-high buckets ignore increment: texts over 40 characters get size_old, so a
            // 60-character answer with base 10 gives 24, and shorter texts fall through to the
            // same +14 fallback.
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_XXXHIGH:
                if (s.length() > 40) {return size_old;}
                if (s.length() > 100) {return size + 12;}
                if (s.length() > 180) {return size + 10;}
                break;
        }
        return newSize;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container and answer-block fields are filled here because loadVopros and
        // setCorrectOtv, which run later from onWindowFocusChanged, use them without null checks.
        setContentView(R.layout.vpr_history );
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        cnt = this;
        llvopros = findViewById(R.id.ll_vpr);
        ll_vpr_image = findViewById(R.id.ll_vpr_image);
        RLo1 = findViewById(R.id.hist_llotvet1);
        RLo2 = findViewById(R.id.hist_llotvet2);
        RLo3 = findViewById(R.id.hist_llotvet3);
        RLo4 = findViewById(R.id.hist_llotvet4);
        // loadVopros and SendError read the "user" and "iduser" keys from this file.
        prefs = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);

    }
    /**
     * Lifecycle: onPreExecute shows a blocking dialog on the UI thread, doInBackground runs the
     * remote update, and onPostExecute dismisses the dialog and toasts whatever message was left
     * in z.
     */
    class SendError extends AsyncTask<String,String,String>
    {
        Boolean isSuccess = false;
        ProgressDialog dialogWait;
        String z ="";
        @Override
        protected void onPreExecute() {
            // setCancelable(false) keeps the user from dismissing the dialog, so it stays until
            // onPostExecute closes it.
            dialogWait = new ProgressDialog(cnt);
            dialogWait.setCancelable(false);
            dialogWait.setMessage("Подождите...");
            dialogWait.show();
        }
        @Override
        protected void onPostExecute(String s) {
            if (dialogWait != null) {
                dialogWait.dismiss();
            }
            Toast.makeText(VprHist.this, z, Toast.LENGTH_SHORT).show();

        }
        @Override
        protected String doInBackground(String... strings){
            try
            {
                // ConnectionClass supplies the JDBC connection; a null result is treated the same
                // as a network failure.
                Connection con = new ConnectionClass().getconnect();
                if (con == null) {
                    z = "Проверьте соединение с интернетом...";
                }
                else
                {
                    isSuccess = true;
                    try {
                        // Records who reported the error and which type on the remote question row
                        // whose id is globalNumVopr. Reporting the same question again overwrites
                        // the earlier reporter and type.
                        String sqlGame = "update [dbo].[vopros_otvet] set error_from=?, Error=? where id=?";
                        PreparedStatement preparedStatementGame = con.prepareStatement(sqlGame);
                        // An empty string is sent when no "iduser" is saved.
                        preparedStatementGame.setString(1, prefs.getString("iduser",""));
                        preparedStatementGame.setInt(2, spinner.getSelectedItemPosition());
                        preparedStatementGame.setInt(3, globalNumVopr);
                        preparedStatementGame.executeUpdate();
                        z = "Спасибо, Ваше сообщение об ошибке отправлено";
                    }
                    catch (Exception ex) {
                        // A failure while preparing or running the update gives the same
                        // connectivity message as a missing connection, and the connection is
                        // still closed after it.
                        z = "Проверьте соединение с интернетом...";
                        isSuccess = false;
                    }
                    con.close();
                }
            }
            catch (Exception ex) {
                // Catches failures from opening or closing the connection, so every path leaves a
                // message in z for onPostExecute.
                z = "Проверьте соединение с интернетом...";
                isSuccess = false;
            }
            // The return value isn't used by onPostExecute, which reads the field z instead.
            return z;
        }
    }
}
