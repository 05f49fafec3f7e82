package com.wellero.contactskv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.Activity.ActivitySetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start run (README): opens the app from its launcher intent under Robolectric, as a person would,
 * prints each screen it reaches and saves a screenshot of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The phone's contacts and call log, as the system holds them, with one contact who called.
        TestSupport.providers();
        // The row reads as mimetype, then column and value pairs; Phone.TYPE 2 is
        // Phone.TYPE_MOBILE.
        TestSupport.addContact(new String[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ann Lee"},
                new String[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+1 650-253-0000", Phone.TYPE, "2"});
        // This is the contact's number without spaces or dashes, called in one hour (3_600_000 ms)
        // ago and lasting 75 seconds.
        TestSupport.addCall("+16502530000", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 3_600_000, 75);
        Intent launcher = TestSupport.app().getPackageManager().getLaunchIntentForPackage("com.wellero.contactskv");
        ActivityKv first = Robolectric.buildActivity(ActivityKv.class, launcher).setup().get();
        // Nothing marked setup finished, so this is the screen a first run starts. Read it before
        // any other activity is started.
        Intent next = shadowOf(first).getNextStartedActivity();

        // First run: the setup screen. A person accepts the dialer role, then the permissions.
        TestSupport.dialerRoleAvailable();
        ActivitySetup setup = Robolectric.buildActivity(ActivitySetup.class, next).setup().get();
        show(setup, "setup");
        setup.findViewById(R.id.setupDefaultPhone).performClick();
        Intent roleRequest = shadowOf(setup).getNextStartedActivityForResult().intent;
        // The role is held before the result arrives, as it is once the real role dialog has
        // returned.
        TestSupport.makeDefaultDialer();
        shadowOf(setup).receiveResult(roleRequest, Activity.RESULT_OK, null);

        setup.findViewById(R.id.setupPermissionsCard).performClick();
        Intent dexterIntent = shadowOf(setup).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, dexterIntent).setup().get();
        // The permissions are read from what Dexter actually asked for, so the granted array has
        // the same length and order.
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        int[] granted = new int[asked.length];
        // These are granted on the application too, so later permission checks agree with the
        // answer handed to Dexter.
        TestSupport.grantPermissions();
        for (int i = 0; i < asked.length; i++) granted[i] = PackageManager.PERMISSION_GRANTED;
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked, granted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        show(setup, "setup-done");

        // This is where setup went once the role and permissions were in place.
        Intent main = shadowOf(setup).getNextStartedActivity();
        show(Robolectric.buildActivity(ActivityKv.class, main).setup().get(), "main");
    }

    /**
     * Prints the visible view tree and saves a 1080x1920 PNG named after the screen.
     */
    static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        print(root, "  ");
        // The decor view is measured and laid out by hand at the bitmap's size, so the drawing
        // fills it exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The path is relative to the working directory; a folder that already exists is kept.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void print(View view, String indent) {
        // Views that are invisible or gone are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // A view without an id (View.NO_ID, -1) prints no name.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
