/*
 * Shows a fixed list of three other games and opens each one's store listing when its row is
 * tapped. onCreate attaches an empty list to the adapter, fills it with three entries, sizes the
 * ListView to fit every row and then refreshes the adapter. Row taps go through openStore, which
 * handles a device with nothing able to open the link. The screen closes itself whenever it is
 * paused.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class OurGames extends AppCompatActivity {
    private ArrayAdapter<ContactsMessage> adaptOurGames;
    private List<ContactsMessage> cmsOurGames;
    ContactsMessage cmOurGames;

    /**
     * Finishing on pause means that coming back from the store, or from anything else that covered
     * this screen, returns to whatever screen was below it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.our_games);
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        ListView lvOurGames = findViewById(R.id.list_ourgame);

        cmsOurGames = new ArrayList<>();
        adaptOurGames = new MessageAdapterContacts(this, R.layout.contacts_game, cmsOurGames);
        lvOurGames.setAdapter(adaptOurGames);

        lvOurGames.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order the entries are added below: 0 is the first row, 1 is
                // the second, and any other position, in practice 2, opens the third listing.
                if (position == 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.example.din.histfight"));
                    openStore(OurGames.this, intent);
                } else if (position == 1) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.example.din.geofight"));
                    openStore(OurGames.this, intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=ru.example.funnypictures"));
                    openStore(OurGames.this, intent);
                }
            }
        });

        // Entries go into cmsOurGames, the list the adapter was built on, and they are added
        // before setDynamicHeight runs, because that method measures one row per adapter item.
        cmOurGames = new ContactsMessage("1", 1013, "История", "Скачать", false, false, 0);
        cmsOurGames.add(cmOurGames);
        cmOurGames = new ContactsMessage("2", 1011, "География", "Скачать", false, false, 0);
        cmsOurGames.add(cmOurGames);
        cmOurGames = new ContactsMessage("3", 1012, "Веселые рисунки", "Скачать", false, false, 0);
        cmsOurGames.add(cmOurGames);
        ListUtils.setDynamicHeight(lvOurGames);
        adaptOurGames.notifyDataSetChanged();
    }

    // a phone without a store app has nothing to open the listing with
    static void openStore(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "Магазин приложений не установлен", Toast.LENGTH_SHORT).show();
        }
    }

    private static class ListUtils {
        // Sizes the list to the full height of all its rows so it does not scroll on its own
        public static void setDynamicHeight(ListView listView) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                return;
            }
            // The list's width is passed with UNSPECIFIED mode, so rows are measured without a
            // width limit.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View view = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // Passing null as the recycled view makes the adapter build a fresh row for each
                // position, so every row is measured on its own.
                view = listAdapter.getView(i, null, listView);
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between rows, hence the count minus one: three rows of 100 px with
            // a 2 px divider give 300 + 2 × 2 = 304 px.
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }
}
