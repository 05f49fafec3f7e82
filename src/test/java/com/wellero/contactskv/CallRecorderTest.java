package com.wellero.contactskv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Looper;
import android.telecom.Call;
import android.widget.CheckBox;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.wellero.contactskv.Activity.ActivityCallRecorder;
import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.Activity.AgreeActivity;
import com.wellero.contactskv.Classes.Migration;
import com.wellero.contactskv.Classes.PhoneKvService;
import com.wellero.contactskv.Services.MaintenanceService;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import app.contacts.StorageDirs;

/**
 * Covers the call recorder's settings screen, the recording of an answered call, and the move of
 * old recordings folders.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecorderTest {
    /**
     * The caller's number, which also names the recording's folder and the start of its file name.
     */
    private static final String NUMBER = "+16502530000";

    /**
     * The same default preferences the settings screen writes, so the tests can read and preset
     * the switches.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    private TelecomCalls telecom;

    /** The storage folders outlive a test: each test starts without recordings folders. */
    @Before
    public void noRecordingsFolders() throws Exception {
        FileUtils.deleteDirectory(new File(StorageDirs.documentsDir, "ContactsKvCallRecords"));
        FileUtils.deleteDirectory(new File(StorageDirs.documentsDir, ".ContactsKvCallRecords"));
        FileUtils.deleteDirectory(new File(StorageDirs.externalStorage, "ContactsKvCallRecords"));
    }

    @After
    public void endCall() throws Exception {
        // A call left active would still be live for the next test's telecom.
        if (telecom != null) telecom.moveTo(Call.STATE_DISCONNECTED);
    }

    private static PreferenceFragmentCompat openRecorder() {
        ActivityCallRecorder screen = SettingsAndBuyTest.openFromMenu(R.id.main_menu_call_recorder, ActivityCallRecorder.class);
        // The screen holds one fragment, the recorder settings.
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().getFragments().get(0);
    }

    /** The switch is pressed; the terms open, and are agreed to or left with back; their result comes back. */
    private static void switchOnAndAnswerTerms(PreferenceFragmentCompat recorder, boolean agree) {
        ((SwitchPreferenceCompat) recorder.findPreference("key_call_recording")).performClick();
        // The switch starts the terms for a result; the test plays that round trip by hand.
        Activity screen = recorder.requireActivity();
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AgreeActivity.class.getName(), started.intent.getComponent().getClassName());
        AgreeActivity terms = Robolectric.buildActivity(AgreeActivity.class, started.intent).setup().get();
        if (agree) {
            // The agree button stays disabled until the box is ticked.
            assertFalse(terms.findViewById(R.id.agreeButton).isEnabled());
            ((CheckBox) terms.findViewById(R.id.agreeCheckBox)).setChecked(true);
            terms.findViewById(R.id.agreeButton).performClick();
        } else {
            terms.onBackPressed();
        }
        // The terms' result reaches the settings screen only through receiveResult; idle then runs
        // the screen's handling of it.
        shadowOf(screen).receiveResult(started.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordingSwitchedOnShowsTheTermsAndStaysOnOnlyOnceAccepted() {
        PreferenceFragmentCompat recorder = openRecorder();
        SwitchPreferenceCompat recording = recorder.findPreference("key_call_recording");

        // Backing out of the terms must leave the switch off and acceptance unset. A second press
        // opens the terms again.
        switchOnAndAnswerTerms(recorder, false);
        assertFalse(recording.isChecked());
        assertFalse(prefs.getBoolean("key_call_recorder_accepted", false));

        switchOnAndAnswerTerms(recorder, true);
        assertTrue(recording.isChecked());
        assertTrue(prefs.getBoolean("key_call_recorder_accepted", false));
    }

    @Test
    public void hiddenFolderOptionRenamesTheRecordingsFolder() {
        File folder = new File(StorageDirs.documentsDir, "ContactsKvCallRecords");
        File hidden = new File(StorageDirs.documentsDir, ".ContactsKvCallRecords");
        // @Before removed the folder, so mkdirs must create it here.
        assertTrue(folder.mkdirs());
        SwitchPreferenceCompat option = openRecorder().findPreference("key_call_recorder_sec");

        // Each press renames the folder between its plain and dot-prefixed names; the second press
        // renames it back.
        option.performClick();
        assertTrue(hidden.isDirectory());
        assertFalse(folder.exists());
        option.performClick();
        assertTrue(folder.isDirectory());
        assertFalse(hidden.exists());
    }

    /** Recording on, automatic, accepted, from the microphone; the call from an unknown number is answered. */
    private MediaRecorder answerWithAutomaticRecording(boolean paid) throws Exception {
        // Method "2" is the one the paid test then finds recording from the microphone.
        prefs.edit().putBoolean("key_call_recording", true).putBoolean("key_call_recorder_auto", true)
                .putBoolean("key_call_recorder_accepted", true).putString("key_call_recorder_method", "2").commit();
        TestSupport.setPurchased(paid);
        telecom = new TelecomCalls();
        telecom.ring(NUMBER);
        telecom.moveTo(Call.STATE_ACTIVE);
        // One second of main-looper time lets the recording that follows the answer start before
        // the recorder is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The service keeps the current recorder in a private static field. It is null when no
        // recording started, as in the unpaid case.
        Field active = PhoneKvService.class.getDeclaredField("callRecorder");
        active.setAccessible(true);
        Object callRecorder = active.get(null);
        if (callRecorder == null) return null;
        Field recorder = callRecorder.getClass().getDeclaredField("recorder");
        recorder.setAccessible(true);
        return (MediaRecorder) recorder.get(callRecorder);
    }

    @Test
    public void paidCallWithAutomaticRecordingRecordsToTheNumbersFileWhileItLasts() throws Exception {
        // The file name holds whole seconds, so the lower bound is cut to the second. For example,
        // 12:00:00.750 becomes 12:00:00.000; otherwise a name parsed as 12:00:00 would fall before
        // it.
        long before = System.currentTimeMillis() / 1000 * 1000;
        ShadowMediaRecorder recorder = shadowOf(answerWithAutomaticRecording(true));
        long after = System.currentTimeMillis();

        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        String folder = StorageDirs.documentsDir + "/ContactsKvCallRecords/" + NUMBER + "/";
        String path = recorder.getOutputPath();
        assertTrue(path, path.startsWith(folder + NUMBER + "____") && path.endsWith(".mp4"));
        // The date lies between the "____" after the number and the four characters of ".mp4".
        long time = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss", Locale.getDefault())
                .parse(path.substring((folder + NUMBER + "____").length(), path.length() - 4)).getTime();
        assertTrue(path, time >= before && time <= after);
        assertTrue(new File(folder, ".nomedia").exists());

        telecom.moveTo(Call.STATE_DISCONNECTED);
        // Disconnecting must stop and release the recorder, not just stop it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    public void unpaidCallRecordsNothingAndTheRecordingSettingsGoOff() throws Exception {
        // Without a purchase, nothing records. The defaults of true make sure both switches were
        // written off, not merely left unset.
        assertNull(answerWithAutomaticRecording(false));
        assertFalse(PhoneKvService.isRecording());
        assertFalse(prefs.getBoolean("key_call_recording", true));
        assertFalse(prefs.getBoolean("key_call_recorder_auto", true));
    }

    @Test
    public void mainScreenEnqueuesTheFolderMoveWhichMovesAnOldFolderAndReportsSuccess() throws Exception {
        // JobIntentService keeps one work enqueuer per service class in this static map. It is
        // emptied so the main screen's enqueue builds its own.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        Context context = TestSupport.app();
        TestSupport.finishSetup();
        ActivityKvTest.launch();
        // The main screen's enqueue must leave the job with this id pending.
        assertNotNull(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(62598));

        // The old location is under external storage; the move goes to the Documents folder.
        File old = new File(StorageDirs.externalStorage, "ContactsKvCallRecords/Bob +16505550199/a.mp4");
        FileUtils.writeStringToFile(old, "audio", "UTF-8");
        MaintenanceService service = Robolectric.buildService(MaintenanceService.class).create().get();
        // onHandleWork is protected. Invoking it runs the move at once, without the job scheduler.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, new Intent(context, MaintenanceService.class));

        // The whole old recordings folder must be gone, not only the moved file.
        assertFalse(old.getParentFile().getParentFile().exists());
        assertTrue(new File(StorageDirs.documentsDir, "ContactsKvCallRecords/Bob +16505550199/a.mp4").exists());
        // The report is an explicit broadcast to Migration; its "migration" extra is true on
        // success.
        Intent report = shadowOf(service).getBroadcastIntents().get(0);
        assertEquals(Migration.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getBooleanExtra("migration", false));
    }
}
