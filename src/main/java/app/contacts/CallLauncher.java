/*
 * callNumber and sendSms follow one flow. formatNumber cleans the input, and a single-SIM device
 * goes straight to placeCallWithHandle or sendSmsWithHandle with no account handle. On a multi-SIM
 * device, subscriptions are first assigned to slots 1 and 2 by list order, and each slot's
 * PhoneAccountHandle is found by searching handle ids for the slot's ICC id. If exactly one slot
 * has a handle it is used without asking; otherwise a two-option dialog lets the user choose. Both
 * private launchers refuse to go on when multi-SIM is set but the handle is null, and show a SIM
 * error through Notifier instead.
 */
package app.contacts;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import timber.log.Timber;

import app.interfaces.PhoneCallCallback;
import app.reminder.SimInfoProvider;
import app.util.ListUtils;

import com.wellero.contactskv.R;

/**
 * Places calls and opens SMS composers, choosing a SIM when more than one is present. The SIM ids
 * and names are cached in fields and are only overwritten, never cleared, so values from an
 * earlier lookup can survive into a later one; the handles are looked up again each time.
 */
public class CallLauncher {
    private Context context;
    private PhoneCallCallback callback;
    private final Notifier notifier;
    private final SimInfoProvider simManager;
    private PhoneAccountHandle sim1Handle;
    private PhoneAccountHandle sim2Handle;
    private String sim1IccId;
    private String sim1Name;
    private String sim2IccId;
    private String sim2Name;

    public CallLauncher(Context context) {
        this.context = context;
        simManager = new SimInfoProvider(context);
        notifier = new Notifier(context);
        sim1Handle = null;
        sim2Handle = null;
        sim1Name = null;
        sim2Name = null;
    }

