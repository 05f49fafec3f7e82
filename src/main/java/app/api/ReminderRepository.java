package app.api;

import app.model.Reminder;

import java.util.List;

/**
 * Read access to the stored reminders (ReminderDatabase).
 */
public interface ReminderRepository {

    /**
     * Every stored reminder, with no filter or paging.
     */
    List<Reminder> getAllReminders();
}
