/*
 * Shows one contact's detail screen and lets the user restar, rename and re-photograph that
 * contact. onCreate reads the contact id from the launching intent and builds a tabbed pager of
 * fragments. A worker thread loads the name, organization, photo URI and starred state, then posts
 * them to the UI through a main-looper Handler. A picked image flows from onActivityResult into
 * processPhotoStreams, which decodes, rotates and scales it, then into saveContactPhoto, which
 * writes it to the contacts provider, reloads it and posts ContactUpdatedEvent. The activity
 * observes that same event and recreates itself on any notification, so registering in onCreate
 * must be paired with removal in onDestroy.
 */
package com.wellero.contactskv.Activity;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import app.events.ContactUpdatedEvent;
import app.events.ContactEvents;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Observable;
import java.util.Observer;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.contact.website.TabPagerAdapter;

import app.calls.CallRecordsFragment;
import app.calls.ContactHistoryFragment;
import app.calls.ContactInfoFragment;
import app.calls.ContactOtherFragment;

import app.contacts.AppSettings;
import app.contacts.Notifier;

import app.source.ContactDataSource;

import com.wellero.contactskv.Third.GlideApp;

import timber.log.Timber;

import app.reminder.AndroidContactSource;

/**
 * Implements Observer so that a ContactUpdatedEvent notification rebuilds the screen; most fields
 * are filled in onCreate, by the background loader or by the photo pipeline.
 */
public class ContactActivity extends AppCompatActivity implements Observer {
    private TextView nameView;
    private ImageView contactPhoto, favIcon;
    private AppSettings appSettings;
    private ContactDataSource contactData;
    /**
     * Read once in onCreate from settings; it gates starting and stopping backgroundAnimation in
     * the lifecycle methods.
     */
    private boolean animationEnabled;
    /**
     * When true, shared-element transitions are installed in onCreate; when false, fixed enter and
     * exit animations are applied through overridePendingTransition instead.
     */
    private boolean transitionEnabled;
    /**
     * Built in initPreferencesAndAds; it stays null if key creation throws.
     */
    private MasterKey masterKey;
    /**
     * Opened in initPreferencesAndAds with masterKey; it stays null if creation throws, and later
     * reads then fail into that method's catch blocks.
     */
    private android.content.SharedPreferences encryptedPrefs;
    /**
     * Read from the encrypted key "pKey"; true hides the ad view, false loads an ad and resets
     * several settings on every open.
     */
    private boolean adsRemoved = false;
    /**
     * Read from the encrypted key "aKey"; in this class it is only read and reset.
     */
    private boolean adsOptedIn = false;
    private String contactId;
    private String displayName;
    private TextView playStoreLink;
    /**
     * Defaults to 85 but is replaced in onCreate by the picture-quality setting, then passed to
     * Bitmap.compress, where JPEG quality runs from 0 to 100.
     */
    private int jpegQuality = 85;
    private Context appContext;
    /**
     * Written by the background loader and by loadContactPhoto, and read when the photo is tapped
     * to open ContactImageActivity.
     */
    private String photoUri;
    /**
     * Holds the rotated, scaled result of processPhotoStreams; any previous bitmap is recycled
     * before a new decode starts.
     */
    private Bitmap photoBitmap;
    /**
     * Set only when animationEnabled is true and stays null otherwise, which is why every
     * lifecycle use checks for null first.
     */
    private AnimationDrawable backgroundAnimation;
    private Notifier messageHelper;
    private boolean isFavorite;
    int tabIconColor;
    /**
     * Starts at 1, becomes 2 after the two fixed tabs, and gains 1 for each optional tab; with
     * both optional tabs on it is 4, and it becomes the pager's offscreen limit.
     */
    private int tabCount = 1;
    private String contactPosition;
    private String editSender;

