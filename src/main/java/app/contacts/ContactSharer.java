/*
 * Builds a chooser intent that shares one contact as a vCard. The contact's numeric id is turned
 * into its lookup key through the contacts provider. That key is appended to the vCard content
 * URI, which is sent as the stream extra.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.wellero.contactskv.R;

public class ContactSharer {
 private final Context context;
 private String lookupKey;
 public ContactSharer(Context context) {
  super();
  this.context = context;
 }
 private String queryLookupKey(String contactId) {
  ContentResolver cr = context.getContentResolver();
  final String[] PROJECTION = new String[] { Contacts.LOOKUP_KEY };
  // Reset before each query so that an unknown id or a failed query returns null rather than an
  // earlier contact's key.
  lookupKey = null;
  Cursor c = cr.query(Contacts.CONTENT_URI, PROJECTION, Contacts._ID + " = ?", new String[] { contactId }, null);
  if (c != null) {
    if (c.moveToFirst()) {
      lookupKey = c.getString(0);
    }
    c.close();
  }
  return lookupKey;
 }
 public Intent createShareIntent(String contactId, String contactDisplayName) {
  if (contactId == null) {
   return null;
   }
  Uri shareUri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, queryLookupKey(contactId));
  Intent shareIntent = new Intent(Intent.ACTION_SEND);
  shareIntent.setType("text/x-vcard");
  shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
  shareIntent.putExtra(Intent.EXTRA_SUBJECT, contactDisplayName);
  return Intent.createChooser(shareIntent, context.getString(R.string.pick_app));
  }
}
