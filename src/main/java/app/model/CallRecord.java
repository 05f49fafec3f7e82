/*
 * Record of one call: contact details, date, a duration held as text of whole seconds, and a
 * status, which is the only private field with a setter; formatDuration turns the seconds into
 * clock text.
 */
package app.model;

import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

public class CallRecord {

	private String name;
	private String city;
	private String company;
	private String phone;
	private String email;
	private Date date;
	private String durationSeconds;
	private String status;
	/**
	 * Public and writable directly, unlike the other fields, which are private.
	 */
	public boolean pinned = false;
	private String photoUrl;
	private String label;
	private String notes;

	public CallRecord(String name, String phone, String email, String city, String company, Date date, String durationSeconds, String status, String label, String photoUrl, String notes) {
		this.name = name;
		this.phone = phone;
		this.email = email;
		this.city = city;
		this.company = company;
		this.date = date;
		this.durationSeconds = durationSeconds;
		this.status = status;
		this.label = label;
		this.photoUrl = photoUrl;
		this.notes = notes;
	}

	public String getNotes() {
		return notes;
	}

	public String getLabel() {
		return label;
	}

	public String getCompany() {
		return company;
	}

	public String getCity() {
		return city;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Hours, minutes and seconds are each derived from the same total, with the larger units
	 * subtracted back out: "3725" gives hours 1, min 62 and sec 3725, so the text is 1:02:05.
	 */
	public String formatDuration() {
		String durationText = "";
		// Null, empty or "0" give an empty string; text that is not an integer makes
		// Integer.parseInt throw NumberFormatException.
		if (!TextUtils.isEmpty(durationSeconds) && !durationSeconds.equals("0")) {
			int hours = Integer.parseInt(durationSeconds) / 60 / 60;
			int min = Integer.parseInt(durationSeconds) / 60;
			int sec = Integer.parseInt(durationSeconds);
			durationText = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, (min - hours * 60), (sec - min * 60));
		}
		return durationText;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public String getStatus() {
		return status;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
