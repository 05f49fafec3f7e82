package com.wellero.contactskv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.speech.tts.TextToSpeech;
import android.telecom.Call;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import com.wellero.contactskv.Activity.ActivityCallAnnouncer;
import com.wellero.contactskv.Services.CallAnnouncerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallAnnouncerTest {
    private static final String NUMBER = "+4930555222";

    private final Context context = TestSupport.app();
    private TelecomCalls telecom;

    /**
     * JobScheduler keeps a job's work nowhere, so the announcer's work is enqueued as before
     * Android O: the service is started with it.
     */
    @Before
    public void announcerWorkStartsTheService() throws Exception {
        // JobIntentService keeps one enqueuer per component in this static map; clearing it drops
        // any job-based enqueuer an earlier test made.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        Map<ComponentName, Object> map = (Map<ComponentName, Object>) enqueuers.get(null);
        map.clear();
        Constructor<?> compat = Class.forName("androidx.core.app.JobIntentService$CompatWorkEnqueuer")
                .getDeclaredConstructor(Context.class, ComponentName.class);
        compat.setAccessible(true);
        ComponentName announcer = new ComponentName(context, CallAnnouncerService.class);
        // A CompatWorkEnqueuer starts the service with the work, so ring() can read that work as
        // the next started service.
        map.put(announcer, compat.newInstance(context, announcer));
        // The shadow engine reports a language as available only after it has been added.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    }

    @After
    public void endCall() throws Exception {
        // Disconnects the call this test rang, if any, so no ringing call carries on after the
        // test.
        if (telecom != null) telecom.moveTo(Call.STATE_DISCONNECTED);
    }

    /** ActivityKv has run, paid or not; the announcer is on, with names, volume control and speed 0 (rate 0.5). */
    private void announcerOn(boolean paid) throws Exception {
        TestSupport.finishSetup();
        TestSupport.setPurchased(paid);
        ActivityKvTest.launch();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_call_announce_on", true)
                .putBoolean("key_call_announce_name", true).putBoolean("key_call_announce_vol_control", true)
                .putInt("key_call_announce_speed", 0).commit();
    }

    /** A call rings and the announcer's work runs as its job would; returns the engine it made, initialised. */
    private TextToSpeech ringAndAnnounce(String number) throws Exception {
        // A fresh service per call, created before its work is handed in.
        return announce(Robolectric.buildService(CallAnnouncerService.class).create().get(), ring(number));
    }

    /** A call rings; returns the announcer's work it enqueued. */
    private Intent ring(String number) throws Exception {
        telecom = new TelecomCalls();
        telecom.ring(number);
        // Each ring must enqueue exactly this service's work, or the announcer was never asked.
        Intent work = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(CallAnnouncerService.class.getName(), work.getComponent().getClassName());
        return work;
    }

    private static TextToSpeech announce(CallAnnouncerService service, Intent work) throws Exception {
        // onHandleWork is protected, so reflection runs the work directly, as the job would.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine speaks only after its init listener reports SUCCESS; it is null when the work
        // made none, as for an unpaid call.
        if (tts != null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** The announcer screen, opened from the main menu; its volume setting. */
    private static SeekBarPreference announcerVolume() {
        ActivityCallAnnouncer screen = SettingsAndBuyTest.openFromMenu(R.id.main_menu_call_announcer, ActivityCallAnnouncer.class);
        return ((PreferenceFragmentCompat) screen.getSupportFragmentManager().getFragments().get(0)).findPreference("key_call_announce_vol");
    }

    @Test
    public void screenOpensFromMenuAndVolumeChangeSpeaksTestMessage() {
        SeekBarPreference volume = announcerVolume();
        volume.setValue(5);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(context.getString(R.string.test_message), shadowOf(tts).getLastSpokenText());
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Volume 5 of 10 sets music to half its maximum, rounded down: a maximum of 15 gives 15 *
        // 5 / 10 = 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 5 / 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** A second change before the test message ends shuts the first engine down, and the end puts the volume from before both back. */
    @Test
    public void secondChangeReplacesTheEngineAndTheEndRestoresTheFirstVolume() {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // A known starting volume, to be checked once the message ends.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        SeekBarPreference volume = announcerVolume();
        volume.setValue(5);
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        volume.setValue(7);
        // The first engine is shut down before its test message was ever spoken.
        assertTrue(shadowOf(first).isShutdown());
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(second).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The end of the second message brings back 3, the volume from before both changes, not
        // the one set for the first message.
        shadowOf(second).getUtteranceProgressListener().onDone("");
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void paidCallFromContactSpeaksItsNameAtTheSetSpeedAndHiddenNumberSpeaksPrivate() throws Exception {
        TestSupport.providers();
        TestSupport.addContact(new String[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Anna Berg"},
                new String[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, NUMBER, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE)});
        announcerOn(true);
        TextToSpeech tts = ringAndAnnounce(NUMBER);
        assertEquals("Incoming call, Anna Berg is calling", shadowOf(tts).getLastSpokenText());
        // Speed 0 is rate 0.5, which the engine keeps in its parameters as hundredths: 0.5 * 100 =
        // 50.
        assertEquals(50, ((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        // The first call ends before the second rings.
        telecom.moveTo(Call.STATE_DISCONNECTED);

        // A call with no number is announced as a private number.
        tts = ringAndAnnounce(null);
        assertEquals("Incoming call, Private number is calling", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void twoCallsAnnouncedBackToBackCutTheFirstSpeechAndTheVolumesComeBackAfter() throws Exception {
        announcerOn(true);
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Intent firstWork = ring(NUMBER);
        // The first call ends and a second rings, so two works are queued for the same service.
        telecom.moveTo(Call.STATE_DISCONNECTED);
        Intent secondWork = ring(NUMBER);
        // The job runs both works one after the other, while the first message is still spoken.
        CallAnnouncerService service = Robolectric.buildService(CallAnnouncerService.class).create().get();
        TextToSpeech first = announce(service, firstWork);
        announce(service, secondWork);
        // Runs whatever the two announcements left pending before the volumes are read.
        TelecomCalls.idle();

        assertTrue(shadowOf(first).isShutdown());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void unpaidCallSpeaksNothingAndSwitchesTheAnnouncerOff() throws Exception {
        announcerOn(false);
        // An unpaid call makes no engine at all.
        assertNull(ringAndAnnounce(NUMBER));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_call_announce_on", true));
    }
}
