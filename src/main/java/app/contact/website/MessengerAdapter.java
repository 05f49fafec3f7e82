/*
 * Lists a contact's messenger entries in a RecyclerView and, when a row is tapped, passes that
 * entry to a matching installed app through an Android intent. onCreateViewHolder inflates a row
 * and wraps it in a ContactViewHolder, which registers itself as the row's click and long-click
 * listener. onBindViewHolder fills the row's icon, title, subtitle and value text from the
 * ContactMessenger at that position. Click handling reads the same list, context, notifier,
 * clipboard helper and settings that the constructor set up, so the list must still match adapter
 * positions when a tap arrives. If no suitable app is installed, a long notice from a string
 * resource is shown instead.
 */
package app.contact.website;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.AppSettings;
import app.contacts.ClipboardCopier;
import app.contacts.Notifier;
import app.contacts.PackageChecker;
import app.model.ContactMessenger;

import com.wellero.contactskv.R;

import java.util.List;

import timber.log.Timber;

public class MessengerAdapter extends RecyclerView.Adapter<MessengerAdapter.ContactViewHolder> {

	/**
	 * Held by reference and shared by binding and click handling, so a change made elsewhere needs
	 * a matching adapter notify call before positions and rows agree again.
	 */
	private List<ContactMessenger> contacts;
	private Context context;
	private ClipboardCopier clipboard;
	private Notifier notifier;
	/**
	 * Read in only one click case, to decide whether a confirmation dialog comes before the
	 * intent.
	 */
	private AppSettings prefs;

	/**
	 * Caches the row's four views once per inflated row, so binding and long-press handling can
	 * reach them without repeated lookups.
	 */
	public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		ImageView iconView;
		TextView titleView, typeView, secretView;

