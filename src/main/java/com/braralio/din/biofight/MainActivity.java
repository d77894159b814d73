/*
 * Registration and sign-in screen of the game. When shared preferences already hold a user id, it
 * opens MainGrid and finishes. Otherwise it attaches live remaining-character counters to the
 * three inputs and runs CheckLogin when the button is tapped. CheckLogin validates the input, then
 * works against the users table: it matches an existing login and password, or it rejects a login
 * already taken with another password, or it inserts a new row. It then reads the row id. On
 * success it saves the id, name, password, status and photo to CommonPrefs and opens MainGrid.
 */
package com.braralio.din.biofight;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MainActivity extends AppCompatActivity {

    /**
     * Status and display name are kept in the database as Base64 of their UTF-8 bytes. This
     * charset is used both to encode them for the insert and to decode them on read.
     */
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");// кодировка для имени и статуса в Base64
    Button registraciya;//кнопка регистрация
    /**
     * These are filled in doInBackground and read in onPostExecute to store in preferences. When
     * the account already exists, usernam is replaced by the name stored in the row.
     */
    String usernam, passwordd,iduser;//логин и пароль
    /**
     * Opened by CheckLogin on the background thread and closed in onPostExecute on both the
     * success and failure branches.
     */
    Connection con;//соединение
    ProgressDialog dialog;//диалог на время выполнения запроса
    EditText username, password, password2;//поля ввода
    Statement stmt;
    /**
     * Static reference to this activity, used by CheckLogin to build its ProgressDialog.
     */
    static Context cnt;
    PreparedStatement ps;
    /**
     * Stays 0 for a new account, which is inserted with photo 0, unless it is read from an
     * existing row.
     */
    int foto;//фото пользователя
    /**
     * Inserted as a new account's status, or overwritten with the stored status when an existing
     * account signs in.
     */
    String defaultStatus = "Я играю в Битву Знатоков";
    /**
     * The login counter subtracts 5 more than this, so it counts down from 15 while both password
     * counters count down from 20.
     */
    int maxPsw = 20;//максимальное символов в вводимых полях
    /**
     * True until the first query finds a row matching both login and password. Only in that case
     * is the insert skipped.
     */
    boolean inTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        cnt = this;
        //если пользователь уже зарегистрирован, то сразу переходим на основную форму
        SharedPreferences prefs = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        // finish() does not end onCreate, so the view setup below still runs before the activity
        // closes.
        if (prefs.contains("iduser")) {

            Intent intent = new Intent(MainActivity.this, MainGrid.class);
            // REORDER_TO_FRONT brings an existing MainGrid instance forward instead of stacking a
            // new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();

        }

        registraciya = (Button) findViewById(R.id.button_login);//кнопка регистрация
        username = (EditText) findViewById(R.id.editText4);
        password = (EditText) findViewById(R.id.editText3);
        password2 = (EditText) findViewById(R.id.editText2);

        // The SRC_ATOP filter tints each field's background drawable white.
        username.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        password.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        password2.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        final TextView lNum = (TextView) findViewById(R.id.loginNum);
        final TextView ppNum = (TextView) findViewById(R.id.paswNum);
        final TextView pNum = (TextView) findViewById(R.id.ppaswNum);

        username.addTextChangedListener(new TextWatcher() { // событие при вводе текста в поле username
            @Override
            public void beforeTextChanged(CharSequence c, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence c, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Shows how many characters remain out of 15. For example, a 7-character login
                // shows 8.
                lNum.setText(String.valueOf((maxPsw - 5) - username.getText().length()));
            }
        });
        password.addTextChangedListener(new TextWatcher() { // событие при вводе текста в поле password
            @Override
            public void beforeTextChanged(CharSequence c, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence c, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The first password field updates pNum, which is the ppaswNum view. For example,
                // 6 characters show 14.
                pNum.setText(String.valueOf((maxPsw) - password.getText().length()));
            }
        });
        password2.addTextChangedListener(new TextWatcher() { // событие при вводе текста в поле password2
            @Override
            public void beforeTextChanged(CharSequence c, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence c, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The repeat-password field updates ppNum, which is the paswNum view.
                ppNum.setText(String.valueOf(maxPsw - password2.getText().length()));

            }
        });

        getSupportActionBar().hide();//скрываем заголовок с именем программы

        registraciya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // execute() runs onPreExecute synchronously, which disables the button. The button
                // stays disabled until onPostExecute enables it again.
                new CheckLogin().execute("");
            }


        });


    }

    /**
     * процедура ввода нового пользователя
     */
    public class CheckLogin extends AsyncTask<String, String, String> {
        /**
         * Error text shown in a toast on failure; it is reset to empty after a successful lookup.
         */
        String message = "";
        /**
         * Set to true only after the row-id query has run. onPostExecute chooses its branch from
         * this flag.
         */
        Boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog appears and the button is
            // disabled before any database work starts.
            dialog = new ProgressDialog(cnt);
            dialog.setMessage("Подождите...");
            dialog.show();
            registraciya.setEnabled(false);
        }

        @Override
        protected void onPostExecute(String r) {
            if (dialog != null)
                dialog.dismiss();

            registraciya.setVisibility(View.VISIBLE);

            if (isSuccess) {
                try {

                    //записываем данные пользователя в настройки - для дальнейшего использования
                    SharedPreferences prefs = getSharedPreferences("CommonPrefs",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("iduser", iduser);
                    editor.putString("user", usernam);
                    editor.putString("password", passwordd);


                    // A blank or whitespace-only status is saved as null rather than as text. For
                    // example, a stored status of "  " becomes null.
                    if (defaultStatus.trim().length() > 0) {
                        editor.putString("status", defaultStatus);
                    } else {
                        editor.putString("status", null);
                    }

                    editor.putInt("foto", foto);
                    editor.apply();
                    // The success branch closes the connection here; the failure branch below
                    // closes it when it was opened.
                    con.close();

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(MainActivity.this, MainGrid.class);
                intent.putExtra("actlist", "0"); //параметр для открытия вкладки
                startActivity(intent);
                finish();
            } else {
                try {
                    if (con != null)
                        con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                //если произошла ошибка выводим сообщение
                Toast toast = Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
            registraciya.setEnabled(true);

        }

        // экранирование кавычек для строковых литералов SQL
        private String sqlText(String text) {
            // Doubling each single quote keeps the value inside the N'...' literal it is spliced
            // into. For example, O'Neil becomes O''Neil.
            return text.replace("'", "''");
        }

        @Override
        protected String doInBackground(String... strings) {
            usernam = username.getText().toString().trim(); // логин
            passwordd = password.getText().toString().trim();// пароль
            String password2d = password2.getText().toString().trim();//повтор пароля
            // The checks run in a fixed order, and only the first failing check sets the message.
            // The database is contacted only when every check passes. For example, the login "ab"
            // with two matching 5-character passwords gets the 3-character message.
            if (passwordd.trim().equals("") || password2d.trim().equals("")) {
                message = "Пароль не должен быть пустым...";
            } else {

                if (usernam.length() < 3)
                    message = "Логин должен быть не менее 3 символов...";// проверка на соответствие логина условиям
                else if (!passwordd.equals(password2d))
                    message = "Пароли не совпадают...";// проверяем пароли на совпадение
                else if (passwordd.trim().length() < 4)
                    message = "Пароль должен быть не менее 4 символов...";// контролируем длину пароля
                else if (usernam.toLowerCase().equals("случайный соперник") || usernam.toLowerCase().equals(""))
                    message = "Такой пользователь уже существует...";//не допускаем пользователей с таким логином
                else {
                    try {
                        ConnectionClass connectionClass = new ConnectionClass();
                        con = connectionClass.getconnect();

                        // A null connection is reported to the user as a connectivity problem.
                        if (con == null) {
                            message = "Проверьте соединение с интернетом...";
                        } else {
                            //проверка на существование пользователя с таким же логином и паролем

                            String query = "select foto, status,user_name from users where  user_name_search= " +
                                    "CONVERT(varchar(100),CONVERT(VARBINARY(100), N'" + sqlText(usernam.toLowerCase()) + "'),2)"+
                                      " and pass_word= CONVERT(varchar(100),CONVERT(VARBINARY(100), N'" + sqlText(passwordd)+ "'),2)";

                            // Each side of a comparison is the hex text of the value's UTF-16
                            // bytes: an N'' literal is converted to VARBINARY, then to varchar
                            // with style 2, which writes hex without a 0x prefix. The login is
                            // lower-cased first, so its match ignores case, while the password
                            // must match exactly.
                            stmt = con.createStatement();
                            ResultSet rs = stmt.executeQuery(query);

                            // A row matching both login and password means this is a sign-in to an
                            // existing account, not a new registration.
                            inTable = true;
                            if (rs.next()) {
                                foto = rs.getInt(1);
                                // Status and name are decoded from Base64 of UTF-8 text. The
                                // stored name replaces the typed one, which keeps the
                                // capitalisation it was registered with.
                                defaultStatus = new String(Base64.decode(rs.getString(2), Base64.DEFAULT), UTF8_CHARSET);
                                usernam =   new String(Base64.decode(rs.getString(3), Base64.DEFAULT), UTF8_CHARSET);
                                inTable = false;// пользователь существует

                            }

                            if (rs != null)
                                rs.close();

                            //проверка логина на дубли
                            query = "select * from users where user_name_search= CONVERT(varchar(100),CONVERT(VARBINARY(100), N'" +
                                    sqlText(usernam.toLowerCase()) + "'),2) and pass_word<>CONVERT(varchar(100),CONVERT(VARBINARY(100), N'" + sqlText(passwordd) + "'),2)";

                            // A row with the same login but a different password means the name
                            // belongs to another account, so registration is refused.
                            rs = stmt.executeQuery(query);

                            if (rs.next()) {

                                message = "Такой пользователь уже существует...";
                                isSuccess = false;
                                con.close();

                            } else {

                                // Only a new account is inserted. For an existing sign-in the
                                // insert is skipped, and the id lookup below still runs.
                                if (inTable) { // если такого пользователя нет в таблице

                                    // The new row holds the display name and status as Base64, and
                                    // the login and password in the same hex form the queries
                                    // compare against. It also holds photo 0, the server's current
                                    // time from getdate() and zero for the last three columns.
                                    String insert = "INSERT into users" +
                                            "([user_name]," +
                                            " [user_name_search]," +
                                            " [pass_word]," +
                                            " [status]," +
                                            " [foto]," +
                                            " [last_date]," +
                                            " [rating]," +
                                            " [victory]," +
                                            " [allgames])" +
                                            " values('" + Base64.encodeToString(usernam.getBytes(UTF8_CHARSET), Base64.DEFAULT) + "'," +
                                            "CONVERT(varchar(100),CONVERT(VARBINARY(100), N'" + sqlText(usernam.toLowerCase()) + "'),2)," +
                                            "CONVERT(varchar(100),CONVERT(VARBINARY(100), N'" + sqlText(passwordd) + "'),2)," +
                                            "'" + Base64.encodeToString(defaultStatus.getBytes(UTF8_CHARSET), Base64.DEFAULT) + "',0, getdate(),0,0,0)";

                                    ps = null;
                                    try {
                                        // If the insert fails, the method returns at once with the
                                        // driver's message and isSuccess still false.
                                        // onPostExecute then closes the connection and shows that
                                        // message.
                                        ps = con.prepareStatement(insert);
                                        ps.executeUpdate();
                                    } catch (Exception ex) {
                                        isSuccess = false;
                                        message = ex.getMessage();
                                        return message;
                                    }

                                }
// запрашиваем id для извлечения статистики и хранения ее в настройках
                                query = "select top 1 id from users where user_name_search=" +
                                        "CONVERT(varchar(100),CONVERT(VARBINARY(100), N'" + sqlText(usernam.toLowerCase()) + "'),2)";

                                // The id of the first row with this login is what goes into
                                // preferences. If no row is found, iduser keeps whatever value it
                                // already had.
                                rs = stmt.executeQuery(query);
                                if (rs.next()) {
                                    iduser = rs.getString(1);
                                }
                                message = "";
                                isSuccess = true;

                            }

                            if (rs != null)
                                rs.close();

                        }
                    } catch (Exception ex) {
                        isSuccess = false;
                        message = ex.getMessage();

                    }
                }
            }
            // onPostExecute ignores this return value and reads message and isSuccess from the
            // fields instead.
            return message;
        }
    }
}
