/*
 * Lets a user pay a utility bill from their in-app balance. On start it fetches the balance for
 * the mobile number stored under "number" in shared preferences. Tile taps fill billName and the
 * amount field. Confirm starts a chain of POST calls on the shared Volley queue: deductBalance
 * charges the amount, and only on its exact success text fires sendNotification and sendData. The
 * reply to sendData fills SuccessAddMoney's static fields and opens that screen. confirmButton
 * stays unclickable from the tap until the chain ends in success or failure.
 */
package com.beldaDex.taptapsend.addmoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaybillActivity extends AppCompatActivity {

    /**
     * These are the five bill-type tiles; after a tap, only the tapped one keeps the selected
     * background.
     */
    LinearLayout electricity,gas,tv,water,interNet;
    TextView extraBalance, twentyFiveThosand,fiveThousand,oneThousand,fivehundred;
    EditText edAmount, edAcNum,edMonth;
    CardView confirmButton;
    /**
     * Stays empty until a bill tile is tapped, and the confirm check treats empty as no selection.
     */
    String billName = "";
    /**
     * Set by getData from the server reply; stays empty if that fetch fails or no record matches
     * the number.
     */
    String availableBalance = "";
    SharedPreferences sharedPreferences;
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paybill);

        // The "number" entry read from these preferences is used both as the balance lookup key
        // and as user_id when charging.
        sharedPreferences =  getSharedPreferences(R.string.app_name+"",MODE_PRIVATE);

        //        opereter picker
        electricity = findViewById(R.id.electricity);
        gas = findViewById(R.id.gas);
        tv = findViewById(R.id.tv);
        water = findViewById(R.id.water);
        interNet = findViewById(R.id.interNet);


//        amount picker
        extraBalance = findViewById(R.id.extraBalance);
        twentyFiveThosand = findViewById(R.id.twentyFiveThosand);
        fiveThousand = findViewById(R.id.fiveThousand);
        oneThousand = findViewById(R.id.oneThousand);
        fivehundred = findViewById(R.id.fivehundred);

