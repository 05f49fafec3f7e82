/*
 * Reads the phone accounts and SIM subscriptions of the device through the telecom, telephony and
 * subscription system services of a given Context. getCallCapableAccounts and getSubscriptions
 * return null when READ_PHONE_STATE is not granted, and the former also returns null after any
 * exception, so callers must handle null. findAccountIndex finds an account id in a list such as
 * the one getCallCapableAccounts returns, and getSimCount picks its API call by SDK level.
 */
package app.reminder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import timber.log.Timber;

import java.util.List;
import java.util.Objects;

public class SimInfoProvider {
    private final Context context;

    public SimInfoProvider(Context context) {
        this.context = context;
    }

    public List<PhoneAccountHandle> getCallCapableAccounts() {
        List<PhoneAccountHandle> phoneAccounts;
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            phoneAccounts = telecomManager.getCallCapablePhoneAccounts();

        } catch (Exception ex) {
            Timber.e(ex, "ERROR ==> ");
            phoneAccounts=null;
        }
        return phoneAccounts;
    }

    public int getSimCount() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneCount;
        // getActiveModemCount exists from Android 11 (R); older releases use getPhoneCount.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            phoneCount = manager.getActiveModemCount();
        } else {
            phoneCount = manager.getPhoneCount();
        }
        return phoneCount;
    }

    /**
     * Returns the zero-based position of the first handle whose getId equals the id, or -1 for a
     * null id, a null list or no match; a match on the second handle gives 1, because i is
     * incremented before the comparison.
     */
    public int findAccountIndex(List<PhoneAccountHandle> phoneAccounts,
                                String selectedAccountId) {
        int selectedIndex = -1;
        if (selectedAccountId == null || null == phoneAccounts) {
            return -1;
        }
        int i = 0;
        for (PhoneAccountHandle accountHandle : phoneAccounts) {
            i++;
            if (Objects.equals(accountHandle.getId(), selectedAccountId)) {
                selectedIndex = i - 1;
                break;
            }
        }
        return selectedIndex;
    }

    public List<SubscriptionInfo> getSubscriptions() {
        // Gives null when the service is unavailable or the permission is missing; otherwise it
        // returns whatever getActiveSubscriptionInfoList gives.
        SubscriptionManager mSubscriptionManager = ContextCompat.getSystemService(context, SubscriptionManager.class);
        List<SubscriptionInfo> subscriptionsList = null;

        if (null != mSubscriptionManager) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Timber.d("No Crash! Error ==> Permissions!?");
                return null;
            } else {
                subscriptionsList = mSubscriptionManager.getActiveSubscriptionInfoList();

            }

        }
        return subscriptionsList;
    }


}
