/*
 * Shows the call blocker screens as three ViewPager tabs under a toolbar with an up button, and
 * shows a banner ad according to the shared status stream in ActivityKv. When
 * ActivityKv.statusSubject exists, each value other than -1 and 1001 calls loadAd, which shows and
 * loads the banner. If a load fails, a status text is shown that opens the app's Play Store page.
 * finish returns RESULT_OK with request code 62136 on every exit path.
 */
package com.wellero.contactskv.Activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.contact.website.TabPagerAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.wellero.contactskv.R;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import app.calls.StartsWithListFragment;
import app.calls.BlackListFragment;
import app.calls.CallBlockerFragment;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import timber.log.Timber;

public class ActivityCallBlocker extends AppCompatActivity {

    Toolbar toolbar;
    private CompositeDisposable disposable;
    private AdView adView;

    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The completion callback is empty, so later ad loads do not wait for the SDK to finish
        // starting.
        MobileAds.initialize(this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                });

        overridePendingTransition(R.anim.slide_in_left, 0);
        setContentView(R.layout.activity_call_blocker);

        toolbar = findViewById(R.id.toolbarcallblocker);
        setSupportActionBar(toolbar);

        // Any failure while setting the title or up button is logged, and the screen still opens.
        try {
            getSupportActionBar().setTitle(this.getString(R.string.call_blocker));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            Timber.e(e, "(DEBUG) ERROR ==>");
        }
        //=========================================================
        ViewPager viewPager = findViewById(R.id.pager_call_blocker);

        TabPagerAdapter mSectionsPagerAdapter;

        mSectionsPagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager());

        CallBlockerFragment callBlockerFragment = new CallBlockerFragment();
        BlackListFragment blackListFragment = new BlackListFragment();
        // The variable blacklistFragment holds the StartsWithListFragment, not the
        // BlackListFragment above it.
        StartsWithListFragment blacklistFragment  = new StartsWithListFragment();

        // Tabs appear in the order added: settings, block list, then the StartsWithListFragment
        // under the block_special title.
        mSectionsPagerAdapter.addFragment(callBlockerFragment, this.getString(R.string.drawer_menu_settings));
        mSectionsPagerAdapter.addFragment(blackListFragment, this.getString(R.string.block_list));
        mSectionsPagerAdapter.addFragment(blacklistFragment, this.getString(R.string.block_special));


        TabLayout tabs = findViewById(R.id.tablayoutcallblocker);
        viewPager.setAdapter(mSectionsPagerAdapter);
        tabs.setupWithViewPager(viewPager);
        // The up button goes through onBackPressed, so it gets the same exit animation and result
        // as the back key.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        //Google Ads Initialize

        adView = findViewById(R.id.adViewBlk);
        // The banner stays hidden until the status stream asks for an ad.
        adView.setVisibility(View.GONE);


        // The subject is a static field of ActivityKv; if it is null no subscription is made and
        // the banner stays hidden.
        if (ActivityKv.statusSubject != null) {
            disposable = new CompositeDisposable();

            // Values of -1 are dropped; 1001 means no ad, and any other value loads one, once per
            // emission.
            disposable.add(
                    ActivityKv.statusSubject
                            .filter(newOne -> newOne != -1)
                            .subscribe(integer -> {

                                if (integer != 1001) {

                                    loadAd();

                                }
                            }, throwable -> Timber.e(throwable, "ERROR ==>")));
        }


    }

    /**
     * Each call shows the banner, starts a new request and replaces the listener.
     */
    private void loadAd() {

        adView.setVisibility(View.VISIBLE);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener((new AdListener() {

            //==== FAIL TO LOAD EVENT ===//
            @Override
            public void onAdFailedToLoad(LoadAdError adLoadAdError) {

                // On a failed load, the status text is shown and made a link to the Play Store
                // page, opened in the Play Store app when possible, otherwise with any handler of
                // the web link.
                if (adLoadAdError.toString() != null) {

                    statusText = findViewById(R.id.blockerstsantsrp);
                    statusText.setVisibility(View.VISIBLE);

                    statusText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(Intent.ACTION_VIEW).setData(
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.wellero.contactskv"));

                            try {

                                startActivity(new Intent(intent).setPackage("com.android.vending"));

                            } catch (Exception e) {
                                startActivity(intent);
                            }

                        }
                    });

                }

            }

        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops stream callbacks, which would otherwise touch views after the activity
        // is gone; the size check skips it when nothing was added.
        if (disposable != null && disposable.size() > 0) {
            disposable.dispose();
            disposable.clear();
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Set after super.onBackPressed has started closing, so the exit uses these animations.
        overridePendingTransition(R.animator.fadein_fast, R.anim.slide_up);
    }

    /**
     * Setting the result in finish covers every exit path; request code 62136 tells the receiving
     * screen that the result came from this screen.
     */
    @Override
    public void finish() {

        Intent intent = new Intent();
        intent.putExtra("requestCode", 62136);
        setResult(Activity.RESULT_OK, intent);

        super.finish();

    }
}
