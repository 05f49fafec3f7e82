/*
 * Shows a consent screen whose agree button works only while its checkbox is ticked. Pressing the
 * button stores key_call_recorder_accepted=true in the default shared preferences. It then returns
 * RESULT_OK with requestCode 5005 and result 5001. Back returns RESULT_CANCELED with the same
 * requestCode 5005 and stores nothing.
 */
package com.wellero.contactskv.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.wellero.contactskv.R;

public class AgreeActivity extends AppCompatActivity {
    private Button agreeButton;

    @Override
    public void onBackPressed() {
        Intent rintent= new Intent();
        rintent.putExtra("requestCode", 5005);

        // Cancelling carries no result extra, so a caller can only tell agreement apart by
        // RESULT_OK and the 5001 extra.
        setResult(RESULT_CANCELED, rintent);
        super.onBackPressed();
        overridePendingTransition(R.animator.fadein_fast, R.anim.slide_up);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_down, 0);
        setContentView(R.layout.activity_agree);
        agreeButton = findViewById(R.id.agreeButton);
        CheckBox agreeCheckbox = findViewById(R.id.agreeCheckBox);

        // Starts disabled; only the checkbox listener enables it, tracking each tick and untick.
        agreeButton.setEnabled(false);

        agreeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                agreeButton.setEnabled(isChecked);
            }
        });


        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AgreeActivity.this);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("key_call_recorder_accepted", true);
                // commit() writes synchronously, so the acceptance is saved before the result is
                // returned and the screen finishes.
                edit.commit();
                Intent rintent = new Intent();
                rintent.putExtra("requestCode", 5005);
                rintent.putExtra("result", 5001);

                setResult(RESULT_OK, rintent);
                finish();
            }
        });
    }

}