    /**
     * Starts an ACTION_CALL intent for tel:number and adds the chosen account under the telecom
     * phone-account-handle extra only on multi-SIM devices. If CALL_PHONE is not granted, nothing
     * is started and no message is shown. For dial-pad calls the context must implement
     * PhoneCallCallback, and its closeScreen runs on the main thread one second after the call
     * starts; a context that does not implement it only logs the ClassCastException.
     */
    private void placeCallWithHandle(PhoneAccountHandle handle, String number, boolean hasMultiSim, boolean isPhonePadCall) {
        if (handle == null && hasMultiSim) {
            notifier.show(context.getString(R.string.sim_error), "S");
            return;
        }
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + number));
        if (hasMultiSim) {
            callIntent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", handle);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            context.startActivity(callIntent);
            notifier.show(context.getString(R.string.dial_calling), "S");
            if (isPhonePadCall) {
                try {
                    callback = (PhoneCallCallback) context;
                    if (callback != null) new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.closeScreen();
                        }
                    }, 1000);
                } catch (Exception e) {
                    Timber.d("ERROR ==> IDialerPad Related ==> %s ", e.toString());
                }
            }
        }
    }

    /**
     * Trims the number and encodes '#' as %23, because a raw '#' would start the URI fragment in
     * the tel: or smsto: data; for example, "*123#" becomes "*123%23". Null or empty input returns
     * null, while whitespace-only input returns an empty string, which callers also treat as
     * invalid.
     */
    private String formatNumber(Context context, String phoneNumber) {
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            try {
                phoneNumber =  phoneNumber.trim();
                if (phoneNumber.contains("#")) {
                    phoneNumber = phoneNumber.replace("#", "%23");
                }
            } catch (Exception e) {
                Timber.d("ERROR ==> Phone number format?  >%s< ", phoneNumber);
                phoneNumber = null;
            }
            return phoneNumber;
        }
        return null;
    }

    /**
     * Opens an SMS composer through ACTION_SENDTO on smsto:number. If resolveActivity finds a
     * handler, the intent starts directly; otherwise a chooser is shown. If starting throws, the
     * user sees a no-suitable-app message.
     */
    private void sendSmsWithHandle(PhoneAccountHandle handle, String contactNumber, boolean hasMultiSim) {
        if (handle == null && hasMultiSim) {
            notifier.show(context.getString(R.string.sim_error), "S");
            return;
        }
        Uri uri = Uri.parse("smsto:" + contactNumber);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        if (hasMultiSim) {
            sendIntent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", handle);
        }
        try {
            if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(sendIntent);
            } else {
                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.pick_app)));
            }
        } catch (Exception exc) {
            notifier.show(context.getString(R.string.no_suitable_app), "S");
            Timber.e(exc, "ERROR ==> couldn't find an app to complete send SMS action");
        }
    }

    /**
     * The selection dialog is built on the context passed here, but the call intent and messages
     * use the context given to the constructor.
     */
    public void callNumber(Context context, String number, final String LOG, String devModel, final boolean isPhonePadCall) {
        String phoneNumber = formatNumber(context, number);
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            if (simManager.getSimCount() > 1){
                int index = -1;
                // Index 0 fills slot 1 and every later subscription overwrites slot 2, so with
                // three subscriptions the third ends up in slot 2. A null display name is shown as
                // "N/A".
                for (SubscriptionInfo subInfo : ListUtils.safeList(simManager.getSubscriptions())) {
                    index++;
                    String currIccId  = subInfo.getIccId(); String currDisplayName = "N/A";
                    if (index == 0) {
                        sim1IccId = currIccId;
                        if (subInfo.getDisplayName() != null) {
                            currDisplayName = String.valueOf(subInfo.getDisplayName());
                        }
                        sim1Name = currDisplayName;
                    } else {
                        sim2IccId = currIccId;
                        if (subInfo.getDisplayName() != null) {
                            currDisplayName = String.valueOf(subInfo.getDisplayName());
                        }
                        sim2Name = currDisplayName;
                    }
                }
                sim1Handle = null;
                sim2Handle = null;
                // Matching is by substring: a handle whose id contains a slot's ICC id is taken
                // for that slot, and when several do, the last one wins.
                for (PhoneAccountHandle handle : ListUtils.safeList(simManager.getCallCapableAccounts())) {
                    if (sim1IccId != null && handle.getId().contains(sim1IccId)) {
                        sim1Handle = handle;
                    }
                    if (sim2IccId != null && handle.getId().contains(sim2IccId)) {
                        sim2Handle = handle;
                    }
                }
                try {
                    // If exactly one slot resolved, the call goes through it without asking. If
                    // both or neither resolved, the dialog below is shown, and picking a slot
                    // whose handle is null shows the SIM error instead of calling.
                    if (sim1Handle != null && sim2Handle == null) {
                        placeCallWithHandle(sim1Handle, phoneNumber, true, isPhonePadCall);
                        return;
                    } else if (sim2Handle != null && sim1Handle == null) {
                        placeCallWithHandle(sim2Handle, phoneNumber, true, isPhonePadCall);
                        return;
                    }
                    // The initial -1 leaves no option preselected in the single-choice list; the
                    // array lets the click listener record the choice.
                    final int[] checkedItem = {-1};
                    AlertDialog.Builder builder = new AlertDialog.Builder( context );
                    builder.setIcon(R.drawable.ic_action_touch);
                    builder.setTitle(context.getString(R.string.sim_select));
                    final String[] options = new String[]{"Sim 1 " + sim1Name, "Sim 2 " + sim2Name};
                    builder.setSingleChoiceItems(options, checkedItem[0], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkedItem[0] = which;
                            // The choice is read back from the label text, so option 0 always maps
                            // to slot 1 and option 1 to slot 2.
                            if (options[which].contains("Sim 1")) {
                                placeCallWithHandle(sim1Handle, phoneNumber, true, isPhonePadCall);
                            }
                            if (options[which].contains("Sim 2")) {
                                placeCallWithHandle(sim2Handle, phoneNumber, true, isPhonePadCall);
                            }
                            dialog.dismiss();
                        }
                    });
                    // Decline has an empty listener; the dialog closes by default and nothing is
                    // placed.
                    builder.setNegativeButton(context.getString(R.string.decline), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                } catch (Exception e) {
                    Timber.e(e, "ERROR ==> @public void phoneCall ==> %s ", e.toString());
                }
            } else {
                placeCallWithHandle(null, phoneNumber, false, isPhonePadCall);
            }
        } else {
            // Shown for null, empty or whitespace-only input.
            notifier.show(context.getString(R.string.no_valid_number), "L");
        }
    }

    /**
     * Uses the same slot assignment, handle matching and selection dialog as callNumber, but ends
     * in sendSmsWithHandle instead of a call and has no dial-pad handling.
     */
    public void sendSms(Context context, String number) {
        String phoneNumber = formatNumber(context, number);
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            if (simManager.getSimCount() > 1){
                int index = -1;
                for (SubscriptionInfo subInfo : ListUtils.safeList(simManager.getSubscriptions())) {
                    index++;
                    String currIccId  = subInfo.getIccId(); String currDisplayName = "N/A";
                    if (index == 0) {
                        sim1IccId = currIccId;
                        if (subInfo.getDisplayName() != null) {
                            currDisplayName = String.valueOf(subInfo.getDisplayName());
                        }
                        sim1Name = currDisplayName;
                    } else {
                        sim2IccId = currIccId;
                        if (subInfo.getDisplayName() != null) {
                            currDisplayName = String.valueOf(subInfo.getDisplayName());
                        }
                        sim2Name = currDisplayName;
                    }
                }
                sim1Handle = null;
                sim2Handle = null;
                for (PhoneAccountHandle handle : ListUtils.safeList(simManager.getCallCapableAccounts())) {
                    if (sim1IccId != null && handle.getId().contains(sim1IccId)) {
                        sim1Handle = handle;
                    }
                    if (sim2IccId != null && handle.getId().contains(sim2IccId)) {
                        sim2Handle = handle;
                    }
                }
                try {
                    if (sim1Handle != null && sim2Handle == null) {
                        sendSmsWithHandle(sim1Handle, phoneNumber, true);
                        return;
                    } else if (sim2Handle != null && sim1Handle == null) {
                        sendSmsWithHandle(sim2Handle, phoneNumber, true);
                        return;
                    }
                    final int[] checkedItem = {-1};
                    AlertDialog.Builder builder = new AlertDialog.Builder( context );
                    builder.setIcon(R.drawable.ic_action_touch);
                    builder.setTitle(context.getString(R.string.sim_select));
                    final String[] options = new String[]{"Sim 1 " + sim1Name, "Sim 2 " + sim2Name};
                    builder.setSingleChoiceItems(options, checkedItem[0], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkedItem[0] = which;
                            if (options[which].contains("Sim 1")) {
                                sendSmsWithHandle(sim1Handle, phoneNumber, true);
                            }
                            if (options[which].contains("Sim 2")) {
                                sendSmsWithHandle(sim2Handle, phoneNumber, true);
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.decline), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                } catch (Exception e) {
                    Timber.e(e, "ERROR ==> @public void phoneSms ");
                }
            } else {
                sendSmsWithHandle(null, phoneNumber, false);
            }
        } else {
            notifier.show(context.getString(R.string.no_valid_number), "L");
        }
    }
}
