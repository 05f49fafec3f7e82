/*
 * Provides a dial pad. Button handlers append characters to a text field, and each text change
 * re-filters the loaded contacts with a pattern built by T9Encoder, shown in a RecyclerView.
 * Dialing goes through CallLauncher, after a confirmation dialog when the setting asks for one.
 * Long presses dial voicemail or add "+". Typed codes show the IMEI or broadcast a secret code. An
 * add-contact button opens the system insert screen and posts an event when it succeeds. onCreate
 * sets up settings, haptics, contacts and the adapter that every handler relies on. onResume and
 * onPause start and stop an optional animated gradient background.
 */
package com.wellero.contactskv.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.contact.website.QuickContactAdapter;
import app.contacts.AppSettings;
import app.contacts.CallLauncher;
import app.contacts.VibrationHelper;
import app.contacts.Notifier;
import app.events.ContactAddedEvent;
import app.interfaces.ContactListener;
import app.data.ContactSource;
import app.interfaces.PhoneCallCallback;
import app.model.ContactPhone;
import app.reminder.ContactLoader;
import app.reminder.T9Encoder;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.wellero.contactskv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * PhoneCallCallback requires closeScreen, which here simply finishes the activity.
 */
public class DialerPadActivity extends AppCompatActivity implements PhoneCallCallback {

    // ===============================================================================================================
    // ATTRIBUTES
    Button buttonOne, buttonTwo, buttonThree, buttonFour, buttonFive, buttonSix, buttonSeven, buttonEight, buttonNine, buttonZero, buttonStar, buttonHash;
    ImageButton dialButton;
    /**
     * Read once from settings in onCreate; onResume and onPause check it before touching the
     * animation.
     */
    boolean gradientEnabled;
    private TextInputEditText dialerText;
    private AppSettings settings;
    private VibrationHelper haptics;
    private T9Encoder contactSearch;
    private ContactSource contactRepository;
    /**
     * Stays null when the gradient setting is off, because only that branch of onCreate assigns
     * it.
     */
    private AnimationDrawable gradientAnimation;
    private RecyclerView resultsList;
    private ContactLoader contactLoader;
    private Notifier notifier;
    private QuickContactAdapter contactAdapter;
    private ContactListener emptyListener;
    TextInputLayout hintLayout;
    /**
     * Full contact list that filterContacts scans on every text change.
     */
    List<ContactPhone> contacts;
    LinearLayout dialerLayout;
    CallLauncher callManager;
    private TelephonyManager telephonyManager;

    // ===============================================================================================================
    // METODS

