/*
 * An Android screen for editing the user's profile: it picks an avatar from numbered drawables,
 * edits a status line with a remaining-character counter, takes a new password twice and toggles
 * sound. onCreate reads the stored profile from the "CommonPrefs" preferences and wires the
 * buttons. The accept button checks the input, saves the sound flag at once, and starts CheckLogin
 * only when the avatar, status or password changed. CheckLogin opens a JDBC connection, updates
 * the users row on a worker thread, then on the main thread closes the connection, copies the new
 * values into preferences and finishes. The fields foto/idFoto, ch_Status, con and outMsg carry
 * state between these steps.
 */
package com.braralio.din.biofight;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MyPrifile extends AppCompatActivity {

    Context cnt;
    ImageView myPhoto;
    EditText myStatus, passw, ppassw;
    TextView numStatus, numPasw, numPPasw;
    /**
     * Both limits only feed the remaining-character counters, computed as limit minus typed
     * length.
     */
    int maxSt = 35, maxPsw = 20;
    /**
     * foto keeps the avatar index loaded from preferences and idFoto the one on screen, so a
     * difference between them means an avatar change is pending.
     */
    int foto, idFoto = 0;
    /**
     * Set by the accept button when the status or password changed, and read by CheckLogin to
     * decide whether to update them.
     */
    boolean ch_Status;
    Connection con;
    private String intMe;
    private String status;
    private String userName;
    private String outMsg;
    ProgressDialog dialog;
    boolean sound_off, upd_Status;

    @Override
    public void onBackPressed() {
        // Leaves without saving, so edits and the sound toggle are dropped.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myprofile);
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        //--отступ сверху для экранов высокой плотности
        LinearLayout lltop = (LinearLayout) findViewById(R.id.lltop);
        int density = getResources().getDisplayMetrics().densityDpi;
        // The test uses exact equality, so densities between the named buckets keep the layout's
        // own margin.
        if (density == DisplayMetrics.DENSITY_XHIGH || density == DisplayMetrics.DENSITY_XXHIGH || density == DisplayMetrics.DENSITY_XXXHIGH) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lltop.getLayoutParams();
            lp.setMargins(0, 60, 0, 0);
            lltop.setLayoutParams(lp);
        }

        // loadFoto and the progress dialog use cnt, so it must be set before the first loadFoto
        // call below.
        cnt = this;
        myPhoto = (ImageView) findViewById(R.id.fotoProf);
        myStatus = (EditText) findViewById(R.id.statusProf);
        numStatus = (TextView) findViewById(R.id.statusNum);
        passw = (EditText) findViewById(R.id.paswProf);
        numPasw = (TextView) findViewById(R.id.paswNum);
        ppassw = (EditText) findViewById(R.id.ppaswProf);
        numPPasw = (TextView) findViewById(R.id.ppaswNum);
        //показываем, сколько символов осталось
        myStatus.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, a status of "hello" shows 35 - 5 = 30.
                numStatus.setText(String.valueOf(maxSt - myStatus.getText().length()));
            }
        });
        passw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                numPasw.setText(String.valueOf(maxPsw - passw.getText().length()));
            }
        });
        ppassw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                numPPasw.setText(String.valueOf(maxPsw - ppassw.getText().length()));
            }
        });
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Going back from 0 wraps to MainGrid.maxFoto, so the valid indices run from 0 to
                // maxFoto inclusive.
                idFoto--;
                if (idFoto == -1) {
                    idFoto = MainGrid.maxFoto;
                }
                myPhoto.setImageDrawable(loadFoto(idFoto));
            }
        });
        ImageView forward = (ImageView) findViewById(R.id.forward);
        forward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                idFoto++;
                // Going forward past maxFoto wraps to 0, the mirror of the back arrow.
                if (idFoto == MainGrid.maxFoto + 1) {
                    idFoto = 0;
                }
                myPhoto.setImageDrawable(loadFoto(idFoto));
            }
        });
        //--чтение профиля
        SharedPreferences prefs = getSharedPreferences("CommonPrefs", MODE_PRIVATE);
        userName = prefs.getString("user", "nolog");
        // Both fields read the same key and start equal; only the arrows change idFoto afterwards.
        idFoto = prefs.getInt("foto", 0);
        foto = prefs.getInt("foto", 0);
        status = prefs.getString("status", "");
        intMe = prefs.getString("iduser", "");
        ImageView sound_offV = (ImageView) findViewById(R.id.sound_off);
        sound_off = prefs.getBoolean("sound_off", false);
        // The boolean is appended as text, so this looks up a drawable named "sound_true" or
        // "sound_false".
        sound_offV.setBackgroundResource(getResources().getIdentifier("sound_" + sound_off, "drawable", getPackageName()));
        sound_offV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // XOR with true flips the flag.
                sound_off ^= true;
                sound_offV.setBackgroundResource(getResources().getIdentifier("sound_" + sound_off, "drawable", getPackageName()));
            }
        });
        ImageView accept = (ImageView) findViewById(R.id.accept);
        accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("CommonPrefs", MODE_PRIVATE).edit();
                // The sound flag is stored before any check, so it is kept even when the password
                // checks below return early.
                editor.putBoolean("sound_off", sound_off);
                editor.apply();
                // Both fields are compared after trimming, so two empty fields count as matching
                // and leave the password unchanged.
                if (!passw.getText().toString().trim().equals(ppassw.getText().toString().trim())) {
                    ch_Status = false;
                    Toast.makeText(MyPrifile.this, "Пароли не совпадают", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A trimmed length of 1 to 3 is rejected, for example "abc" gives 3; length 0
                // means the password stays as it is.
                if (passw.getText().toString().trim().length() > 0 & passw.getText().toString().trim().length() < 4) {
                    ch_Status = false;
                    Toast.makeText(MyPrifile.this, "Пароль должен быть не менее 4 символов", Toast.LENGTH_SHORT).show();
                    return;
                } else if (passw.getText().toString().trim().length() > 0) {
                    ch_Status = true;
                }
                if (!status.equals(myStatus.getText().toString().trim())) {
                    ch_Status = true;
                }
                // With no status, password or avatar change the screen just closes without
                // touching the network.
                if (!ch_Status & foto == idFoto) {
                    finish();
                } else {
                    // The thread-pool executor lets the task run alongside other AsyncTasks
                    // instead of waiting in the serial queue.
                    new CheckLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        getSupportActionBar().hide();
        TextView tName = (TextView) findViewById(R.id.tvname);
        tName.setText(userName);
        myPhoto.setImageDrawable(loadFoto(idFoto));
        myStatus.setText(status);
        numStatus.setText(String.valueOf(maxSt - status.length()));
    }

    //--нажатие на значок назад
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The home arrow closes the screen the same way as the back button.
                escape();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the name "img_" plus the index, for example 3 gives "img_3", looks it up among the
     * package drawables, decodes it and wraps it in a RoundedBitmapDrawable.
     */
    RoundedBitmapDrawable loadFoto(int index) {
        RoundedBitmapDrawable forImage;
        Bitmap originBitmap;
        Resources res = cnt.getResources();
        String mDrawableName = "img_" + String.valueOf(index);
        int resID = res.getIdentifier(mDrawableName, "drawable", cnt.getPackageName());
        originBitmap = BitmapFactory.decodeResource(cnt.getResources(), resID);
        forImage = RoundedBitmapDrawableFactory.create(cnt.getResources(), originBitmap);
        return forImage;
    }

    private void escape() {
        try {
            finish();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs the profile update; isSuccess and the activity's con and outMsg pass the outcome from
     * doInBackground to onPostExecute.
     */
    public class CheckLogin extends AsyncTask<String, String, String> {
        String z = "";
        Boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            isSuccess = true;
            dialog = new ProgressDialog(cnt);
            // The dialog cannot be dismissed by the user, which blocks the screen until
            // onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setMessage("Подождите...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(String r) {
            // The message written by doInBackground is shown for both success and failure.
            Toast.makeText(MyPrifile.this, outMsg, Toast.LENGTH_SHORT).show();
            if (dialog != null) {
                dialog.dismiss();
            }
            if (isSuccess) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                SharedPreferences.Editor editor = getSharedPreferences("CommonPrefs", MODE_PRIVATE).edit();
                // finish only schedules the close, so the ch_Status branch below still runs and
                // stores its values.
                if (idFoto != foto) {
                    editor.putInt("foto", idFoto);
                    editor.apply();
                    finish();
                }
                if (ch_Status) {
                    // the new password is kept once the server has taken it
                    if (passw.getText().toString().trim().length() > 0) {
                        editor.putString("password", passw.getText().toString().trim());
                    }
                    if (myStatus.getText().toString().trim().length() > 0) {
                        editor.putString("status", myStatus.getText().toString().trim());
                    } else {
                        // Putting null removes the key, so the next onCreate falls back to the
                        // empty default status.
                        editor.putString("status", null);
                    }
                    editor.apply();
                    finish();
                }
            } else if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // isSuccess becomes true here only when a connection was returned.
            ConnectionClass connectionclass = new ConnectionClass();
            con = connectionclass.getconnect();
            if (con != null) {
                isSuccess = true;
            }
            String base64 = "";
            if (isSuccess) {
                try {
                    if (ch_Status) {
                        // The status is sent as Base64 of its UTF-8 bytes; Base64.DEFAULT adds a
                        // trailing newline, so "hi" becomes "aGk=" plus a newline.
                        byte[] data = myStatus.getText().toString().trim().getBytes(Charset.forName("UTF-8"));
                        base64 = Base64.encodeToString(data, Base64.DEFAULT);
                        PreparedStatement prepareStatement;
                        if (passw.getText().toString().trim().length() > 0) {
                            // The password is bound as a parameter; CONVERT to nvarchar, then
                            // varbinary, then varchar with style 2 turns it into hex without a 0x
                            // prefix, so "abcd" in two-byte characters becomes the 16-digit
                            // "6100620063006400".
                            prepareStatement = con.prepareStatement("update users set pass_word=CONVERT(varchar(100),CONVERT(VARBINARY(100), CONVERT(nvarchar(100), ?)), 2), status='" + base64 + "' where id=" + intMe);
                            prepareStatement.setString(1, passw.getText().toString().trim());
                        } else {
                            prepareStatement = con.prepareStatement("update users set status='" + base64 + "' where id=" + intMe);
                        }
                        prepareStatement.executeUpdate();
                        outMsg = "Данные обновлены";
                    }
                    // The avatar is updated with its own statement, so one run can change status,
                    // password and avatar together.
                    if (idFoto != foto) {
                        PreparedStatement prepareStatement = con.prepareStatement("update users set foto=" + idFoto + " where id=" + intMe);
                        prepareStatement.executeUpdate();
                        outMsg = "Данные обновлены";
                    }
                } catch (Exception e) {
                    // Any failure marks the run as failed, so onPostExecute only closes the
                    // connection and leaves the preferences unchanged.
                    isSuccess = false;
                    outMsg = "Сеть недоступна, повторите попытку позже";
                }
            } else {
                outMsg = "Сеть недоступна, повторите попытку позже";
            }
            // onPostExecute reads the message from the outMsg field, not from this return value.
            return outMsg;
        }
    }

}
