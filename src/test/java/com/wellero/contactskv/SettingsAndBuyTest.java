package com.wellero.contactskv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.wellero.contactskv.Activity.ActivityBuy;
import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.Activity.ActivitySettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndBuyTest {

    /** AppCompat keeps every activity of earlier tests, never destroyed, and would recreate them on a theme change. */
    @Before
    public void forgetEarlierActivities() throws Exception {
        // The field is private to AppCompat; if it is renamed, getDeclaredField throws
        // NoSuchFieldException and every test in this class fails here.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Owned purchases and the night mode are static and outlive a test, so each test starts
        // with nothing owned and the light theme.
        BillingClient.setOwnedPurchasesForTest(Collections.emptyList());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** Opens a screen from ActivityKv's toolbar menu, as a person would. */
    static <T extends android.app.Activity> T openFromMenu(int itemId, Class<T> screen) {
        // Setup is marked finished first, so ActivityKv stays on its main screen instead of
        // starting the setup screen as it does in StartApp.
        TestSupport.finishSetup();
        ActivityKv main = ActivityKvTest.launch().get();
        shadowOf(main).clickMenuItem(itemId);
        Intent next = shadowOf(main).getNextStartedActivity();
        // getNextStartedActivity gives null when the menu item started nothing, and this line then
        // throws NullPointerException.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        // Runs answers posted to the main looper, such as the billing stub's, before the screen is
        // handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void settingsListsPreferencesAndDarkThemeRestartsIntoDarkMain() {
        ActivitySettings settings = openFromMenu(R.id.main_menu_settings, ActivitySettings.class);
        Fragment fragment = settings.getSupportFragmentManager().getFragments().get(0);
        ListPreference theme = ((PreferenceFragmentCompat) fragment).findPreference("key_app_theme");
        assertNotNull(theme);
        // unpaid: the ad fails through the stand-in and the store link shows in its place
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsstsantsrp).getVisibility());

        theme.setValue("dark");
        // getNextStartedActivity takes the intent off the queue, so it can be read only once.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityKv.class.getName(), restart.getComponent().getClassName());

        // The mode is reset before the relaunch, so a dark configuration can only come from
        // ActivityKv applying the saved theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ActivityKv main = Robolectric.buildActivity(ActivityKv.class, restart).setup().get();
        // Masks uiMode down to its night bits.
        int night = main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night);
    }

    @Test
    public void buyShowsNothingOwnedAndOpensStorePage() {
        ActivityBuy buy = openFromMenu(R.id.main_menu_buy, ActivityBuy.class);
        // Two seconds of clock let the billing answers and any delayed updates of the screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Upgrade is Not Available", ((TextView) buy.findViewById(R.id.pro_pval_txt)).getText().toString());
        assertTrue(buy.findViewById(R.id.procard).isEnabled());

        buy.findViewById(R.id.supportCard).performClick();
        Intent store = shadowOf(buy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.wellero.contactskv", store.getDataString());
    }

    @Test
    public void buyTakesTheOwnedPurchaseInsteadOfOfferingTheUpgrade() {
        // This is set before the screen opens, so its first purchase query already finds the
        // purchase; tearDown empties it again.
        BillingClient.setOwnedPurchasesForTest(Collections.singletonList(new Purchase(
                Collections.singletonList("purch_pro_full"), Purchase.PurchaseState.PURCHASED, true, "token")));
        ActivityBuy buy = openFromMenu(R.id.main_menu_buy, ActivityBuy.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals("Upgrade is Not Available", ((TextView) buy.findViewById(R.id.pro_pval_txt)).getText().toString());
        assertFalse(ActivityKv.statusSubject.getValue() == 1001);
    }
}
