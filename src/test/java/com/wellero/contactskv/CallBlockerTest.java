package com.wellero.contactskv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.ParcelableCall;

import androidx.preference.PreferenceManager;

import com.android.internal.telecom.ICallScreeningAdapter;
import com.android.internal.telecom.ICallScreeningService;
import com.wellero.contactskv.Classes.CallBlocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.contacts.BlockedNumberDb;
import app.contacts.BlockedNumbersDatabase;

@RunWith(RobolectricTestRunner.class)
public class CallBlockerTest {

    /**
     * Hands a ringing call to CallBlocker as telecom does (bind, screenCall with an adapter) and
     * returns what it answered: "disallow", "allow", or "none".
     */
    private static String screen(String number) throws Exception {
        // Binding and calling screenCall through the binder is the path telecom takes.
        CallBlocker service = Robolectric.buildService(CallBlocker.class).create().get();
        ICallScreeningService binder = ICallScreeningService.Stub.asInterface(
                service.onBind(new Intent(CallScreeningService.SERVICE_INTERFACE)));
        List<CallScreeningService.ParcelableCallResponse> responses = new ArrayList<>();
        // The proxy records only onScreeningResponse, whose third argument is the response; every
        // other call is ignored.
        ICallScreeningAdapter adapter = (ICallScreeningAdapter) Proxy.newProxyInstance(
                ICallScreeningAdapter.class.getClassLoader(), new Class<?>[]{ICallScreeningAdapter.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onScreeningResponse")) {
                        responses.add((CallScreeningService.ParcelableCallResponse) args[2]);
                    }
                    return null;
                });
        // A null number gives a call with no handle, as a hidden caller has.
        binder.screenCall(adapter, new ParcelableCall.ParcelableCallBuilder().setId("call")
                .setState(Call.STATE_RINGING)
                .setHandle(number == null ? null : Uri.fromParts("tel", number, null))
                .setChildCallIds(new ArrayList<>()).setConferenceableCallIds(new ArrayList<>())
                .createParcelableCall());
        // The response may be sent from a posted task, so the main looper runs before the
        // responses are read.
        shadowOf(Looper.getMainLooper()).idle();
        // No response at all reads as "none", kept apart from an explicit allow.
        if (responses.isEmpty()) return "none";
        return responses.get(0).shouldDisallowCall() ? "disallow" : "allow";
    }

    private static void options(String... keys) {
        // Cleared first, so only the keys given are on and every other option is at its default.
        android.content.SharedPreferences.Editor edit =
                PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().clear();
        for (String key : keys) edit.putBoolean(key, true);
        edit.commit();
    }

    @Test
    public void callFromNumberAddedInTheBlockerIsDisallowedOthersAllowed() throws Exception {
        CallBlockerScreensTest.openAndBlock("+4930123456", "+4940");
        assertEquals("disallow", screen("+4930123456"));
        assertEquals("disallow", screen("+494011111"));
        assertEquals("allow", screen("+4930999999"));
    }

    @Test
    public void eachRuleAppliesOnlyWhenItsOptionIsOn() throws Exception {
        new BlockedNumberDb(TestSupport.app()).add("030 123456", "+4930123456");
        new BlockedNumbersDatabase(TestSupport.app()).addNumber("+4940");

        options("block_my_list", "block_starts_with", "block_private");
        assertEquals("allow", screen("+4930123456"));   // screening itself is off

        options("call_blocker", "block_my_list");
        assertEquals("disallow", screen("+4930123456"));
        assertEquals("allow", screen("+494011111"));
        // With only my list on, a hidden number is allowed.
        assertEquals("allow", screen(null));

        options("call_blocker", "block_starts_with");
        assertEquals("allow", screen("+4930123456"));
        assertEquals("disallow", screen("+494011111"));

        options("call_blocker", "block_private");
        assertEquals("disallow", screen(null));
        assertEquals("allow", screen("+4930999999"));

        options("call_blocker", "block_all");
        assertEquals("disallow", screen("+4930999999"));
    }
}
