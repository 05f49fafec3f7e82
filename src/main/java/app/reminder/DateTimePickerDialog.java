/*
 * Shows a dialog in which the user picks a date, a time and a note for a reminder about one
 * contact, checks the choice, hands it to ReminderScheduler and reports it through a Callback.
 * Callers may call setCalendar and setIs24Hour, then show, which seeds the pickers from the
 * calendar and reads the contact's name and number from a Bundle; setupViews then wires the
 * buttons, and onClick switches pickers, schedules or cancels. Every dismissal clears the calendar
 * and the 24-hour flag, so the setters must be called again before each show.
 */
package app.reminder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.AppCompatButton;

import app.contacts.Notifier;

import app.scheduling.ReminderScheduler;

import com.wellero.contactskv.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimePickerDialog implements View.OnClickListener {
    private final Dialog dialog;
    private final Context context;
    private final Callback callback;
    /**
     * Stays null until setCalendar or show sets it; setCalendar stores the caller's own object, so
     * Set writes the picked date straight into it.
     */
    private Calendar calendar = null;
    private ViewSwitcher viewSwitcher;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private AppCompatButton dateButton;
    private AppCompatButton timeButton;
    /**
     * Read only in setupViews, so a change made while the dialog is showing takes effect at the
     * next show.
     */
    private boolean is24Hour = true;
    /**
     * Copied from the calendar in show to seed the time picker, then overwritten with the picked
     * values on Set.
     */
    private int hour;
    private int minute;
    private boolean dismissOnSet = true;
    /**
     * Filled from the Bundle in show and passed on to the scheduler; Bundle.getString gives null
     * for an absent key.
     */
    private String phoneNumber;
    private String contactName;
    private EditText noteField;

    public DateTimePickerDialog(Context context, Callback callback) {
        this.callback = callback;

        dialog = new Dialog(context);
        this.context = context;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.date_time_picker);

        // Fires after Set, Cancel or any other dismissal, so the next show starts from the current
        // time unless setCalendar is called again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog) {
                reset();
            }
        });
    }

    private String getAmPm(Calendar calendar) {
        return (calendar.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM";
    }

    /**
     * Maps 0..23 to 1..12: 0 becomes 12, 12 stays 12, 13 becomes 1 and 23 becomes 11.
     */
    private int to12Hour(int hour) {
        if (hour == 0) {
            hour = 12;
        } else if (hour > 12) {
            hour -= 12;
        }
        return hour;
    }

    /**
     * The month is set on the first day of today's month, so a shorter month does not roll over.
     */
    private String getMonthLong(int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        SimpleDateFormat monthDate = new SimpleDateFormat("MMMM",
                Locale.getDefault());
        monthDate.setCalendar(calendar);
        return monthDate.format(calendar.getTime());
    }

    /**
     * Abbreviated counterpart of getMonthLong, using the same first-of-month anchor and the
     * default locale.
     */
    private String getMonthShort(int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        SimpleDateFormat monthDate = new SimpleDateFormat("MMM",
                Locale.getDefault());
        monthDate.setCalendar(calendar);
        return monthDate.format(calendar.getTime());
    }

    /**
     * Moves today's calendar to the given weekday (Calendar.SUNDAY 1 to SATURDAY 7) and formats
     * that date; which date it lands on does not matter, only its weekday name.
     */
    private String getDayLong(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, day);
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE",
                Locale.getDefault());
        dayFormat.setCalendar(calendar);
        return dayFormat.format(calendar.getTime());
    }

    private String getDayShort(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, day);
        SimpleDateFormat dayFormat = new SimpleDateFormat("EE",
                Locale.getDefault());
        dayFormat.setCalendar(calendar);
        return dayFormat.format(calendar.getTime());
    }

    /**
     * Only the calendar and the 24-hour flag are cleared; the contact fields keep their values
     * until the next show overwrites them.
     */
    private DateTimePickerDialog reset() {
        calendar = null;
        is24Hour = true;
        return this;
    }

    /**
     * Needs a non-null calendar, which show guarantees by filling it in before calling this.
     */
    private void setupViews() {
        dateButton = dialog.findViewById(R.id.btn_date);
        timeButton = dialog.findViewById(R.id.btn_time);
        final View setButton = dialog.findViewById(R.id.btn_set);
        setButton.setOnClickListener(this);
        final View cancelButton = dialog.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        viewSwitcher = dialog.findViewById(R.id.view_switcher);
        datePicker = dialog.findViewById(R.id.date_picker);
        timePicker = dialog.findViewById(R.id.time_picker);
        noteField = dialog.findViewById(R.id.reminderNote);

        dateButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        timePicker.setIs24HourView(is24Hour);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        // MONTH is zero-based as DatePicker expects, and Calendar.DATE is the day of the month.
        datePicker.updateDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        // Starts on the time picker: the click disables the time button and moves the switcher off
        // the date picker if it is showing.
        timeButton.performClick();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The disabled button marks the picker on screen; the switcher moves only when the other
        // child is showing, because showPrevious and showNext cycle through the children.
        if (id == R.id.btn_date) {
            timeButton.setEnabled(true);
            dateButton.setEnabled(false);
            if (viewSwitcher.getCurrentView() != datePicker) {
                viewSwitcher.showPrevious();
            }
        }

        if (id == R.id.btn_time) {
            timeButton.setEnabled(false);
            dateButton.setEnabled(true);
            if (viewSwitcher.getCurrentView() == datePicker) {
                viewSwitcher.showNext();
            }
        }

        if (id == R.id.btn_set) {
            // With no callback, Set neither checks nor schedules anything and only closes the
            // dialog.
            if (callback != null) {
                int month = datePicker.getMonth();
                int year = datePicker.getYear();
                int day = datePicker.getDayOfMonth();
                String notes = noteField.getText().toString();
                hour = timePicker.getHour();
                minute = timePicker.getMinute();
                // Changes only year to minute, so the seconds and milliseconds already in the
                // calendar stay, and the callback can report a nonzero second.
                calendar.set(year, month, day, hour, minute);


                // Built separately with seconds and milliseconds zeroed, so the past check works
                // on whole minutes: 14:05 picked at 14:05:30 becomes 14:05:00.000, which is not
                // later than now, so it counts as past.
                final Calendar reminderTime = Calendar.getInstance();
                reminderTime.set(Calendar.YEAR, year);
                reminderTime.set(Calendar.MONTH, month);
                reminderTime.set(Calendar.DATE, day);
                reminderTime.set(Calendar.HOUR_OF_DAY, hour);
                reminderTime.set(Calendar.MINUTE, minute);
                reminderTime.set(Calendar.SECOND, 0);
                reminderTime.set(Calendar.MILLISECOND, 0);
                Notifier notifier = new Notifier(context);
                // A time in the past or an existing reminder keeps the dialog open
                if (reminderTime.getTimeInMillis() <= System.currentTimeMillis()) {
                    notifier.show(context.getString(R.string.reminder_past_warn), "L");
                    return;
                }
                ReminderScheduler scheduler = new ReminderScheduler();
                int result = scheduler.schedule(context, reminderTime.getTimeInMillis(), contactName, phoneNumber, notes);
                // Only result 1 returns early; 3, 2 and 4 just choose a message, and any other
                // value shows none, and in all of these cases the callback runs and the dialog
                // closes.
                switch (result) {
                    case 1:
                        notifier.show(context.getString(R.string.reminder_exist_warn), "L");
                        return;
                    case 3:
                        notifier.show(context.getString(R.string.reminder_scheduled), "S");
                        break;
                    case 2:
                        notifier.show(context.getString(R.string.reminder_scheduled_not), "S");
                        break;
                    case 4:
                        notifier.show(context.getString(R.string.pro_only_feature), "S");
                        break;
                }
                // Told only once the time passed the checks above, as the dialog then closes.
                callback.onDateTimeSet(dialog, calendar, calendar.getTime(),
                        calendar.get(Calendar.YEAR), getMonthLong(calendar.get(Calendar.MONTH)),
                        getMonthShort(calendar.get(Calendar.MONTH)),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        getDayLong(calendar.get(Calendar.DAY_OF_WEEK)),
                        getDayShort(calendar.get(Calendar.DAY_OF_WEEK)),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        to12Hour(calendar.get(Calendar.HOUR_OF_DAY)),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND), getAmPm(calendar));
            }
            if (dialog.isShowing() && dismissOnSet) {
                dialog.dismiss();
            }
        }

        // The callback learns of the cancel before the dismiss, and the dismiss listener then
        // resets the state.
        if (id == R.id.btn_cancel) {
            if (callback != null) callback.onCancel();
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public DateTimePickerDialog setIs24Hour(boolean is24Hour) {
        this.is24Hour = is24Hour;
        return this;
    }

    /**
     * A null argument is ignored and keeps any earlier calendar.
     */
    public DateTimePickerDialog setCalendar(Calendar calendar) {
        if (calendar != null) {
            this.calendar = calendar;
        }
        return this;
    }

    /**
     * Does nothing while already showing; contactInfo must not be null, and setupViews runs only
     * after the calendar and time fields are filled.
     */
    public void show(Bundle contactInfo) {
        if (!dialog.isShowing()) {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            phoneNumber = contactInfo.getString("KEY_PHONE_NUMBER");
            contactName = contactInfo.getString("KEY_NAME");
            if (dialog.getWindow() != null) {
                dialog.getWindow().setGravity(Gravity.TOP);
            }
            dialog.show();
            setupViews();
        }
    }

    /**
     * onDateTimeSet receives the picked moment in several forms: a zero-based month number, month
     * and weekday names in the default locale, and the hour in both clocks, so 14:05 gives hour24
     * 14, hour12 2 and "PM".
     */
    public interface Callback {
        void onCancel();


        void onDateTimeSet(Dialog dialog, Calendar calendarSelected,
                           Date dateSelected, int year, String monthFullName,
                           String monthShortName, int monthNumber, int date,
                           String weekDayFullName, String weekDayShortName,
                           int hour24, int hour12, int min, int sec,
                           String AM_PM);
    }
}