    /**
     * Saved photos are always JPEG-encoded.
     */
    private static Bitmap.CompressFormat imageCompressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * Target width in pixels for a picked photo; processPhotoStreams subsamples and scales toward
     * this width.
     */
    private static int maxImageWidth = 720;
    /**
     * Decodes with 4 bytes per pixel, keeping full colour and alpha.
     */
    private static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;


    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the header gradient when returning to the foreground, only if it exists, is
        // enabled and is not already running.
        if (backgroundAnimation != null) {
            if (!backgroundAnimation.isRunning() && animationEnabled) {
                backgroundAnimation.start();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the gradient while the screen is not visible; onResume starts it again.
        if (backgroundAnimation != null) {
            if (backgroundAnimation.isRunning() && animationEnabled) {
                backgroundAnimation.stop();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the shared event so the event holds no reference to it and
        // never calls recreate on a destroyed instance.
        ContactUpdatedEvent.getInstance().deleteObserver(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, so the override below replaces its exit
        // animation.
        super.onBackPressed();

        if (backgroundAnimation != null) {
            if (backgroundAnimation.isRunning() && animationEnabled) {
                backgroundAnimation.stop();
            }
        }

        // Only without shared-element transitions; otherwise the return transition set in onCreate
        // animates the exit.
        if (!transitionEnabled) overridePendingTransition(com.wellero.contactskv.R.animator.fadein_fast, com.wellero.contactskv.R.anim.slide_up);
    }

    private static int exifOrientationToDegrees(int exifOrientation) {
        // Maps an EXIF orientation to clockwise degrees. Only the three pure rotations give a
        // non-zero result; normal, flipped or transposed orientations and 0 (EXIF unreadable) all
        // give 0.
        if (exifOrientation ==
                ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation ==
                ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation ==
                ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    private Transition createReturnTransition() {
        // Used as the shared-element return transition: 200 ms of bounds change that slows toward
        // its end.
        ChangeBounds changeBoundsReturn = new ChangeBounds();
        changeBoundsReturn.setInterpolator(new DecelerateInterpolator());
        changeBoundsReturn.setDuration(200);
        return changeBoundsReturn;
    }

    private Transition createBoundsTransition() {
        // Used as the shared-element enter transition, also 200 ms but with the default
        // interpolator.
        ChangeBounds changeBounds = new ChangeBounds();
        changeBounds.setDuration(200);
        return changeBounds;
    }

    private void saveContactPhoto(Bitmap bitmap) {
        // Writes the bitmap as the raw contact's photo. It finds any existing photo Data row and
        // updates it, or inserts a new row when none exists, then reloads the view from the
        // provider.
        ContentResolver contentResolver = getContentResolver();
        // Holds the _ID of the existing photo row, or -1 when the raw contact has none.
        final int[] photoRowId = new int[1];
        // The raw contact id string is parsed as a Uri; ContentUris.parseId later reads its last
        // path segment as the numeric raw contact id.
        Uri rawContactUri = Uri.parse(contactData.getRawContactId());

        if (rawContactUri == null) {
            Timber.d("ERROR ==> Raw ID is null ERROR");
            return;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Encodes as JPEG at the configured quality, 85 unless the setting changes it.
        bitmap.compress(imageCompressFormat, this.jpegQuality, byteArrayOutputStream);
        byte[] imgBytes = byteArrayOutputStream.toByteArray();
        ContentValues values = new ContentValues();

        // Selects only Data rows that belong to this raw contact and have the photo MIME type; the
        // values are written inline rather than as selection arguments.
        String select = ContactsContract.Data.RAW_CONTACT_ID + " == " + ContentUris.parseId(rawContactUri) + " AND " +
                ContactsContract.Data.MIMETYPE + "=='" +
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";

        Cursor c = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, select, null, null);
        // The column index is looked up only when the query returned a cursor.
        int idIdx = (c != null) ? c.getColumnIndexOrThrow(ContactsContract.Data._ID) : 0;

        // Only the first matching row is used; further photo rows for the same raw contact are
        // left alone.
        if (c != null && c.moveToFirst()) {
            photoRowId[0] = c.getInt(idIdx);
        } else {
            photoRowId[0] = -1; // No photo exists yet
        }

        if (c != null) {
            c.close();
        }

        values.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(rawContactUri));
        // IS_SUPER_PRIMARY = 1 marks this photo as the default across the aggregated contact.
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, imgBytes);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

        try {
            // An existing row is updated by its _ID; otherwise a new row is inserted with the same
            // values.
            if (photoRowId[0] >= 0) {
                contentResolver.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + photoRowId[0], null);
            } else {
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
        } catch (SQLiteDiskIOException dIOe) {
            Timber.d("ERROR ==> SQLiteDiskIOException dIOe");
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                Timber.e(e, "ERROR ==> ");
            }
        }
        // Reloads from the stored photo URI with caching off, so the view shows what was actually
        // written rather than the in-memory bitmap.
        loadContactPhoto();

        bitmap.recycle();
        photoBitmap.recycle();
    }

    /**
     * Needs three separate streams over the same image, because each read consumes its stream: one
     * for bounds only, one for pixels and one for EXIF data.
     */
    private void processPhotoStreams(InputStream preStream, InputStream mainStream, InputStream exifStream) {
        try {
            if (this.photoBitmap != null) {
                this.photoBitmap.recycle();
            }
            Bitmap readBitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixel memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(preStream, null, options);

            ExifInterface exifInterface = null;
            int exifOrientation = 0;
            // An unreadable EXIF block is only logged; the orientation then stays 0 and the image
            // is not rotated.
            try {
                exifInterface = new ExifInterface(exifStream);
            } catch (IOException e) {
                Timber.e(e, "ERROR ==> Exif = couldn't ");
            }
            if (exifInterface != null) {
                exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            int exifDegrees = exifOrientationToDegrees(exifOrientation);
            int w = options.outWidth;
            int h = options.outHeight;
            // Halves the size while the half is still wider than 720, keeping inSampleSize a power
            // of two. Example: 4000 wide gives 2000 (sample 2), then 1000 (sample 4), then stops
            // because 500 is not above 720; scale is then 720/1000 = 0.72.
            int inSample = 1;
            while ((w / 2) > maxImageWidth) {
                w /= 2;
                h /= 2;
                inSample *= 2;
            }
            // Images narrower than 720 get a scale above 1 and are enlarged; for example, 500 wide
            // gives a scale of 1.44.
            float scale = (float) maxImageWidth / w;

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSample;
            // Turns off density scaling so the decoded size depends only on inSampleSize.
            options.inScaled = false;
            options.inPreferredConfig = bitmapConfig;

            readBitmap = BitmapFactory.decodeStream(mainStream, null, options);

            // A stream that does not decode as an image yields null, and nothing is saved.
            if(readBitmap == null){
                return;
            }

            Matrix m = new Matrix();
            // preRotate then postScale makes the matrix rotate first and then scale. The scale
            // comes from the unrotated width, so a 4000x3000 image tagged ROTATE_90 decodes to
            // about 1000x750, scales to about 720x540 and ends about 540 wide and 720 tall.
            if (exifOrientation != 0) {
                m.preRotate(exifDegrees);
            }
            m.postScale(scale, scale);
            // filter = true applies bilinear filtering while scaling.
            photoBitmap = Bitmap.createBitmap(readBitmap, 0, 0, readBitmap.getWidth(), readBitmap.getHeight(), m, true);
            try {
                preStream.close();
            }catch (IOException  e){
                Timber.e(e, "ERROR ==> preStream close ERROR");
            }
            try {
                mainStream.close();
            }catch (IOException  e){
                Timber.e(e, "ERROR ==> mainStream close ERROR");
            }
            try {
            exifStream.close();
            }catch (IOException  e){
                Timber.e(e, "ERROR ==> exifStream close ERROR");
            }
            readBitmap.recycle();
            saveContactPhoto(photoBitmap);
        } catch (Exception e) {
            Timber.e(e, "ERROR ==> processInput");
        }
    }

    private String getContactName() {

                // Reads the display name from the data source; used to refresh the header after a
                // rename.
                return contactData.getDisplayName();
    }

    public static boolean isActivityAlive(Context context) {
            // Only an Activity can count as dead; a null context is treated as not alive, and any
            // other non-null context as alive.
            if (context == null) return false;
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                return !(activity.isDestroyed() || activity.isFinishing());
            }
            return true;
    }

    private void loadContactPhoto() {
        photoUri = contactData.getPhotoUri();
        // Cancels any earlier Glide request on the view before the new load starts.
        GlideApp.with(getApplicationContext()).clear(contactPhoto);
        // Disk and memory caches are both skipped so a photo rewritten at the same URI is fetched
        // again instead of served stale; the corner radius is 56 pixels after the center crop.
        GlideApp.with(getApplicationContext()).load(photoUri).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).transform(new CenterCrop(), new RoundedCorners(56)).transition(GenericTransitionOptions.with(com.wellero.contactskv.R.animator.zoom)).into(contactPhoto);
        // Posts the contact id to ContactUpdatedEvent, which this activity observes, so its update
        // method runs recreate on any notification.
        ContactUpdatedEvent.getInstance().post(contactId);

    }

    private void toggleFavorite(String cId) {
        // Writes the opposite of the current starred state, then reads isFavorite again to choose
        // the icon and message, so the UI reflects the stored state after the write.
        boolean favOnOff = !contactData.isFavorite();
        if (contactData.setStarred(cId, favOnOff)) {
            if (contactData.isFavorite()) {
                favIcon.setImageResource(com.wellero.contactskv.R.drawable.ic_star_svg);
                messageHelper.show(contactData.getDisplayName() + " " + getString(com.wellero.contactskv.R.string.addedtofavs), "S");
                // Posts null to ContactEvents when the contact is starred; unstarring posts the
                // contact id instead.
                ContactEvents.getInstance().post(null);
            } else {
                favIcon.setImageResource(com.wellero.contactskv.R.drawable.ic_star_border_svg);
                messageHelper.show( contactData.getDisplayName() + " " + getString(com.wellero.contactskv.R.string.removefavs), "S");
                ContactEvents.getInstance().post(contactId);
            }
        } else {
            // On a failed write the icon and message stay unchanged.
            Timber.d("ERROR ==> Couldn't change fav status");
        }
    }

    // ACTIVITY METHODS ***********************************************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // contactPos and contactEditSender are not used for loading; they are echoed back in the
        // result intent after a successful rename.
        contactId = getIntent().getStringExtra("Contact_ID");
        contactPosition = getIntent().getStringExtra("contactPos");
        editSender = getIntent().getStringExtra("contactEditSender");
        // The history, recordings and accounts tabs read the contact id from here.
        getSharedPreferences("MyPrefs", MODE_PRIVATE).edit().putString("TAG_ID", contactId).apply();
        // Every contact read and write on this screen goes through this data source bound to
        // contactId.
        contactData = new AndroidContactSource(this, contactId);
        tabIconColor = getColor(com.wellero.contactskv.R.color.colorTabIcons);
        appSettings = new AppSettings(this);
        messageHelper = new Notifier(this);

        // Settings are read once here; later changes take effect only after the activity is
        // recreated.
        animationEnabled = appSettings.isContactAnimation(this);
        transitionEnabled = appSettings.isContactsOpenAnimation(this);
        jpegQuality = appSettings.getPicQuality(this);

        Window window = getWindow();
        // The layout must be set before initPreferencesAndAds and the findViewById calls below,
        // because both look up views in it.
        setContentView(com.wellero.contactskv.R.layout.activity_contact);

        initPreferencesAndAds();

        TabLayout tabLayout = findViewById(com.wellero.contactskv.R.id.contact_tablayout);
        int[] tabIcons = {com.wellero.contactskv.R.drawable.ic_account_circle,
                com.wellero.contactskv.R.drawable.ic_alarm, com.wellero.contactskv.R.drawable.ic_history,
                com.wellero.contactskv.R.drawable.ic_mic};

        AppBarLayout appBarLayout = findViewById(com.wellero.contactskv.R.id.contact_appbarlayout);
        ViewPager viewPager = findViewById(com.wellero.contactskv.R.id.contact_viewpager);
        LinearLayout activityLayout = findViewById(com.wellero.contactskv.R.id.contact_activity_layout);
        contactPhoto = findViewById(com.wellero.contactskv.R.id.contactPic);
        favIcon = findViewById(com.wellero.contactskv.R.id.contactFav);
        nameView = findViewById(com.wellero.contactskv.R.id.contact_detail_name);
        TextView businessView = findViewById(com.wellero.contactskv.R.id.contact_detail_business);
        RelativeLayout adjustLayout = findViewById(com.wellero.contactskv.R.id.contact_adjust_layout);

        // Header sizes come from the screen width: on a 1080 px wide screen the app bar is
        // (int)(1080/1.3) = 830 px tall and the square photo box is (int)(1080/1.4) = 771 px.
        double adjustHeight = getResources().getDisplayMetrics().widthPixels / 1.3;
        double adjustWidth = getResources().getDisplayMetrics().widthPixels / 1.4;

        LinearLayout.LayoutParams bar = (LinearLayout.LayoutParams) appBarLayout.getLayoutParams();
        bar.height = (int) adjustHeight;
        LinearLayout.LayoutParams contactPic = (LinearLayout.LayoutParams) adjustLayout.getLayoutParams();
        contactPic.width = contactPic.height = (int) adjustWidth;

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        Bundle bundle = new Bundle();
        // Only the info tab receives these arguments.
        bundle.putString("data", contactId);
        bundle.putString("contactPosition", contactPosition);

        Fragment info = new ContactInfoFragment();
        info.setArguments(bundle);

        boolean isCallRecsEnabled = appSettings.isContactShowRecsTab(this);
        boolean isCallAccountsEnabled = appSettings.isContactShowAccsTab(this);

        // Tab order is fixed: info, then history, then recordings and accounts when enabled; icons
        // are later applied purely by position.
        adapter.addFragment(info, getString(com.wellero.contactskv.R.string.contact_info_tab));
        adapter.addFragment(new ContactHistoryFragment(), getString(com.wellero.contactskv.R.string.history));

        // Counts the history tab, so tabCount is 2 before the optional tabs.
        tabCount += 1;

        if (isCallRecsEnabled) {
            adapter.addFragment(new CallRecordsFragment(), getString(com.wellero.contactskv.R.string.call_recs));
            tabCount += 1;
        }
        if(isCallAccountsEnabled){
            adapter.addFragment(new ContactOtherFragment(), getString(com.wellero.contactskv.R.string.contact_accounts));
            tabCount += 1;
        }

        viewPager.setAdapter(adapter);
        // Setting the offscreen limit to the tab count keeps every page alive instead of
        // rebuilding it on swipe.
        viewPager.setOffscreenPageLimit(tabCount);
        tabLayout.setupWithViewPager(viewPager);


        // Walks four positions; getTabAt returns null beyond the last tab, so with both optional
        // tabs off only positions 0 and 1 get icons.
        for (int i = 0; i < 4; i++) {
            TabLayout.Tab tabAt = tabLayout.getTabAt(i);
            if(tabAt != null) {
                tabAt.setIcon(tabIcons[i]);
                if (tabAt.getIcon() != null) {
                    try {
                        // API 29 and up tints with BlendModeColorFilter; older versions use the
                        // PorterDuff overload.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            tabAt.getIcon().setColorFilter(new BlendModeColorFilter(tabIconColor, BlendMode.SRC_ATOP));
                        } else {
                            tabAt.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
                        }
                    } catch (Exception e) {
                        Timber.e(e, "ERROR ");
                    }
                }
            }
        }

        //*********** ACTIVITY TRANSITION ***********
        if (transitionEnabled) {
            // Enter uses plain bounds change and return uses the decelerating variant.
            getWindow().setSharedElementEnterTransition(createBoundsTransition());
            getWindow().setSharedElementReturnTransition(createReturnTransition());
            // Gives the name view the transition name that pairs it with a shared element during
            // the transition.
            nameView.setTransitionName("nameTransition");
        } else {
            // Without shared elements, the window opens with a fixed zoom-in and fade-out pair.
            overridePendingTransition(com.wellero.contactskv.R.animator.zoom_in, com.wellero.contactskv.R.animator.fadeout_fast);
        }

        appContext = getApplicationContext();
        // This Handler returns results to the main thread, because the views may only be touched
        // there.
        Handler handler = new Handler(Looper.getMainLooper());
        // Contact provider queries run off the main thread; their results reach the views only
        // through handler.post.
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                // Values are captured in finals so the posted runnable can use them on the main
                // thread.
                final String name = contactData.getDisplayName();
                final String business = contactData.getOrganization();
                photoUri = contactData.getPhotoUri();
                isFavorite = contactData.isFavorite();

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        nameView.setText(name);
                        displayName = name;


                        // Glide is not started when the activity is finishing or destroyed.
                        if (isActivityAlive(ContactActivity.this)) {
                            // The thumbnail request loads a bundled resource that stands in while
                            // the contact photo loads.
                            GlideApp.with(getApplicationContext())
                                    .load(photoUri)
                                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(56)).format(DecodeFormat.PREFER_ARGB_8888))
                                    .thumbnail(GlideApp.with(contactPhoto)
                                    .load("android.resource://com.wellero.contactskv/2131230886"))
                                    .into(contactPhoto);
                        }

                        // Only a null organization hides the line; a non-null value, even an empty
                        // one, is shown.
                        if (business == null) {
                            businessView.setText("");
                            businessView.setVisibility(View.GONE);
                        } else {
                            businessView.setVisibility(View.VISIBLE);
                            businessView.setText(business);
                        }
                        // Only the filled star is set here; otherwise the icon defined in the
                        // layout stays.
                        if (isFavorite) {
                            favIcon.setImageResource(com.wellero.contactskv.R.drawable.ic_star_svg);
                        }
                    }
                });
            }
        }).start();

        contactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a full-screen view of the current photo URI under request code 1.
                Intent createCIntent = new Intent(ContactActivity.this, ContactImageActivity.class);
                createCIntent.putExtra("contactPhotoId", photoUri);
                startActivityForResult(createCIntent, 1);

            }
        });

        favIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the raw contact id as the identifier for setStarred, not contactId.
                toggleFavorite(contactData.getRawContactId());
            }
        });

        contactPhoto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The intent's action is replaced by ACTION_PICK on the next lines; with the image
                // type and a chooser, the result returns under request code 0 to onActivityResult.
                Intent intent = new Intent(String.valueOf(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent, getString(com.wellero.contactskv.R.string.pick_app)), 0);
                return true;
            }
        });


        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the name opens the given, middle and family name editor.
                showEditNameDialog();
                return true;
            }
        });


        //*********** GRADIENT BACKGROUND ***********
        if (animationEnabled) {
            int entExitFadeDuration;
            // The dark gradient cross-fades over 3000 ms per frame, the light one over 2000 ms.
            if (appSettings.isContactAnimationDark(this)) {
                appBarLayout.setBackgroundResource(com.wellero.contactskv.R.drawable.gradient_animation_dark);
                entExitFadeDuration = 3000;
            } else {
                appBarLayout.setBackgroundResource(com.wellero.contactskv.R.drawable.gradient_animation);
                entExitFadeDuration = 2000;
            }
            // The cast requires the chosen background resource to inflate as an AnimationDrawable;
            // it starts in onResume, not here.
            backgroundAnimation = (AnimationDrawable) appBarLayout.getBackground();
            backgroundAnimation.setEnterFadeDuration(entExitFadeDuration);
            backgroundAnimation.setExitFadeDuration(entExitFadeDuration);

        } else {
            // With animation off, the header is plain white and the status bar gets a fixed
            // colour.
            appBarLayout.setBackgroundResource(com.wellero.contactskv.R.color.colorWhite);
            window.setStatusBarColor(ContextCompat.getColor(this, com.wellero.contactskv.R.color.colorDialerDarkAlpha));
        }

       // Registered last and removed in onDestroy; any notification from this event recreates the
       // activity.
       ContactUpdatedEvent.getInstance().addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any notification from this event recreates the screen, whatever argument was posted.
        if (o instanceof ContactUpdatedEvent) {
            recreate();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; request code 0 is the image picker and 2 triggers a rebuild.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // A picker result without a data URI is ignored.
                if (data.getData() == null) {
                    return;
                }
                InputStream preStream = null;
                InputStream mainStream = null;
                InputStream exifStream = null;
                try {
                    // Three independent streams on the same URI; if opening one throws, the rest
                    // stay null and the failure inside processPhotoStreams is caught there.
                    preStream = this.getContentResolver().openInputStream(data.getData());
                    mainStream = this.getContentResolver().openInputStream(data.getData());
                    exifStream = this.getContentResolver().openInputStream(data.getData());
                } catch (FileNotFoundException e) {
                    Timber.e(e, "ERROR ==> ");
                }
                processPhotoStreams(preStream, mainStream, exifStream);
                // The null checks skip any stream that failed to open.
                if (preStream != null) {
                    try {
                        preStream.close();
                    } catch (IOException e) {
                        Timber.e(e, "ERROR ==> preStream IOException");
                    }
                }
                if (mainStream != null) {
                    try {
                        mainStream.close();
                    } catch (IOException e) {
                        Timber.e(e, "ERROR ==> mainStream IOException");
                    }
                }
                if (exifStream != null) {
                    try {
                        exifStream.close();
                    } catch (IOException e) {
                        Timber.e(e, "ERROR ==> exifStream IOException");
                    }
                }
            }

            if (requestCode == 2) {
                try {
                    // Rebuilds the screen so every view reloads from the provider.
                    this.recreate();
                } catch (Exception e) {
                    Timber.e(e, "ERROR ==> recreate ERROR");
                }
            }
        }
    }

    private void initPreferencesAndAds() {
        try {
            // The master key must exist before the encrypted preferences can open; failures are
            // only logged.
            masterKey = new MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        } catch (GeneralSecurityException | IOException gse) {
            Timber.e(gse, "ERROR==> gse | ioe");
        }
        try {
            // Keys are encrypted deterministically with AES256_SIV so lookups by name still work,
            // while values use AES256_GCM.
            this.encryptedPrefs = EncryptedSharedPreferences.create(this, "com.wellero.strings", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException gse) {
            Timber.e(gse, "ERROR ==> gse | ioe ");
        }

        try {
            // Preferences *************************************************************************************************************
            adsRemoved = encryptedPrefs.getBoolean("pKey", false);
            adsOptedIn = encryptedPrefs.getBoolean("aKey", false);

        } catch (Exception e) {
            // Reading the prefs failed; revert default values
            encryptedPrefs.edit().putBoolean("pKey", false).apply();
            encryptedPrefs.edit().putBoolean("aKey", false).apply();
            // On a failed read both flags go back to false, and call recording and dark animation
            // are reset, the same resets applied below when ads are not removed.
            appSettings.disableCallRecording(this);
            appSettings.resetAnimationDark(this);
        }


        try {
            // Ad View *************************************************************************************************************
            AdView adView = findViewById(com.wellero.contactskv.R.id.adView);

            // The request is built even when ads are removed, though it is used only in the ad
            // branch.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Without the "pKey" flag, call recording, dark animation and the scheduler preference
            // are reset every time this screen opens.
            if (!adsRemoved) {

                appSettings.disableCallRecording(this);
                appSettings.resetAnimationDark(this);
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("key_scheduler_isSet", false).apply();
            }

            if (adsRemoved) {
                // When ads are removed the banner is hidden and no ad is requested.
                adView.setVisibility(View.GONE);
            } else {
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        if (loadAdError.toString() != null) {

                            // When an ad fails to load, a fallback link view is made visible and
                            // wired to open the app's store listing.
                            playStoreLink = findViewById(com.wellero.contactskv.R.id.contactantsrp);

                            playStoreLink.setVisibility(View.VISIBLE);
                            playStoreLink.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final Intent installIntent =
                                            new Intent(Intent.ACTION_VIEW)
                                                    .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.wellero.contactskv"));
                                    try {
                                        // Prefers the store app package and, if starting it
                                        // throws, falls back to any handler for the ACTION_VIEW
                                        // intent.
                                        startActivity(
                                                new Intent(installIntent)
                                                        .setPackage("com.android.vending"));
                                    } catch (Exception anfe) {
                                        startActivity(installIntent);
                                    }

                                }
                            });

                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while setting up the ad view, including a missing view, is logged and
            // leaves the screen without ads.
            Timber.e(e, "Error ==> unexpected error :");
        }
    }

    private void showEditNameDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(com.wellero.contactskv.R.layout.dialog_easy_edit_name, null);

        // The three fields are prefilled from the current given, middle and family names; a null
        // or empty part leaves its field blank.
        EditText nameEditText = view.findViewById(com.wellero.contactskv.R.id.dialog_easy_edit_name_field);
        EditText nameMiddleEditText = view.findViewById(com.wellero.contactskv.R.id.dialog_easy_edit_middleName_field);
        EditText nameLastEditText = view.findViewById(com.wellero.contactskv.R.id.dialog_easy_edit_familyName_field);

        String nameOld = contactData.getGivenName();
        String nameMOld = contactData.getMiddleName();
        String nameLOld = contactData.getFamilyName();

        if (nameOld != null && !TextUtils.isEmpty(nameOld)) {
            nameEditText.setText(nameOld);
        }
        if (nameMOld != null && !TextUtils.isEmpty(nameMOld)) {
            nameMiddleEditText.setText(nameMOld);
        }
        if (nameLOld != null && !TextUtils.isEmpty(nameLOld)) {
            nameLastEditText.setText(nameLOld);
        }

        builder.setView(view)
                .setTitle(getString(com.wellero.contactskv.R.string.change_name))
                .setNegativeButton(getText(com.wellero.contactskv.R.string.decline), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog dismisses itself
                    }
                })
                .setPositiveButton(getText(com.wellero.contactskv.R.string.Ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String newName = nameEditText.getText().toString();
                        String newNameMiddle = nameMiddleEditText.getText().toString();
                        String newNameLast = nameLastEditText.getText().toString();

                        // If all three fields are empty, nothing is written and a not-changed
                        // message is shown.
                        if (TextUtils.isEmpty(newName) && TextUtils.isEmpty(newNameMiddle) && TextUtils.isEmpty(newNameLast)) {
                            messageHelper.show( getString(com.wellero.contactskv.R.string.not_changed), "S");
                        } else {
                            // Logic to change data
                            if (contactData.updateName(contactId, nameOld, nameMOld, nameLOld, newName, newNameMiddle, newNameLast)) {
                                // updateName receives both the old and new parts; on success the
                                // header is reloaded from the data source rather than built from
                                // the typed text.
                                Timber.i("Update success");
                                nameView.setText(getContactName());
                                // The result carries the list position, the new display name and
                                // the sender extra, and is delivered to the launching activity
                                // when this one finishes.
                                Intent contactChanged = new Intent();
                                contactChanged.putExtra("contactPos", contactPosition);
                                contactChanged.putExtra("contactName", nameView.getText());
                                contactChanged.putExtra("contactEditSender", editSender);
                                setResult(Activity.RESULT_OK, contactChanged);
                            } else {
                                // A failed update leaves the header unchanged and shows the
                                // not-changed message.
                                messageHelper.show( getString(com.wellero.contactskv.R.string.not_changed), "S");
                            }
                        }
                    }
                });
        builder.create();
        builder.show();

    }


}
