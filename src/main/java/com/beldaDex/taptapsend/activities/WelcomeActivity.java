/*
 * Landing screen with a send/receive calculator priced by server exchange rates, plus entries to
 * log in, sign up, sign in with Google and switch the text language. getData loads the rate rows
 * into arrayList and makes the first row the default currency. The bottom-sheet list shows every
 * row, and picking one updates exchangeRate, the flag and the labels. Typing a send amount
 * multiplies it by exchangeRate into the receive field. When a mobile number is already stored,
 * the screen hands over to PinActivity at once.
 */
package com.beldaDex.taptapsend.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {
    LinearLayout countryButton;
    BottomSheetDialog bottomSheetDialog;
    RecyclerView recyclerView;
    /**
     * Scratch field shared by getData and the adapter; it holds whichever row was written or bound
     * last.
     */
    HashMap<String, String> hashMap;
    /**
     * Filled by getData and read by position in the adapter; it is never cleared within an
     * instance.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    ImageView flag;
    EditText edInsertAmount,edReceiveAmount;
    TextView currName,exChangeRateText;
    CardView signUp,login;
    CredentialManager manager;
    /**
     * Matched against the request code in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 1;
    SharedPreferences sharedPreferences;
    CardView googleButton,lanButton;
    GetCredentialRequest request;
    TextView lanText;
    TextView fText,sText,tText,foText,fiText,siText,seText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Same file-name expression as PinActivity, so the "number" written there and by sign-up
        // is visible here.
        sharedPreferences = getSharedPreferences(""+R.string.app_name,MODE_PRIVATE);
        googleButton = findViewById(R.id.googleButton);
        lanButton = findViewById(R.id.lanButton);
        lanText = findViewById(R.id.lanText);
        fText = findViewById(R.id.fText);
        sText = findViewById(R.id.sText);
        tText = findViewById(R.id.tText);
        foText = findViewById(R.id.foText);
        fiText = findViewById(R.id.fiText);
        siText = findViewById(R.id.siText);
        seText = findViewById(R.id.seText);
        login = findViewById(R.id.login);
        signUp = findViewById(R.id.signUp);
        countryButton = findViewById(R.id.countryButton);
        flag = findViewById(R.id.flag);
        currName = findViewById(R.id.currName);
        edInsertAmount = findViewById(R.id.edInsertAmount);
        edReceiveAmount = findViewById(R.id.edReceiveAmount);
        exChangeRateText = findViewById(R.id.exChangeRateText);
        // The request is asynchronous. Until its response arrives, the currency labels are unset,
        // exchangeRate stays 1 and the picker list has no adapter.
        getData();
        askNotificationPermission();
        // The sheet's RecyclerView gets its adapter only in getData's response, so opening the
        // sheet earlier shows an empty list.
        bottomSheetDialog = new BottomSheetDialog(WelcomeActivity.this);
        View dialog = getLayoutInflater().inflate(R.layout.country_list_diolog, null);
        recyclerView = dialog.findViewById(R.id.recylerView);
        bottomSheetDialog.setContentView(dialog);

        countryButton.setOnClickListener(v -> {
            bottomSheetDialog.show();
        });
        // A non-empty stored number sends the user to PinActivity. The rate request and the
        // permission prompt above have already been started by this point.
        if(sharedPreferences.getString("number","").length()>0){
            startActivity(new Intent(this,PinActivity.class));
            finish();
        }

        login.setOnClickListener(v -> {
            startActivity(new Intent(this,LoginActivity.class));
            finish();
        });
        signUp.setOnClickListener(v -> {
            startActivity(new Intent(this,NameActivity.class));
            finish();
        });
        lanButton.setOnClickListener(v -> {
            // The label names the language now shown. A click switches all seven texts to the
            // other language and flips the label. Any label text other than the one compared here
            // takes the else branch.
            if(lanText.getText().toString().equals("বাংলা")){
                lanText.setText("ENG");
                fText.setText("❤️ No transfer fees on this transfer");
                sText.setText("You Send");
                tText.setText("You Receive");
                foText.setText("Exchange Rate: ");
                fiText.setText("LOG IN");
                siText.setText("SIGN UP");
                seText.setText("OR");
            }else {
                lanText.setText("বাংলা");
                fText.setText("❤️ এই ট্রান্সফারে কোনো ট্রান্সফার ফি নেই");
                sText.setText("আপনি দিবেন");
                tText.setText("তারা পাবে");
                foText.setText("এক্সচেঞ্জ রেট: ");
                fiText.setText("লগইন");
                siText.setText("সাইন আপ");
                seText.setText("অথবা");
            }
        });

        manager = CredentialManager.create(this);
        // The nonce is a random UUID drawn once per onCreate. The built request is reused by every
        // press of the Google button.
        GetSignInWithGoogleOption signInWithGoogleOption =
                new GetSignInWithGoogleOption.Builder(getString(R.string.google_client_id))
                        .setNonce(UUID.randomUUID().toString())
                        .build();
        request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build();
        googleButton.setOnClickListener(v -> {
            requestGoogleLogin();
        });
        edInsertAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // For example, with a rate of 117.5, typing "2" shows "235.0". Empty text or
                    // "." throws NumberFormatException and shows "0.00". Before rates load the
                    // rate is 1, so "5" shows "5.0".
                    edReceiveAmount.setText(String.valueOf(exchangeRate*Double.parseDouble(s.toString())));
                }catch (NumberFormatException e){
                    edReceiveAmount.setText("0.00");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    private void askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_POST_NOTIFICATIONS);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
            }
        }
    }
    /**
     * Runs the credential prompt with no cancellation signal. Callbacks arrive on the main
     * executor, so they can show toasts directly. A selected account is only announced and logged.
     */
    public void requestGoogleLogin() {
        manager.getCredentialAsync(this, request, null, ContextCompat.getMainExecutor(this), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse getCredentialResponse) {
                Toast.makeText(WelcomeActivity.this,"Gmail Selected",Toast.LENGTH_SHORT).show();
                Log.d("googleLog", getCredentialResponse.toString());
            }
            @Override
            public void onError(GetCredentialException e) {
                Toast.makeText(WelcomeActivity.this,"Error"+e,Toast.LENGTH_SHORT).show();
                Log.d("googleLog", e.toString());
            }
        });
    }
    /**
     * Parses each rate row into a map in arrayList. A row missing any key is skipped on its own
     * through the JSONException catch.
     */
    private void getData() {
        RequestQueue requestQueue = VolleySingleton.getRequestQueue(WelcomeActivity.this);
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/ExchangeRate/getExchange.php";
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        String id = jsonObject.getString("id");
                        String img = jsonObject.getString("img");
                        String counName = jsonObject.getString("counName");
                        String exRate = jsonObject.getString("exRate");
                        String exhar = jsonObject.getString("exhar");
                        String currName = jsonObject.getString("currName");
                        hashMap = new HashMap<>();
                        hashMap.put("id", id);
                        hashMap.put("img", img);
                        hashMap.put("counName", counName);
                        hashMap.put("exRate", exRate);
                        hashMap.put("exhar", exhar);
                        hashMap.put("currName", currName);
                        arrayList.add(hashMap);
                        // Only row 0 sets the defaults. If row 0 fails to parse, no default is
                        // applied and exchangeRate stays 1 until the user picks a currency.
                        if (i == 0) {
                            Picasso.get().load(getString(R.string.MAIN_URL) + "TAkaPay/ExchangeRate/" + img).into(flag);
                            exchangeRate = Double.parseDouble(exRate);
                            WelcomeActivity.this.currName.setText(currName);
                            exChangeRateText.setText("1"+currName+" =  BDT"+exRate);
                        }
                        Log.d("img",img);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The adapter is attached after the loop, so getItemCount sees the full list from
                // the first layout pass.
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(new MyAdapter());
                recyclerView.setLayoutManager(new LinearLayoutManager(WelcomeActivity.this));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(WelcomeActivity.this, "" + error, Toast.LENGTH_SHORT).show();
            }
        });
        requestQueue.add(request);
    }
    /**
     * Multiplier read by the amount watcher. It starts at 1 and is replaced by row 0's rate or by
     * a picked row.
     */
    double exchangeRate=1;
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.viewHolder> {
        @NonNull
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = getLayoutInflater().inflate(R.layout.country_list, parent, false);
            return new viewHolder(inflate);
        }
        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {
            // Overwrites the shared hashMap field with this row.
            hashMap = arrayList.get(position);
            holder.textView.setText(hashMap.get("counName")+"("+hashMap.get("currName")+")");
            Picasso.get().load(getString(R.string.MAIN_URL) + "TAkaPay/ExchangeRate/" + hashMap.get("img")).into(holder.imageView);
            // position is captured at bind time, and the listener looks that row up again in
            // arrayList when tapped.
            holder.mainItem.setOnClickListener(v -> {
                hashMap = arrayList.get(position);
                exChangeRateText.setText("1" + hashMap.get("currName")+" =  BDT "+hashMap.get("exRate"));
                currName.setText(hashMap.get("currName"));
                Picasso.get().load(getString(R.string.MAIN_URL) + "TAkaPay/ExchangeRate/" + hashMap.get("img")).into(flag);
                // Changing the rate does not recompute edReceiveAmount; the receive field updates
                // only on the next edit of the send amount.
                exchangeRate = Double.parseDouble(hashMap.get("exRate"));
                bottomSheetDialog.dismiss();
            });
        }
        @Override
        public int getItemCount() {
            // Zero until getData's response fills the list.
            return arrayList.size();
        }
        private class viewHolder extends RecyclerView.ViewHolder {
            LinearLayout mainItem;
            ImageView imageView;
            TextView textView;
            public viewHolder(@NonNull View itemView) {
                super(itemView);
                mainItem = itemView.findViewById(R.id.mainItem);
                imageView = itemView.findViewById(R.id.imageView);
                textView = itemView.findViewById(R.id.textView);
            }
        }
    }
}
