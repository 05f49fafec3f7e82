package app.calls;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.contact.website.AddressAdapter;
import app.contact.website.ContactImAdapter;
import app.contact.website.EmailAdapter;
import app.contact.website.EventAdapter;
import app.contact.website.MessengerAdapter;
import app.contact.website.PhoneAdapter;
import app.contact.website.WebsiteAdapter;
import app.reminder.AndroidContactSource;

import com.wellero.contactskv.R;

/**
 * The contact's info tab: phones, e-mails, addresses, messenger apps, instant messengers, websites
 * and events of the contact whose id comes in the "data" argument, each in its own list.
 */
public class ContactInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_info, container, false);
        Context context = requireActivity();
        // requireArguments throws if the fragment was created without arguments.
        AndroidContactSource source = new AndroidContactSource(context, requireArguments().getString("data"));
        // All seven queries run here, on the main thread, before the view is returned.
        show(view, R.id.rvContactPhones, new PhoneAdapter(context, source.getPhoneNumbers()));
        show(view, R.id.rvContactEmails, new EmailAdapter(context, source.getEmails(context)));
        show(view, R.id.rvContactAddresses, new AddressAdapter(context, source.getAddresses(context)));
        // The messenger apps are read before the IM list, which leaves out the Skype and ICQ ids
        // found there.
        show(view, R.id.rvContactMessengers, new MessengerAdapter(context, source.getSocialAccounts(context)));
        show(view, R.id.rvContactIms, new ContactImAdapter(context, source.getImAccounts(context)));
        show(view, R.id.rvContactWebsites, new WebsiteAdapter(context, source.getWebsites(context)));
        show(view, R.id.rvContactEvents, new EventAdapter(context, source.getEvents(context)));
        return view;
    }

    /**
     * Each list gets its own LinearLayoutManager, since one layout manager cannot be shared
     * between RecyclerViews.
     */
    private void show(View root, int listId, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = root.findViewById(listId);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
    }
}
