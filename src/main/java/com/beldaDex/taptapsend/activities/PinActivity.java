/*
 * Gates entry to the app with a five-character PIN that is checked against a copy held in shared
 * preferences. On creation it plays a sound and reads the stored mobile number. It then fetches
 * that user's record from the server and overwrites the cached PIN and the other account fields,
 * so later checks use the server's values. It also asks Firebase for the messaging token, and
 * after a matching PIN it opens MainActivity and posts that token with the number to the server.
 * The exit card clears every preference and returns to NameActivity.
 */
package com.beldaDex.taptapsend.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessaging;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinActivity extends AppCompatActivity {
    EditText edPin;
    CardView confirmButton,exit;
    MediaPlayer mediaPlayer;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    String token;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        edPin = findViewById(R.id.edPin);
        confirmButton = findViewById(R.id.confirmButton);
        exit = findViewById(R.id.exit);
        mediaPlayer = MediaPlayer.create(this, R.raw.pin);
        mediaPlayer.start();
        // The preferences file is named after the decimal resource id of app_name, not its text.
        // WelcomeActivity builds the name the same way, so both screens read and write the same
        // file.
        sharedPreferences = getSharedPreferences(""+R.string.app_name,MODE_PRIVATE);
        editor = sharedPreferences.edit();
        exit.setOnClickListener(v -> {
            // Clears every key, including "number", so WelcomeActivity will no longer redirect
            // here. commit writes synchronously, so the empty state is stored before NameActivity
            // starts.
            editor.clear();
            editor.commit();
            startActivity(new Intent(this,NameActivity.class));
            finish();
        });
        // Yields "" when no number is stored. getData still runs, and its filter then keeps only
        // records whose mobNum is also empty.
        String mobNum = sharedPreferences.getString("number","");
        getData(mobNum);
        // The result lands in the token field, which is only logged. sendToken later gets its
        // token from a fresh request at confirm time.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if(!task.isSuccessful()){
                Toast.makeText(PinActivity.this,"NOT GET",Toast.LENGTH_SHORT).show();
                return;
            }
            token = task.getResult();
            Log.d("pinLog", token);
        });
        confirmButton.setOnClickListener(v -> {
            String pinCon=edPin.getText().toString();
            if(pinCon.isEmpty()){
                edPin.setError("পিন লিখুন");
                return;
            }
            // Counts characters after the empty check. For example, "1234" and "123456" are
            // rejected while "12345" passes on to the comparison.
            if(pinCon.length()!=5){
                edPin.setError("৫ ডিজিটের পিন দিন");
                return;
            }
            // Reads the cached PIN at click time. A tap before getData's response arrives compares
            // against whatever an earlier session stored. With no stored PIN the default "" can
            // never equal the non-empty input.
            if(pinCon.equals(sharedPreferences.getString("pin",""))){
                // finish is not called, so this screen stays on the back stack beneath
                // MainActivity.
                startActivity(new Intent(this, MainActivity.class));
                // The token task may still be running: send the token once it has one
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(result -> sendToken(sharedPreferences.getString("number",""),result));
            }else {
                Toast.makeText(this, "\u09ad\u09c1\u09b2 \u09aa\u09bf\u09a8 \u09a6\u09bf\u09df\u09c7\u099b\u09c7\u09a8!", Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player created in onCreate; the player is not used after this.
        mediaPlayer.release();
    }
    /**
     * Posts mobNum and token as form fields. A successful response is only parsed, with JSON
     * errors printed, and the error listener takes no action.
     */
    public void sendToken(String mobNum, String token){
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/accountlist/updateToken.php";
        StringRequest stringRequest;
        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> map = new HashMap<>();
                map.put("mobNum", mobNum);
                map.put("token", token);
                return map;
            }
        };
        VolleySingleton.getRequestQueue(PinActivity.this).add(stringRequest);
    }
    /**
     * Looks up the account for inputMobile and caches its fields for the PIN check. A progress
     * dialog stays up until either callback runs.
     */
    private void getData(String inputMobile) {
        RequestQueue requestQueue = VolleySingleton.getRequestQueue(PinActivity.this);

        final ProgressDialog progressDialog = new ProgressDialog(PinActivity.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();

        // The number goes unchanged into the mobNum query parameter.
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/accountlist/getUserDetails.php?mobNum=" + inputMobile;
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressDialog.dismiss();
                for (int i = 0; i < response.length(); i++) {

                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        String mobNum = jsonObject.getString("mobNum");
                        // The response may hold several records; only exact mobNum matches are
                        // cached. If more than one matches, each commits in turn, so the last
                        // one's values remain.
                        if(mobNum.equals(inputMobile)){
                            String GroupMess = jsonObject.getString("GroupMess");
                            String veriType = jsonObject.getString("veriType");
                            String pin = jsonObject.getString("pin");
                            String userStatus = jsonObject.getString("userStatus");
                            String pass = jsonObject.getString("pass");

                            editor.putString("GroupMess",GroupMess);
                            editor.putString("veriType",veriType);
                            editor.putString("pin",pin);
                            editor.putString("pass",pass);
                            editor.putString("userStatus",userStatus);
                            editor.commit();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissing here as well as on success keeps the dialog from blocking the screen
                // after a failed request.
                progressDialog.dismiss();
                error.printStackTrace();
            }
        });
        requestQueue.add(request);
    }
}
