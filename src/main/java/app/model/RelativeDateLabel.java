/*
 * Pairs a label with a date and renders the date through TimeFormatter: time only for today, full
 * date and time otherwise; notes and color are not kept.
 */
package app.model;

import android.content.Context;

import app.contacts.TimeFormatter;

import java.util.Date;

public class RelativeDateLabel {

	private String label;
	private String caption;
	private Date date;
	private TimeFormatter formatter;
	private Context context;

	public RelativeDateLabel(String label, String caption, String notes, String color, Date date) {
		this.label = label;
		this.caption = caption;
		this.date = date;
		formatter = new TimeFormatter(context);
	}

	public String getText() {
		if (formatter.isToday(date)) {
			return formatter.formatTime(date);
		} else {
			return formatter.formatFullDateTime(date);
		}
	}

	/**
	 * Returns the label, the first constructor argument.
	 */
	public String getCaption() {
		return label;
	}

}
