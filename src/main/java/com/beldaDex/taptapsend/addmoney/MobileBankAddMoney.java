/*
 * Lets a user request adding money through a mobile operator. It shows the operator's receiving
 * number for copying, loads a list of countries with exchange rates, converts the typed amount and
 * computes a commission, then posts the request and opens a success screen. onCreate wires the
 * views and starts getData, whose first returned country sets the default rate, flag and labels;
 * picking a row in the bottom sheet replaces them. The amount watcher reads exchangeRate and
 * promoComm, which the country picker and the promo button change. The confirm button passes the
 * computed fields to sendData, which on a server reply starts the success screen and then calls
 * sendNotification.
 */
package com.beldaDex.taptapsend.addmoney;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;
import com.squareup.picasso.Picasso;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileBankAddMoney extends AppCompatActivity {

    ImageView iconImage;
    CardView copyButton;
    TextView numberText;
    CardView confirmButton;
    EditText edPromoText;
    TextView countryText;
    CardView countryButton;
    EditText edInsertAmount,edReceiveAmount,edCommission,edNumber;
    BottomSheetDialog bottomSheetDialog;
    RecyclerView recyclerView;
    /**
     * Multiplier from the typed amount to the receive amount; it stays 1 until the first country
     * row loads or the user picks one.
     */
    float exchangeRate = 1f;
    /**
     * Extra commission percentage kept as text and parsed in the amount watcher; the promo button
     * sets it to the code's value on a match or back to "0.0" on a mismatch, and the new value
     * takes effect the next time the amount field changes.
     */
    String promoComm = "0.0";
    SharedPreferences sharedPreferences;
    /**
     * Shared scratch map that getData, onBindViewHolder and each row's click handler all
     * overwrite, so it only holds whichever row was touched last.
     */
    HashMap<String,String> hashMap;
    /**
     * Country rows in server order; adapter positions index straight into this list.
     */
    ArrayList<HashMap<String,String>> arrayList = new ArrayList<>();
    ImageView flag;
    CardView promoUseButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_bank_add_money);
        // The file name is the decimal resource id of app_name turned into text, not the app name
        // itself, so any reader of the "number" and "name" entries must open the same expression.
        sharedPreferences = getSharedPreferences(""+R.string.app_name,MODE_PRIVATE);
        iconImage = findViewById(R.id.iconImage);
        copyButton = findViewById(R.id.copyButton);
        numberText = findViewById(R.id.numberText);
        confirmButton = findViewById(R.id.confirmButton);
        edPromoText = findViewById(R.id.edPromoText);
        countryText = findViewById(R.id.countryText);
        countryButton = findViewById(R.id.countryButton);
        edInsertAmount = findViewById(R.id.edInsertAmount);
        edReceiveAmount = findViewById(R.id.edReceiveAmount);
        edCommission = findViewById(R.id.edCommission);
        edNumber = findViewById(R.id.edNumber);
        flag = findViewById(R.id.flag);
        promoUseButton = findViewById(R.id.promoUseButton);
        // The request runs asynchronously and Volley delivers its callbacks on the main thread
        // after onCreate returns, so recyclerView, assigned further down, is set by the time the
        // response handler uses it.
        getData();
        confirmButton.setOnClickListener(v -> {
            // This is the converted amount, not the typed one, so the server receives the value
            // after the exchange rate is applied.
            String receiveAmount = edReceiveAmount.getText().toString().trim();
            String commission = edCommission.getText().toString().trim();
            String senderNumber = edNumber.getText().toString().trim();
            String operator = getIntent().getStringExtra("oprator");
            // A fresh id is made on every tap, so pressing confirm twice sends two requests with
            // different ids.
            String trxId = UUID.randomUUID().toString()
                    .replace("-", "")       // remove hyphens
                    .substring(0, 12)       // get first 12 characters
                    .toUpperCase();         // make uppercase
            // Account number and name come from preferences and fall back to empty strings when
            // absent.
            sendData(sharedPreferences.getString("number",""),receiveAmount,commission,sharedPreferences.getString("name",""),senderNumber,operator,trxId);
        });
        // Any operator value other than the two literals checked here gets the third icon.
        if (getIntent().getStringExtra("oprator").equals("bkash"))
        {
            iconImage.setImageResource(R.drawable.bkash);

        }else if (getIntent().getStringExtra("oprator").equals("nagad"))
        {
            iconImage.setImageResource(R.drawable.nagad2);

        }else {
            iconImage.setImageResource(R.drawable.rocket2);

        }
        // The sheet and its list are built once here and reused on every tap of the country
        // button.
        bottomSheetDialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.country_list_diolog,null);
        recyclerView = view.findViewById(R.id.recylerView);
        bottomSheetDialog.setContentView(view);
        countryButton.setOnClickListener(v -> {
            bottomSheetDialog.show();

        });


        // Every "||" is removed before display, and the copy button copies this displayed text.
        numberText.setText(getIntent().getStringExtra("number").replace("||",""));
        promoUseButton.setOnClickListener(v -> {
            String promoText = edPromoText.getText().toString().trim();
            // The promo extra is read as "code value" separated by one space; for example "SAVE10
            // 1.5" splits into SAVE10 and 1.5.
            String[] promoAmountText = getIntent().getStringExtra("promo").trim().split(" ");

            if (promoAmountText.length > 1) {
                Toast.makeText(this, ""+promoAmountText[1], Toast.LENGTH_SHORT).show();
            }

            // A promo extra with no space yields one token, so the button then does nothing; an
            // empty entry also leaves promoComm unchanged.
            if (promoAmountText!= null && promoAmountText.length > 1){
                if(!promoText.isEmpty())
                {
                    if (promoText.equals(promoAmountText[0]))
                    {
                        // With the extra "SAVE10 1.5", entering SAVE10 sets promoComm to "1.5",
                        // adding 1.5 percent of the receive amount to the commission.
                        promoComm = promoAmountText[1];
                        Toast.makeText(this, "PROMO CODE USE", Toast.LENGTH_SHORT).show();
                    }else
                    {
                        promoComm = "0.0";
                        Toast.makeText(this, "PROMO CODE NOT VAILED", Toast.LENGTH_SHORT).show();
                    }
                }


            }

        });
        // Copies the number as displayed, after the "||" removal above.
        copyButton.setOnClickListener(v -> {
            String numberAdd = numberText.getText().toString();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", numberAdd);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "কপি করা হয়েছে "+numberAdd, Toast.LENGTH_SHORT).show();
        });


        edInsertAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // 1. Get Intensive Value (with null safety)
                try {
                    // Base commission percentage passed in by the calling screen.
                    String intensiveStr = getIntent().getStringExtra("intensive");
                    if (intensiveStr == null || intensiveStr.isEmpty()) {
                        intensiveStr = "0.0";  // Default value
                    }

                    // 2. Calculate Receive Amount
                    float inputAmount = Float.parseFloat(s.toString());
                    float receiveAmount = inputAmount * exchangeRate;

                    // 3. Calculate Commission
                    float commissionRate = Float.parseFloat(intensiveStr);
                    float commissionAmount = (commissionRate / 100) * receiveAmount;

                    // 4. Promo value, a further commission percentage
                    float promoRate = Float.parseFloat(promoComm);

                    // 5. Update UI
                    edReceiveAmount.setText(String.valueOf(receiveAmount));
                    // Commission is the base percentage plus the promo percentage, both taken from
                    // the receive amount: typing 100 at rate 2 gives 200, then intensive 25 gives
                    // 50 and promo 12.5 gives 25, so the field shows 75.0.
                    edCommission.setText(String.valueOf(commissionAmount + (promoRate / 100) * receiveAmount));
                } catch (NumberFormatException e) {
                    // An empty or partial entry such as "" or "." makes parseFloat throw, so both
                    // fields fall back to zero instead of keeping stale values.
                    edReceiveAmount.setText("0.00");
                    edCommission.setText("0.00");
                }


            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void getData() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        RequestQueue queue = VolleySingleton.getRequestQueue(this);
        String url = getResources().getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/getExchange.php";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressDialog.dismiss();
                for (int i = 0 ;i < response.length();i++){
                    try {
                        // A row missing any of these keys throws before it is added, so that row
                        // is skipped and the loop continues with the next one.
                        JSONObject object = response.getJSONObject(i);
                        String id = object.getString("id");
                        String img = object.getString("img");
                        String counName = object.getString("counName");
                        String exRate = object.getString("exRate");
                        String exhar = object.getString("exhar");
                        String currName = object.getString("currName");

                        hashMap = new HashMap<>();
                        hashMap.put("id",id);
                        hashMap.put("img",img);
                        hashMap.put("counName",counName);
                        hashMap.put("exRate",exRate);
                        hashMap.put("exhar",exhar);
                        hashMap.put("currName",currName);

                        arrayList.add(hashMap);
                        // Only the first row sets the defaults; if that row fails to parse, no
                        // default is set and exchangeRate stays 1.
                        if (i==0){

                            Picasso.get().load(getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/"+img).into(flag);

                            exchangeRate = Float.parseFloat(exRate);

                            countryText.setText(counName+"("+currName+")");
                            edInsertAmount.setHint("কত "+currName +" অ্যাড করবেন?");
                        }

                        Log.d("img",img);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                recyclerView.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
                // The adapter is attached only after every row has been parsed, so getItemCount
                // sees the full list.
                recyclerView.setAdapter(new MyAdapter());
                recyclerView.setLayoutManager(new LinearLayoutManager(MobileBankAddMoney.this));

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On failure the list stays empty and exchangeRate keeps its starting value of 1.
                progressDialog.dismiss();
            }
        });
        queue.add(jsonArrayRequest);


    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.viewHolder>{

        @NonNull
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.country_list,parent,false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {
            // Binding overwrites the shared hashMap field with this row.
            hashMap = arrayList.get(position);
            holder.textView.setText(hashMap.get("counName")+"("+hashMap.get("currName")+")");
            Picasso.get().load(getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/"+hashMap.get("img")).into(holder.imageView);
            holder.mainItem.setOnClickListener(v -> {
                // The row is looked up again on click because later binds may have overwritten the
                // shared field since this one was bound.
                hashMap = arrayList.get(position);
                Picasso.get().load(getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/"+hashMap.get("img")).into(flag);

                exchangeRate = Float.parseFloat(hashMap.get("exRate"));

                countryText.setText(hashMap.get("counName")+"("+hashMap.get("currName")+")");
                bottomSheetDialog.dismiss();
                edInsertAmount.setHint("কত "+hashMap.get("currName") +" অ্যাড করবেন?");
                // Re-setting the same text fires the amount watcher, so the receive amount and
                // commission are recomputed with the newly chosen rate.
                edInsertAmount.setText(edInsertAmount.getText());

            });
        }

        @Override
        public int getItemCount() {
            // The count follows arrayList, which only grows while rows are parsed in getData.
            return arrayList.size();
        }

        private class viewHolder extends RecyclerView.ViewHolder{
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
    private void sendData(String mobNum,String amount,String commission,String sendName,String senNum,String payType,String trxid)
    {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        // One UTC timestamp in ISO-8601 form is used both in the posted form and in the success
        // screen extras, so the two carry the same value.
        String date = ZonedDateTime.now(ZoneOffset.UTC).toString();
        String url = getResources().getString(R.string.MAIN_URL)+"TAkaPay/AddMoney/reqMbaddmon.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // The static TYPE is cleared before the success screen starts, so it reads an
                // empty value on this path.
                SuccessAddMoney.TYPE = "";
                Intent intent = new Intent(MobileBankAddMoney.this, SuccessAddMoney.class);
                intent.putExtra("country",countryText.getText().toString().trim());
                // The success screen gets the receive amount and the commission joined by a single
                // space.
                intent.putExtra("amount",amount+" "+edCommission.getText().toString().trim());
                intent.putExtra("number",mobNum);
                intent.putExtra("oparator",getIntent().getStringExtra("oprator"));
                intent.putExtra("oparNum",edNumber.getText().toString().trim());
                intent.putExtra("trxId",trxid);
                intent.putExtra("date",date);
                startActivity(intent);
                // Runs on any successful HTTP reply, whatever the body says, and only after the
                // success screen has been started.
                sendNotification("এড মানির জন্য রিকয়েস্ট করেছে","Number:"+mobNum+"\nAmount:"+amount);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                progressDialog.dismiss();
                Toast.makeText(MobileBankAddMoney.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Form fields sent to the add-money endpoint; "type" is always "insert" for this
                // screen.
                Map<String, String> map = new HashMap<>();
                map.put("mobNum",mobNum);
                map.put("amount",amount);
                map.put("intensive",commission);
                map.put("senName",trxid);
                map.put("senNum",senNum);
                map.put("payType",payType);
                map.put("trxId",trxid);
                map.put("date",date);
                map.put("sendName",sendName);
                map.put("type","insert");
                return map;
            }
        };
        RequestQueue queue = VolleySingleton.getRequestQueue(this);
        queue.add(stringRequest);
    }
    private void sendNotification(String title,String body)
    {
        String url = getResources().getString(R.string.MAIN_URL)+"TAkaPay/Firebase/firebase.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply must be a JSON object with "status" and "message"; a non-JSON body
                    // or a missing key throws, is logged, and no toast appears.
                    JSONObject object = new JSONObject(response);
                    String status = object.getString("status");
                    String message = object.getString("message");
                    // The application context is used, so the toast does not depend on this
                    // activity being in front after the success screen opens.
                    Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            // Failed notification requests are ignored with no message to the user.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }){
            @Nullable
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> map = new HashMap<>();
                map.put("title",title);
                map.put("body",body);
                return map;
            }
        };
        // Goes to the same shared queue as the other requests on this screen.
        VolleySingleton.getRequestQueue(this).add(stringRequest);
    }
}
