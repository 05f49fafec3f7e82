/*
 * Shows the app settings screen: a toolbar and a ViewPager with a single general-settings tab,
 * plus a banner ad controlled by ActivityKv.statusSubject just as on the reminder screen. Values
 * other than -1 and 1001 trigger a load, and a failed load reveals a store-listing link. Back,
 * including the toolbar's up arrow, returns RESULT_OK tagged with requestCode 62138. If the system
 * delivers a configuration change to this activity instead of recreating it, the main ActivityKv
 * screen is started in a new task and this screen closes.
 */
package com.wellero.contactskv.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import timber.log.Timber;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.wellero.contactskv.R;

import app.contact.website.TabPagerAdapter;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

import app.calls.GeneralSettingsFragment;

public class ActivitySettings extends AppCompatActivity {
    /**
     * Becomes the support action bar; its navigation click calls onBackPressed so the up arrow
     * returns the same result as Back.
     */
    Toolbar toolbar;
    private AdView adView;
    /**
     * Null when statusSubject was null in onCreate; onDestroy guards for that.
     */
    private CompositeDisposable disposables;

    private TextView rateLinkView;


    /**
     * Called for each status emission that passes both checks, so repeated emissions issue
     * repeated ad requests.
     */
    private void loadAd(){
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Registered after loadAd() has already started the request; only the failure callback is
        // overridden.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (adError.toString()!=null)
                {
                    // Found lazily on failure, so the link is invisible until an ad load fails.
                    rateLinkView = findViewById(R.id.settingsstsantsrp);
                    rateLinkView.setVisibility(View.VISIBLE);
                    rateLinkView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Open the store page, in the Play Store app when it is available
                            Intent resintent = new Intent("android.intent.action.VIEW").setData(Uri.parse("https://play.google.com/store/apps/details?id=com.wellero.contactskv"));
                            try {
                                startActivity(new Intent(resintent).setPackage("com.android.vending"));
                            } catch (Exception e) {
                                // When the Play Store package cannot take the intent,
                                // startActivity throws and the unpinned VIEW intent is sent
                                // instead.
                                startActivity(resintent);
                            }
                        }
                    });
                }
            }
        });

    }
    @Override
    public void onBackPressed() {
        // The result is set here rather than in finish(), so it is attached only on the Back path;
        // the restart in onConfigurationChanged finishes without it.
        Intent rintent= new Intent();
        rintent.putExtra("requestCode", 62138);

        setResult(RESULT_OK, rintent);
        super.onBackPressed();
        // Follows super so the custom fade and slide override the default exit transition.
        overridePendingTransition(R.animator.fadein_fast, R.anim.slide_up);
    }
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Start over from the main screen after a configuration change
        Intent restartIntent = new Intent(this, ActivityKv.class);
        // NEW_TASK starts ActivityKv in a fresh task before this activity finishes.
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(restartIntent);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, 0);
        setContentView(R.layout.activity_settings);
        toolbar = findViewById(R.id.toolbarsettings);
        // getSupportActionBar() relies on the toolbar being installed as the action bar; any failure is logged and
        // the screen still loads.
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setTitle(getString(R.string.drawer_menu_settings));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        } catch (Exception e) {
            Timber.e(e, "(DEBUG) ERROR ==>");
        }

        ViewPager pager = findViewById(R.id.pager_settings);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        GeneralSettingsFragment fSettingsFragment = new GeneralSettingsFragment();
        // Only one page is added, so the TabLayout shows a single tab.
        adapter.addFragment(fSettingsFragment, getString(R.string.drawer_menu_settings));


        TabLayout tabLayout = findViewById(R.id.tablayoutsettings);
        pager.setAdapter(adapter);
        // The adapter must be on the pager before the tabs are linked, so the tabs are built from
        // its pages.
        tabLayout.setupWithViewPager(pager);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        adView = findViewById(R.id.adViewSet);
        // Starts hidden; only a qualifying status emission makes it visible through loadAd.
        adView.setVisibility(View.GONE);
        if(ActivityKv.statusSubject!=null){
            disposables = new CompositeDisposable();
            disposables.add(ActivityKv.statusSubject
                    .filter(new Predicate<Integer>() {
                        @Override
                        public boolean test(Integer o) {
                            // -1 never reaches the subscriber.
                            return o != -1;
                        }
                    })
                    .subscribe(new Consumer<Integer>() {
                                @Override
                                public void accept(Integer status) {
                                    // Worked example: an emission of 5 loads an ad, while 1001 is
                                    // ignored, as is -1, which the filter has already removed.
                                    if(status != 1001){
                                        loadAd();
                                    }

                                }
                            },
                            new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable arg0) {
                            // A stream error is logged and ends the subscription; the banner keeps
                            // its current visibility.
                            Timber.e(arg0, "ERROR ==>");
                        }
                    }));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposal only happens when isDisposed() is true, with dispose() before clear().
        if (disposables != null && disposables.isDisposed()) {
            disposables.dispose();
            disposables.clear();
        }
    }

}
