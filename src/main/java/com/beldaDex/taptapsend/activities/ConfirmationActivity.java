/*
 * Final sign-up step: the user must tick a terms radio button before the details are sent. The
 * details collected by earlier screens are then read from shared preferences and posted in one
 * Volley request. A Firebase messaging token is fetched asynchronously at creation and sent with
 * the request if it has arrived. A "success" status opens the main activity; any other status
 * shows the server's message, and parse or network failures show a fixed toast.
 */
package com.beldaDex.taptapsend.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmationActivity extends AppCompatActivity {

    RadioButton radioButton;
    CardView confirmButton;
    SharedPreferences sharedPreferences;
    /**
     * Set by the token callback and null until that callback succeeds, which may be after the user
     * has already confirmed.
     */
    String token;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);


        sharedPreferences = getSharedPreferences(""+R.string.app_name, Context.MODE_PRIVATE);


        radioButton=findViewById(R.id.radioButton);
        confirmButton=findViewById(R.id.confirmButton);

        // Runs before FirebaseMessaging.getInstance() below, which needs an initialized default
        // app.
        FirebaseApp.initializeApp(this); // Initialize Firebase

        // Retrieve FCM token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // On failure the token stays null, and the request later sends an empty string
                    // in its place.
                    if (!task.isSuccessful()) {
                        Log.e("FCM Token", "Fetching FCM token failed");
                        return;
                    }

                    // Get the FCM token
                    token = task.getResult();
                    Log.d("FCM Token", "FCM token received");
                });



        confirmButton.setOnClickListener(view -> {

            if(radioButton.isChecked()){
                sendVerificationRequest();
            }else{
                Toast.makeText(ConfirmationActivity.this, "শর্ত রাজি আছেন?", Toast.LENGTH_SHORT).show();
            }

        });
    }




/**
 * Both listeners dismiss the progress dialog when the request ends, whether it succeeds or fails.
 */
private void sendVerificationRequest() {
    // Show progress dialog
    ProgressDialog progressDialog = new ProgressDialog(ConfirmationActivity.this);
    progressDialog.setMessage("Please wait...");
    progressDialog.show();

    // Make the verification request
    String url = getResources().getString(R.string.MAIN_URL)+"TAkaPay/accountlist/userDetails.php";


    // These values are read once, when the request is built, from keys written by earlier screens;
    // any absent key becomes an empty string.
    final String mobNum=sharedPreferences.getString("number", "");
    final String pin=sharedPreferences.getString("pin", "");
    final String pass=sharedPreferences.getString("pass", "");
    final String country=sharedPreferences.getString("country", "");
    final String name=sharedPreferences.getString("name", "");
    final String profile=sharedPreferences.getString("profile", "");


    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
            response -> {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Both keys are required: if either is missing, getString throws and the catch
                    // shows the server error toast.
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("message");

                    if (status.equals("success")) {
                        startActivity(new Intent(this, MainActivity.class));
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Server error. Please Try Again!", Toast.LENGTH_SHORT).show();
                }
            },
            error -> {
                progressDialog.dismiss();
                Log.e("devuser", error.toString());
                Toast.makeText(this, "Network error. Please Try Again!", Toast.LENGTH_SHORT).show();
            }) {
        // Volley calls this when it builds the POST body. Email, image and type are read at that
        // point, and the token is whatever the listener had stored by then.
        @Override
        protected Map<String, String> getParams() {
            // Pass the account details as POST parameters
            Map<String, String> params = new HashMap<>();
            params.put("email", sharedPreferences.getString("email",""));
            params.put("pass", pass);
            params.put("mobNum", mobNum);
            params.put("pin", pin);
            params.put("country", country);
            params.put("name", name);
            params.put("profile", profile);
            params.put("imgFront", sharedPreferences.getString("base64",""));
            params.put("veriType", sharedPreferences.getString("type",""));
            // A null token is sent as an empty string.
            params.put("token", token == null ? "" : token);
            return params;
        }
    };

    // Add the request to the RequestQueue.
    VolleySingleton.getRequestQueue(this).add(stringRequest);
}





    /**
     * Builds a dialog that plays the bundled intro video with playback controls; the close card
     * stops playback before dismissing the dialog.
     */
    private void showLocalVideoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.video_player_dialog, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        VideoView videoView = dialogView.findViewById(R.id.videoView);
        CardView closeButton = dialogView.findViewById(R.id.close);

        // Set the video URI
        String videoUri = "android.resource://" + getPackageName() + "/" +  R.raw.intro_video;
        // An android.resource URI built from the package name and the raw resource id lets
        // VideoView play the file packaged inside the app.
        videoView.setVideoURI(Uri.parse(videoUri));

        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        videoView.start();

        // Set onClickListener for the close button
        closeButton.setOnClickListener(v -> {
            videoView.stopPlayback(); // Stop the video playback
            dialog.dismiss(); // Close the dialog
        });

        dialog.show();
    }
}
