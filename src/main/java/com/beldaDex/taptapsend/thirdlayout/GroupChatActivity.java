/*
 * Reads the group link saved in preferences under "GroupMess" and hands it to whatever app views
 * that URI, or shows a toast when the link is blank. It closes itself either way, so this screen
 * never stays visible.
 */
package com.beldaDex.taptapsend.thirdlayout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.beldaDex.taptapsend.R;

/**
 * Opens the user's group link (saved as "GroupMess" by PinActivity) and finishes.
 */
public class GroupChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences("" + R.string.app_name, Context.MODE_PRIVATE);
        // Trimmed so that a link made only of spaces counts as missing.
        String link = sharedPreferences.getString("GroupMess", "").trim();

        if (link.isEmpty()) {
            Toast.makeText(this, "গ্রুপ লিংক পাওয়া যায়নি", Toast.LENGTH_SHORT).show();
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        finish();
    }
}
