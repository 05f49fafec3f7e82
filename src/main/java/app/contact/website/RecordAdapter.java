/*
 * Lists call recordings by name and date and lets the user play or delete each one. A tap hands
 * the recording file to a viewer app through a FileProvider URI, with read permission granted. A
 * long press asks for confirmation, deletes the file, and removes the entry from the shared list
 * only when the file was really deleted. Positions are read from the holder at the moment of the
 * tap.
 */
package app.contact.website;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.Notifier;
import timber.log.Timber;
import app.model.CallRecording;

import com.wellero.contactskv.R;

import java.io.File;
import java.util.List;

/**
 * Keeps the caller's list itself, so removals after a delete also show up in it.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    private List<CallRecording> records;
    private Context context;
    private Notifier toaster;


    public RecordAdapter(Context context, List<CallRecording> records) {
        this.records = records;
        this.context = context;
        this.toaster = new Notifier(context);
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.contact_records_item, parent, false);
        return new RecordViewHolder(view);
    }

    /**
     * Binds only the text. Click handling lives in the holder, which reads the position when
     * tapped.
     */
    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        TextView nameText = holder.nameText;
        TextView dateText = holder.dateText;

        nameText.setText(records.get(position).getName());
        dateText.setText(records.get(position).getDate());
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView nameText;
        TextView dateText;

        public RecordViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.contact_recs_name);
            dateText = itemView.findViewById(R.id.contact_recs_date);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Any failure here, such as a path the file provider does not cover, ends in a short error
         * message instead of a crash.
         */
        @Override
        public void onClick(View v) {
            try{
                // get position
                int position = getLayoutPosition();

                // get recording path
                String recordingPath = records.get(position).getPath();

                Intent recordIntent = new Intent(Intent.ACTION_VIEW);

                // The file is handed on through this app's file provider, readable by the player.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(recordingPath));
                // The type is always set to video/mp4, so the viewer is picked by that type
                // whatever the file holds.
                recordIntent.setDataAndType(uri, "video/mp4");
                // Without this grant, the receiving app could not read the content URI.
                recordIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // resolveActivity checks for a matching app first. If none resolves, the intent is
                // wrapped in a chooser titled with the pick_app string.
                if (recordIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(recordIntent);
                } else {
                    // select app to open
                    recordIntent = Intent.createChooser(recordIntent, context.getString(R.string.pick_app));
                    context.startActivity(recordIntent);
                }
            }catch (Exception e){
                toaster.show("Couldn't open or play mediafile!!!","S");
            }

        }

        @Override
        public boolean onLongClick(View v) {
            //get position
            final int position = getLayoutPosition();
            // get recording path
            String recordingPath = records.get(position).getPath();
            // Position and file are fixed at long-press time and used later by the confirm button.
            final File file = new File(recordingPath);

            AlertDialog.Builder mDialog;
            mDialog = new AlertDialog.Builder(context);

            mDialog.setMessage(context.getString(R.string.confirm_rec_delete));

            mDialog.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list entry is removed only when File.delete reports success, so a failed
                    // delete leaves the row in place. The dialog is dismissed either way.
                    boolean deleted = file.delete();
                    if (deleted){
                        try {
                            // notifyItemRemoved after the removal updates just this one row.
                            // Exceptions here, such as a position past the end of the list, are
                            // only logged.
                            records.remove(position);
                            RecordAdapter.this.notifyItemRemoved(position);
                        }catch (Exception e){
                            Timber.e(e, "Media File Deletion ERROR");
                        }
                    }
                    dialog.dismiss();
                }
            });
            mDialog.setNegativeButton(context.getString(R.string.decline), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // show dialog
            mDialog.show();

            return true;
        }
    }
}
