package app.contacts;

import android.content.Context;

import timber.log.Timber;
import app.reminder.PhoneNumberFormatter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallRecordingPath extends PhoneNumberFormatter {

    String recordingPath;
    File recordingDir;
    private String callerName;
    private String phoneNumber;

    /**
     * Once switched to the dot-prefixed name it stays that way for this instance.
     */
    private String folderName = "ContactsKvCallRecords";

    private Context context;


    public CallRecordingPath(String name, String phoneNumber, Context context) {
        super(context);
        this.callerName = name;
        this.phoneNumber = phoneNumber;
        this.context = context;
    }


    private String buildRecordingPath() {

        boolean isHiddenRecord = new AppSettings(context).isCallRecorderSec(context);
        if (isHiddenRecord) this.folderName = ".ContactsKvCallRecords";

        String fileName = callerName;
        String subDir = null;
        Date date = new Date();
        try {

            // A name that differs from the number is treated as a contact name: the sub-folder
            // becomes "Name +E164" and the file "Name_Here__+E164". Otherwise both use only the
            // formatted number, the file with a trailing underscore.
            if (!fileName.equals(phoneNumber)) {

                // The sub-folder number also drops every character other than digits and '+', but
                // the file name version drops only whitespace.
                subDir = fileName + " " + formatE164(phoneNumber.trim().replaceAll("\\s+", "").replaceAll("[^0-9+]", "")); //FORMATED ==>

                fileName = fileName.replaceAll("\\s+", "_")+"__" + formatE164(phoneNumber.trim().replaceAll("\\s+", "")); //E164 ==>

            } else {

                subDir = formatE164(phoneNumber.trim().replaceAll("\\s+", "")); //FORMATED ==>

                fileName = formatE164(phoneNumber.trim().replaceAll("\\s+", "")) + "_"; //E164 ==>
            }


        } catch (Exception e) {
            Timber.e(e, "ERROR ==> CALLER ID & SUBFOLDER CREATION");
        }

        recordingDir = new File(StorageDirs.documentsDir + "/" + folderName);
        if (!recordingDir.exists()) {
            if (!recordingDir.mkdirs()) {
                Timber.e("ERROR ==> FAILED TO CREATE mediaStorage DIRECTORY");
                return null;
            }
        }

        File sub = new File(recordingDir + "/" + subDir);
        if (!sub.exists()) {
            if (!sub.mkdirs()) {
                Timber.e("ERROR ==> FAILED TO CREATE SUB-DIRECTORY");
                return null;
            }
        }

        this.recordingPath = StorageDirs.documentsDir + "/" + folderName + "/" + subDir;
        // Example result: ".../Documents/ContactsKvCallRecords/Name
        // +E164/Name__+E164___dd_MM_yyyy_HH_mm_ss.mp4".
        String path = this.recordingPath + "/" + fileName + "___" + formatTimestamp(date) + ".mp4";
        File cachedMedia = new File(this.recordingPath+ "/.nomedia");
        boolean created = false;
        try {
            // createNewFile returns false if .nomedia already exists, so an existing file only
            // leads to the debug log.
            created = cachedMedia.createNewFile();
            if (!cachedMedia.exists()) {
                if (!created) Timber.e("ERROR ==> FAILED TO CREATE NOMEDIA FILE");
            } else {
                Timber.d("nomedia already exists, returning");
            }
        } catch (IOException e) {
            Timber.e(e, "ERROR ==> .NOMEDIA CREATION ERROR");
        }
        return path;
    }


    private String formatTimestamp(Date time) {
        // The pattern has no characters that are unsafe in file names, but the default locale sets
        // which digits appear.
        SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss", Locale.getDefault());
        return formatter.format(time);
    }


    public String getRecordingPath() {
        return buildRecordingPath();
    }

}
