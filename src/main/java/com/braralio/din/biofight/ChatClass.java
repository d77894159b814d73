/*
 * Runs the chat screen between the signed-in user and one contact, or a shared room when the
 * contact id is 0. Startup loads the local SQLite history into the list and queues again any own
 * message never confirmed as sent. A handler then fires every secUpdate seconds and starts a
 * CheckLogin run whenever none is active and the screen is in focus. Each run reads presence,
 * pulls new messages, uploads the outgoing queue in one batch, and refreshes the user's own
 * last_date on the remote SQL server. The send button and the background run share the msg queue
 * and countMas under a lock on the activity. Each own message has a read status of 0, 1 or 2, kept
 * in both the list and the dbchat table, and readStatus moves it forward.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

public class ChatClass extends AppCompatActivity {

    /**
     * Connection factory; a null from getconnect is treated as no network.
     */
    ConnectionClass cc;
    /**
     * Opened at the start of each run and closed in onPostExecute or onCancelled.
     */
    Connection con;
    CheckLogin checkLogin;
    /**
     * procNow is true while a run is active and blocks new ones; isRead marks that the last poll
     * brought messages; updateProch marks that the server holds nothing more from me to this
     * contact; inFocus is cleared on leaving.
     */
    boolean procNow, isRead, updateProch, inFocus;
    SQLiteDatabase db;
    /**
     * Row highlighted by the last long press, kept so the delayed runnable can clear it.
     */
    View vv;

    private EditText editText;
    ChatMessage chatMessage;
    private ArrayAdapter<ChatMessage> adapter;
    private ListView listView;

    private List<ChatMessage> chatMessages;
    private Button btn;
    private View btnSend;

    MainGrid.DBHelperContacts dbHelper;
    Handler handler;

    //переменные для метода CheckLogin в других потоках.
    int intHe, intMe, countMas=-1, secUpdate=5, kolMsgIsSend=-1;
    /**
     * out holds the subtitle built by the background run: either the server's online marker or a
     * phrase from setStatus.
     */
    String foto, out;
    /**
     * Outgoing text waiting for the server. Slots 0..countMas are filled and countMas -1 means
     * empty. kolMsgIsSend holds the list index of the last item when a batch went out, or -1.
     */
    String[] msg = new String[100];
    /**
     * sendMsg asks the next run to upload the queue. sendNotif limits the push to one per screen
     * opening. msgNoInet keeps the no-connection toast to the first failure in a row.
     */
    boolean sendMsg, sendNotif, msgNoInet;
    /**
     * JDBC handles shared by the stages of a run. Each run reassigns them, and its cleanup closes
     * whichever are non-null.
     */
    PreparedStatement ps;
    ResultSet rs;
    Statement stmt;
    SharedPreferences prefs;
    LinearLayout ll;

    /**
     * Used to turn message bytes to and from base64 in both directions.
     */
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Drops the pending polling runnable, which would otherwise repost itself after the activity
     * is gone.
     */
    @Override
    public void onDestroy() {
        //При выжде из CHatClass по любому выйду все сообщения на хендлере закрываю.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.chat);

            if (MainGrid.checkLogin != null) {
                MainGrid.checkLogin.cancel(true);
                MainGrid.gameOn = true;
            }

            // Permitting all thread operations stops StrictMode from penalising network and disk
            // calls on the threads that make them.
            if (android.os.Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            cc = new ConnectionClass();
            inFocus = true;
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getWindow().setBackgroundDrawableResource(R.drawable.bas1);

            chatMessages = new ArrayList<>();
            listView = (ListView) findViewById(R.id.list_msg);
            // A tap shows when the message was stored. Times use "yyyy-MM-dd HH:mm", so the first
            // 10 characters are compared with today's and yesterday's dates. Older days go through
            // getMonth.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // выслать короткое сообщение-тост

                    Calendar cc = Calendar.getInstance();
                    String today = DateFormat.format("yyyy-MM-dd", cc.getTime()).toString();
                    cc.add(Calendar.DATE, -1);
                    String yesterday = DateFormat.format("yyyy-MM-dd", cc.getTime()).toString();
                    String tt = chatMessages.get(i).getTime();
                    tt = tt.substring(0,10);
                    String ss;
                    if (tt.equals(today)) {
                        ss = "сегодня";
                    } else if (tt.equals(yesterday)) {
                        ss = "вчера";
                    } else {
                        ss = getMonth(tt);
                    }
                    // isMine() is true for received messages, so the toast reads "Получено" for
                    // those and "Отправлено" for the user's own.
                    Toast.makeText(ChatClass.this, (chatMessages.get(i).isMine()) ? "Получено: " + ss + " в " + getTime(chatMessages.get(i).getTime()) : "Отправлено: " + ss + " в " + getTime(chatMessages.get(i).getTime()), Toast.LENGTH_SHORT).show();
                }
            });
            // A long press copies the text and highlights the row for 500 ms. Returning true
            // consumes the press, so the tap toast does not also appear.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // скопировать сообщение в буфер обмена
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", chatMessages.get(i).getContent());
                    clipboard.setPrimaryClip(clip);

                    view.setSelected(true);
                    // A second long press within 500 ms overwrites vv, so only the newer row gets
                    // cleared.
                    vv = view;
                    Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        public void run() {
                            // действия, которые нужно выполнить спустя 500 миллисекунд
                            vv.setSelected(false);
                        }
                    }, 500);
                    Toast.makeText(ChatClass.this, "Сообщение скопировано", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            btnSend = findViewById(R.id.btn_chat_send);
            editText = (EditText) findViewById(R.id.msg_type);
            ll =  findViewById(R.id.ll);
            prefs = getSharedPreferences("CommonPrefs",MODE_PRIVATE);
            // Requires the iduser preference and the userhe extra to be numeric strings. Otherwise
            // parseInt throws, and only OutOfMemoryError is caught below.
            intMe = Integer.parseInt(prefs.getString("iduser", ""));
            intHe = Integer.parseInt(getIntent().getExtras().getString("userhe"));
            sendNotif = false;
            setTitle(getIntent().getExtras().getString("username"));
            dbHelper = MainGrid.DBHelperContacts.getInstance(this);
            db = dbHelper.getWritableDatabase();
            // Avatar number for the contact from the local user table.
            Cursor c = db.rawQuery("select foto from dbusers where id=" + String.valueOf(intHe), null);
            c.moveToFirst();
            TypedValue tv = new TypedValue();
            int height=0;
            // The toolbar height in pixels sizes the avatar and stays 0 if the attribute does not
            // resolve.
            if ((getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)))
                height = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());

            // The shared room (contact id 0 or below) always uses avatar 1008. Otherwise the foto
            // column is used, so foto 12 selects drawable img_12.
            int ico = (intHe>0)?c.getInt(c.getColumnIndex("foto")):1008;

            int id = getResources().getIdentifier("img_" + ico, "drawable", getPackageName());
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),id);
            // The avatar is scaled to 95% of the bar height: a 168 px bar gives (int)159.6 = 159
            // px square.
            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), Bitmap.createScaledBitmap(bitmap, (int) (height*0.95), (int) (height*0.95), true));
            getSupportActionBar().setHomeAsUpIndicator(dr);

            Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
            toolbar.setContentInsetStartWithNavigation(0);

            c.close();
            // The adapter wraps chatMessages itself, so code changes that list and then calls
            // notifyDataSetChanged.
            adapter = new MessageAdapter(ChatClass.this, R.layout.item_chat_left, chatMessages);
            listView.setAdapter(adapter);

            // true makes rows still at status 0 go back into the send queue.
            updateChat(true);

            // The runnable reposts itself every secUpdate*1000 ms (5000 by default), starting
            // immediately. While a run is active or the screen is out of focus it only
            // reschedules. The thread-pool executor keeps the run from waiting behind other
            // AsyncTasks.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Здесь процедуры которые нужно выполнять постоянно
                    if (!procNow & inFocus) {
                        checkLogin = new CheckLogin();
                        checkLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    handler.postDelayed(this, secUpdate*1000);
                }
            }, 0);

            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // "Send" Button action here
                    if (editText.getText().toString().trim().equals("")) {
                        Toast.makeText(ChatClass.this, "Введите текст...", Toast.LENGTH_SHORT).show();
                    } else {
                        // Appending and reading msg[countMas] together under the lock stops a
                        // finishing upload from shifting the array in between.
                        synchronized (ChatClass.this) {
                            queue(editText.getText().toString().trim());

                            boolean allChat = (intHe == 0);
                            chatMessage = new ChatMessage(msg[countMas], false, (byte) 0, getFullDate(), allChat);
                        }
                        // The row is stored with status 0, so if no upload confirms it before
                        // leaving, the next opening queues it again. Apostrophes are doubled for
                        // the SQL literal.
                        db.execSQL("insert into dbchat(targetid,msg,isMine,isRead, time) values(" + String.valueOf(intHe) + ",'" + editText.getText().toString().trim().replace("'", "''") + "',0,0" + ",'" + getFullDate() + "')");
                        chatMessages.add(chatMessage);
                        adapter.notifyDataSetChanged();

                        // Picked up by the next tick, at most secUpdate seconds later.
                        sendMsg = true;

                        editText.setText("");
                        editText.requestFocus();
                    }

                }
            });

        } catch (OutOfMemoryError ignored){

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    /**
     * Home goes through escapre; the settings item opens the clear-history dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                escapre();
                return true;
            case R.id.action_settings:
                showDialog(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back also goes through escapre so that polling stops before finishing.
     */
    public void onBackPressed() {
        escapre();
    }

    /**
     * One polling cycle. onPreExecute marks a run active, doInBackground does all server work on a
     * pool thread, and onPostExecute closes the handles and applies the results on the main
     * thread. The returned string is toast text and stays empty except on the first connection
     * failure.
     */
    private class CheckLogin extends AsyncTask<String, String, String> {

        String z = "";
        Boolean isSuccess = false;
        // messages received by doInBackground, added to the list on the main thread
        List<ChatMessage> incoming = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            procNow = true;
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled, and closes the same shared
         * handles.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                if (con != null)//Close Connection
                {
                    con.close();
                }
                if (rs != null)//Close resultset
                {
                    rs.close();
                }
                if (ps != null)//Close prepared statement
                {
                    ps.close();
                }
                if (stmt != null)//Close statement
                {
                    stmt.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String r) {
            try {
                if (con != null)//Close Connection
                {
                    con.close();
                }
                if (rs != null)//Close resultset
                {
                    rs.close();
                }
                if (ps != null)//Close prepared statement
                {
                    ps.close();
                }
                if (stmt != null)//Close statement
                {
                    stmt.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }

            // Received messages are collected in the background and added here, because the
            // adapter's list must be changed on the main thread.
            if (!incoming.isEmpty()) {
                chatMessages.addAll(incoming);
                adapter.notifyDataSetChanged();
            }
            if (isSuccess) {
                int kolMsg = chatMessages.size() - 1;

                //Если точно знаю сколько сообщений я отправил то вешаю такие статусы.
                if (kolMsgIsSend >= 0) {
                    readStatus((byte) 0, kolMsgIsSend);
                    kolMsgIsSend = -1;
                }

                // In a private chat, new incoming messages or an empty server queue move own
                // messages from status 1 to 2. The shared room only redraws.
                if ((updateProch | isRead) & (intHe > 0)) {
                    readStatus((byte) 1, kolMsg);
                    updateProch = false;
                } else if ((updateProch | isRead) & (intHe == 0)) {
                    adapter.notifyDataSetChanged();
                }

                if (intHe > 0)
                    getSupportActionBar().setSubtitle(Html.fromHtml("<small>"+out +"</small>"));
                if (isRead) managerOfSound();
            } else if (!r.equals("")) {
                Toast.makeText(ChatClass.this, r, Toast.LENGTH_SHORT).show();
            }
            // Lets the next tick start a new run.
            procNow = false;

        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                con = cc.getconnect();
                // A null connection counts as failure; the toast text is set only once until a
                // later run connects.
                if (con == null) {
                    if (!msgNoInet){
                        msgNoInet = true;
                        z = "Проверьте соединение с интернетом...";
                    }
                    isSuccess = false;
                } else {
                    isSuccess=true;
                    msgNoInet = false;
                    if (intHe > 0) {
                        stmt = con.createStatement();
                        // If the contact's last_date is older than secUpdate*30 seconds (150 by
                        // default), the query returns that date as text, otherwise the online
                        // marker. A contact last seen 200 s ago therefore goes through setStatus.
                        String query = "select (case when datediff(s, last_date, getdate()) > " + String.valueOf(secUpdate * 30) + " then convert(varchar(100), last_date,20) else 'в сети' end) from users where id=" + String.valueOf(intHe);

                        rs = stmt.executeQuery(query);

                        if (rs.next()) {
                            if (rs.getString(1).equals("в сети")) {
                                out = rs.getString(1);
                            } else {
                                out = setStatus(rs.getString(1));
                            }
                        }
                    }

                    // Cancellation is checked between stages; returning null leaves cleanup to
                    // onCancelled.
                    if (isCancelled()) return null;

                    if (intHe > 0) {
                        // The message rows are in the procedure's second result, reached with
                        // getMoreResults. Each row's first column is base64 of UTF-8 text.
                        CallableStatement cs = con.prepareCall("{call p_getMsgChatClass(" + intMe + "," + intHe + ") }");
                        cs.execute();
                        isRead = false;

                        if (cs.getMoreResults()) {
                            rs = cs.getResultSet();
                            while (rs.next()) {
                                isRead = true;

                                String msgText = new String(Base64.decode(rs.getString(1), Base64.DEFAULT), UTF8_CHARSET);

                                // The timestamp is the device's time of receipt, in the same
                                // format as own messages.
                                chatMessage = new ChatMessage(msgText, true, (byte) 0, getFullDate(), false);
                                incoming.add(chatMessage);

                                // Received rows are stored as isMine=1 with status 2, so
                                // updateChat never queues them for sending.
                                db.execSQL("insert into dbchat(targetid,msg,isMine,isRead, time) values(" + String.valueOf(intHe) + ",'" + msgText.replace("'", "''") + "',1,2" + ",'" + getFullDate() + "')");

                            }
                        }
                    } else {
                        // In the shared room the rows come in the first result, each with base64
                        // author and text columns. They are shown as the author on one line and
                        // the text on the next.
                        CallableStatement cs = con.prepareCall("{call p_getMsgChatClassAll(" + intMe + ") }");

                        isRead = false;
                        if (cs.execute()) {
                            rs = cs.getResultSet();
                            while (rs.next()) {
                                isRead = true;
                                String autor = new String(Base64.decode(rs.getString("autor"), Base64.DEFAULT), UTF8_CHARSET);
                                String msgText = new String(Base64.decode(rs.getString("msg"), Base64.DEFAULT), UTF8_CHARSET);
                                String fullMsg = autor + System.getProperty("line.separator") + msgText;

                                chatMessage = new ChatMessage(fullMsg, true, (byte) 0, getFullDate(), true);
                                incoming.add(chatMessage);

                                db.execSQL("insert into dbchat(targetid,msg,isMine,isRead, time) values(" + String.valueOf(intHe) + ",'" + fullMsg.replace("'", "''") + "',1,2" + ",'" + getFullDate() + "')");
                            }
                        }
                    }
                    if (isCancelled()) return null;
                    if (sendMsg) {

                        sendMsg = false;

                        // The index of the last list item is captured before uploading;
                        // onPostExecute uses it to mark these messages.
                        if (chatMessages.size()>0) kolMsgIsSend = chatMessages.size() - 1;

                        Statement statement = con.createStatement();
                        int sent;
                        // Only the messages queued up to this point go in the batch. Text added by
                        // the button during the upload stays in the queue for the next run.
                        synchronized (ChatClass.this) { sent = countMas; }
                        // Each queued text is inserted as base64 of its UTF-8 bytes and stamped
                        // with the server's time. countMas 2 gives three inserts.
                        for (int i=0; i<=sent; i++)
                            statement.addBatch("INSERT into chat([from],[to], msg, [last_date]) values(" + String.valueOf(intMe) + "," + String.valueOf(intHe) + ",'"+Base64.encodeToString(msg[i].getBytes(UTF8_CHARSET), Base64.DEFAULT)+"',getdate())");

                        // The shared room appends a procedure call to the same batch. A private
                        // chat, on its first send of this opening, asks whether the contact is
                        // online and pushes a notification if not. That check reuses stmt, which
                        // the presence query created earlier in this run.
                        if (intHe == 0)
                            statement.addBatch("exec [dbo].[deleteChatAll] ");
                        else if (!sendNotif){
                            rs = stmt.executeQuery("select dbo.IsOnlain(" + String.valueOf(intHe) + ") as IsOnlain");
                            if (rs.next()){

                                if (rs.getInt("IsOnlain")==0) {
                                    sendNotification(String.valueOf(intHe),prefs.getString("user", "nolog") + " отправил(-а) Вам сообщение");
                                }
                                sendNotif=true;
                            }
                        }

                        // The inserts and any appended call go to the server in one round trip.
                        statement.executeBatch();
                        statement.close();
                        // messages queued while the batch was sent stay for the next one
                        synchronized (ChatClass.this) {
                            // Moves the unsent tail to the front. With countMas 4 and sent 2,
                            // msg[3..4] moves to msg[0..1] and countMas becomes 1.
                            System.arraycopy(msg, sent + 1, msg, 0, countMas - sent);
                            countMas -= sent + 1;
                        }

                    }else if (((intHe>0) & (chatMessages.size()>0))) {
                        //Проверяю наличие непрочитанных сообщения
                        if (getStat1()) {
                            // Runs only when some own message is at status 1. A count of zero rows
                            // from me to this contact yields 1, which sets updateProch, and
                            // onPostExecute then moves status 1 to 2.
                            String query = "select (case count(*) when 0 then 1 else 0 end) from chat where [from]=" + String.valueOf(intMe) + " and [to]=" + String.valueOf(intHe);
                            rs = stmt.executeQuery(query);
                            if (rs.next()) {
                                updateProch = rs.getBoolean(1);
                            }
                        }
                    }

                    if (isCancelled()) return null;

                    // Stamps the user's own last_date, the same column the presence query reads
                    // for the contact.
                    String query = "update users set last_date=getdate() where id=" + String.valueOf(intMe);

                    ps = con.prepareStatement(query);
                    ps.executeUpdate();

                }
            } catch (Exception ex) {
                // Any failure marks the run failed, and if text is still queued the next run tries
                // the upload again.
                isSuccess = false;
                if (countMas >= 0) sendMsg = true;
            }
            return z;
        }
    }

    /** Adds a message to those waiting to be sent; the array grows when it is full. */
    private void queue(String text) {
        // countMas moves to the new slot first; when it reaches the length the array doubles, so
        // index 100 makes the array 200 long. Callers hold the activity lock, except updateChat in
        // onCreate, which runs before polling starts.
        countMas++;
        if (countMas == msg.length) msg = java.util.Arrays.copyOf(msg, msg.length * 2);
        msg[countMas] = text;
    }

    /**
     * Rebuilds the list from the local table for this contact. When procFirst is true, every row
     * at status 0 goes back into the send queue.
     */
    void updateChat(boolean procFirst){
        Cursor c = db.rawQuery("select * from dbchat where targetid="+String.valueOf(intHe), null);

        chatMessages.clear();
        if (c.moveToFirst()){
            do
            {
                boolean allChat = (intHe==0);
                chatMessage = new ChatMessage(c.getString(c.getColumnIndex("msg")).replace("''", "'"),(c.getInt(c.getColumnIndex("isMine")) !=0),(byte)c.getInt(c.getColumnIndex("isRead")), c.getString(c.getColumnIndex("time")), allChat);
                chatMessages.add(chatMessage);
                // Only onCreate passes true; clearing the history passes false.
                if (procFirst & (c.getInt(c.getColumnIndex("isRead")) ==0)) {
                    queue(c.getString(c.getColumnIndex("msg")).replace("''", "'"));
                    sendMsg=true;
                }

            } while (c.moveToNext());

            adapter.notifyDataSetChanged();
        }
        c.close();
    }

    /**
     * Posts a JSON push request to MainGrid.pushUrl() on a pool thread, targeting recipients whose
     * User_ID tag equals send_to. JSONObject.quote escapes the text. The response body is read and
     * discarded, and errors are only printed.
     */
    private void sendNotification(final String send_to, final String txt ) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT > 8) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    try {
                        String url_str = MainGrid.pushUrl();
                        URL url = new URL(url_str);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setUseCaches(false);
                        con.setDoOutput(true);
                        con.setDoInput(true);

                        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        con.setRequestProperty("Authorization", "Basic " + getString(R.string.oneSignalBasic) );
                        con.setRequestMethod("POST");

                        String strJsonBody = "{"
                                +   "\"app_id\": \""+ getString(R.string.oneSignalCode) +"\","

                                +   "\"filters\": [{\"field\": \"tag\", \"key\": \"User_ID\", \"relation\": \"=\", \"value\": \"" + send_to + "\"}],"

                                +   "\"data\": {\"foo\": \"bar\"},"
                                +   "\"contents\": {\"en\": "+ org.json.JSONObject.quote(txt) +"}"
                                +   "}";

                        byte[] sendBytes = strJsonBody.getBytes("UTF-8");
                        // The length is taken in bytes, not characters, because each Cyrillic
                        // letter takes two bytes in UTF-8.
                        con.setFixedLengthStreamingMode(sendBytes.length);

                        OutputStream outputStream = con.getOutputStream();
                        outputStream.write(sendBytes);

                        int httpResponse = con.getResponseCode();

                        // 2xx and 3xx responses are read from the input stream, others from the
                        // error stream. The \A delimiter reads each whole body as one token.
                        if (  httpResponse >= HttpURLConnection.HTTP_OK
                                && httpResponse < HttpURLConnection.HTTP_BAD_REQUEST) {
                            Scanner scanner = new Scanner(con.getInputStream(), "UTF-8");
                            if (scanner.useDelimiter("\\A").hasNext()) scanner.next();
                            scanner.close();

                        }else {
                            Scanner scanner = new Scanner(con.getErrorStream(), "UTF-8");
                            if (scanner.useDelimiter("\\A").hasNext()) scanner.next();
                            scanner.close();

                        }
                    } catch(Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * For a private chat this updates the contact's entry in OneFragment, then stops polling and
     * closes the screen. Clearing inFocus also blocks a tick that is already queued.
     */
    private void escapre(){
        if (OneFragment.contactsMessage != null & intHe>0) OneFragment.updateElem(intHe,false,0);
        inFocus=false;
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    /**
     * After confirmation, OK deletes this contact's local rows, resets the list and adapter, and
     * empties the send queue.
     */
    private void showDialog(Activity activity){
        final Dialog dialog = new Dialog(activity, R.style.myAlertDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog);

        final TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
        text.setText("Очистить историю?");

        Button butOk = (Button) dialog.findViewById(R.id.but_ok);
        butOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.execSQL("delete from dbchat where targetid="+ String.valueOf(intHe));
                chatMessages.clear();
                adapter=new MessageAdapter(ChatClass.this, R.layout.item_chat_left, chatMessages);
                listView.setAdapter(adapter);
                msg=new String[100];
                updateChat(false);
                dialog.dismiss();
                countMas=-1;
            }
        });

        Button butNo = (Button) dialog.findViewById(R.id.but_no);
        butNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Reads the server's "yyyy-MM-dd HH:mm:ss" text as GMT and reformats it in the device's zone.
     * It then builds a today, yesterday or dd.MM.yyyy phrase with HH:mm taken from characters
     * 11–15, so a time of 14:05:30 today becomes "был(-а) в сети сегодня в 14:05".
     */
    private String setStatus(String date){
        Date dd = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("England/Greenwich"));
        try
        {
            dd = sdf.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        sdf.setTimeZone(TimeZone.getDefault());
        date= sdf.format(dd);
        Calendar cc = Calendar.getInstance();
        String today = DateFormat.format("yyyy-MM-dd", cc.getTime()).toString();
        cc.add(Calendar.DATE, -1);
        String yesterday = DateFormat.format("yyyy-MM-dd", cc.getTime()).toString();

        return (date.substring(0,10).equals(today))?"был(-а) в сети сегодня в "+date.substring(11,16):(date.substring(0,10).equals(yesterday))?"был(-а) в сети вчера в "+date.substring(11,16):"был(-а) в сети "+date.substring(8,10)+"."+date.substring(5,7)+"."+date.substring(0,4)+" в "+date.substring(11,16);
    }

    /**
     * Minute precision in the device's zone; getTime and the tap handler slice this exact layout.
     */
    private String getFullDate(){
        String g = DateFormat.format("yyyy-MM-dd HH:mm", Calendar.getInstance().getTime()).toString();
        return g;
    }

    /**
     * Characters 11–15 of the stored layout, i.e. HH:mm.
     */
    private String getTime(String date){
        return date.substring(11,16);
    }

    /**
     * Replaces the month names with genitive forms, so day 8 of the third month formats as "8
     * марта", then the year and "г.".
     */
    private String getMonth(String date){
        String [] monthNames={ "января","февраля","марта","апреля","мая","июня","июля","августа","сентября","октября","ноября", "декабря"};
        Locale locale= new Locale("ru", "RU");
        DateFormatSymbols symbols = new DateFormatSymbols(locale);
        symbols.setMonths(monthNames);

        SimpleDateFormat formatMonth = new SimpleDateFormat("d MMMM yyyy г.", symbols);
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd");
        Date dat=null;
        try
        {
            dat = sdf.parse(date.substring(0,10));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return formatMonth.format(dat);
    }

    /**
     * Plays the message sound unless the sound_off preference is set, and releases the player when
     * playback completes.
     */
    private void managerOfSound(){
        SharedPreferences prefs = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        boolean sound_off = prefs.getBoolean("sound_off",false);

        if (!sound_off) {
            MediaPlayer mp;
            mp = MediaPlayer.create(this, R.raw.chat_message);
            mp.setLooping(false);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
    }

    /**
     * Scans from the newest item for any own message (isMine false) at status 1.
     */
    private boolean getStat1(){
        boolean stat1=false;
        for (int i = chatMessages.size()-1; i >=0 ; i--) {
            if ((chatMessages.get(i).isRead() == 1) & !chatMessages.get(i).isMine()){
                stat1 = true;
                break;
            }
        }
        return stat1;
    }

    /**
     * Advances own messages at status isRead to isRead+1 for list indexes kolMsg down to 0,
     * replacing each item with a new ChatMessage. The table update then applies the same step to
     * every matching row of this contact. A negative kolMsg does nothing.
     */
    private void readStatus(byte isRead, int kolMsg){
        if (kolMsg>=0) {
            for (int i = kolMsg; i >= 0; i--) {
                //Меняю статусы отображения загруженных сообщений
                if (!chatMessages.get(i).isMine() & (chatMessages.get(i).isRead() == isRead)) {
                    ChatMessage chatMessage = new ChatMessage(chatMessages.get(i).getContent(), chatMessages.get(i).isMine(), (byte) (isRead + 1), chatMessages.get(i).getTime(), chatMessages.get(i).getAllChat());
                    chatMessages.set(i, chatMessage);

                }
            }

            //Сообщения в базе помечаю следующим статусом
            db.execSQL("update dbchat set isRead=" + String.valueOf(isRead + 1) + " where isMine=0 and isRead=" + String.valueOf(isRead) + " and targetid=" + String.valueOf(intHe));
            adapter.notifyDataSetChanged();
        }
    }
}