		ContactViewHolder (View v) {
			super(v);

			titleView = (TextView)v.findViewById(R.id.contact_messengers_item);
			typeView  = (TextView)v.findViewById(R.id.contact_messengers_type);
			// Receives the entry's raw value on every bind; the long-press copy reads its text
			// back from here.
			secretView  = (TextView)v.findViewById(R.id.contact_messengers_secret);
			iconView  = (ImageView) v.findViewById(R.id.contact_messengers_img_box);

			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();
			// A row being updated has no position and opens nothing.
			if (position < 0) return;

			// The messenger label picks the case; a label not listed matches no case and the tap
			// does nothing, while a null label would throw NullPointerException from the string
			// switch.
			String type = contacts.get(position).getMessenger();
			// A one-element array so the anonymous dialog listener further down can read and
			// rewrite the value; a plain local that is reassigned could not be captured, because
			// captured locals must be effectively final.
			String[] id = {contacts.get(position).getValue()};

			PackageManager pm = context.getPackageManager();
			// Each case asks this helper, with the same PackageManager, whether a given package is
			// installed before building an intent for it.
			PackageChecker pc = new PackageChecker(context);

			switch (type) {
				case "WhatsApp":
					// All three checks run before any choice; the first installed package in
					// branch order wins, so with only the second and third installed the intent
					// targets the second.
					boolean whatsappIsInstalled = pc.isPackageInstalled("com.whatsapp", pm);
					boolean gbwhatsIsInstalled = pc.isPackageInstalled("com.gbwhatsapp", pm);
					boolean w4bwhatsIsInstalled = pc.isPackageInstalled("com.whatsapp.w4b", pm);

					id[0] = id[0].replace("@s.whatsapp.net", "");
					if(whatsappIsInstalled) {
						Intent whatsapp = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("content://com.android.contacts/data/" + id[0]));
						whatsapp.setPackage("com.whatsapp");
						// Needed because the context is not known to be an Activity, and starting
						// an activity from a non-Activity context without this flag throws;
						// setFlags replaces any flags already set.
						whatsapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// A failed start, such as no activity accepting the intent, is only
						// logged, so the tap then shows nothing to the user.
						try {
							context.startActivity(whatsapp);
						} catch (Exception e) {
							Timber.e(e,"ERROR ==> ");
						}
					} else if (gbwhatsIsInstalled) {
						Intent gbwhatsapp = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("content://com.android.contacts/data/" + id[0]));
						gbwhatsapp.setPackage("com.gbwhatsapp");
						gbwhatsapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(gbwhatsapp);
						} catch (Exception e) {
							Timber.e(e,"ERROR ==> ");
						}
					} else if (w4bwhatsIsInstalled) {
						Intent w4bwhatsapp = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("content://com.android.contacts/data/" + id[0]));
						w4bwhatsapp.setPackage("com.whatsapp.w4b");
						w4bwhatsapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(w4bwhatsapp);
						} catch (Exception e) {
							Timber.e(e,"ERROR ==> ");
						}
					} else {
						notifier.show(context.getString(R.string.no_whatsapp), "L");
					}
					break;
				case "Telegram":
					boolean telegramIsInstalled 		 = pc.isPackageInstalled("org.telegram.messenger", pm);
					boolean telegramChallengeIsInstalled = pc.isPackageInstalled("org.thunderdog.challegram", pm);
					boolean telegramPlusIsInstalled 	 = pc.isPackageInstalled("org.telegram.plus", pm);
					boolean telegraphIsInstalled 		 = pc.isPackageInstalled("ir.ilmili.telegraph", pm);

					// Each branch below needs both its package installed and a matching MIME
					// string; an installed app whose MIME differs falls through, and if no pair
					// matches, the not-installed notice is shown even when one of these apps is
					// present.
					String telegramMime = contacts.get(position).getMimeType();

					if (telegramIsInstalled &&  telegramMime.equals("vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile")) {
						// Spaces are removed before the value is joined into the URI, so "12 34"
						// becomes data/1234.
						id[0] = id[0].replace(" ", "");
						Intent telegram = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("content://com.android.contacts/data/" + id[0]));
						telegram.setPackage("org.telegram.messenger");
						telegram.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(telegram);
						} catch (Exception e) {
							Timber.e(e,"ERROR ==> ");
						}

					} else if (telegramChallengeIsInstalled && telegramMime.equals("vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile")) {
						id[0] = id[0].replace(" ", "");
						Intent telegramChallenge = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("content://com.android.contacts/data/" + id[0]));
						telegramChallenge.setPackage("org.thunderdog.challegram");
						telegramChallenge.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(telegramChallenge);
						} catch (Exception e) {
							Timber.e(e,"ERROR ==> ");
						}

					} else if (telegramPlusIsInstalled && telegramMime.equals("vnd.android.cursor.item/vnd.org.telegram.plus.android.profile")) {
						id[0] = id[0].replace(" ", "");
						Intent telegramPlus = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("content://com.android.contacts/data/" + id[0]));
						telegramPlus.setPackage("org.telegram.plus");
						telegramPlus.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(telegramPlus);
						} catch (Exception e) {
							Timber.e(e,"ERROR ==> ");
						}

					} else if (telegraphIsInstalled && telegramMime.equals("vnd.android.cursor.item/vnd.ir.ilmili.telegraph.android.profile")) {
						id[0] = id[0].replace(" ", "");
						Intent telegraph = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("content://com.android.contacts/data/" + id[0]));
						telegraph.setPackage("ir.ilmili.telegraph");
						telegraph.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(telegraph);
						} catch (Exception e) {
							Timber.e(e,"ERROR ==> ");
						}

					} else {
						notifier.show(context.getString(R.string.no_telegram), "L");
					}
					break;
				case "Icq":
					boolean icqIsInstalled	= pc.isPackageInstalled("com.icq.mobile.client", pm);
					if(icqIsInstalled) {
						id[0] = id[0].replace(" ", "");
						Intent icq = new Intent();
						icq.setAction(Intent.ACTION_VIEW);
						// setDataAndType sets an explicit MIME type here, unlike the earlier
						// cases, which set only the data URI and leave the type empty.
						icq.setDataAndType(Uri.parse("content://com.android.contacts/data/" + id[0]),"vnd.android.cursor.item/vnd.icq.chat");
						icq.setPackage("com.icq.mobile.client");
						icq.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(icq);
						} catch (Exception e) {
							Timber.e(e,"ERROR ==> ");
						}
					} else {
						notifier.show(context.getString(R.string.no_icq), "L");
					}
					break;
				case "Agent":
					boolean agentIsInstalled = pc.isPackageInstalled("ru.mail", pm);
					if(agentIsInstalled) {
						id[0] = id[0].replace(" ", "");
						Intent agent = new Intent();
						agent.setAction(Intent.ACTION_VIEW);
						agent.setDataAndType(Uri.parse("content://com.android.contacts/data/" + id[0]),"vnd.android.cursor.item/vnd.agent.chat");
						agent.setPackage("ru.mail");
						agent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(agent);
						} catch (Exception e) {
							Timber.e(e,"ERROR ==> ");
						}
					} else {
						notifier.show(context.getString(R.string.no_agent), "L");
					}
					break;
				case "Skype":
					// Here spaces are stripped before the install checks, and the value goes into
					// a scheme URI with a chat query instead of a contacts data row: "a b" becomes
					// "skype:ab?chat".
					id[0] = id[0].replace(" ", "");
					boolean skypeIsInstalled = pc.isPackageInstalled("com.skype.raider", pm);
					boolean skypeBetaIsInstalled = pc.isPackageInstalled("com.skype.insiders", pm);
					if(skypeIsInstalled) {
						// Opens the app's launcher entry first, then sends the chat intent to an
						// explicit component; only the second start is inside the try.
						Intent intent = pm.getLaunchIntentForPackage("com.skype.raider");
						context.startActivity(intent);

						ComponentName cn = new ComponentName("com.skype.raider","com.skype.raider.Main");
						Intent skype = new Intent(Intent.ACTION_VIEW)
							.setData( Uri.parse("skype:" + id[0] + "?chat"))
							.setComponent(cn);
						skype.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(skype);
						} catch (Exception e) {
							Timber.e(e,"ERROR ==> ");
						}
					} else if (skypeBetaIsInstalled) {
						Intent intent = pm.getLaunchIntentForPackage("com.skype.insiders");
						context.startActivity(intent);

						// Targets the same activity class name, but inside the second package.
						ComponentName cn = new ComponentName("com.skype.insiders","com.skype.raider.Main");
						Intent skypeBeta = new Intent(Intent.ACTION_VIEW)
								.setData( Uri.parse("skype:" + id[0] + "?chat"))
								.setComponent(cn);
						skypeBeta.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(skypeBeta);
						} catch (Exception e) {
							Timber.e(e,"ERROR ==> ");
						}
					} else {
						notifier.show(context.getString(R.string.no_skype), "L");
					}
					break;
				case "Duo":
					boolean duoIsInstalled	= pc.isPackageInstalled("com.google.android.apps.tachyon", pm);
					if(duoIsInstalled) {
						// When the setting is on, the intent is sent only from the dialog's
						// positive button; otherwise it is sent at once in the else branch.
						if (prefs.isCallsCallConfirm(context)) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

							alertDialogBuilder
								.setMessage(context.getString(R.string.call_confirm))
								.setPositiveButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Runs only after the user confirms, rewriting the shared
										// array slot before building the URI.
										id[0] = id[0].replace(" ", "");
										Intent call = new Intent(Intent.ACTION_VIEW)
											.setData( Uri.parse("content://com.android.contacts/data/" + id[0]) );

										call.setPackage("com.google.android.apps.tachyon");
										call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										try {
											context.startActivity(call);
										} catch (Exception e) {
											Timber.e(e,"ERROR ==> ");
										}
									}
								})
								.setNegativeButton(context.getString(R.string.decline),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										// Declining only closes the dialog; no intent is sent.
										dialog.cancel();
									}
								});

							AlertDialog alertDialog = alertDialogBuilder.create();

							// show does not block, so onClick returns at once and the intent, if
							// any, is sent later from the button callback.
							alertDialog.show();
						} else {
							id[0] = id[0].replace(" ", "");
							Intent call = new Intent(Intent.ACTION_VIEW)
									.setData(Uri.parse("content://com.android.contacts/data/" + id[0]));
							call.setPackage("com.google.android.apps.tachyon");
							call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								context.startActivity(call);
							} catch (Exception e) {
								Timber.e(e,"ERROR ==> ");
							}
						}
					} else {
						notifier.show(context.getString(R.string.no_duo), "L");
					}
					break;
				case "Bip":
					boolean bipIsInstalled = pc.isPackageInstalled("com.turkcell.bip", pm);
					if(bipIsInstalled) {
						id[0] = id[0].replace(" ", "");
						Intent bip = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("content://com.android.contacts/data/" + id[0]));
						bip.setPackage("com.turkcell.bip");
						bip.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(bip);
						} catch (Exception e) {
							Timber.e(e,"ERROR ==> ");
						}
					} else {
						notifier.show(context.getString(R.string.no_bip), "L");
					}
					break;
				case "Viber":
					boolean viberIsInstalled = pc.isPackageInstalled("com.viber.voip", pm);
					if(viberIsInstalled) {
						id[0] = id[0].replace(" ", "");
						Intent viber = new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse("content://com.android.contacts/data/" + id[0]));
						viber.setPackage("com.viber.voip");
						viber.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(viber);
						} catch (Exception e) {
							Timber.e(e,"ERROR ==> ");
						}
					} else {
						notifier.show(context.getString(R.string.no_viber), "L");
					}
					break;
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// По длинному нажатию - для Skype выводим всплывающее меню для копирования. Для остальных - ничего.
			if ("Skype".contentEquals(titleView.getText())) {
				PopupMenu popup = new PopupMenu(context, v);
				popup.inflate(R.menu.popup_messengers);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.menu_messenger_copy:
								// Copies the value text rather than the subtitle, then shows the
								// helper's message as a short notice.
								clipboard.copyToClipboard("Skype", secretView.getText().toString());
								notifier.show(clipboard.message, "S");
								return true;
							default:
								return false;
						}
					}
				});
				popup.show();
			}
			// Returning true for every row consumes the long press, so a click does not also fire
			// after it.
			return true;
		}
	}

	/**
	 * Builds the clipboard, notifier and settings helpers once per adapter around the given
	 * context, which every later tap reuses.
	 */
	public MessengerAdapter(Context ctx, List<ContactMessenger> contactsList) {
		contacts = contactsList;
		context = ctx;
		clipboard = new ClipboardCopier(context);
		notifier = new Notifier(context);
		prefs = new AppSettings(context);
	}

	@Override
	public void onBindViewHolder(ContactViewHolder holder, int position) {
		String type = contacts.get(position).getMessenger();
		TextView titleView = holder.titleView;
		TextView typeView  = holder.typeView;
		TextView secretView = holder.secretView;
		ImageView iconView    = holder.iconView;

		// Subtitle text, chosen below from the type, the detail or the value depending on the
		// label.
		String callType = "";

		// A label not listed here sets no icon, so the row keeps whatever icon its view already
		// shows.
		switch (type) {
			case "WhatsApp":
				iconView.setImageResource(R.mipmap.ic_im_klion_whatsapp);
				break;
			case "Telegram":
				iconView.setImageResource(R.mipmap.ic_im_klion_telegram);
				break;
			case "Viber":
				iconView.setImageResource(R.mipmap.ic_im_klion_viber);
				break;
			case "Skype":
				iconView.setImageResource(R.mipmap.ic_im_klion_skype);
				break;
			case "Icq":
				iconView.setImageResource(R.mipmap.ic_im_klion_icq);
				break;
			case "Agent":
				iconView.setImageResource(R.mipmap.ic_im_klion_agent);
				break;
			case "Duo":
				iconView.setImageResource(R.mipmap.ic_im_klion_duo);
				break;
			case "Bip":
				iconView.setImageResource(R.mipmap.ic_im_klion_bip);
				break;
		}

		// Four labels get special subtitles; every other label shows getType() directly, for
		// example a type string next to its title.
		if (!type.equals("Skype") && !type.equals("Duo") && !type.equals("Icq")  && !type.equals("Agent")) {
			titleView.setText(contacts.get(position).getMessenger());
			callType = contacts.get(position).getType();
			typeView.setText(callType);
		} else {
			if (type.equals("Duo")) {
				titleView.setText(contacts.get(position).getMessenger());

				// The stored type is matched against two MIME strings; the subtitle becomes the
				// localized video or voice prefix, a space, then the detail.
				switch (contacts.get(position).getType()) {
					case "vnd.android.cursor.item/com.google.android.apps.tachyon.phone":
						// The resource text is joined into the format string, so a literal percent
						// sign in that text would be read as a format code.
						callType = String.format(context.getString(R.string.video_call) + " %s", contacts.get(position).getDetail());
						typeView.setText(callType);
						break;
					case "vnd.android.cursor.item/com.google.android.apps.tachyon.phone.audio":
						callType = String.format(context.getString(R.string.voice_call) + " %s", contacts.get(position).getDetail());
						typeView.setText(callType);
						break;
				}
			} else if (type.equals("Icq") || type.equals("Agent")) {
				titleView.setText(contacts.get(position).getMessenger());
				callType = contacts.get(position).getDetail();
				typeView.setText(callType);
			} else {
				// The one remaining label shows the raw value itself as its subtitle.
				titleView.setText(contacts.get(position).getMessenger());
				callType = contacts.get(position).getValue();
				typeView.setText(callType);
			}
		}

		// Every row binds the raw value here whatever its label, which the long-press copy relies
		// on.
		secretView.setText(contacts.get(position).getValue());
	}

	@Override
	public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater
				.from(context)
				.inflate(R.layout.contact_messengers_item, parent, false);
		return new ContactViewHolder(view);
	}

	@Override
	public int getItemCount() {
		// Follows the shared list's size directly, so positions stay valid only while the list
		// changes are reported to the adapter.
		return contacts.size();
	}
}
