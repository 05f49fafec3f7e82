package com.wellero.contactskv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import app.events.ContactAddedEvent;
import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.Activity.ActivitySetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityKvTest {

    /**
     * Starts ActivityKv from the package's launcher intent, the way a tap on the app icon does,
     * and runs it through create, start and resume.
     */
    static ActivityController<ActivityKv> launch() {
        Intent launcher = TestSupport.app().getPackageManager().getLaunchIntentForPackage("com.wellero.contactskv");
        return Robolectric.buildActivity(ActivityKv.class, launcher).setup();
    }

    @Test
    public void firstRunOpensSetupAndFinishes() {
        ActivityKv activity = launch().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySetup.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterSetupShowsToolbarAndTabsAndItsTabsStopObservingWhenItCloses() {
        TestSupport.finishSetup();
        // Counted before the launch, so after destroy the count must come back to exactly this
        // number: the tabs remove every observer they added.
        int observers = ContactAddedEvent.getInstance().countObservers();
        ActivityController<ActivityKv> controller = launch();
        ActivityKv activity = controller.get();
        assertTrue(!activity.isFinishing());
        assertNotNull(activity.getSupportActionBar());
        assertNotNull((TabLayout) activity.findViewById(R.id.tablayoutMain));
        assertTrue(ContactAddedEvent.getInstance().countObservers() > observers);
        controller.pause().stop().destroy();
        assertEquals(observers, ContactAddedEvent.getInstance().countObservers());
    }

    @Test
    public void statusIs1001OnlyWhenPurchaseFlagIsSet() throws Exception {
        TestSupport.finishSetup();
        launch();
        // Without the purchase flag the status is 1000; the next launch reads the flag again, so
        // the second launch publishes 1001.
        assertEquals(1000, (int) ActivityKv.statusSubject.getValue());

        TestSupport.setPurchased(true);
        launch();
        assertEquals(1001, (int) ActivityKv.statusSubject.getValue());
    }
}
