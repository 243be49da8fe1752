/*
 * Signs a user in with a mobile number and password. The click handler checks that both fields are
 * filled, then login fetches the account rows for that number from the server and compares each
 * row's mobNum and pass with what was typed. On the first match the profile fields are saved to
 * the shared preferences file and PinActivity opens; if no row matches, a wrong-credentials toast
 * is shown.
 */
package com.beldaDex.taptapsend.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText edNumber,edPass;
    CardView confirmButton;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        edNumber = findViewById(R.id.edNumber);
        edPass = findViewById(R.id.edPass);
        confirmButton = findViewById(R.id.confirmButton);
        // The file name is the decimal text of the R.string.app_name resource id, not the string
        // itself; the other activities build the name the same way, so they all share one
        // preferences file.
        sharedPreferences = getSharedPreferences(""+R.string.app_name,MODE_PRIVATE);
        editor = sharedPreferences.edit();

        confirmButton.setOnClickListener(v -> {
            // The number is trimmed but the password is kept exactly as typed, so leading or
            // trailing spaces in it count.
            String number = edNumber.getText().toString().trim();
            String pass = edPass.getText().toString();
            if (number.isEmpty()) {
                edNumber.setError("লিখুন!");
                return;
            }
            if (pass.isEmpty()) {
                edPass.setError("লিখুন!");
                return;
            }
            login(number, pass);
        });
    }

    private void login(String inputMobile, String inputPass) {
        RequestQueue requestQueue = VolleySingleton.getRequestQueue(LoginActivity.this);

        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();

        // The reply must be a JSON array, because JsonArrayRequest hands a reply it cannot parse
        // as one to the error listener.
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/accountlist/getUserDetails.php?mobNum=" + inputMobile;
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressDialog.dismiss();
                // Rows are checked in order; a row missing any key read here throws JSONException,
                // is logged and skipped, and the loop goes on.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        if (jsonObject.getString("mobNum").equals(inputMobile) && jsonObject.getString("pass").equals(inputPass)) {
                            editor.putString("number", inputMobile);
                            editor.putString("name", jsonObject.getString("name"));
                            editor.putString("email", jsonObject.getString("email"));
                            editor.putString("country", jsonObject.getString("country"));
                            editor.putString("type", jsonObject.getString("veriType"));
                            // commit writes synchronously, so the number and profile are stored
                            // before PinActivity starts.
                            editor.commit();
                            startActivity(new Intent(LoginActivity.this, PinActivity.class));
                            // finish drops the login screen from the back stack, and return stops
                            // the loop so the failure toast below is not shown.
                            finish();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached on an empty array or when no row matched both values.
                Toast.makeText(LoginActivity.this, "নাম্বার বা পাসওয়ার্ড ভুল", Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                Toast.makeText(LoginActivity.this, "Network error. Please Try Again!", Toast.LENGTH_SHORT).show();
            }
        });
        requestQueue.add(request);
    }
}
