/*
 * Collects a mobile-banking withdrawal request and sends it to the server in two chained POSTs.
 * Taps on the operator, transaction-type and preset-amount views fill the fields operator and
 * trType and the amount box. The confirm tap checks these values, makes itself unclickable and
 * calls deductBalance. Only when that reply is exactly "Withdraw successful!" do sendData insert
 * the record and sendNotification post a message. The insert's reply hands the values to
 * SuccessAddMoney through its static fields and then opens that screen. onCreate also loads the
 * user's balance once through getData.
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

public class MobileBankingActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    /**
     * Both start empty and hold the last tapped choice; they are the only selection state shared
     * between the tap handlers and the confirm handler.
     */
    String operator = "", trType = "";
    LinearLayout bkashButton, nagadButton, rocketButton, upaiButton, oneButton, mCashButton, unknownButton, uCashButton;
    TextView typeSendMoney, typeCashout, extraBalance;
    CardView twentyFiveThosand, fiveThousand, oneThousand, fivehundred, confirmButton;
    EditText edMobNum, edAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_banking);
        // The preferences file name is the numeric resource id turned into text, not the app name
        // string; the stored "number" and "name" values are read from this file.
        sharedPreferences = getSharedPreferences("" + R.string.app_name, Context.MODE_PRIVATE);

        bkashButton = findViewById(R.id.bkashButton);
        nagadButton = findViewById(R.id.nagadButton);
        rocketButton = findViewById(R.id.rocketButton);
        upaiButton = findViewById(R.id.upaiButton);
        oneButton = findViewById(R.id.oneButton);
        mCashButton = findViewById(R.id.mCashButton);
        unknownButton = findViewById(R.id.unknownButton);
        uCashButton = findViewById(R.id.uCashButton);
        typeSendMoney = findViewById(R.id.typeSendMoney);
        typeCashout = findViewById(R.id.typeCashout);
        extraBalance = findViewById(R.id.extraBalance);
        edMobNum = findViewById(R.id.edMobNum);
        edAmount = findViewById(R.id.edAmount);
        twentyFiveThosand = findViewById(R.id.twentyFiveThosand);
        fiveThousand = findViewById(R.id.fiveThousand);
        oneThousand = findViewById(R.id.oneThousand);
        fivehundred = findViewById(R.id.fivehundred);
        confirmButton = findViewById(R.id.confirmButton);

        // Each operator view passes a fixed label, which becomes operator, is posted under the key
        // "oparator" and is shown on the success screen.
        bkashButton.setOnClickListener(view -> operatorButton(bkashButton, "Bkash"));
        nagadButton.setOnClickListener(view -> operatorButton(nagadButton, "Nagad"));
        rocketButton.setOnClickListener(view -> operatorButton(rocketButton, "Rocket"));
        upaiButton.setOnClickListener(view -> operatorButton(upaiButton, "Upai"));
        oneButton.setOnClickListener(view -> operatorButton(oneButton, "One"));
        mCashButton.setOnClickListener(view -> operatorButton(mCashButton, "MCash"));
        unknownButton.setOnClickListener(view -> operatorButton(unknownButton, "Unknown"));
        uCashButton.setOnClickListener(view -> operatorButton(uCashButton, "UCash"));

        typeSendMoney.setOnClickListener(view -> typeButton(typeSendMoney));
        typeCashout.setOnClickListener(view -> typeButton(typeCashout));

        // Preset cards only write into edAmount; the amount used is whatever the box holds at
        // confirm time, so an edit made after a tap wins.
        twentyFiveThosand.setOnClickListener(view -> amountButton(twentyFiveThosand, "25000"));
        fiveThousand.setOnClickListener(view -> amountButton(fiveThousand, "5000"));
        oneThousand.setOnClickListener(view -> amountButton(oneThousand, "1000"));
        fivehundred.setOnClickListener(view -> amountButton(fivehundred, "500"));

        confirmButton.setOnClickListener(view -> {
            String mobNum = edMobNum.getText().toString().trim();
            String totalAmount = edAmount.getText().toString().trim();

            // The length is counted after trimming, whatever the characters are; passing this
            // check also means mobNum is non-empty for the test below.
            if (mobNum.length() != 11) {
                Toast.makeText(this, "\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u09a8\u09ae\u09cd\u09ac\u09b0 \u09b8\u09a0\u09bf\u0995 \u09a8\u09df", Toast.LENGTH_SHORT).show();
                return;
            }
            // Empty here means no operator view has been tapped since the screen was created.
            if (operator.isEmpty()) {
                Toast.makeText(this, "\u0985\u09aa\u09be\u09b0\u09c7\u099f\u09b0 \u09a8\u09bf\u09b0\u09cd\u09ac\u09be\u099a\u09a8 \u0995\u09b0\u09c1\u09a8", Toast.LENGTH_SHORT).show();
                return;
            }

            // By this point mobNum and operator are known to be non-empty, so this branch in
            // effect decides on totalAmount and trType: an empty amount box or no tapped type
            // leads to the fill-in toast.
            if (!mobNum.isEmpty() && !totalAmount.isEmpty() && !operator.isEmpty() && !trType.isEmpty()) {
                // 12-character uppercase transaction id taken from a random UUID
                String trxId = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
                // If no number is stored, the empty string is sent as user_id.
                String userid = sharedPreferences.getString("number", "");

                // Unclickable until this withdrawal has its answer, so a second tap sends no second deduction
                confirmButton.setClickable(false);
                deductBalance(userid, totalAmount, operator, mobNum, trType, trxId);
            } else {
                Toast.makeText(this, "সব তথ্য পূরণ করুন", Toast.LENGTH_SHORT).show();
            }
        });

        // The balance lookup runs once per onCreate and is not repeated after a withdrawal on this
        // screen.
        String userid = sharedPreferences.getString("number", "");
        getData(userid);
    }

    /**
     * Resets all eight operator views to the light colour and then gives only the tapped one the
     * highlighted drawable, so one view shows as chosen; the name passed in replaces any earlier
     * choice.
     */
    void operatorButton(LinearLayout button, String name) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        button.startAnimation(animation);
        bkashButton.setBackgroundColor(getColor(R.color.mainAppColorLight));
        nagadButton.setBackgroundColor(getColor(R.color.mainAppColorLight));
        rocketButton.setBackgroundColor(getColor(R.color.mainAppColorLight));
        upaiButton.setBackgroundColor(getColor(R.color.mainAppColorLight));
        oneButton.setBackgroundColor(getColor(R.color.mainAppColorLight));
        mCashButton.setBackgroundColor(getColor(R.color.mainAppColorLight));
        unknownButton.setBackgroundColor(getColor(R.color.mainAppColorLight));
        uCashButton.setBackgroundColor(getColor(R.color.mainAppColorLight));

        button.setBackground(getDrawable(R.drawable.lightbg_with_click));
        operator = name;
    }

    void typeButton(TextView button) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        button.startAnimation(animation);
        // The type value is the tapped view's displayed text, not a constant, so changing that
        // text in the layout changes the paymentType sent to the server.
        trType = button.getText().toString();
        // Both type views go back to gray before the tapped one gets the card background.
        typeSendMoney.setBackgroundColor(getColor(R.color.LightGray));
        typeCashout.setBackgroundColor(getColor(R.color.LightGray));

        button.setBackground(getDrawable(R.drawable.card_bg));
    }

    void amountButton(CardView button, String text) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        button.startAnimation(animation);
        // Replaces the box contents rather than adding to them: tapping 1000 and then 500 leaves
        // 500.
        edAmount.setText(text);
    }

    /**
     * Runs only after a successful deduction; mobNum is the account holder's stored number, and
     * recNumber is the receiving number typed on screen.
     */
    private void sendData(String mobNum, String operator, String recNumber, String totalAmount, String paymentType, String trxId) {
        // MAIN_URL is used as a prefix with no separator added, so it has to end with the path
        // separator.
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/Withdraw/insertData.php";
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // The timestamp is taken once in UTC and reused for the posted date and for the success
        // screen, so both carry the same ISO-8601 text ending in Z.
        ZonedDateTime utcNow = ZonedDateTime.now(ZoneOffset.UTC);
        String isoDate = utcNow.toString();
        RequestQueue requestQueue = VolleySingleton.getRequestQueue(this);

        // Read now and captured by getParams, which Volley calls later when it builds the form
        // body.
        String name = sharedPreferences.getString("name", "");
        StringRequest stringRequests = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any successful HTTP reply counts here; the body is not inspected before
                        // the success screen opens.
                        progressDialog.dismiss();
                        confirmButton.setClickable(true);
                        // SuccessAddMoney reads these static fields, so they are set before
                        // startActivity; countryTexts is given the operator name in this flow.
                        SuccessAddMoney.TYPE = "withmb";
                        SuccessAddMoney.countryTexts = operator;
                        SuccessAddMoney.amountTexts = totalAmount;
                        SuccessAddMoney.mobNumTexts = recNumber;
                        SuccessAddMoney.trxIds = trxId;
                        SuccessAddMoney.dates = isoDate;
                        startActivity(new Intent(MobileBankingActivity.this, SuccessAddMoney.class));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // A later confirm runs the whole chain again, starting with a new
                        // deduction and a new trxId.
                        confirmButton.setClickable(true);
                        Toast.makeText(MobileBankingActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent form-encoded; the key names are what the insert endpoint receives.
                Map<String, String> params = new HashMap<>();
                params.put("type", "insert");
                params.put("mobNum", mobNum);
                params.put("recNum", recNumber);
                params.put("paymentType", paymentType);
                params.put("oparator", operator);
                params.put("totalAmount", totalAmount);
                params.put("date", isoDate);
                params.put("trxId", trxId);
                params.put("name", name);
                return params;
            }
        };
        requestQueue.add(stringRequests);
    }

    // Deducts the balance first; the withdraw record is inserted only when that succeeds
    private void deductBalance(String userid, String totalAmount, String operator, String recNumber, String paymentType, String trxId) {
        // This deduction call uses a different endpoint from the insert that sendData posts to.
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/Calculation/withdraw.php";

        RequestQueue requestQueue = VolleySingleton.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The match is exact and case-sensitive; any other body, including the
                        // same text with extra whitespace, takes the else branch and shows the
                        // insufficient-balance toast.
                        if (response.equals("Withdraw successful!")) {
                            // The stored user number goes in as sendData's mobNum; the button
                            // stays unclickable until the insert replies.
                            sendData(userid, operator, recNumber, totalAmount, paymentType, trxId);
                            // Posted at the same time as the insert rather than after it, and its
                            // outcome is only logged; the title and body combine the operator,
                            // receiving number and amount with fixed text.
                            sendNotification(operator + " \u0989\u0987\u09a5\u09a1\u09cd\u09b0 \u098f\u09b0 \u099c\u09a8\u09cd\u09af \u09b0\u09bf\u0995\u09cb\u09df\u09c7\u09b8\u09cd\u099f \u0995\u09b0\u09c7\u099b\u09c7", "\u09a8\u09be\u09ae\u09cd\u09ac\u09be\u09b0\u0983 " + recNumber + "\n" + "\u099f\u09be\u0995\u09be\u0983 " + totalAmount, getApplicationContext());
                            Toast.makeText(MobileBankingActivity.this, response + "", Toast.LENGTH_SHORT).show();
                            Log.d("VolleyResponse", "Response: " + response);
                        } else {
                            confirmButton.setClickable(true);
                            Toast.makeText(MobileBankingActivity.this, "Insufficient Balance", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VolleyError", "Error: " + error.toString());
                        // Network or HTTP failure makes the button clickable again, and no insert
                        // or notification is sent.
                        confirmButton.setClickable(true);
                        Toast.makeText(MobileBankingActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the user id and the amount go to the deduction; the operator, receiver and
                // type travel later with the insert.
                params.put("user_id", userid);
                params.put("amount", totalAmount);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    private void getData(String inputMobile) {
        RequestQueue queue = VolleySingleton.getRequestQueue(this);
        // This dialog belongs to the balance lookup and is closed on every path below.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // The number is appended to the query string without URL encoding.
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/accountlist/getUserDetails.php?mobNum=" + inputMobile;

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        progressDialog.dismiss();
                        // Scans every row and writes the balance of each row whose mobNum equals
                        // the stored number, so with several matches the last one is shown; with
                        // no match or an empty array, the label keeps its layout text.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject info = response.getJSONObject(i);
                                String mobNum = info.getString("mobNum");
                                if (inputMobile.equals(mobNum)) {
                                    String balance = info.getString("balance");
                                    extraBalance.setText("\u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u09af\u09cb\u0997\u09cd\u09af \u09ac\u09cd\u09af\u09be\u09b2\u09c7\u09a8\u09cd\u09b8 " + balance + " \u099f\u09be\u0995\u09be");
                                }
                            } catch (JSONException e) {
                                // A row that lacks a field or is not an object is skipped, and the
                                // loop goes on to the next row.
                                e.printStackTrace();
                                progressDialog.dismiss();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the dialog only closes; the balance label is left unchanged
                        // and no message is shown.
                        progressDialog.dismiss();
                    }
                }
        );

        queue.add(jsonArrayRequest);
    }

    /**
     * Static and driven by the Context passed in, so it needs no activity instance; here it is
     * called with the application context.
     */
    public static void sendNotification(String title, String body, Context context) {
        String url = context.getResources().getString(R.string.MAIN_URL) + "TAkaPay/Firebase/firebase.php";
        RequestQueue requestQueue = VolleySingleton.getRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> Log.d("Notification", "Notification sent successfully."),
                error -> Log.e("Notification Error", error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("title", title);
                params.put("body", body);
                return params;
            }
        };
        // A reply only writes a log line either way, so a failed notification does not affect the
        // withdrawal flow.
        requestQueue.add(stringRequest);
    }
}
