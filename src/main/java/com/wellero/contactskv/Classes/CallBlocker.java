package com.wellero.contactskv.Classes;

import android.telecom.Call;
import android.telecom.CallScreeningService;

import com.wellero.contactskv.R;

import app.reminder.PhoneNumberFormatter;

import app.contacts.AppSettings;
import app.contacts.BlockedNumberDb;
import app.contacts.BlockedNumbersDatabase;

import app.events.ContactsChangedEvent;

import timber.log.Timber;

/**
 * CallScreeningService implementation that evaluates incoming calls against
 * the blocking rules in priority order:
 * <ol>
 *   <li>Block private / hidden numbers (motif {@code 1})</li>
 *   <li>Block numbers that are in the user's block list (motif {@code 2})</li>
 *   <li>Block numbers that match a blocking rule (motif {@code 3})</li>
 *   <li>Allow all other calls, or block them when block-all is on (motif {@code 4})</li>
 * </ol>
 * When a call is blocked the service optionally posts a notification. After
 * every response ContactsChangedEvent.getInstance().notifyChanged() is fired.
 */
public class CallBlocker extends CallScreeningService {

    /**
     * These flags are reloaded from AppSettings at the start of every onScreenCall, so a settings
     * change applies from the next incoming call onward.
     */
    private boolean  screeningEnabled;   // whether call blocking is enabled at all
    private boolean  patternRulesEnabled; // whether prefix-based blocking is on
    private boolean  blacklistEnabled;   // whether block-list blocking is on
    private boolean  blockAll;           // whether block-all is on
    private boolean  blockUnknownNumbers; // whether private-number blocking is on
    /**
     * Package-private and replaced on every screened call; answerCall and onScreenCall read the
     * reject and notify options from it.
     */
    AppSettings  settings;
    private CallNotifier notifier;

    /**
     * Sends the {@link CallScreeningService.CallResponse} decision back to the telephony
     * framework to allow or block the call, with configurable rejection flags.
     *
     * @param callDetail the {@link Call.Details}
     * @param motif     number of the rule that decided the call
     * @param rejectCall {@code true} to reject the call, {@code false} to only disallow it
     */
    private void answerCall(Call.Details callDetail, int motif, boolean deny, boolean rejectCall, boolean skipCallLog, boolean showNotification) {
        // Every failure here is caught and logged, so the framework gets no CallResponse for this
        // call if the builder or respondToCall throws.
        try {
            CallScreeningService.CallResponse.Builder response = new CallScreeningService.CallResponse.Builder();
            // A disallowed call is blocked. setRejectCall only has an effect together with a
            // disallowed call, so the allow path passes false for both.
            response.setDisallowCall(deny);
            response.setRejectCall(rejectCall);
            response.setSkipCallLog(skipCallLog);
            // The system call notification is never suppressed, not even for blocked calls. The
            // app's own notification is controlled separately by showNotification.
            response.setSkipNotification(false);

            // respondToCall must run before the notification and change event, so the telephony
            // decision is not delayed by app-side work.
            respondToCall(callDetail, response.build());

            if (showNotification) {
                // The notification text is fixed and does not include the blocked number or the
                // motif.
                notifier.notifyBlockedCall("-",getString(R.string.has_blocked),"null");
            }
            // Fired after every response, including allowed calls, so that list views can refresh
            // their call data.
            ContactsChangedEvent.getInstance().notifyChanged();
        } catch (Exception ex) {
            Timber.e(ex, "ERROR =>");
        }
    }

    /**
     * Checks whether the normalised phone number is present in the local
     * block list.
     *
     * @param phoneNumber normalised number to look up
     * @return {@code true} if the number is listed and block-list blocking is enabled
     */
    private boolean isInBlockList(String phoneNumber) {
        // Respect the master toggle in settings
        if (!blacklistEnabled) return false;
        // A new helper is created for each lookup. Nothing is cached between calls.
        BlockedNumberDb blockedNumberDb = new BlockedNumberDb(this);
        return blockedNumberDb.containsNumber(phoneNumber);
    }

