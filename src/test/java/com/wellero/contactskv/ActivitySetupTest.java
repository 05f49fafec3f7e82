package com.wellero.contactskv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.Activity.ActivitySetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivitySetupTest {

    private static SharedPreferences prefs() {
        return TestSupport.app().getSharedPreferences("PREFERENCE_DEF", Context.MODE_PRIVATE);
    }

    @Test
    public void roleAndPermissionsClearFirstRunAndOpenMainScreen() {
        TestSupport.grantPermissions();
        TestSupport.makeDefaultDialer();
        ActivitySetup activity = Robolectric.buildActivity(ActivitySetup.class).setup().get();
        // Runs the main-looper tasks due within a second, so a delayed move on from setup gets to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(prefs().getBoolean("isFirstRun", true));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityKv.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void roleWithoutPermissionsKeepsFirstRun() {
        // Starts false, so the true read below shows the flow wrote it, not that the default was
        // used.
        prefs().edit().putBoolean("isFirstRun", false).commit();
        TestSupport.dialerRoleAvailable();
        ActivitySetup activity = Robolectric.buildActivity(ActivitySetup.class).setup().get();
        activity.findViewById(R.id.setupDefaultPhone).performClick();
        Intent roleRequest = shadowOf(activity).getNextStartedActivityForResult().intent;

        TestSupport.makeDefaultDialer();
        // The role is already held when the result arrives, as it would be after the role dialog.
        shadowOf(activity).receiveResult(roleRequest, Activity.RESULT_OK, null);

        assertTrue(prefs().getBoolean("isFirstRun", false));
        assertTrue(activity.findViewById(R.id.setupPermissionsCard).isShown());
    }
}
