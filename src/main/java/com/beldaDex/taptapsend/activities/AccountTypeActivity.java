/*
 * Lets the user pick one of two account types, personal or agent, and saves the pick before moving
 * to the photo step. Two cards toggle two checkboxes that act as a mutually exclusive pair.
 * accountType mirrors which box is checked and is an empty string when neither is. An audio prompt
 * starts at creation, is stopped when confirm is pressed and is released when the activity is
 * destroyed.
 */
package com.beldaDex.taptapsend.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.beldaDex.taptapsend.R;

public class AccountTypeActivity extends AppCompatActivity {

    CardView personalButton,agentButton,confirmButton;
    CheckBox  personalCheck,agentCheck;
    TextView extraBalance;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * The card listeners keep this in step with the checkboxes; confirm reads only this value, not
     * the boxes.
     */
    String accountType = "";
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_type);

        personalButton=findViewById(R.id.personalButton);
        agentButton=findViewById(R.id.agentButton);
        confirmButton=findViewById(R.id.confirmButton);
        personalCheck=findViewById(R.id.personalCheck);
        agentCheck=findViewById(R.id.agentCheck);
        extraBalance=findViewById(R.id.extraBalance);

        // The file name is the string form of the resource id, not the app name text. Every
        // activity shown here builds it the same way, so they all read and write one preferences
        // file.
        sharedPreferences = getSharedPreferences(""+R.string.app_name, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        mediaPlayer = MediaPlayer.create(this, R.raw.account_type);
        mediaPlayer.start();


        personalButton.setOnClickListener(view -> {


            // Example: with personal checked, another tap unchecks it and clears accountType. With
            // agent checked, a tap here unchecks agent and sets accountType to "personal".
            personalCheck.setChecked(!personalCheck.isChecked());

            agentCheck.setChecked(false);
            // Check the state of the checkbox and update the text color
            if (personalCheck.isChecked()) {
                accountType="personal";
                personalCheck.setTextColor(ContextCompat.getColor(this, R.color.mainAppColor));
                personalCheck.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.mainAppColor)));
                agentCheck.setTextColor(ContextCompat.getColor(this, R.color.black));
                agentCheck.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.black)));
            } else {
                accountType="";
                personalCheck.setTextColor(ContextCompat.getColor(this, R.color.black));
                personalCheck.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.black)));
            }

        });


        // The boxes can't be tapped directly, so every change goes through the card listeners that
        // keep accountType and the colors in step.
        agentCheck.setClickable(false);
        personalCheck.setClickable(false);
        personalCheck.setChecked(false);
        agentCheck.setChecked(false);


        agentButton.setOnClickListener(view -> {


            agentCheck.setChecked(!agentCheck.isChecked());

            personalCheck.setChecked(false);
            // Check the state of the checkbox and update the text color
            if (agentCheck.isChecked()) {
                accountType="agent";
                agentCheck.setTextColor(ContextCompat.getColor(this, R.color.mainAppColor));
                agentCheck.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.mainAppColor)));
                personalCheck.setTextColor(ContextCompat.getColor(this, R.color.black));
                personalCheck.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.black)));
            } else {
                accountType="";
                agentCheck.setTextColor(ContextCompat.getColor(this, R.color.black));
                agentCheck.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.black)));
            }

        });


        confirmButton.setOnClickListener(view -> {
            // Playback stops even when nothing is selected, so a failed confirm leaves the prompt
            // silent.
            mediaPlayer.stop();
            if (!accountType.isEmpty()) {
                editor.putString("type", accountType);
                // commit writes synchronously, so the type is stored before the next activity
                // starts.
                editor.commit();
                startActivity(new Intent(this,PhotoActivity.class));
            }else{
                Toast.makeText(AccountTypeActivity.this, "সিলেক্ট করুন", Toast.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player created in onCreate.
        mediaPlayer.release();
    }
}
