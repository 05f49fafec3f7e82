package com.wellero.contactskv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telecom.Call;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.Activity.CallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Calls driven through TelecomCalls: their notifications, the call screen, and the requests the
 * app sends back to telecom.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * No contact holds this number unless a test adds one.
     */
    private static final String NUMBER = "+4930555111";

    private TelecomCalls telecom;

    /** Telecom ends every call, so the next test's call is not taken for a second one. */
    @After
    public void endCall() throws Exception {
        if (telecom != null) telecom.moveTo(Call.STATE_DISCONNECTED);
    }

    /**
     * TelecomCalls.screen gives the call screen started for the ringing call.
     */
    private CallActivity ringAndShowScreen() throws Exception {
        telecom = new TelecomCalls();
        telecom.ring(NUMBER);
        return TelecomCalls.screen();
    }

    private static void click(View view) {
        // Idling after the click lets the request reach telecom.requests before it is asserted.
        view.performClick();
        TelecomCalls.idle();
    }

    @Test
    public void callFromContactShowsItsNameInNotificationAndScreenWhereAnswerAnswersAndEndClosesIt() throws Exception {
        TestSupport.providers();
        TestSupport.addContact(new String[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Anna Berg"},
                new String[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, NUMBER, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE)});
        CallActivity screen = ringAndShowScreen();
        // Notification 71 is the incoming call, 69 the ongoing call, and 201 the missed call, as
        // the tests below find them.
        Notification incoming = TelecomCalls.notification(71);
        assertEquals("Anna Berg", incoming.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(CallActivity.class.getName(),
                shadowOf(incoming.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Anna Berg", ((TextView) screen.findViewById(R.id.textCallerName)).getText().toString());

        click(screen.findViewById(R.id.buttonAnswer));
        // Requests are logged as method name and arguments; answering asks for video state 0.
        assertEquals("[answerCall[0]]", telecom.requests.toString());

        telecom.moveTo(Call.STATE_ACTIVE);
        // Going active replaces the incoming notification with the ongoing one.
        assertNull(TelecomCalls.notification(71));
        Notification ongoing = TelecomCalls.notification(69);
        // The ongoing notification's action carries the state text the screen shows for an active
        // call.
        assertEquals(screen.getString(R.string.caller_active),
                shadowOf(ongoing.actions[0].actionIntent).getSavedIntent().getStringExtra("lastState"));
        telecom.moveTo(Call.STATE_DISCONNECTED);
        // An answered call that ends closes the screen and leaves no ongoing and no missed
        // notification.
        assertTrue(screen.isFinishing());
        assertNull(TelecomCalls.notification(69));
        assertNull(TelecomCalls.notification(201));
    }

    @Test
    public void notificationActionsAnswerAndRejectAndScreenRejectsWithTheChosenText() throws Exception {
        CallActivity screen = ringAndShowScreen();
        Notification incoming = TelecomCalls.notification(71);
        // Action 0 answers and action 1 rejects. Hanging up on the screen while ringing rejects
        // too, with no message (false, null).
        incoming.actions[0].actionIntent.send();
        TelecomCalls.idle();
        incoming.actions[1].actionIntent.send();
        TelecomCalls.idle();
        click(screen.findViewById(R.id.buttonHangup));
        assertEquals("[answerCall[0], rejectCall[false, null], rejectCall[false, null]]", telecom.requests.toString());

        // Cleared so only the quick reply's request is checked.
        telecom.requests.clear();
        click(screen.findViewById(R.id.toogleBottom));
        DialogFragment replies = (DialogFragment) screen.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = (RecyclerView) replies.requireView();
        // The reply at position 1 rejects with its text as the message.
        click(list.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("[rejectCall[true, " + screen.getString(R.string.inDrive) + "]]", telecom.requests.toString());
    }

    @Test
    public void holdMuteSpeakerAndKeypadReachTheCallAndTheAudio() throws Exception {
        CallActivity screen = ringAndShowScreen();
        telecom.moveTo(Call.STATE_ACTIVE);
        AudioManager audio = screen.getSystemService(AudioManager.class);

        click(screen.findViewById(R.id.buttonHold));
        telecom.moveTo(Call.STATE_HOLDING);
        click(screen.findViewById(R.id.buttonHold));
        click(screen.findViewById(R.id.buttonMic));
        assertTrue(audio.isMicrophoneMute());

        click(screen.findViewById(R.id.buttonKeypad));
        ArrayList<View> five = new ArrayList<>();
        screen.findViewById(R.id.dialpadLayout).findViewsWithText(five, "5", View.FIND_VIEWS_WITH_TEXT);
        click(five.get(0));

        click(screen.findViewById(R.id.buttonSpeaker));
        // The speaker route is applied off the main thread. The loop waits up to 200 rounds of 10
        // ms, about two seconds.
        for (int i = 0; i < 200 && !audio.isSpeakerphoneOn(); i++) {
            Thread.sleep(10);
            TelecomCalls.idle();
        }
        assertTrue(audio.isSpeakerphoneOn());
        // 8 is CallAudioState.ROUTE_SPEAKER. The keypad "5" yields both a tone start and a tone
        // stop.
        assertEquals("[holdCall[], unholdCall[], playDtmfTone[5], stopDtmfTone[], setAudioRoute[8, null]]",
                telecom.requests.toString());

        telecom.moveTo(Call.STATE_DISCONNECTED);
        // Ending the call must undo mute and speakerphone.
        assertFalse(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void callEndingUnansweredLeavesMissedCallNotificationThatOpensMainScreen() throws Exception {
        telecom = new TelecomCalls();
        telecom.ring(NUMBER);
        // Ringing then disconnecting without an answer makes a missed call.
        telecom.moveTo(Call.STATE_DISCONNECTED);

        assertNull(TelecomCalls.notification(71));
        Notification missed = TelecomCalls.notification(201);
        // With no matching contact, the missed-call text starts with the bare number.
        assertTrue(missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(NUMBER));
        Intent open = shadowOf(missed.contentIntent).getSavedIntent();
        assertEquals(ActivityKv.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromMissedCall", false));
    }
}
