/*
 * Wraps the app's default SharedPreferences in typed getters and a few setters, so each option is
 * read through one key name and one default kept in this class. The constructor looks up the
 * preference store once, and every method reads or writes that same instance, so values written by
 * other code using the default preferences file are seen here at once. Getters never write. A
 * missing key falls back to the literal default in that call, and setters persist with apply().
 */
package app.contacts;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Objects;

public class AppSettings {

    private Context context;
    /**
     * Default shared preferences for the given context; every getter and setter below goes through
     * this one instance.
     */
    private SharedPreferences prefs;

    /**
     * Preferences are resolved here once rather than on each call, so the store is fixed to the
     * context passed at construction.
     */
    public AppSettings(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Blocking switches default to false, so a fresh install blocks nothing until a mode is turned
     * on; the Notify and Reject variants of each mode are separate keys, read independently.
     */
    public boolean isBlockAll(Context context) {
        return prefs.getBoolean("block_all", false);
    }

    public boolean isBlockPrivate(Context context) {
        return prefs.getBoolean("block_private", false);
    }

    public boolean isBlockPrivateNotify(Context context) {
        return prefs.getBoolean("block_private_notify", false);
    }

    public boolean isBlockPrivateReject(Context context) {
        return prefs.getBoolean("block_private_reject", false);
    }

    public boolean isBlockMyList(Context context) {
        return prefs.getBoolean("block_my_list", false);
    }

    public boolean isBlockMyListNotify(Context context) {
        return prefs.getBoolean("block_my_list_notify", false);
    }

    public boolean isBlockMyListReject(Context context) {
        return prefs.getBoolean("block_my_list_reject", false);
    }

    public boolean isBlockStartsWith(Context context) {
        return prefs.getBoolean("block_starts_with", false);
    }

    public boolean isBlockStartsWithNotify(Context context) {
        return prefs.getBoolean("block_starts_with_notify", false);
    }

    public boolean isBlockStartsWithReject(Context context) {
        return prefs.getBoolean("block_starts_with_reject", false);
    }

    /**
     * Integer keys must have been stored with putInt, because SharedPreferences throws
     * ClassCastException if the stored value has another type. A missing key gives 4.
     */
    public int getCallAnnounceSpeed(Context context) {
        return prefs.getInt("key_call_announce_speed", 4);
    }

    /**
     * A missing key gives 8; the reminder volume below uses the same default.
     */
    public int getCallAnnounceVolume(Context context) {
        return prefs.getInt("key_call_announce_vol", 8);
    }

    public boolean isCallBlocker(Context context) {
        return prefs.getBoolean("call_blocker", false);
    }

    public boolean isGeoFix(Context context) {
        return prefs.getBoolean("key_geo_fix", false);
    }

    public boolean isNameFix(Context context) {
        return prefs.getBoolean("key_name_fix", false);
    }

    public boolean isCallRecording(Context context) {
        return prefs.getBoolean("key_call_recording", false);
    }

    public boolean isCallRecorderAccepted(Context context) {
        return prefs.getBoolean("key_call_recorder_accepted", false);
    }

    /**
     * One of the few recorder options that defaults to true when the key is absent.
     */
    public boolean isCallRecorderAudioAuto(Context context) {
        return prefs.getBoolean("key_call_recorder_audioAuto", true);
    }

    public boolean isCallRecorderAuto(Context context) {
        return prefs.getBoolean("key_call_recorder_auto", false);
    }

    public boolean isCallRecorderDeleteUnused(Context context) {
        return prefs.getBoolean("key_call_recorder_deleteUnused", false);
    }

    /**
     * The value is kept as a string. A missing key yields "1", and parsing is left to the caller,
     * unlike getThumbs.
     */
    public String getCallRecorderMethod(Context context) {
        return prefs.getString("key_call_recorder_method", "1");
    }

    /**
     * Same string form as the method setting, defaulting to "2".
     */
    public String getCallRecorderQuality(Context context) {
        return prefs.getString("key_call_recorder_quality", "2");
    }

    public boolean isCallRecorderSec(Context context) {
        return prefs.getBoolean("key_call_recorder_sec", false);
    }

    /**
     * Animation, confirmation and swipe switches mostly default to true, so these features are on
     * until turned off; their dark variants default to false.
     */
    public boolean isCallerAnimation(Context context) {
        return prefs.getBoolean("key_caller_animation", true);
    }

    public boolean isCallerAnimationDark(Context context) {
        return prefs.getBoolean("key_caller_animation_dark", false);
    }

    public boolean isCallsCallConfirm(Context context) {
        return prefs.getBoolean("key_calls_callConfirm", true);
    }

    public boolean isCallsDeleteConfirm(Context context) {
        return prefs.getBoolean("key_calls_deleteConfirm", true);
    }

    public boolean isCallsSwipe(Context context) {
        return prefs.getBoolean("key_calls_swipe", true);
    }

    public boolean isContactAnimation(Context context) {
        return prefs.getBoolean("key_contact_animation", true);
    }

    public boolean isContactAnimationDark(Context context) {
        return prefs.getBoolean("key_contact_animation_dark", false);
    }

    public boolean isContactCallConfirm(Context context) {
        return prefs.getBoolean("key_contact_callConfirm", true);
    }

    public boolean isContactHideRecs(Context context) {
        return prefs.getBoolean("key_contact_hide_recs", false);
    }

    public boolean isContactsOpenAnimation(Context context) {
        return prefs.getBoolean("key_contacts_open_animation", false);
    }

    public boolean isContactShowAccsTab(Context context) {
        return prefs.getBoolean("key_contact_show_accsTab", true);
    }

    public boolean isContactShowRecsTab(Context context) {
        return prefs.getBoolean("key_contact_show_recsTab", true);
    }

    public boolean isContactsCallConfirm(Context context) {
        return prefs.getBoolean("key_contacts_callConfirm", true);
    }

    public boolean isContactsSide(Context context) {
        return prefs.getBoolean("key_contacts_side", true);
    }

    public boolean isContactsSwipe(Context context) {
        return prefs.getBoolean("key_contacts_swipe", true);
    }

    public boolean isDialerAnimation(Context context) {
        return prefs.getBoolean("key_dialer_animation", true);
    }

    public boolean isDialerCallConfirm(Context context) {
        return prefs.getBoolean("key_dialer_callConfirm", true);
    }

    /**
     * Package-private, unlike the other getters, so it can only be called from within
     * app.contacts.
     */
    boolean isDialerVibrate(Context context) {
        return prefs.getBoolean("key_dialer_vibrate", false);
    }

    public boolean isFavoritesCallConfirm(Context context) {
        return prefs.getBoolean("key_favorites_callConfirm", true);
    }

    public boolean isFavoritesSide(Context context) {
        return prefs.getBoolean("key_favorites_side", false);
    }

    public boolean isFavoritesSwipe(Context context) {
        return prefs.getBoolean("key_favorites_swipe", true);
    }

    /**
     * A missing key gives -1, and the setter below can also store that value; the selected filter
     * defaults to 0.
     */
    public int getFilterContactsBy(Context context) {
        return prefs.getInt("filterContactsBy", -1);
    }

    public int getFilterContactsBySelected(Context context) {
        return prefs.getInt("filterContactsBySelected", 0);
    }

    public boolean isOpeningTab(Context context) {
        return prefs.getBoolean("key_opening_tab", true);
    }

    public int getPicQuality(Context context) {
        return prefs.getInt("key_pic_qualityN", 85);
    }

    public int getReminderAnnounceSpeed(Context context) {
        return prefs.getInt("key_reminder_announce_speed", 4);
    }

    public int getReminderVolume(Context context) {
        return prefs.getInt("key_reminder_vol", 8);
    }

    public int getSortContactsBy(Context context) {
        return prefs.getInt("sortContactsBy", 0);
    }

    /**
     * Returns the theme name as a string, or "light" when nothing is stored.
     */
    public String getAppTheme(Context context) {
        return prefs.getString("key_app_theme", "light");
    }

    /**
     * Unlike the other string settings, this one is parsed here. A stored "3" returns 3 and a
     * missing key returns 1, while a non-numeric stored string throws NumberFormatException to the
     * caller.
     */
    public int getThumbs(Context context) {
        return Integer.parseInt(Objects.requireNonNull(prefs.getString("key_thumbs", "1")));
    }

    public boolean isCallAnnounceName(Context context) {
        return prefs.getBoolean("key_call_announce_name", false);
    }

    public boolean isReminderAnnounceName(Context context) {
        return prefs.getBoolean("key_reminder_announce_name", false);
    }

    public boolean isCallAnnounceOn(Context context) {
        return prefs.getBoolean("key_call_announce_on", false);
    }

    public boolean isCallAnnounceVolControl(Context context) {
        return prefs.getBoolean("key_call_announce_vol_control", false);
    }

    public boolean isReminderIsVoice(Context context) {
        return prefs.getBoolean("key_reminder_is_voice", false);
    }

    public boolean isReminderVolControl(Context context) {
        return prefs.getBoolean("key_reminder_vol_control", false);
    }

    /**
     * Each put runs as its own edit. apply() updates the in-memory values immediately and writes
     * to disk in the background, so a getter called right after already sees false.
     */
    public void resetAnimationDark(Context context) {
        prefs.edit().putBoolean("key_caller_animation_dark", false).apply();
        prefs.edit().putBoolean("key_contact_animation_dark", false).apply();
    }

    public void disableCallAnnounceOn(Context context) {
        prefs.edit().putBoolean("key_call_announce_on", false).apply();
    }

    /**
     * Turns off both recording and automatic recording, so isCallRecorderAuto also reads false
     * afterwards.
     */
    public void disableCallRecording(Context context) {
        prefs.edit().putBoolean("key_call_recording", false).apply();
        prefs.edit().putBoolean("key_call_recorder_auto", false).apply();
    }

    /**
     * Writes the value that getFilterContactsBy returns. No range check is made, so any int,
     * including -1, is stored as given.
     */
    public void setFilterContactsBy(Context context, int value) {
        prefs.edit().putInt("filterContactsBy", value).apply();
    }

    public void setFilterContactsBySelected(Context context, int value) {
        prefs.edit().putInt("filterContactsBySelected", value).apply();
    }

    /**
     * Stored with putInt, so any reader of this key must use getInt.
     */
    public void setMissedCounts(Context context, int value) {
        prefs.edit().putInt("key_missedCounts", value).apply();
    }

    /**
     * Pairs with getSortContactsBy, which returns 0 when nothing was ever saved.
     */
    public void setSortContactsBy(Context context, int value) {
        prefs.edit().putInt("sortContactsBy", value).apply();
    }

}
