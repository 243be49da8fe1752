/*
 * Hosts the bottom navigation and swaps the fragment in frameLayout for the chosen tab, showing
 * the home fragment on first launch.
 */
package com.beldaDex.taptapsend.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.fragments.HistoryFragment;
import com.beldaDex.taptapsend.fragments.HomeFragment;
import com.beldaDex.taptapsend.fragments.ProfileFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {
    BottomNavigationView bottomNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bottomNavigation = findViewById(R.id.bottomNavigation);

        // On recreation the fragment manager restores the fragment that was showing, so home is
        // added only when there is no saved state.
        if (savedInstanceState == null) {
            loadFragment(new HomeFragment());
        }

        // Each selection builds a new fragment instance; any item other than history or profile
        // falls back to home, and returning true marks the item as selected.
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.history) {
                loadFragment(new HistoryFragment());
            } else if (id == R.id.profile) {
                loadFragment(new ProfileFragment());
            } else {
                loadFragment(new HomeFragment());
            }
            return true;
        });
    }

    private void loadFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();
    }
}
