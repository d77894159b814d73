/*
 * Lets the user search a remote database for other players by name, and then tap a result to
 * record an invite in a local table. Pressing the search key starts CheckLogin, which runs the
 * query off the main thread and stores four values per found user in arrayList. On the main thread
 * it then rebuilds contactsMessages and refreshes the adapter. showDialog is static and works on
 * the static db and editor that onCreate sets, so onCreate must have run before any caller uses
 * it. Its other branch adds the user as a friend instead of recording an invite.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class PoiskContact extends AppCompatActivity {
    EditText editText;
    String msg_find;
    private List<ContactsMessage> contactsMessages;
    private ArrayAdapter<ContactsMessage> adapter;
    private ListView listView;
    ContactsMessage contactsMessage;
    int intHe;
    /**
     * Id of the signed-in user, read from CommonPrefs, or an empty string if none was saved; the
     * query uses it to leave that user out of the results.
     */
    String intMe;
    Connection con;
    Statement stmt;
    ResultSet rs;
    ConnectionClass cc;
    PreparedStatement ps;
    /**
     * Set and cleared only in CheckLogin's onPreExecute and onPostExecute, which both run on the
     * main thread.
     */
    boolean procNow;
    CheckLogin checkLogin;
    Context cnt;
    ProgressDialog dialog;
    String foto;
    /**
     * Flat result buffer in which each found user adds four strings in the order id, name, photo,
     * status, so after a query that runs to the end its size is a multiple of four.
     */
    ArrayList<String> arrayList = new ArrayList<>();
    final Activity activity = this;
    /**
     * These are static so that the static showDialog can reach the database and the preferences
     * editor; onCreate assigns them.
     */
    static MainGrid.DBHelperContacts dbHelper;
    static SQLiteDatabase db;
    static SharedPreferences.Editor editor;
    int secUpdate = 10;
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.poisk_contacts);
            // Relaxes the thread policy so StrictMode raises no penalty for disk or network work
            // on the main thread.
            if (Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            cnt = this;
            getSupportActionBar().hide();
            getWindow().setBackgroundDrawableResource(R.drawable.bas1);
            dbHelper = MainGrid.DBHelperContacts.getInstance(this);
            db = dbHelper.getWritableDatabase();
            cc = new ConnectionClass();
            intMe = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE).getString("iduser", "");
            editor = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE).edit();
            contactsMessages = new ArrayList<>();
            listView = findViewById(R.id.poisk_contacts);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // showDialog checks for this exact message text to take its invite branch, so
                    // the wording here and there must stay identical.
                    showDialog(PoiskContact.this, contactsMessages.get(position).getId(), 0, "", "", "Пригласить в игру?");
                }
            });
            adapter = new MessageAdapterContacts(this, R.layout.contacts_poisk, contactsMessages);
            listView.setAdapter(adapter);
            editText = findViewById(R.id.msg_find);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                    // procNow blocks a second search while one is still running.
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH) & !procNow) {
                        if (editText.getText().toString().trim().equals("")) {
                            Toast.makeText(PoiskContact.this, "Введите текст...", Toast.LENGTH_SHORT).show();
                        } else {
                            // The background query sends this trimmed, lowercased copy, not the
                            // raw field text.
                            msg_find = editText.getText().toString().trim().toLowerCase();
                            checkLogin = new CheckLogin();
                            // A new task is created for every search because an AsyncTask instance
                            // can be executed only once.
                            checkLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            editText.requestFocus();
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                        return true;
                    }
                    return false;
                }
            });
            final ImageView iv_cancel = findViewById(R.id.cancel_search);
            iv_cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    editText.setText("");
                    iv_cancel.setVisibility(View.INVISIBLE);
                }
            });
            // Keeps the cancel icon visible exactly when the field holds text.
            editText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (editText.getText().toString().equals("")) {
                        iv_cancel.setVisibility(View.INVISIBLE);
                    } else {
                        iv_cancel.setVisibility(View.VISIBLE);
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        } catch (OutOfMemoryError ignored) {}
    }

    public class CheckLogin extends AsyncTask<String, String, String> {
        String z = "";
        Boolean isSuccess = false;
        @Override
        protected void onPreExecute() {
            procNow = true;
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            dialog = new ProgressDialog(cnt);
            dialog.setCancelable(false);
            dialog.setMessage("Подождите...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(String r) {
            procNow = false;
            if (dialog != null) {
                dialog.dismiss();
            }
            // isSuccess is true only when a connection was obtained and the whole query ran
            // without throwing; on failure the previously shown results stay on screen.
            if (!isSuccess) {
                try {
                    if (con != null) con.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                Toast.makeText(PoiskContact.this, "Проверьте соединение с интернетом...", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    con.close();
                    if(rs != null) rs.close();
                    if(ps != null) ps.close();
                    if(stmt != null) stmt.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                TextView topline = findViewById(R.id.topline);
                // An empty result clears the shown list and hides the header line.
                if (arrayList.size() == 0) {
                    contactsMessages.clear();
                    topline.setVisibility(View.INVISIBLE);
                    Toast.makeText(PoiskContact.this, "Ничего не найдено", Toast.LENGTH_SHORT).show();
                } else {
                    topline.setVisibility(View.VISIBLE);
                    int i;
                    contactsMessages.clear();
                    // The bound size/4 - 1 yields one entry per group of four: with 8 values i
                    // runs over 0 and 1, reading indexes 0–3 and then 4–7. Each entry gets the id,
                    // the third value parsed as an int, the name and the status.
                    for(i=0; i<= arrayList.size()/4-1; i++) {
                        contactsMessage = new ContactsMessage(arrayList.get(i*4),Integer.parseInt(arrayList.get(i*4+2)), arrayList.get(i*4+1), arrayList.get(i*4+3), false, true, 0);
                        contactsMessages.add(contactsMessage);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected String doInBackground(String... params) {
            try {
                con = cc.getconnect();
                if (con != null) {
                    isSuccess = true;
                    // A default picture is encoded once per search and used for any user whose
                    // photo column is empty. PNG compression is lossless and ignores the quality
                    // argument of 0.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_0);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                    byte[] byteArray = stream.toByteArray();
                    foto = Base64.encodeToString( byteArray, Base64.DEFAULT);
                }
                if (isSuccess) {
                    // Rows with an id of 1 or less, and the user's own id, are left out. The
                    // search text is cast to NVARCHAR, turned into bytes and then written out as
                    // hex with style 2, so a row matches only when user_name_search equals that
                    // hex text. For "a", the UTF-16 bytes 61 00 give "6100".
                    String sql = "select id, user_name, isnull(foto,'') as foto , status from users where  id>1 and id<>?" +
                            " and user_name_search=CONVERT(varchar(100),CONVERT(VARBINARY(100), CAST(? AS NVARCHAR(100))),2)";
                    ps = con.prepareStatement(sql);
                    ps.setString(1, intMe);
                    ps.setString(2, msg_find);
                    rs = ps.executeQuery();
                    // The buffer is cleared only after the query has executed, so a failed
                    // connection or query leaves the previous contents untouched.
                    arrayList.clear();
                    while (rs.next()) {
                        for (int i = 1; i <= 4; i++) {
                            // user name and status come Base64-encoded
                            if (i == 2 || i == 4){
                                // the decoded bytes are read as UTF-8
                                arrayList.add(new String(Base64.decode(rs.getString(i), Base64.DEFAULT), UTF8_CHARSET));
                            } else if ((i == 3) & rs.getString(3).equals("")) {
                                // An empty photo column is replaced by the default picture encoded
                                // above.
                                arrayList.add(foto);
                            } else {
                                // The id and any non-empty photo are stored as the server returns
                                // them.
                                arrayList.add(rs.getString(i));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                isSuccess = false;
            }
            // The return value is always the empty string and onPostExecute ignores it; results
            // reach it through arrayList and isSuccess.
            return z;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a non-cancelable yes/no dialog with msg as its text. Yes writes to the local database
     * and then finishes the given activity; no only closes the dialog. foto, name and status are
     * used only in the friend branch, which any msg other than the invite text selects.
     */
    public static void showDialog(final Activity activity, final String id, final int foto, final String name, final String status, final String msg) {
        final Dialog dialog = new Dialog(activity, R.style.myAlertDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog);
        TextView textView = dialog.findViewById(R.id.dialog_text);
        textView.setText(msg);
        Button dialogButton = dialog.findViewById(R.id.but_ok);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cursor c;
                // id must be a numeric string; otherwise parseInt throws NumberFormatException
                // before anything is written.
                final int userId = Integer.parseInt(id);
                if (msg.equals("Пригласить в игру?")) {
                    // The id goes into dbheinvite only when its count is zero, so repeated invites
                    // for the same user leave a single row.
                    c = db.rawQuery("select count(*) from dbheinvite where id=" + userId, null);
                    if (c.moveToFirst()) {
                        if (c.getInt(0) == 0)
                            db.execSQL("insert into dbheinvite values(" + userId + ")");
                    }
                } else {
                    // Returns one row with two aliased counts: whether this user is already a
                    // friend, and how many friends exist in total.
                    c = db.rawQuery("select (select count(*) from dbfriends where id=" + userId + ") as count,  (select count(*) from dbfriends) as countall", null);
                    c.moveToFirst();
                    // The total is checked before anything is inserted: with 98 friends the add
                    // goes through and makes 99, and any further add is refused.
                    if (c.getInt(c.getColumnIndex("countall")) >= 99){
                        Toast.makeText(activity, "Превышено максимальное число допустимых друзей", Toast.LENGTH_SHORT).show();
                    } else {
                        if (c.getInt(c.getColumnIndex("count")) == 0) {
                            // A new friend sets the new_friends flag, gets a dbfriends row with
                            // newmessage 0, a users row, and a dbfriendsclone row with stat 1, and
                            // is then passed to Frends.addList. A user who is already a friend
                            // skips all of these steps.
                            editor.putInt("new_friends", 1);
                            editor.apply();
                            db.execSQL("insert into dbfriends(id,newmessage) values(" + userId + ",0)");
                            MainGrid.insertIntoUsers(db, userId, name, status, foto, (byte)0);
                            db.execSQL("insert into dbfriendsclone(id,stat) values(" + userId + ", 1)");
                            Frends.addList(id, foto, name, status);
                        }
                    }
                }
                c.close();
                dialog.dismiss();
                // Every branch, including the refused one, closes the dialog and finishes the
                // calling activity.
                activity.finish();
            }
        });

        Button dialogButtonNo = dialog.findViewById(R.id.but_no);
        dialogButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No only closes the dialog and leaves the activity open.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
