/*
 * Guides first-run setup through two cards: making this app the default phone app, then granting
 * runtime permissions. A third card reports success or failure. The dialer request goes through
 * RoleManager from Android Q on, and through TelecomManager's change-default intent below it. The
 * result comes back through defaultDialerLauncher, which reveals the permissions card. Permissions
 * are requested with Dexter. Each successful step calls completeSetup, which re-checks both
 * conditions against the system. When both hold, it stores isFirstRun=false and opens ActivityKv
 * after one second. Otherwise it stores isFirstRun=true. A permanent denial, or a failure to
 * launch the dialer request, shows a result card that opens the app's system settings page.
 */
package com.wellero.contactskv.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterBuilder;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.wellero.contactskv.R;

import java.util.List;

import app.contacts.PermissionChecker;
import timber.log.Timber;

public class ActivitySetup extends AppCompatActivity {
    /**
     * Card state encodes progress: red means the step is pending, dark green means it is done, and
     * a disabled card no longer delivers its click.
     */
    private CardView defaultPhoneCard,
                     permissionsCard,
                     accessCard,
                     resultCard;
    private TextView resultHeaderText,
                     resultBottomText,
                     defaultPhoneText,
                     permissionsHeaderText;
    /**
     * Created in onCreate; hasPermissions() delegates to it, so it must exist before completeSetup
     * can run.
     */
    private PermissionChecker permissionHelper;


    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires. Only RESULT_OK changes the UI; a cancelled dialer prompt leaves both
     * cards as they were.
     */
    ActivityResultLauncher<Intent> defaultDialerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            try {
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    defaultPhoneCard.setCardBackgroundColor(getColor(R.color.colorGreen_900));
                                    defaultPhoneText.setText(getString(R.string.contactskviddefault));
                                    defaultPhoneCard.setEnabled(false);
                                    permissionsCard.setEnabled(true);
                                    permissionsCard.setVisibility(View.VISIBLE);
                                    // Permissions may already be granted, so completing the dialer
                                    // step alone can finish setup and leave this screen.
                                    completeSetup();
                                }
                            } catch (Exception e) {
                                Timber.d("Error ==> %s", e.toString());
                            }
                        }
                    });

    /**
     * Both conditions are read from the system on each call rather than from any stored state. The
     * two ifs are complements, so each call writes isFirstRun exactly once. commit() writes
     * synchronously, so the flag is stored before ActivityKv is launched.
     */
    private void completeSetup(){
        if(isDefaultDialer() && hasPermissions()){
            getSharedPreferences("PREFERENCE_DEF", MODE_PRIVATE)
                    .edit()
                    .putBoolean("isFirstRun", false)
                    .commit();
            permissionsCard.setCardBackgroundColor(getColor(R.color.colorGreen_900));
            defaultPhoneCard.setCardBackgroundColor(getColor(R.color.colorGreen_900));
            permissionsHeaderText.setText(getString(R.string.permissionsareok));
            resultCard.setVisibility(View.VISIBLE);
            resultHeaderText.setText(getString(R.string.setupSuccess));
            resultBottomText.setText(getString(R.string.appstarting));
            resultCard.setCardBackgroundColor(getColor(R.color.colorBblue));
            // The one-second delay keeps the success card on screen before switching. finish()
            // then removes setup from the back stack.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                        Intent rintent= new Intent(ActivitySetup.this, ActivityKv.class);
                        startActivity(rintent);
                        finish();
                }
            }, 1000);
        }

        // Any missing condition marks setup as still pending, overwriting a false written earlier.
        if(!isDefaultDialer() || !hasPermissions()){
            getSharedPreferences("PREFERENCE_DEF", MODE_PRIVATE)
                    .edit()
                    .putBoolean("isFirstRun", true)
                    .commit();
        }
    }
    /**
     * Which permissions count is decided by PermissionChecker, not by the list requested in
     * requestPermissions.
     */
    private boolean hasPermissions(){

        return permissionHelper.hasPermissions();
    }
    private void showPermissionDenied() {
        // The result card's click is replaced here, so any earlier handler on it no longer runs.
        resultCard.setVisibility(View.VISIBLE);
        resultHeaderText.setText(getString(R.string.setupDeny));
        resultBottomText.setText(getString(R.string.setupResultNegative));
        resultCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Opens the system details page for this package, where permissions can be
                    // granted by hand after a permanent denial.
                    Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    i.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Exception e)
                {
                    Timber.e(e, "ERROR ==> ACTION_APPLICATION_DETAILS_SETTINGS");
                }
            }
        });
    }

    /**
     * Compares this package with the telecom default dialer. A missing TelecomManager or any
     * thrown exception gives false, so the setup treats the step as not done.
     */
    private boolean isDefaultDialer(){
        TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
        if (tm != null){
            try {
                return getPackageName().equals(tm.getDefaultDialerPackage());
            }catch (Exception e){
                Timber.e(e, "ERROR ==> checkDefault");
            }
        }
        return false;
    }

    /**
     * Shown when no activity can handle the dialer request; it offers the same app-settings link
     * as a permission denial.
     */
    private void showNotSupported() {
        resultCard.setVisibility(View.VISIBLE);
        resultHeaderText.setText(getString(R.string.setupNotSup));
        resultBottomText.setText(getString(R.string.setupNotSupSummary));
        resultCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    i.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Exception e)
                {
                    Timber.e(e, "ERROR ==> ACTION_APPLICATION_DETAILS_SETTINGS");
                }
            }
        });
    }

    private void requestDefaultDialer() {

        // Below Q the change-default-dialer intent is used, and nothing launches if this app is
        // already the default. Its result arrives in defaultDialerLauncher.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
            if (tm != null) {
                try {
                    if (!getPackageName().equals(tm.getDefaultDialerPackage())) {
                        Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                        intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
                        defaultDialerLauncher.launch(intent);
                    }
                } catch (android.content.ActivityNotFoundException e) {
                    Timber.e(e, "ERROR ==> SET DEFAULT ==> Activity not found");
                    showNotSupported();
                    // The return only skips the Q-and-above block, which would not run on these
                    // versions anyway.
                    return; // Stop here on failure
                } catch (Exception e) {
                    Timber.e(e, "ERROR ==> SET DEFAULT ==> Unexpected error");
                    showNotSupported();
                    return; // Stop here on failure
                }
            }
        }

        // From Q on, the dialer role is requested. If the role is unavailable or already held,
        // nothing is launched and the UI does not change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                if (!roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
                    Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                    try {
                        defaultDialerLauncher.launch(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        Timber.e(e, "ERROR ==> SET DEFAULT ==> Activity not found");
                        showNotSupported();
                    } catch (Exception e) {
                        Timber.e(e, "ERROR ==> SET DEFAULT ==> Unexpected error");
                        showNotSupported();
                    }
                }
            }
        }
    }

    /**
     * The requested set depends on the SDK level. On S (API 31) and above it adds
     * READ_PHONE_NUMBERS and uses BLUETOOTH_CONNECT; below S it uses BLUETOOTH and omits
     * READ_PHONE_NUMBERS. Both branches build the same listener.
     */
    private void requestPermissions() {
        DexterBuilder.MultiPermissionListener dexterListener;
        MultiplePermissionsListener permissionsListener;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            dexterListener = Dexter.withContext(this)
                    .withPermissions(
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            android.Manifest.permission.READ_CALL_LOG,
                            android.Manifest.permission.WRITE_CALL_LOG,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_PHONE_NUMBERS,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.MODIFY_AUDIO_SETTINGS,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.BLUETOOTH_CONNECT
                    );
            permissionsListener = new MultiplePermissionsListener() {
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissionsList, PermissionToken token) {
                    // No rationale UI is shown; the request goes straight on to the system dialog.
                    token.continuePermissionRequest();
                }

                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // When all are granted, completeSetup still checks the dialer role before it
                    // finishes.
                    if (report.areAllPermissionsGranted()) {

                        completeSetup();
                    }
                    // Checked separately from the grant case. A report with some denials that are
                    // not permanent hits neither branch, so no feedback is shown and the card can
                    // be tapped again.
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        showPermissionDenied();
                    }
                }

            };
        } else {
            dexterListener = Dexter.withContext(this)
                    .withPermissions(
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            android.Manifest.permission.READ_CALL_LOG,
                            android.Manifest.permission.WRITE_CALL_LOG,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.MODIFY_AUDIO_SETTINGS,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.BLUETOOTH
                    );
            permissionsListener = new MultiplePermissionsListener() {
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissionsList, PermissionToken token) {
                    token.continuePermissionRequest();
                }

                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // Same handling as the S-and-above listener: all granted leads to
                    // completeSetup.
                    if (report.areAllPermissionsGranted()) {

                        completeSetup();
                    }
                    // Only a permanent denial brings up the settings link; an ordinary denial
                    // leaves the screen unchanged.
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        showPermissionDenied();
                    }
                }

            };
        }
        // onSameThread delivers the listener callbacks on the calling thread, here the main
        // thread, so the card updates inside them touch views from that thread.
        dexterListener.withListener(permissionsListener).onSameThread().check();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow();
        setContentView(R.layout.activity_setup);

        defaultPhoneCard = findViewById(R.id.setupDefaultPhone);
        permissionsCard = findViewById(R.id.setupPermissionsCard);
        accessCard = findViewById(R.id.setupAccessCard);
        resultCard = findViewById(R.id.setupResultCard);

        resultHeaderText = findViewById(R.id.setup_result_header_txt);
        resultBottomText = findViewById(R.id.setup_result_bottom_txt);
        defaultPhoneText = findViewById(R.id.setDefaultTextOne);
        permissionsHeaderText = findViewById(R.id.perm_header_txt);

        permissionHelper = new PermissionChecker(this);

        // The starting state mirrors the system. If this app is the default dialer and has the
        // permissions, completeSetup runs and the screen closes after one second. If it is the
        // default dialer without the permissions, the permissions card shows red and enabled.
        // Otherwise the permissions card stays hidden until the dialer step succeeds.
        if(isDefaultDialer()){
            defaultPhoneCard.setCardBackgroundColor(getColor(R.color.colorGreen_900));
            defaultPhoneText.setText(getString(R.string.contactskviddefault));
            permissionsCard.setVisibility(View.VISIBLE);
            defaultPhoneCard.setEnabled(false);

            if(!hasPermissions()){
                permissionsCard.setEnabled(true);
                permissionsCard.setCardBackgroundColor(Color.RED);
            }
            else {
                permissionsCard.setEnabled(false);
                permissionsHeaderText.setText(getString(R.string.permissionsareok));
                permissionsCard.setCardBackgroundColor(getColor(R.color.colorGreen_900));
                completeSetup();

            }
        }
        else{
            defaultPhoneCard.setCardBackgroundColor(Color.RED);
            permissionsCard.setCardBackgroundColor(Color.RED);
            permissionsCard.setEnabled(false);
            permissionsCard.setVisibility(View.GONE);

        }

        // Listeners are set in every case, but a card disabled above does not deliver the click,
        // so a completed step cannot be re-run.
        defaultPhoneCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDefaultDialer();
            }
        });

        permissionsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions();
            }
        });

    }
}
