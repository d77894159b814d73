/*
 * Lets a player write a biology quiz question, with one correct and three wrong answers, and
 * submit it under a chosen topic to a remote SQL table. onCreate reads the user's id and name from
 * shared preferences, builds the topic spinner and wires the send button. The send button runs
 * validation, asks for confirmation, then starts a background task that inserts the row and clears
 * the form on success. The back button asks before leaving if any field still holds text.
 */
package com.braralio.din.biofight;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SendVopr extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vopr_player);
        getSupportActionBar().hide();
        // Kept in a static field so the background task can create its ProgressDialog from this
        // activity's context.
        cnt=this;
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);

        SharedPreferences shr = getSharedPreferences("CommonPrefs", MODE_PRIVATE);
        // Both values default to empty strings when the preferences hold nothing; they become the
        // author shown on screen and the user columns of the inserted row.
        idMe=shr.getString("iduser", "");
        nameMe=shr.getString("user", "");

        sendvopr=(ImageView) findViewById(R.id.b_send_vopr);

        vopros = (EditText) findViewById(R.id.etVopros);
        ot_true = (EditText) findViewById(R.id.otvetPrav);
        ot_false1 = (EditText) findViewById(R.id.nootvet1);
        ot_false2 = (EditText) findViewById(R.id.nootvet2);
        ot_false3 = (EditText) findViewById(R.id.nootvet3);
        TextView tv=findViewById(R.id.tv_vopr_by);
        tv.setText("Автор вопроса: "+nameMe);
        // Создаем спинер
        Spinner spinner = (Spinner)findViewById(R.id.spinerrazdel);
        // Index 0 is a placeholder prompt; indexes 1 to 16 are the real topics, and the chosen
        // index is stored as the topic number sent to the database.
        plants = new String[] {"Выберете тему...",
                "Биосфера","Вид и популяция","Вирусы","Генетика",
                "Грибы и лишайники","Зоология","Клетка","Обмен веществ",
                "Общая биология","Онтогенез","Селекция","Человек",
                "Царство бактерий","Царство растений","Эволюция","Экология"};
        plantsList = new ArrayList<String>(Arrays.asList(plants));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, plantsList) {
            @Override
            public boolean isEnabled(int position) {
                // Disabling position 0 keeps the placeholder from being picked in the dropdown,
                // though it can still show as the initial selection.
                return position==0 ? false : true;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mview = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) mview;
                if(position == 0){
                    // Set the hint text color gray
                    tv.setBackgroundColor(Color.WHITE);
                    tv.setTextColor(Color.GRAY);
                }
                else {
                    tv.setTextColor(Color.WHITE);
                    // Positions 1 to 15 get their own colours; position 16, the last topic, falls
                    // through to the default branch.
                    switch (position){
                        case 1: tv.setBackgroundColor(Color.parseColor("#155c9a")); break;//биосфера
                        case 2: tv.setBackgroundColor(Color.parseColor("#f77f31")); break; //вид и популяция
                        case 3: tv.setBackgroundColor(Color.parseColor("#262a29")); break; //вирусы
                        case 4: tv.setBackgroundColor(Color.parseColor("#00a0e3")); break; //генетика
                        case 5: tv.setBackgroundColor(Color.parseColor("#af6c56")); break; //грибы и лишайники
                        case 6: tv.setBackgroundColor(Color.parseColor("#ccc310")); break; //зоология
                        case 7: tv.setBackgroundColor(Color.parseColor("#d8441c")); break; //клетка
                        case 8: tv.setBackgroundColor(Color.parseColor("#808000")); break; //обмен веществ
                        case 9: tv.setBackgroundColor(Color.parseColor("#9a4375")); break; //общая биология
                        case 10: tv.setBackgroundColor(Color.parseColor("#714286")); break; //онтогенез
                        case 11: tv.setBackgroundColor(Color.parseColor("#f1be24")); break; //селекция
                        case 12: tv.setBackgroundColor(Color.parseColor("#d29b86")); break; //человек
                        case 13: tv.setBackgroundColor(Color.parseColor("#73726e")); break; //царство бактерий
                        case 14: tv.setBackgroundColor(Color.parseColor("#3c996a")); break; //царство растений
                        case 15: tv.setBackgroundColor(Color.parseColor("#008080")); break; //эволюция
                        default: tv.setBackgroundColor(Color.parseColor("#0f6631")); break; //экология
                    }
                }
                // The resource string must parse as an integer, or Integer.valueOf throws when a
                // dropdown row is drawn.
                tv.setTextSize(Integer.valueOf(getResources().getString(R.string.sp_error_text_size)));//Текст в окошке спинера
                return mview;
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // The spinner's initial selection of position 0 stores the placeholder text here,
                // and isEmpty checks against that exact text to detect that no topic was chosen.
                selectedItemText = (String) parent.getItemAtPosition(selectedItemPosition);
                // razdel keeps its default 0 until a real topic is picked, and it is never reset
                // to the placeholder.
                if(selectedItemPosition > 0){
                    razdel=selectedItemPosition;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sendvopr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isEmpty returns true when validation fails and has already shown the reason, so
                // the confirmation dialog opens only for a complete, valid form.
                if(!isEmpty()){
                    showDialogVopr(1);//отправляем вопрос
                }
            }
        });

    }
    /**
     * True when at least one of the five fields holds non-whitespace text, so the exit
     * confirmation is skipped only for a completely blank form.
     */
    boolean notEmpty(){
        return !(vopros.getText().toString().trim().equals("")) ||
                !(ot_true.getText().toString().trim().equals("")) ||
                !(ot_false1.getText().toString().trim().equals("")) ||
                !(ot_false2.getText().toString().trim().equals("")) ||
                !(ot_false3.getText().toString().trim().equals(""));
    }
    /**
     * Runs the checks in a fixed order (topic, question, all four answers, no duplicate answers),
     * keeps only the first failure, shows it as a toast and returns true when something failed.
     */
    boolean isEmpty(){
        String error = "";
        if(selectedItemText.equals("Выберете тему...")){
            error= "Не выбрана тема";
        } else {
            if (vopros.getText().toString().trim().equals("")) {
                error = "Вопрос должен быть заполнен";
            } else {
                if (ot_true.getText().toString().trim().equals("") ||
                        ot_false1.getText().toString().trim().equals("") ||
                        ot_false2.getText().toString().trim().equals("") ||
                        ot_false3.getText().toString().trim().equals("")) {
                    error = "Все ответы должны быть заполнены";
                } else {
                    // Each answer is trimmed, has all spaces removed and is lowercased before
                    // comparing, so "Кле тка" and "клетка" count as the same; the six comparisons
                    // cover every pair of the four answers.
                    if (ot_true.getText().toString().trim().replace(" ", "").toLowerCase().equals(ot_false1.getText().toString().trim().replace(" ", "").toLowerCase()) ||
                            ot_true.getText().toString().trim().replace(" ", "").toLowerCase().equals(ot_false2.getText().toString().trim().replace(" ", "").toLowerCase()) ||
                            ot_true.getText().toString().trim().replace(" ", "").toLowerCase().equals(ot_false3.getText().toString().trim().replace(" ", "").toLowerCase()) ||
                            ot_false1.getText().toString().trim().replace(" ", "").toLowerCase().equals(ot_false2.getText().toString().trim().replace(" ", "").toLowerCase()) ||
                            ot_false1.getText().toString().trim().replace(" ", "").toLowerCase().equals(ot_false3.getText().toString().trim().replace(" ", "").toLowerCase()) ||
                            ot_false2.getText().toString().trim().replace(" ", "").toLowerCase().equals(ot_false3.getText().toString().trim().replace(" ", "").toLowerCase())) {
                        error = "Ответы не должны повторяться";
                    }
                }
            }
        }
        boolean hasError = error != "";
        if(hasError){
            Toast.makeText(SendVopr.this,error,Toast.LENGTH_SHORT).show();}
        return hasError;
    }
    @Override
    public void onBackPressed() {
        // With text present the user must confirm through the dialog (marker 0) before the
        // activity finishes.
        if(notEmpty()){
            showDialogVopr(0);
        } else {
            finish();
        }
    }
    /**
     * Only the text fields are cleared; the spinner keeps its topic, so razdel and
     * selectedItemText stay as they were for the next question.
     */
    void ClearForm(){
        vopros.setText("");
        ot_true.setText("");
        ot_false1.setText("");
        ot_false2.setText("");
        ot_false3.setText("");
    }
    /**
     * marker 0 builds the exit confirmation, where Yes finishes the activity; any other value
     * builds the send confirmation, where Yes starts the insert task.
     */
    void showDialogVopr(final int marker){
        // Создаем диалоговое окно
        final Dialog dialog = new Dialog(SendVopr.this, R.style.myAlertDialog);
        // Not cancelable, so the dialog closes only through its Yes or No buttons.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog);
        TextView textAlert = (TextView) dialog.findViewById(R.id.dialog_text);
        if(marker==0){
            textAlert.setText("Все данные будут потеряны. Выйти?");
        } else {
            textAlert.setText("Отправить вопрос?");
        }
        Button buttonYes = (Button) dialog.findViewById(R.id.but_ok);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(marker==0){
                    finish();
                } else {
                    // Runs on the shared thread pool instead of AsyncTask's default serial
                    // executor.
                    new SendVopros().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                dialog.dismiss();
            }
        });
        Button buttonNo = (Button) dialog.findViewById(R.id.but_no);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dialog.dismiss();}
        });
        // Отображаем диалоговое окно
        dialog.show();
    }
    /**
     * resultMessage and isSuccess are written in doInBackground and read in onPostExecute on the
     * UI thread, which decides between clearing the form and keeping it.
     */
    class SendVopros extends AsyncTask<String, String, String> {
        ProgressDialog dialogWait;
        // Создаем сообщение и пременную результата
        String resultMessage ="";
        Boolean isSuccess = false;
        @Override
        protected void onPreExecute(){
            // Uses the static cnt context set in onCreate.
            dialogWait = new ProgressDialog(cnt);
            dialogWait.setCancelable(false);
            dialogWait.setMessage("Подождите...");
            dialogWait.show();
        }
        @Override
        protected void onPostExecute(String r) {
            if(dialogWait!=null) {
                dialogWait.dismiss();
            }
            // Выводим информационное сообщение
            Toast.makeText(SendVopr.this,resultMessage, Toast.LENGTH_SHORT).show();
            // The form is cleared only after a successful insert; on any failure the user's input
            // stays for a retry.
            if(isSuccess){ ClearForm();}
        }

        @Override
        protected String doInBackground(String... strings)
        {
            Connection connect;
            try {
                // Any exception while connecting, as well as a null connection, returns early with
                // the connectivity message and isSuccess false.
                ConnectionClass con = new ConnectionClass();
                // Соединение
                connect = con.getconnect();
                // В случае удачного подключения
                if (connect != null) {
                    // isSuccess first marks a working connection; the insert block below sets it
                    // back to false if the insert fails.
                    isSuccess = true;
                }
                // В случае неудачного подключения
                if(!isSuccess){
                    resultMessage = "Проверьте соединение с интернетом...";
                    return resultMessage;
                }
            }
            catch (Exception ex)
            {
                isSuccess = false;
                resultMessage = "Проверьте соединение с интернетом...";
                return resultMessage;
            }
            try {
                // The correct answer is always bound to otvet1 and otrue is fixed at 1 in the SQL,
                // while the three wrong answers fill otvet2 to otvet4 in field order.
                PreparedStatement preSt = connect.prepareStatement("insert into [dbo].[vopros_player]([vopros], [otvet1], [otvet2], [otvet3], [otvet4], otrue, [Razdel], [user_name], [user_id])" +
                        " values(?,?,?,?,?,1,?,?,?)");
                preSt.setString(1, vopros.getText().toString().trim());
                preSt.setString(2, ot_true.getText().toString().trim());
                preSt.setString(3, ot_false1.getText().toString().trim());
                preSt.setString(4, ot_false2.getText().toString().trim());
                preSt.setString(5, ot_false3.getText().toString().trim());
                // Topic number is the spinner position, 1 to 16.
                preSt.setInt(6, razdel);
                // The author name is stored as Base64 of its UTF-8 bytes; the DEFAULT flag also
                // appends a line break to the encoded text.
                preSt.setString(7, Base64.encodeToString(nameMe.getBytes(Charset.forName("UTF-8")),Base64.DEFAULT));
                preSt.setString(8, idMe);
                preSt.executeUpdate();
                resultMessage = "Вопрос отправлен на рассмотрение";
            }
            catch (Exception ex)
            {
                // Ошибка вставки: форма остается заполненной
                isSuccess = false;
                // The exception's own message becomes the toast text, and the form is left filled.
                resultMessage = ex.getMessage();
            }
            try {
                // Closing has its own try so a failure here is only logged and does not change the
                // result already decided.
                connect.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return resultMessage;
        }
    }
    /**
     * Topic labels; plantsList wraps them as the adapter's list.
     */
    String[] plants;
    String selectedItemText="";
    int razdel;
    List<String> plantsList;
    EditText vopros, ot_true, ot_false1, ot_false2, ot_false3;
    ImageView sendvopr;
    static Context cnt;
    String idMe, nameMe;
}