    /**
     * Calls the voicemail number and closes the dialer shortly after.
     */
    private void dialVoicemail() {
        try {
            Uri voicemail = Uri.parse("voicemail:1");
            startActivity(new Intent(Intent.ACTION_CALL, voicemail));

            // Finishes the dialer 1000 ms after the call intent is started, on the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    closeScreen();
                }
            }, 1000);
        } catch (SecurityException e) {
            // ACTION_CALL throws SecurityException without call permission; the error is only
            // logged and the screen stays open.
            Timber.e(e, "ERROR ==>");
        }
    }

    /**
     * Loads all contacts from system on an array list
     */
    private void loadContacts() {
        contacts = new ArrayList<ContactPhone>();
        contacts = contactRepository.getContacts();
    }

    /**
     * Calls the given number, asking for confirmation first when the setting is enabled.
     *
     * @param phone Simply a string of numbers
     */
    private void confirmCall(String phone) {
        // The setting is read on every dial, so a change applies without recreating the screen.
        if (settings.isDialerCallConfirm(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.call_confirm)).setCancelable(false).setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Uses DialerPadActivity.this because inside the anonymous listener "this" is
                    // the listener, not the activity.
                    callManager.callNumber(DialerPadActivity.this, phone, null, null, true);
                }
            }).setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            callManager.callNumber(this, phone, null, null, true);
        }

    }

    /**
     * Sends filter request to an adapter containing all contacts on the system.
     * Takes character sequences and encode them to find numbers. Then matches any
     * possible combinations.
     *
     * @param filterText user input
     */
    private void filterContacts(String filterText) {
        // Each token becomes a bracketed character class, and classes are joined by \s*. For
        // tokens "ab" and "cd" the builder holds "[ab]\s*[cd]". If the token list is empty the
        // middle group is empty, and the pattern matches every string.
        List<String> tokens = contactSearch.encodeDigits(filterText);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            builder.append("[");
            builder.append(tokens.get(i));
            builder.append("]");
            if (i < tokens.size() - 1) {
                builder.append("\\s*");
            }
        }
        // matches() must cover the whole string, so the surrounding (.*) groups let the encoded
        // run appear anywhere in a name or number.
        Pattern pattern = Pattern.compile("(?i)(.*)(" + builder.toString() + ")(.*)?", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        try {

            List<ContactPhone> filteredContacts = new ArrayList<ContactPhone>();
            for (ContactPhone contact : contacts) {
                // Hyphens become spaces so the \s* between classes can skip them; "555-1234" is
                // tested as "555 1234".
                if (pattern.matcher(contact.getName()).matches() || pattern.matcher(contact.getNumber().replaceAll("-", " ")).matches()) {
                    filteredContacts.add(contact);
                }
            }
            // The adapter gets the matching subset plus the raw text and pattern, so it can render
            // results against the same pattern.
            contactAdapter.applyFilter(filteredContacts, filterText, pattern);
        } catch (Exception e) {
            // An exception thrown before applyFilter leaves the adapter without the new list; it
            // is only logged.
            Timber.e(e, "ERROR ==>");
        }
    }

    /**
     * Triggered by the *#06# code to show the device's IMEI number.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private void showImei() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Stays as the literal text "null" when the phone type is neither GSM nor CDMA, and that
        // is what the dialog shows.
        String imei = "null";
        try {

            // Below API 26 getDeviceId is used, and a missing READ_PHONE_STATE permission returns
            // without showing any dialog.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                imei = telephonyManager.getDeviceId();
            } else {
                int phoneType = telephonyManager.getPhoneType();
                if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                    imei = telephonyManager.getImei();
                } else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                    imei = telephonyManager.getMeid();
                }
            }
            builder.setTitle("IMEI");
            builder.setMessage(imei);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            // Failures such as a SecurityException from the identifier calls are logged, and no
            // dialog appears.
            Timber.e(e, "ERROR ==> DEVICE_IMEI");
        }
    }

    @Override
    public void closeScreen() {
        finish();
    }

    /**
     * Appends the digit to the text box when number buttons are clicked.
     *
     * @param entry digit of the button
     */
    public void appendDigit(EditText target, String entry) {

        // Builds the new text from dialerText rather than target; every caller here passes
        // dialerText. Setting the text fires the TextWatcher, which re-filters the list.
        haptics.vibrate(10);
        target.setText(String.format("%s%s", dialerText.getText().toString(), entry));
        String numbers = target.getText().toString();
        try {
            // Checked after appending, so the code fires when its final "#" is typed; the field is
            // cleared first.
            if (numbers.endsWith("*#06#")) {
                target.setText(null);
                showImei();
            } else if (numbers.startsWith("*#*#") && numbers.endsWith("#*#*")) {
                StringBuilder builder = new StringBuilder(numbers);
                String code = builder.substring(4, numbers.length() - 4);
                sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code)));
            }
        } catch (Exception e) {
            Timber.e(e, "ERROR ==> ");
        }

    }

    /**
     * Replaces the dialer text with the given text and sets the hint.
     *
     * @param fullText text to show in the dialer
     * @param hint     hint for the text field
     */
    public void setNumberAndHint(String fullText, String hint) {
        // The hint is set after setText because the watcher's beforeTextChanged blanks
        // hintLayout's hint on every change.
        dialerText.setText(fullText);
        hintLayout.setHint(hint);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Overrides the default exit transition with the same fade and slide used by the image
        // screen.
        overridePendingTransition(R.animator.fadein_fast, R.anim.slide_up);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Slides the pad in on entry, with no exit animation for the screen underneath.
        overridePendingTransition(R.anim.slide_down, 0);
        setContentView(R.layout.activity_dialer);
        dialerLayout = findViewById(R.id.dialerlayout);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorTransparent));
        haptics = new VibrationHelper(this);
        notifier = new Notifier(this);
        callManager = new CallLauncher(this);
        settings = new AppSettings(this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Chooses between the animated gradient and a plain white background, once per creation.
        gradientEnabled = settings.isDialerAnimation(this);
        if (gradientEnabled) {
            dialerLayout.setBackgroundResource(R.drawable.gradient_dialpad_animation);
            gradientAnimation = (AnimationDrawable) dialerLayout.getBackground();
            // 3000 ms cross-fades between the gradient frames; the animation itself starts in
            // onResume.
            gradientAnimation.setEnterFadeDuration(3000);
            gradientAnimation.setExitFadeDuration(3000);
        } else {
            dialerLayout.setBackgroundResource(R.color.colorWhite);
        }

        buttonOne = findViewById(R.id.btnOne);
        buttonTwo = findViewById(R.id.btnTwo);
        buttonThree = findViewById(R.id.btnThree);
        buttonFour = findViewById(R.id.btnFour);
        buttonFive = findViewById(R.id.btnFive);
        buttonSix = findViewById(R.id.btnSix);
        buttonSeven = findViewById(R.id.btnSeven);
        buttonEight = findViewById(R.id.btnEight);
        buttonNine = findViewById(R.id.btnNine);
        buttonZero = findViewById(R.id.btnZero);
        buttonStar = findViewById(R.id.btnStar);
        buttonHash = findViewById(R.id.btnHash);
        dialButton = findViewById(R.id.btnDial);
        dialerText = findViewById(R.id.dialerText);
        hintLayout = findViewById(R.id.testme);

        // ==>> prefill the dialer with the number passed in the intent data

        if (getIntent() != null && getIntent().getData() != null) {

            Uri data = getIntent().getData();

            Objects.requireNonNull(data);
            String sampleNumber = data.getSchemeSpecificPart();
            dialerText.setText(sampleNumber);

        }

        // ===== long click actions for the dialpad buttons

        buttonZero.setOnLongClickListener(v -> {
            haptics.vibrate(10);
            appendDigit(dialerText, "+");
            return true;
        });

        // A long press on one dials voicemail, which also closes the dialer shortly after.
        buttonOne.setOnLongClickListener(v -> {
            haptics.vibrate(10);
            dialVoicemail();
            return true;
        });

        // ==> This section is listening to changes on the word field

        dialerText.addTextChangedListener(new TextWatcher() {
            // Shows the results only while the field has text. Each branch fires only when the
            // current visibility differs, so a GONE list is left untouched.
            public void afterTextChanged(Editable s) {


                try {
                    if (dialerText.getText().length() < 1 && resultsList.getVisibility() == View.VISIBLE) {
                        resultsList.setVisibility(View.INVISIBLE);

                    } else if (dialerText.getText().length() > 0 && resultsList.getVisibility() == View.INVISIBLE) {
                        resultsList.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Timber.e(e, "ERROR ==>");
                }

            }

            // Before every change the field gets its own hint, and the floating layout hint is
            // cleared.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                dialerText.setHint(getString(R.string.dialer_text_area));
                hintLayout.setHint("");

            }

            // Re-filters on each keystroke, using the whole current text rather than the changed
            // range.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String filter = dialerText.getText().toString();
                filterContacts(filter);

            }
        });

        // The encoder and repository must exist before loadContacts and the adapter, which both
        // read from them.
        contactSearch = new T9Encoder(this);
        contactRepository = new app.reminder.ContactDataSource(this);
        loadContacts();
        contactLoader = new ContactLoader(this);
        emptyListener = new ContactListener() {
        };

        resultsList = findViewById(R.id.rvDeneme);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the full list from the repository, so every contact shows until
        // the user types.
        contactAdapter = new QuickContactAdapter(this, contactRepository.getContacts());
        resultsList.setAdapter(contactAdapter);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // The animation starts only when the setting is on and the animation is not already
        // running, so repeated resumes don't restart it.
        if (gradientAnimation != null && !gradientAnimation.isRunning() && gradientEnabled) {

            gradientAnimation.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (gradientAnimation != null && gradientAnimation.isRunning() && gradientEnabled) {
            // Stopping in onPause keeps the gradient from running while the screen is not in the
            // foreground.
            gradientAnimation.stop();
        }
    }

    // ===== DIAL PAD MANAGEMENT LISTENERS

    ActivityResultLauncher<Intent> addContactLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),

            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    try {
                        // Any result other than RESULT_OK, including a cancel, does nothing.
                        if (result.getResultCode() == RESULT_OK) {
                            notifier.show("Contact Added", "S");
                            // Notifies listeners of the ContactAddedEvent singleton that a contact
                            // was saved.
                            ContactAddedEvent.getInstance().post("ourData");
                        }
                    } catch (Exception e) {
                        Timber.d("Error ==> %s", e.toString());
                    }
                }
            });

    public void sDialerAddContact(View v) {
        // Requires at least three characters; shorter input makes the button do nothing, with no
        // feedback.
        if (dialerText.getText().length() > 2) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, dialerText.getText());
            // Asks the contacts app to return here once the new contact is saved.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            try {
                // Launches the insert screen directly if some app resolves it, otherwise through a
                // chooser. A launch failure shows the no-suitable-app message.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    addContactLauncher.launch(intent);
                } else {
                    addContactLauncher.launch(Intent.createChooser(intent, getString(R.string.pick_app)));
                }
            } catch (Exception e) {
                Timber.e(e, "ERROR ==> Adding new contact");
                notifier.show(getString(R.string.no_suitable_app), "S");
            }
        }

    }

    public void sDialerBackspace(View v) {

        // Removes only the last character. On an empty field nothing happens and there is no
        // vibration.
        if (dialerText.getText().length() > 0) {
            StringBuilder builder = new StringBuilder(dialerText.getText());
            builder.deleteCharAt(dialerText.getText().length() - 1);
            String numbers = builder.toString();
            dialerText.setText(numbers);
            haptics.vibrate(10);
        }
    }

    public void sDialerDelete(View v) {
        // Clears the whole field and always vibrates, even if it was already empty.
        dialerText.setText("");
        haptics.vibrate(10);

    }

    public void sDialerDial(View v) {
        haptics.vibrate(10);
        // Numbers under three characters are rejected with a message: "12" fails, "112" goes on to
        // confirmCall.
        if (dialerText.getText().length() < 3) {
            notifier.show(getString(R.string.dialer_short_number), "L");

        } else {
            confirmCall(dialerText.getText().toString());
        }
    }

    /**
     * Each digit handler passes one fixed character; appendDigit handles the vibration, the text
     * update and the code checks.
     */
    public void sDialerEight(View v) {
        appendDigit(dialerText, "8");
    }

    public void sDialerFive(View v) {
        appendDigit(dialerText, "5");
    }

    public void sDialerFour(View v) {
        appendDigit(dialerText, "4");
    }

    public void sDialerHash(View v) {
        appendDigit(dialerText, "#");
    }

    public void sDialerNine(View v) {
        appendDigit(dialerText, "9");

    }

    public void sDialerOne(View v) {
        appendDigit(dialerText, "1");

    }

    public void sDialerSeven(View v) {
        appendDigit(dialerText, "7");
    }

    public void sDialerSix(View v) {
        appendDigit(dialerText, "6");
    }

    public void sDialerStar(View v) {
        appendDigit(dialerText, "*");

    }

    public void sDialerThree(View v) {
        appendDigit(dialerText, "3");

    }

    public void sDialerTwo(View v) {
        appendDigit(dialerText, "2");

    }

    public void sDialerZero(View v) {
        // A short press appends "0", while a long press on the same button adds "+".
        appendDigit(dialerText, "0");
    }
}
