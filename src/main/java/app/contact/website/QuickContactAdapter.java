/*
 * Shows dialpad search results as rows of a name and a number, highlighting the part that matches
 * the typed filter. applyFilter swaps in a new list, filter text and pattern, then redraws every
 * row. Each bind reads its row on a worker thread, looks up the photo URI, and posts to the main
 * looper to set the highlighted texts and start a Glide load. Tapping a row hands its number and
 * name to the hosting DialerPadActivity. The highlighters read filterText and filterPattern, so
 * they reflect the most recent applyFilter call.
 */
package app.contact.website;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.avatar.BitmapLoader;
import app.contacts.AppSettings;
import timber.log.Timber;
import app.model.ContactPhone;
import app.reminder.ContactDataSource;
import app.data.ContactSource;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.wellero.contactskv.Third.GlideApp;
import com.wellero.contactskv.Activity.DialerPadActivity;
import com.wellero.contactskv.R;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter for Quick ContactsList dialpad fragments
 */

public class QuickContactAdapter extends RecyclerView.Adapter<QuickContactAdapter.QuickContactViewHolder> {

    /**
     * Cast to Activity on bind and to DialerPadActivity on click, so the host must be a
     * DialerPadActivity for taps to work.
     */
    Context context;
    List<ContactPhone> contacts;
    int avatarSize;
    BitmapLoader bitmapLoader;
    ContactSource contactResolver;
    private MatchMode matchMode = MatchMode.WORDS;
    /**
     * Set by applyFilter and null before it. highlightName reads group 2 of each match, so the
     * pattern needs at least two groups.
     */
    private Pattern filterPattern;
    private String defaultSection = "QSR";
    /**
     * Its length sets the width of every highlight span, in both highlightName and
     * highlightNumber.
     */
    private String filterText;
    private AppSettings settings;

    public QuickContactAdapter(Context context, List<ContactPhone> contacts) {
        super();
        this.context = context;
        this.contacts = contacts;
        settings = new AppSettings(this.context);
        avatarSize = settings.getThumbs(this.context);
        this.bitmapLoader = new BitmapLoader(this.context, avatarSize);
        this.contactResolver = new ContactDataSource(this.context);
    }

    /**
     * Replaces the list reference without copying it, then calls notifyDataSetChanged so every
     * visible row rebinds with the new highlighting.
     */
    public void applyFilter(List<ContactPhone> filteredContacts, String filterText, Pattern pattern) {
        this.contacts = filteredContacts;
        this.filterText = filterText;
        this.filterPattern = pattern;
        notifyDataSetChanged();
    }

    /**
     * For each match of the pattern in the whole line, it scans every space-separated word. For
     * each match inside a word, it colors filterText.length() characters starting at the first
     * place the group-2 text occurs in the line. For example, with line "Ann Marie", filterText
     * "ma" and group 2 "Ma", characters 4 to 6 turn dark blue. An empty line, a null group 2 or
     * any other exception is logged, and the plain line is returned without highlighting.
     */
    final CharSequence highlightName(String line) {

        try {

            if (line.length() == 0)
                throw new IllegalArgumentException("empty string");

            if (filterPattern == null)
                return line;

            String str = line;
            Matcher regexMatcher = filterPattern.matcher(str);

            // break the sentence to each individual word for traversal
            String[] tokens = str.split(" ");

            // spannable string for storing words found with index values
            Spannable wordtoSpan = new SpannableString(str);

            while (regexMatcher.find()) {

                // traverse word by word for getting the list of words that match the pattern
                for (String s : tokens) {

                    Matcher wordMatcher = filterPattern.matcher(s);
                    while (wordMatcher.find()) {

                        String matchedGroup = wordMatcher.group(2);
                        Objects.requireNonNull(matchedGroup);
                        // indexOf finds only the first occurrence, so a word repeated later in the
                        // line colors the earlier copy again.
                        int startIndexA = line.indexOf(matchedGroup);
                        if (wordMatcher.group(2) == null)
                            startIndexA = line.indexOf(s);
                        int endIndexA = startIndexA + filterText.length();

                        wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.darkblue)), startIndexA, endIndexA, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }

                }

            }

