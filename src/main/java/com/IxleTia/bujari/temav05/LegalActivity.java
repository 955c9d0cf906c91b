/*
 * Shows a fixed legal screen: when the activity is created it only sets the activity_legal layout
 * as its content.
 */
package com.IxleTia.bujari.temav05;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class LegalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);
    }
}
