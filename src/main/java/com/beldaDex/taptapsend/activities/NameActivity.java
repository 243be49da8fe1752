/*
 * Collects a name, email, password and five-digit PIN, writes them to the shared preferences file
 * and then opens LocationActivity.
 */
package com.beldaDex.taptapsend.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.beldaDex.taptapsend.R;

public class NameActivity extends AppCompatActivity {

    EditText edName,edEmail,edPass,edPin;
    CardView confirmButton;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name);

        edName=findViewById(R.id.edName);
        edEmail=findViewById(R.id.edEmail);
        edPass=findViewById(R.id.edPass);
        edPin=findViewById(R.id.edPin);
        confirmButton=findViewById(R.id.confirmButton);

        sharedPreferences = getSharedPreferences(""+R.string.app_name, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        confirmButton.setOnClickListener(view -> {

            String name = edName.getText().toString().trim();
            String email = edEmail.getText().toString().trim();
            String pass = edPass.getText().toString();
            String pin = edPin.getText().toString();

            // Checks run in order and only the first failing field gets an error, so the user
            // fixes the fields one at a time.
            if (name.isEmpty()) {
                edName.setError("লিখুন!");
            } else if (email.isEmpty()) {
                edEmail.setError("লিখুন!");
            } else if (pass.isEmpty()) {
                edPass.setError("লিখুন!");
            } else if (pin.isEmpty()) {
                edPin.setError("পিন লিখুন");
            } else if (!pin.matches("[0-9]{5}")) {
                edPin.setError("৫ ডিজিটের পিন দিন");
            } else {
                editor.putString("name",name);
                editor.putString("email",email);
                editor.putString("pass",pass);
                editor.putString("pin",pin);
                // commit writes synchronously before the next screen opens; this activity is not
                // finished, so back returns to the form.
                editor.commit();
                startActivity(new Intent(this,LocationActivity.class));
            }
        });
    }
}
