/*
 * Shows the activity_bubble layout and does nothing else; it implements a click handler whose body
 * is empty.
 */
package com.wellero.contactskv.Activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.wellero.contactskv.R;

public class BubbleActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bubble);
    }

    @Override
    public void onClick(View view) {

    }
}