            return wordtoSpan;

        } catch (IndexOutOfBoundsException e) {
            Timber.e(e, " ERROR ==> IndexOutOfBoundsException ");
        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
        }

        return line;
    }

    /**
     * Returns the line unchanged when there is no filter. Otherwise it removes dashes, spaces and
     * parentheses first, so the number is shown in that stripped form even when nothing matches.
     */
    final CharSequence highlightNumber(String line) {

        if (filterText == null || filterText.equalsIgnoreCase(""))
            return line;

        try {

            line = line.replace("-", "");
            line = line.replace(" ", "");
            line = line.replace("(", "");
            line = line.replace(")", "");
            // filter not found
            int filterIdx = line.indexOf(filterText);
            if (filterIdx < 0)
                return line;

            int spanStartIdx;
            int spanEndIdx;

            Spannable spannable = new SpannableString(line);

            while (filterIdx >= 0) {
                spanStartIdx = Math.min(filterIdx, line.length());
                spanEndIdx = Math.min(filterIdx + filterText.length(), line.length());

                spannable.setSpan(new StyleSpan(Typeface.BOLD), filterIdx, spanEndIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.darkgreen)), spanStartIdx, spanEndIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The search resumes at the end of the last span, so matches never overlap: "111"
                // with the filter "11" gets a single span from 0 to 2.
                filterIdx = line.indexOf(filterText, spanEndIdx);
            }

            return spannable;

        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
        }

        return line;
    }


    @Override
    public QuickContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.quick_contact_item, parent, false);
        return new QuickContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(QuickContactAdapter.QuickContactViewHolder holder, int position) {

        final String[] displayName = new String[1];
        final String[] photoUri = new String[1];
        final String[] contactId = new String[1];
        final String[] phoneNumber = new String[1];
        final Bitmap[] photo = new Bitmap[1];

        TextView nameView = holder.nameView;
        TextView numberView = holder.numberView;
        ImageView photoView = holder.photoView;

        Handler handler = new Handler(Looper.getMainLooper());

        // load the contact data in the background, then bind it on the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The holder's current position is read once on the worker thread; a row no
                // longer in the list loads nothing.
                int row = holder.getAdapterPosition();
                if (row < 0 || row >= contacts.size()) return;
                contactId[0] = contacts.get(row).getContactId();
                displayName[0] = contacts.get(row).getName();
                phoneNumber[0] = contacts.get(row).getNumber();
                // The result is tested with contains, so getPhotoUri must return non-null.
                photoUri[0] = contactResolver.getPhotoUri(contactId[0]);

                // A default-avatar URI with avatars enabled means a 150x150 avatar is drawn from
                // the name here, off the UI thread.
                if (photoUri[0].contains("android.resource://com.wellero.contactskv/" + R.drawable.ic_avatar_default) && avatarSize != 0) {
                    photo[0] = bitmapLoader.createAvatar(150, 150, displayName[0]);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A row recycled for another contact since the load keeps that contact.
                        if (holder.getAdapterPosition() != row) return;
                        nameView.setText(highlightName(displayName[0]));
                        numberView.setText(highlightNumber(phoneNumber[0]));

                        // Glide refuses to start loads for a destroyed Activity, so images are
                        // only requested while the host is not finishing.
                        if (!((Activity) context).isFinishing()) {

                            if (photoUri[0].contains("android.resource://com.wellero.contactskv/" + R.drawable.ic_avatar_default) && avatarSize != 0) {

                                // Both branches use the current time as the signature, which gives
                                // a new cache key on every bind, so earlier cached results are
                                // never matched.
                                GlideApp.with(context)
                                        .load(photo[0])
                                        .apply(RequestOptions.circleCropTransform())
                                        .thumbnail(GlideApp.with(photoView).load(R.drawable.ic_avatar_default))
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .signature(new ObjectKey(System.currentTimeMillis()))
                                        .into(photoView);

                            } else {

                                GlideApp.with(context)
                                        .load(photoUri[0])
                                        .apply(RequestOptions.circleCropTransform())
                                        .thumbnail(GlideApp.with(photoView).load(R.drawable.ic_avatar_default))
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .signature(new ObjectKey(System.currentTimeMillis()))
                                        .into(photoView);

                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        // Counts whichever list applyFilter last set, or the constructor's list before any filter
        // is applied.
        int count = contacts.size();
        return count;
    }

    /**
     * Two matching styles; matchMode starts as WORDS.
     */
    public enum MatchMode {
        CHARACTERS,
        WORDS,
    }

    public class QuickContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView, numberView;
        ImageView photoView;

        public QuickContactViewHolder(View view) {
            super(view);
            numberView = (TextView) view.findViewById(R.id.quick_contact_number_text);
            nameView = (TextView) view.findViewById(R.id.quick_contact_name_text);
            photoView = (ImageView) view.findViewById(R.id.quick_contact_pic);
            view.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // The position at tap time selects the entry. Any exception from the lookup or the
            // cast to DialerPadActivity is logged, and the tap does nothing.
            final int adapterPos = getAdapterPosition();
            try {

                ((DialerPadActivity) context).setNumberAndHint(contacts.get(adapterPos).getNumber(), contacts.get(adapterPos).getName());

            } catch (Exception e) {
                Timber.e(e, "ERROR ==>");
            }
        }
    }

}
