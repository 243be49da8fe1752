package com.beldaDex.taptapsend.thirdlayout;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.aboutfragments.firstFragment;

/**
 * Hosts the about pages: firstFragment in R.id.frameLayout, which it replaces with ImageFragment
 * when a certificate page is tapped.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // On recreation the fragment manager restores whichever page was showing, possibly
        // ImageFragment. Adding firstFragment again would stack a second page over it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout, new firstFragment())
                    .commit();
        }
    }
}
