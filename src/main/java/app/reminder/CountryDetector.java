/*
 * Finds the device's country as an upper-case ISO code for phone number parsing. It tries the
 * mobile network, then the SIM, then the default locale, and uses the first one found. Subclasses
 * call detectCountry each time they need a region, so the result is worked out fresh on every
 * call.
 */
package app.reminder;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

abstract class CountryDetector {
    private TelephonyManager telephonyManager;

    CountryDetector(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private String getLocaleCountry() {
        Locale detectedLocale = Locale.getDefault();
        return detectedLocale != null ? detectedLocale.getCountry() : null;
    }

    private String getNetworkCountry() {
        // The network country is used only on GSM phones; on other phone types detectCountry moves
        // on to the SIM.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            String networkCountry = this.telephonyManager.getNetworkCountryIso();
            if (!TextUtils.isEmpty(networkCountry)) {
                return networkCountry;
            }
        }
        return null;
    }

    private String getSimCountry() {
        String simCountry = this.telephonyManager.getSimCountryIso();
        if (!TextUtils.isEmpty(simCountry)) {
            return simCountry;
        }
        return null;
    }

    String detectCountry() {
        String country;
        country = getNetworkCountry();
        if (country == null) {
            country = getSimCountry();
        }
        if (country == null) {
            country = getLocaleCountry();
        }
        // Example: SIM "gb" becomes "GB", the upper-case region form PhoneNumberUtil expects.
        if (country != null) {
            return country.toUpperCase(Locale.ROOT);
        } else {
            return null;
        }

    }
}
