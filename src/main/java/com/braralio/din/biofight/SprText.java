/*
 * Shows one reference entry whose title and HTML body arrive as intent extras "opr" and "oprtext".
 * The title goes in the action bar and again in bold and colour at the start of the text. Back
 * always opens SpravTabs and finishes this screen.
 */
package com.braralio.din.biofight;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SprText extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        // Starts SpravTabs explicitly instead of returning through the back stack.
        Intent intent = new Intent(SprText.this, SpravTabs.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadForm();

    }
    void loadForm(){
        setContentView(R.layout.sprav_text);
        // getExtras() must be non-null and carry both keys; the body is treated as HTML.
        String stroka = getIntent().getExtras().getString("opr");
        String oprText = getIntent().getExtras().getString("oprtext");
        getSupportActionBar().setTitle(stroka);
        TextView txtToHtml=(TextView) findViewById(R.id.oprText);
        txtToHtml.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.spr_t_size));
        // The title is wrapped in a font tag, then the body markup is appended unchanged and
        // parsed with it.
        String txt = "<b>"+stroka+"</b> ";
        txtToHtml.setText(Html.fromHtml("<font color='#196b3b'>"+txt+"</font>" +oprText));
    }
}
