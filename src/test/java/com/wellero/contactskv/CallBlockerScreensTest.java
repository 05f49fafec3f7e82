package com.wellero.contactskv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.wellero.contactskv.Activity.ActivityCallBlocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import app.calls.CallBlockerFragment;
import app.contacts.BlockedNumberDb;
import app.contacts.BlockedNumbersDatabase;

@RunWith(RobolectricTestRunner.class)
public class CallBlockerScreensTest {

    /** Opens the call blocker from the main menu, turns screening and both lists on, adds a number and a rule. */
    static ActivityCallBlocker openAndBlock(String number, String rule) {
        // Returns the screen with screening, my-list and starts-with blocking switched on and one
        // entry in each list.
        ActivityCallBlocker blocker = SettingsAndBuyTest.openFromMenu(R.id.main_menu_call_blocker, ActivityCallBlocker.class);
        for (androidx.fragment.app.Fragment f : blocker.getSupportFragmentManager().getFragments()) {
            if (f instanceof CallBlockerFragment) {
                for (String key : new String[]{"call_blocker", "block_my_list", "block_starts_with"}) {
                    ((TwoStatePreference) ((PreferenceFragmentCompat) f).findPreference(key)).setChecked(true);
                }
            }
        }
        // The number is added on the page shown on opening; index 2 is the rules page.
        addThroughDialog(blocker, R.id.fabBlackList, number);
        ((ViewPager) blocker.findViewById(R.id.pager_call_blocker)).setCurrentItem(2);
        idle();
        addThroughDialog(blocker, R.id.fabRulesList, rule);
        return blocker;
    }

    static AlertDialog addThroughDialog(Activity screen, int fabId, String text) {
        screen.findViewById(fabId).performClick();
        // The add dialog is the latest dialog shown after the button click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_add_blacklist_item)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private static boolean lookupThreadAlive() {
        // True while any live thread has a NumberLookupTask frame on its stack.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().endsWith("NumberLookupTask")));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The rows' numbers, once their worker threads have posted them. */
    private static String rows(Activity screen, int listId) throws InterruptedException {
        RecyclerView list = screen.findViewById(listId);
        StringBuilder text = new StringBuilder();
        // Polls up to 200 times with a 10 ms sleep, about 2 s; an empty number text means its
        // row's worker has not posted yet, so the loop waits until rows exist and none is empty.
        for (int tries = 0; tries < 200; tries++) {
            idle();
            text.setLength(0);
            for (int i = 0; i < list.getChildCount(); i++) {
                text.append(((TextView) list.getChildAt(i).findViewById(R.id.blacklist_number_text)).getText()).append(';');
            }
            if (list.getChildCount() > 0 && !text.toString().contains(";;") && !text.toString().startsWith(";")) break;
            Thread.sleep(10);
        }
        return text.toString();
    }

    @Test
    public void numberAndRuleAddedFromMenuAreListedAndSurviveReopening() throws Exception {
        ActivityCallBlocker blocker = openAndBlock("+4930123456", "+4940");
        // The stored number comes back formatted; the rule is shown as typed.
        assertEquals("+49 30 123456;", rows(blocker, R.id.rvBlackList));
        assertEquals("+4940;", rows(blocker, R.id.rvStartsWithList));
        // each row's lookup thread ends once it has posted its result
        for (int i = 0; i < 100 && lookupThreadAlive(); i++) Thread.sleep(10);
        assertFalse(lookupThreadAlive());

        // A rule without a leading plus is refused with a toast, and the dialog stays open.
        AlertDialog refused = addThroughDialog(blocker, R.id.fabRulesList, "4940");
        assertEquals(blocker.getString(R.string.blacklist_rule_format_novalid), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isShowing());
        ((ViewPager) blocker.findViewById(R.id.pager_call_blocker)).setCurrentItem(1);
        idle();
        // A single digit is not accepted as a number.
        refused = addThroughDialog(blocker, R.id.fabBlackList, "1");
        assertEquals(blocker.getString(R.string.blacklist_format_novalid), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isShowing());

        Intent again = new Intent(blocker, ActivityCallBlocker.class);
        // A new screen reads both lists back from storage.
        ActivityCallBlocker reopened = Robolectric.buildActivity(ActivityCallBlocker.class, again).setup().get();
        ((ViewPager) reopened.findViewById(R.id.pager_call_blocker)).setCurrentItem(1);
        assertEquals("+49 30 123456;", rows(reopened, R.id.rvBlackList));
        ((ViewPager) reopened.findViewById(R.id.pager_call_blocker)).setCurrentItem(2);
        assertEquals("+4940;", rows(reopened, R.id.rvStartsWithList));
    }

    @Test
    public void fourthNumberOrRuleIsRefusedUntilPaid() throws Exception {
        TestSupport.finishSetup();
        ActivityKvTest.launch();
        BlockedNumberDb numbers = new BlockedNumberDb(TestSupport.app());
        BlockedNumbersDatabase rules = new BlockedNumbersDatabase(TestSupport.app());
        // Three numbers and three rules are accepted while unpaid.
        for (int i = 1; i <= 3; i++) {
            assertTrue(numbers.add("030 " + i, "+4930" + i));
            assertTrue(rules.addNumber("+4940" + i));
        }
        // Unpaid, the fourth number and the fourth rule are refused.
        assertFalse(numbers.add("030 4", "+49304"));
        assertTrue(numbers.getResult());
        assertFalse(rules.addNumber("+49404"));
        assertTrue(rules.getResult());

        TestSupport.setPurchased(true);
        // Relaunching the main screen picks up the purchase; after that the same fourth entries
        // are accepted.
        ActivityKvTest.launch();
        assertTrue(new BlockedNumberDb(TestSupport.app()).add("030 4", "+49304"));
        assertTrue(new BlockedNumbersDatabase(TestSupport.app()).addNumber("+49404"));
    }

    @Test
    public void ruleMatchesNumbersThatStartWithIt() {
        BlockedNumbersDatabase rules = new BlockedNumbersDatabase(TestSupport.app());
        rules.addNumber("+4940");
        assertTrue(rules.isNumberBlocked("+494012345"));
        // A URL-encoded plus, %2B, counts as a plus.
        assertTrue(rules.isNumberBlocked("%2B494012345"));
        // Only a leading match blocks; 40 further into the number does not.
        assertFalse(rules.isNumberBlocked("+493040"));
    }
}
