/*
 * Shows the statistics screen: onCreate reads the shared preferences, puts the user's picture,
 * name and status into the action bar, then gives a ViewPager three fragment pages and links it to
 * the tab strip. The page order set in setupViewPager is the tab order that setBadge relies on.
 * Any pause, including a move to the background, finishes the activity after setting an OK result
 * whose "svernul" extra is true.
 */
package com.braralio.din.biofight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class Stat extends AppCompatActivity {
    /**
     * Assigned in onCreate and read by setPhotoAndStatus and for the title, so it must be set
     * before either runs; being static, every instance shares the last value assigned.
     */
    static SharedPreferences prefs;

    @Override
    protected void onPause() {

        super.onPause();
        Intent intent = new Intent();
        intent.putExtra("svernul", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_stat);
        // Permits every operation on the main thread, such as disk or network access, instead of
        // letting StrictMode flag it.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        getWindow().setBackgroundDrawableResource(R.drawable.bas1);
        prefs = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        setPhotoAndStatus();
        setTitle(prefs.getString("user", "nolog"));
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The adapter has to be set before setupWithViewPager so the tab strip creates one tab per
        // page; the setBadge calls below then find those three tabs by index.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        setBadge((byte) 0);
        setBadge((byte) 1);
        setBadge((byte) 2);
    }

    /**
     * Puts a text view from the inflated badget_t layout on tab 0, 1 or 2 as its custom view, so
     * the tab displays this text instead of its default label; any value other than 0 or 1 selects
     * tab 2.
     */
    void setBadge(byte vkladka) {
        View relativeLayout = LayoutInflater.from(this).inflate(R.layout.badget_t, null);

        TextView tabTextView = relativeLayout.findViewById(R.id.TabText);
        TabLayout.Tab tab;

        if (vkladka == 0) {
            tab = tabLayout.getTabAt(0);
            tabTextView.setText("ИГРЫ");
        } else if (vkladka == 1) {
            tab = tabLayout.getTabAt(1);
            tabTextView.setText("ДРУЗЬЯ");
        } else {
            tab = tabLayout.getTabAt(2);
            tabTextView.setText("ПРОВЕРКА");
        }

        //set custom view
        tab.setCustomView(tabTextView);
    }

    void setPhotoAndStatus() { //Установить фото и статус в шапку

        TypedValue typedValue = new TypedValue();
        int actionBarHeight = 0;
        // Converts the theme's action bar height to pixels; it stays 0 if the attribute cannot be
        // resolved.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());


        // Looks up the drawable named img_ plus the stored picture number, img_0 when none is
        // stored, then scales it to 95% of the bar height, e.g. 168 px gives 159 px once 159.6 is
        // truncated.
        int resID = getResources().getIdentifier("img_" + prefs.getInt("foto", 0), "drawable", getPackageName());
        Bitmap srcBmp = BitmapFactory.decodeResource(getResources(), resID);
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), Bitmap.createScaledBitmap(srcBmp, (int) (actionBarHeight * 0.95), (int) (actionBarHeight * 0.95), true));
        getSupportActionBar().setHomeAsUpIndicator(dr);
        String status = prefs.getString("status", "nolog");

        getSupportActionBar().setSubtitle(Html.fromHtml("<small>" + status + "</small>"));
        Toolbar ttoolbar = (Toolbar) findViewById(R.id.action_bar);
        ttoolbar.setContentInsetStartWithNavigation(0);
        // Treats the toolbar's third child as the title view and hides it when the stored status
        // is empty or absent, since this check defaults to an empty string while the subtitle
        // above shows nolog.
        TextView titleTextView = (TextView) ttoolbar.getChildAt(2);
        if (prefs.getString("status", "").equals("")) {
            titleTextView.setVisibility(View.INVISIBLE);
        }
    }

    ViewPager viewPager;
    TabLayout tabLayout;

    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new StatGame(), "ИГРЫ");
        adapter.addFragment(new FriendStat(), "ДРУЗЬЯ");
        adapter.addFragment(new SelfyGame(), "ПРОВЕРЬ СЕБЯ");

        viewPager.setAdapter(adapter);

        // A limit of 2 keeps both other pages alive whichever page is shown, so all three
        // fragments stay created at once.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {

            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });


    }

    ViewPagerAdapter adapter;

    /**
     * Keeps fragments and titles in two parallel lists that addFragment appends to together, so
     * one position indexes the same page in both.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