//          confirm amount
        edAmount = findViewById(R.id.edAmount);
        edAcNum = findViewById(R.id.edAcNum);
        edMonth = findViewById(R.id.edMonth);
        confirmButton = findViewById(R.id.confirmButton);


        // Each tile passes a fixed label that becomes billName, is later posted as the bill field
        // and is shown on the success screen.
        electricity.setOnClickListener(view -> {
            billButton(electricity,"বিদ্যুৎ");
        });
        gas.setOnClickListener(view -> {
            billButton(gas,"গ্যাস");
        });
        tv.setOnClickListener(view -> {
            billButton(tv,"টিভি");
        });
        water.setOnClickListener(view -> {
            billButton(water,"পানি");
        });
        interNet.setOnClickListener(view -> {
            billButton(interNet,"ইন্টারনেট");
        });
        // Preset amounts only write text into edAmount, so the user can still edit it before
        // confirming.
        fivehundred.setOnClickListener(view -> {
            amountButton(fivehundred,"500");
        });
        oneThousand.setOnClickListener(view -> {
            amountButton(oneThousand,"1000");
        });
        fiveThousand.setOnClickListener(view -> {
            amountButton(fiveThousand,"5000");
        });
        twentyFiveThosand.setOnClickListener(view -> {
            amountButton(twentyFiveThosand,"25000");
        });
        extraBalance.setOnClickListener(view -> {
            // availableBalance is read at tap time, so a tap before getData answers writes an
            // empty string and clears the amount.
            amountButton(extraBalance,availableBalance);
        });

        confirmButton.setOnClickListener(view ->{
            String amountText = edAmount.getText().toString();
            String acNumText = edAcNum.getText().toString();
            String monthText = edMonth.getText().toString();
                // Only presence is checked here; whether the amount is numeric or within the
                // balance is decided by the server reply.
                if (!billName.isEmpty() && !amountText.isEmpty() && !acNumText.isEmpty() && !monthText.isEmpty()){
                    UUID uuid = UUID.randomUUID();
                    // The 32 hex digits of the UUID are cut to 12 and uppercased, e.g.
                    // 1b4e28ba-2fa1-11d2-883f-0016d3cca427 gives 1B4E28BA2FA1.
                    String trxId = uuid.toString().replace("-", "").substring(0, 12).toUpperCase();
                    // Unclickable until this payment has its answer, so a second tap pays nothing twice
                    confirmButton.setClickable(false);
                    // If no number was saved, the empty default goes out as user_id.
                    deductBalance(sharedPreferences.getString("number",""),amountText,acNumText,billName,trxId,monthText);
                }else {
                    Toast.makeText(this, "বিলের ধরন সিলেক্ট করুন এবং সব ডাটা দিন", Toast.LENGTH_SHORT).show();
                }
        });

        // Runs once per creation, so the balance shown is not refreshed after a payment made on
        // this screen.
        getData(sharedPreferences.getString("number",""));
    }

    //          opereter pickup button

    void billButton(LinearLayout button,String name){

        // The tapped tile plays a slide animation as visual feedback for the selection.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        button.startAnimation(animation);

        // All five tiles are reset first and then the tapped one is marked, so switching type
        // moves the highlight instead of adding a second one.
        electricity.setBackgroundColor(getColor(R.color.mainAppColorLight));
        gas.setBackgroundColor(getColor(R.color.mainAppColorLight));
        tv.setBackgroundColor(getColor(R.color.mainAppColorLight));
        water.setBackgroundColor(getColor(R.color.mainAppColorLight));
        interNet.setBackgroundColor(getColor(R.color.mainAppColorLight));

        button.setBackground(getDrawable(R.drawable.lightbg_with_click));
        billName=name;
    }


    /**
     * Animates the tapped chip and overwrites whatever the amount field held.
     */
    void amountButton(TextView button,String amount){
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        button.startAnimation(animation);

        edAmount.setText(amount);

    }


    /**
     * Only called after deductBalance got its success text, and it posts the bill record; a
     * progress dialog covers the screen until the reply or error.
     */
    private void sendData(String mobNum, String billNumber, String bill, String amount, String trxId, String billMonth) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        String url = getResources().getString(R.string.MAIN_URL)+"TAkaPay/Paybill/addData.php";

        // Taken once per call, so the same ISO-8601 UTC string is posted as date and shown as the
        // date on the success screen.
        ZonedDateTime now_utc = ZonedDateTime.now( ZoneOffset.UTC );
        String currentUtcTime = now_utc.toString();

        RequestQueue requestQueue = VolleySingleton.getRequestQueue(this);

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Handle the response from the server
                        progressDialog.dismiss();
                        confirmButton.setClickable(true);
                        // SuccessAddMoney reads these static fields, so they must be set before
                        // startActivity; countryTexts carries the bill label and mobNumTexts the
                        // bill number.
                        SuccessAddMoney.TYPE = "paybill";
                        SuccessAddMoney.countryTexts = bill;
                        SuccessAddMoney.amountTexts = amount;
                        SuccessAddMoney.mobNumTexts = billNumber;
                        SuccessAddMoney.trxIds = trxId;
                        SuccessAddMoney.dates = currentUtcTime;
                        startActivity(new Intent(PaybillActivity.this, SuccessAddMoney.class));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle volley errors
                        progressDialog.dismiss();
                        // Freeing the button lets the user tap again, which restarts at
                        // deductBalance with a new trxId.
                        confirmButton.setClickable(true);
                        Toast.makeText(PaybillActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Pass the parameters directly as key-value pairs
                Map<String, String> params = new HashMap<>();
                params.put("type", "insert");
                params.put("mobNum",mobNum);
                params.put("billno",billNumber);
                params.put("bill",bill);
                params.put("date",currentUtcTime);
                // This is the literal text "null", not a missing value.
                params.put("phone","null");
                params.put("amount",amount);
                // The generated transaction id is posted under the key senderName.
                params.put("senderName",trxId);
                params.put("billMonth",billMonth);
                return params;
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Posts only user_id and amount. Success is recognised by an exact, case-sensitive match on
     * the reply body, so any other text, including a server-side error message, counts as failure.
     */
    private void deductBalance(String userId , String amount , String billNumber , String bill , String trxId, String billMonth) {
        String url = getResources().getString(R.string.MAIN_URL)+"TAkaPay/Calculation/payBill.php";

        // Create a request queue
        RequestQueue requestQueue = VolleySingleton.getRequestQueue(PaybillActivity.this);

        // Define the request
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Response handling
                if (response.equals("Bill paid successfully!")){
                    // The notification is fire-and-forget; its outcome is only logged and does not
                    // hold up sendData.
                    sendNotification(bill+" বিলের এর জন্য রিকোয়েস্ট করেছে","বিল নাম্বারঃ "+billNumber+"\nটাকাঃ "+amount,getApplicationContext());
                    // The button stays disabled here, since sendData's own listeners re-enable it.
                    sendData(userId,billNumber,bill,amount,trxId,billMonth);
                } else {
                    // Any non-matching reply re-enables the button so the user can correct input
                    // and retry.
                    confirmButton.setClickable(true);
                }
                // The raw server reply is toasted in both branches, which is how the user sees why
                // a payment was refused.
                Toast.makeText(PaybillActivity.this, ""+response, Toast.LENGTH_SHORT).show();
                Log.d("VolleyResponse", "Response: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error handling
                Log.e("VolleyError", "Error: " + error.toString());
                confirmButton.setClickable(true);
                Toast.makeText(PaybillActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Parameters to be sent with the request
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                params.put("amount", amount);
                return params;
            }
        };

        // Add the request to the queue
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the user list for this number as a JSON array and copies the balance of the matching
     * record into availableBalance and the balance chip.
     */
    private void getData(String inputMobile) {
        RequestQueue requestQueue = VolleySingleton.getRequestQueue(this);

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        // The number is appended without URL encoding; an empty number yields a query of just
        // mobNum=.
        String url = getResources().getString(R.string.MAIN_URL)+"TAkaPay/accountlist/getUserDetails.php?mobNum=" + inputMobile;

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        progressDialog.dismiss();
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);

                                // Check if mobNum matches the input parameter
                                if (inputMobile.equals(jsonObject.getString("mobNum"))) {
                                    // Retrieve other fields from the matching object
                                    String balance = jsonObject.getString("balance");
                                    // Every element is checked, so if several records match, the
                                    // last one's balance wins.
                                    availableBalance = balance;
                                    extraBalance.setText("ব্যবহার যোগ্য ব্যালেন্স "+balance+" টাকা");
                                }
                            } catch (JSONException e) {
                                // A malformed element is logged and skipped, and the loop goes on
                                // with the next one.
                                e.printStackTrace();
                                progressDialog.dismiss();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the dialog closes, leaving availableBalance empty and
                        // the balance chip with its layout text.
                        progressDialog.dismiss();
                    }
                }

        );
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Posts the title and body to the notification endpoint on the queue of the given context,
     * with no effect on the payment flow whatever the result.
     */
    public void sendNotification(String title, String body,Context context) {
        String url = context.getResources().getString(R.string.MAIN_URL)+"TAkaPay/Firebase/firebase.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d("Notification", "Notification sent successfully.");
                },
                error -> {
                    Log.e("Notification Error", error.toString());
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("title", title);
                params.put("body", body);
                return params;
            }
        };
        VolleySingleton.getRequestQueue(context).add(stringRequest);
    }


}
