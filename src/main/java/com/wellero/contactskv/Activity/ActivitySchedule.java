/*
 * Shows the reminder screen: a toolbar and a ViewPager with two tabs, reminder settings and the
 * scheduled-reminder list, with the toolbar's up arrow acting as Back. A banner ad starts hidden.
 * It is loaded only when ActivityKv.statusSubject emits a value other than -1 and 1001. If that ad
 * fails to load, a link to the app's store listing appears in its place. Every finish() hands the
 * caller RESULT_OK tagged with requestCode 62137. The subscription that drives the ad is created
 * only when statusSubject is non-null when onCreate runs.
 */
package com.wellero.contactskv.Activity;

import android.content.Intent;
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

import app.calls.ReminderSettingsFragment;
import app.calls.ScheduleListFragment;

import app.contact.website.TabPagerAdapter;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

public class ActivitySchedule extends AppCompatActivity {
    /**
     * Installed as the support action bar in onCreate; its navigation click is routed to
     * onBackPressed.
     */
    Toolbar toolbar;
    private AdView adView;
    /**
     * Stays null when ActivityKv.statusSubject was null during onCreate, which is why onDestroy
     * checks for null.
     */
    private CompositeDisposable disposables;

    private TextView rateLinkView;

    @Override
    public void finish() {
        // The 62137 extra lets a caller tell this screen's result apart from others, such as the
        // settings screen's 62138; it is set here so it applies however the activity finishes.
        Intent rintent= new Intent();
        rintent.putExtra("requestCode", 62137);
        setResult(RESULT_OK, rintent);
        super.finish();
    }

    /**
     * Runs once for each qualifying status emission, so several emissions start several requests
     * and each installs a fresh listener.
     */
    private void loadAd(){
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The listener is set after loadAd() has started the request, so a failure reported before this
        // call would not show the store link.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (adError.toString()!=null)
                {
                    // The link is looked up and shown only on failure, so it stays hidden while an
                    // ad loads normally.
                    rateLinkView = findViewById(R.id.schedulerstsantsrp);
                    rateLinkView.setVisibility(View.VISIBLE);
                    rateLinkView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Open the store page, in the Play Store app when it is available
                            Intent resintent = new Intent("android.intent.action.VIEW").setData(Uri.parse("https://play.google.com/store/apps/details?id=com.wellero.contactskv"));
                            try {
                                startActivity(new Intent(resintent).setPackage("com.android.vending"));
                            } catch (Exception e) {
                                // A VIEW intent pinned to a package that is not installed makes
                                // startActivity throw, so the same store URL is retried without a
                                // package for any app that handles it.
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
        super.onBackPressed();
        // Called after super so this fade and slide replace the default exit animation.
        overridePendingTransition(R.animator.fadein_fast, R.anim.slide_up);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the incoming screen a slide-in and the outgoing screen no animation (0).
        overridePendingTransition(R.anim.slide_in_left, 0);
        setContentView(R.layout.activity_schedule);
        toolbar = findViewById(R.id.toolbarschedule);
        // The action bar exists only after the toolbar is installed, so getSupportActionBar() is used after this
        // call; failures there are logged and the screen carries on without a title or up arrow.
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setTitle(getString(R.string.reminder_channel_name));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        } catch (Exception e) {
            Timber.e(e, "(DEBUG) ERROR ==>");
        }

        ViewPager pager = findViewById(R.id.pager_scheduler);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        // Tab order follows addFragment order: settings first, the schedule list second.
        ReminderSettingsFragment fReminderSettingsFragment = new ReminderSettingsFragment();
        ScheduleListFragment fScheduleListFragment = new ScheduleListFragment();
        adapter.addFragment(fReminderSettingsFragment, getString(R.string.drawer_menu_settings));
        adapter.addFragment(fScheduleListFragment, getString(R.string.scheduled_reminders));

        TabLayout tabLayout = findViewById(R.id.tablayoutschedule);
        pager.setAdapter(adapter);
        // The tabs mirror the pager's pages, so the adapter is attached before the TabLayout is
        // linked to the pager.
        tabLayout.setupWithViewPager(pager);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        adView = findViewById(R.id.adViewSch);
        // Hidden until the status stream allows an ad; it stays gone if statusSubject is null or
        // never emits a qualifying value.
        adView.setVisibility(View.GONE);
        if(ActivityKv.statusSubject!=null){
            disposables = new CompositeDisposable();
            disposables.add(ActivityKv.statusSubject
                    .filter(new Predicate<Integer>() {
                        @Override
                        public boolean test(Integer o) {
                            // -1 is dropped before it reaches the subscriber. Worked example: 0
                            // passes here and loads an ad, while -1 never arrives.
                            return o != -1;
                        }
                    })
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) {
                            // 1001 passes the filter but still does not load an ad, so only values
                            // other than -1 and 1001 make the banner visible.
                            if(integer != 1001){
                                loadAd();
                            }

                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable arg0) {
                            // An error ends the subscription, so the banner stays in whatever
                            // state it had reached.
                            Timber.e(arg0, "ERROR ==>");
                        }
                    }));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a subscription that reports true from isDisposed() is released here; dispose() runs before clear().
        if (disposables != null && disposables.isDisposed()) {
            disposables.dispose();
            disposables.clear();
        }
    }

}