    /**
     * Checks whether the normalised phone number matches one of the user's
     * blocking rules.
     *
     * @param phoneNumber normalised number to look up
     * @return {@code true} if the number matches a rule and rule blocking is enabled
     */
    private boolean matchesPatternRule(String phoneNumber) {
        // Respect the master toggle in settings
        if (!patternRulesEnabled) return false;
        // Rule matching is delegated to BlockedNumbersDatabase.isNumberBlocked with the normalised
        // number.
        BlockedNumbersDatabase blockedRulesDb = new BlockedNumbersDatabase(this);
        return blockedRulesDb.isNumberBlocked(phoneNumber);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Entry point called by the Android telephony framework when an incoming call
     * arrives. Runs the blocking rules and responds to the call.
     *
     * @param incomingCall call details including the raw originating phone number
     */
    @Override
    public void onScreenCall(Call.Details incomingCall) {
        // Settings and the notifier are rebuilt on every call rather than in onCreate, so the
        // service never acts on stale preferences.
        settings = new AppSettings(this);
        // Read all blocking preferences from the settings store
        screeningEnabled = settings.isCallBlocker(this);
        patternRulesEnabled = settings.isBlockStartsWith(this);
        blacklistEnabled = settings.isBlockMyList(this);
        blockAll = settings.isBlockAll(this);
        blockUnknownNumbers = settings.isBlockPrivate(this);
        notifier = new CallNotifier(this);

        // Only perform screening logic if the user has enabled call blocking
        if (screeningEnabled) {
            // This stays null when the handle is absent, and that null is what motif 1 treats as a
            // private caller.
            String phoneNumber;
            try {
                // incomingCall.getHandle() may return null for withheld / hidden numbers
                String rawNumber = incomingCall.getHandle() != null
                        ? incomingCall.getHandle().toString() : null;
                // Strip the "tel:" prefix that the framework adds to the raw handle URI
                if (rawNumber != null) rawNumber = rawNumber.replace("tel:", "");
                // Normalise the number so all comparisons are consistent
                PhoneNumberFormatter formatter = new PhoneNumberFormatter(this);
                // formatE164 receives null when the handle is missing. Any exception here ends
                // screening without a response.
                phoneNumber = formatter.formatE164(rawNumber);
            } catch (Exception ex) {
                // On a formatting failure the method returns without calling answerCall, so no
                // explicit decision is sent for this call.
                Timber.e(ex, "ERROR ==>");
                return;
            }

            // ── MOTIF 1 – block private / hidden numbers ─────────────────────────
            // A number that could not be resolved is treated as a private caller
            if (blockUnknownNumbers && (phoneNumber == null)) {
                // The call is always disallowed. Only rejecting, as opposed to silently
                // disallowing, and the app notification depend on the private-number options. The
                // call log entry is kept.
                answerCall(incomingCall, 1, true, settings.isBlockPrivateReject(this), false, settings.isBlockPrivateNotify(this));
                return;
            }

            // ── MOTIF 2 – block numbers on the block list ────────────────────────
            if (blacklistEnabled && isInBlockList(phoneNumber)) {
                // The flag test here repeats the one inside isInBlockList. It also skips the
                // database lookup when the list is off. A null number only reaches this point when
                // private blocking is off.
                answerCall(incomingCall, 2, true, settings.isBlockMyListReject(this) , false, settings.isBlockMyListNotify(this));
                return;
            }

            // ── MOTIF 3 – block numbers that match a blocking rule ───────────────
            if (patternRulesEnabled && matchesPatternRule(phoneNumber)) {
                // Rules are checked only after the block list, so a number on both is reported
                // with motif 2.
                answerCall(incomingCall, 3, true, settings.isBlockStartsWithReject(this), false, settings.isBlockStartsWithNotify(this));
                return;
            }


            // ── MOTIF 4 – allow, or block when block-all is on (default fall-through)
            answerCall(incomingCall, 4, blockAll, false, false, false);
        } else {
            // Blocking is globally disabled – allow every call through
            answerCall(incomingCall, 4, false, false, false, false);
        }
    }

}
