package app.calls;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.contact.website.RecordAdapter;
import app.contacts.AppSettings;
import app.contacts.StorageDirs;
import app.contacts.TimeFormatter;
import app.model.CallRecording;
import app.model.ContactDetails;
import app.reminder.AndroidContactSource;
import app.reminder.PhoneNumberFormatter;

import com.wellero.contactskv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The contact's call-recordings tab, for the contact id saved under TAG_ID: the files in the
 * folders CallRecordingPath makes for each of its numbers ("name E164" under the records folder).
 */
public class CallRecordsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_records, container, false);
        Context context = requireActivity();
        // The contact id comes from the shared MyPrefs file, not from fragment arguments, and is
        // null if TAG_ID was never saved.
        String contactId = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("TAG_ID", null);
        RecyclerView list = view.findViewById(R.id.rvContactRecords);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecordAdapter(context, loadRecords(context, new AndroidContactSource(context, contactId))));
        return view;
    }

    private List<CallRecording> loadRecords(Context context, AndroidContactSource contact) {
        // Which of the two folders is read depends on isCallRecorderSec; the names differ only by
        // the leading dot.
        String folder = new AppSettings(context).isCallRecorderSec(context) ? ".ContactsKvCallRecords" : "ContactsKvCallRecords";
        PhoneNumberFormatter formatter = new PhoneNumberFormatter(context);
        TimeFormatter timeFormatter = new TimeFormatter(context);
        String name = contact.getDisplayName();
        List<CallRecording> records = new ArrayList<>();
        for (ContactDetails phone : contact.getPhoneNumbers()) {
            // Spaces and every character except digits and '+' are stripped before formatting, for
            // example "+1 (555) 010" becomes "+1555010", so the folder name can match the one made
            // for that number.
            String number = formatter.formatE164(phone.getName().trim().replaceAll("\\s+", "").replaceAll("[^0-9+]", ""));
            File[] files = new File(StorageDirs.documentsDir, folder + "/" + name + " " + number).listFiles();
            // listFiles returns null when the folder is missing or unreadable; that number then
            // adds no recordings.
            if (files == null) continue;
            for (File file : files) {
                // Only .mp4 files count as recordings; anything else in the folder is skipped.
                if (file.getName().endsWith(".mp4")) {
                    records.add(new CallRecording(file.getName(), timeFormatter.formatFullDateTime(new Date(file.lastModified())), file.getPath()));
                }
            }
        }
        return records;
    }
}
