/*
 * Formats and describes phone numbers with libphonenumber, parsing each input against the region
 * from detectCountry so that numbers without a leading + are read as local ones. Each public
 * method forwards to a private helper. The formatting helpers return the input unchanged when it
 * cannot be parsed, while the location and carrier helpers return null. formatWithLocation keeps
 * its working value in an instance field, so one instance should not serve several threads at
 * once.
 */
package app.reminder;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;
import timber.log.Timber;

public class PhoneNumberFormatter extends CountryDetector {
    /**
     * Read and written only by getLocationDescription.
     */
    private String lastFormatted = null;

    public PhoneNumberFormatter(Context context) {
        super(context);
    }

    public String formatE164(String input) {
        return e164Format(input);
    }

    public String formatWithLocation(String phoneNumber) {
        return getLocationDescription(phoneNumber);
    }

    /**
     * Builds a place description from the offline geocoder in the default locale and puts the
     * carrier name in front when one is known. Parentheses are removed from the description; for
     * example, description "A (B)" with carrier "C" gives "C A B". An empty description or a parse
     * failure gives null, and any other exception, including a null input, is logged and also
     * gives null.
     */
    private String getLocationDescription(String to) {
        // Cleared first, so a parse failure does not return the previous number's description.
        lastFormatted = null;
        try {
            Phonenumber.PhoneNumber pn = PhoneNumberUtil.getInstance().parse(to.toString(), detectCountry());
            lastFormatted = PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(pn, Locale.getDefault());
        } catch (NumberParseException ignored) {
        } catch (Exception e) {
            Timber.e(e, "ERROR ==> Unexpected ->");
            return null;
        }
        if ("".equals(lastFormatted))
            lastFormatted = null;
        if (lastFormatted != null) {
            String label = getCarrierName(to);
            if (!TextUtils.isEmpty(label))
                lastFormatted = label + " " + lastFormatted.replaceAll("[()]", "");
            else
                lastFormatted = lastFormatted.replaceAll("[()]", "");
            return lastFormatted;
        }
        return null;
    }

    /**
     * Prefers the carrier name in the default locale and falls back to the English one; returns
     * null when both are empty or the number does not parse.
     */
    private String getCarrierName(String number) {
        try {
            PhoneNumberToCarrierMapper describer = PhoneNumberToCarrierMapper.getInstance();
            Phonenumber.PhoneNumber pn = PhoneNumberUtil.getInstance().parse(number, detectCountry());
            String defaultLabel = describer.getNameForNumber(pn, Locale.ENGLISH);
            String userLabel = describer.getNameForNumber(pn, Locale.getDefault());

            if (!TextUtils.isEmpty(userLabel)) {
                return userLabel;
            } else if (!TextUtils.isEmpty(defaultLabel)) {
                return defaultLabel;
            } else {
                return null;
            }
        } catch (NumberParseException ignored) {
        } catch (Exception e) {
            Timber.e(e, "ERROR ==> ");
            return null;
        }
        return null;
    }

    public String getCountryCode() {
        return getCallingCode();
    }

    /**
     * Returns the calling code of the detected region as text; for example region "US" gives "1".
     * libphonenumber returns 0 for an unknown or null region, so that case gives "0".
     */
    private String getCallingCode() {
        try {
            return String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(detectCountry()));
        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
            return null;
        }
    }

    public String formatInternational(String phoneNumber) {
        return internationalFormat(phoneNumber);
    }

    /**
     * Formats in international style, with a leading + and spaces between groups.
     */
    private String internationalFormat(String input) {
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsedPhoneNumber = phoneNumberUtil.parse(input, detectCountry());
            return phoneNumberUtil.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException ignored) {

        } catch (Exception e) {
            Timber.e(e, "ERROR ==> ");
        }
        return input;
    }

    public String formatNational(String phoneNumber) {
        return nationalFormat(phoneNumber);
    }

    /**
     * Formats in national style, as the number is dialled inside its own region.
     */
    private String nationalFormat(String input) {
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsedPhoneNumber = phoneNumberUtil.parse(input, detectCountry());
            return phoneNumberUtil.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException ignored) {

        } catch (Exception e) {
            Timber.e(e, "ERROR ==> ");
        }
        return input;
    }

    /**
     * Formats in E.164: + followed by the country code and number, with no spaces or punctuation.
     */
    private String e164Format(String input) {
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsedPhoneNumber = phoneNumberUtil.parse(input, detectCountry());
            return phoneNumberUtil.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException ignored) {

        } catch (Exception e) {
            Timber.e(e, "ERROR ==> ");
        }
        return input;
    }
}
