/*
 * Hosts three tabs (terms, laws and bookmarks) in a ViewPager and loads the reference tables
 * before the tabs are built. onCreate counts the rows in dbspravopr. If the count differs from
 * SpravCount, CheckLogin reloads dbspravopr and dbspravopr2 from two raw resources on a background
 * thread behind a progress dialog and builds the tabs in onPostExecute; otherwise the tabs are
 * built at once. The static mInterstitialAd and mActivity let SpravFragment show an interstitial
 * ad and request the next one through loadAdd. When paused, the activity sets a result flag and
 * finishes.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SpravTabs extends AppCompatActivity {

    SharedPreferences prefs;
    /**
     * Context for the ProgressDialog created in CheckLogin.onPreExecute.
     */
    Context cnt;
    /**
     * Shared by CheckLogin and onPause, so either of them can dismiss it.
     */
    ProgressDialog dialog;

    ViewPager viewPager;
    TabLayout tabLayout;
    MainGrid.DBHelperContacts dbHelper;
    private static SQLiteDatabase db;

    ViewPagerAdapter adapter;

    /**
     * Expected number of rows in dbspravopr; any other count triggers a full reload from the raw
     * resources.
     */
    int SpravCount = 1617;
    /**
     * Holds a loaded ad; it is null before loading, after a failed load, and once the ad has been
     * shown.
     */
    public static InterstitialAd mInterstitialAd;
    /**
     * Set in onCreate; loadAdd passes it to the ad loader, so loadAdd must not run before it is
     * assigned.
     */
    public static Activity mActivity;

    @Override
    protected void onPause() {
        super.onPause();

        Intent intent = new Intent();
        // The caller receives svernul=true with RESULT_OK each time this screen is paused.
        intent.putExtra("svernul",true);
        setResult(RESULT_OK, intent);

        // a reload still running goes on without its dialog; onPostExecute then skips the tabs
        if (dialog != null) {
            dialog.dismiss();
        }
        // The activity finishes on every pause, so it is recreated, and the count check repeats,
        // each time it is opened.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.grid_sprav);

        // Assigned before loadAdd because loadAdd reads it.
        mActivity = this;
        loadAdd();

        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        cnt = this;

        getSupportActionBar().hide();

        dbHelper = MainGrid.DBHelperContacts.getInstance(this);
        db = dbHelper.getWritableDatabase();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // reload the reference data when the stored row count does not match
        Cursor sprCount = db.rawQuery("select count(*) from dbspravopr", null);
        // count(*) always returns one row, so exactly one branch runs: a reload or an immediate
        // tab setup.
        if (sprCount.moveToFirst()) {
            if (sprCount.getInt(0) != SpravCount)
                new CheckLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else {
                // setupWithViewPager creates the tabs that setBadge looks up, so these three steps
                // must stay in this order.
                setupViewPager(viewPager);
                tabLayout.setupWithViewPager(viewPager);

                setBadge((byte) 0);
                setBadge((byte) 1);
                setBadge((byte) 2);
            }

        }
        sprCount.close();

    }

    /**
     * Requests a new interstitial. On success the ad is stored and cleared again once shown, so
     * each ad is shown at most once; on failure the field stays null and SpravFragment skips
     * showing.
     */
    public static void loadAdd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(mActivity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;

                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {

                                super.onAdDismissedFullScreenContent();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();

                                mInterstitialAd = null;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialAd = null;
                    }
                });
    }

    private void setupViewPager(ViewPager viewPager) {
        // spr_page selects the starting tab; SpravFragment saves 0 there when a term is opened.
        SharedPreferences prefsPage = getSharedPreferences("CommonPrefs", MODE_PRIVATE);

        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // The order of addFragment calls is the tab order, and setBadge's indexes 0 to 2 rely on
        // it.
        adapter.addFragment(new SpravFragment(), "ТЕРМИНЫ");
        adapter.addFragment(new ZakFragment(), "ЗАКОНЫ");
        adapter.addFragment(new ZaklFragment(), "ЗАКЛАДКИ");

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(prefsPage.getInt("spr_page", 0));
        // A limit of 2 with three pages keeps all three fragments created at once, so switching
        // tabs does not rebuild their views.
        viewPager.setOffscreenPageLimit(2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Replaces a tab's view with a TextView inflated from badget_t. Pages 0 and 1 label the first
     * two tabs, and any other value labels tab 2. The tabs must already exist through
     * setupWithViewPager, or getTabAt returns null.
     */
    void setBadge(byte page) {

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.badget_t, null);
        TextView tab_ = view.findViewById(R.id.TabText);

        TabLayout.Tab tab;

        if (page == 0) {

            tab_.setText("ТЕРМИНЫ");
            tab = tabLayout.getTabAt(0);
            tab.setCustomView(tab_);

        } else if (page == 1) {

            tab_.setText("ЗАКОНЫ");
            tab = tabLayout.getTabAt(1);
            tab.setCustomView(tab_);

        } else {

            tab_.setText("ЗАКЛАДКИ");
            tab = tabLayout.getTabAt(2);
            tab.setCustomView(tab_);

        }
    }

    /**
     * Keeps fragments and titles in two lists with matching indexes; addFragment appends to both.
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

    /**
     * Reloads both reference tables; the parameters are not used, and doInBackground always
     * returns the empty z.
     */
    public class CheckLogin extends AsyncTask<String,String,String>
    {
        String z = "";
        Boolean isSuccess = false;

        @Override
        protected void onPreExecute()
        {

            // Not cancelable, so Back cannot close the dialog while the tables are reloading.
            dialog = new ProgressDialog(cnt);
            //если нужно запретить отмену через Back
            dialog.setCancelable(false);
            dialog.setMessage("Загрузка справочника...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(String r)
        {
            //выполняется в главном потоке
            //r - то, что возвращает doInBackground
            if (dialog != null) {
                dialog.dismiss();
            }
            // True after onPause has finished the activity; the tabs are not built then.
            if (isFinishing()) {
                return;
            }

            // onPostExecute builds the tabs whether or not the load succeeded, unless the screen
            // was left meanwhile.
            setupViewPager(viewPager);
            tabLayout.setupWithViewPager(viewPager);

            setBadge((byte) 0);
            setBadge((byte) 1);
            setBadge((byte) 2);

        }

        @Override
        protected String doInBackground(String... params) {

            // Each line of a resource is split on ";" and its first three fields go into the three
            // columns. A line with fewer than three fields throws ArrayIndexOutOfBoundsException,
            // which the IOException handler does not catch.
            InputStream is = getResources().openRawResource(R.raw.sprav);
            InputStream is2 = getResources().openRawResource(R.raw.sprav2);

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            BufferedReader reader2 = new BufferedReader(new InputStreamReader(is2));

            String line;

            try {
                String[] arr_spravocn;

                // The table is emptied first, so the reload replaces the rows instead of appending
                // to them.
                db.execSQL("delete from dbspravopr");

                while ((line = reader.readLine()) != null) {
                    arr_spravocn = line.split(";");

                    db.execSQL("insert into dbspravopr(opr, opr_search, oprtext) values('" + arr_spravocn[0] + "','" + arr_spravocn[1] + "','" + arr_spravocn[2] + "')");
                }

                db.execSQL("delete from dbspravopr2");
                while ((line = reader2.readLine()) != null) {
                    arr_spravocn = line.split(";");

                    System.out.println("ids0= " + arr_spravocn[0]);

                    db.execSQL("insert into dbspravopr2(opr2, opr2_search, opr2text) values('" + arr_spravocn[0] + "','" + arr_spravocn[1] + "','" + arr_spravocn[2] + "')");
                }

                // Set only on a full read; onPostExecute does not read it.
                isSuccess = true;

            } catch (IOException e) {
                isSuccess = false;
            } finally {
                // Closing each BufferedReader also closes the raw resource stream it wraps.
                try {
                    reader.close();
                    reader2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return z;
        }
    }

}
