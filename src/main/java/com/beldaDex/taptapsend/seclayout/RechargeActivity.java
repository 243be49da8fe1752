/*
 * Runs a mobile recharge in the same two server steps as a bank transfer. The user picks one of
 * five operators through operatorButton, which keeps the choice in operator and highlights only
 * that button; intent extras can make the same choice and fill the amount at start. Confirm checks
 * the number's length, the operator and the amount, then BankTranfer.deduct takes the balance, and
 * on its success sendData stores the recharge record and opens the success screen.
 */
package com.beldaDex.taptapsend.seclayout;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.addmoney.BankTranfer;
import com.beldaDex.taptapsend.addmoney.MobileBankingActivity;
import com.beldaDex.taptapsend.addmoney.SuccessAddMoney;
import com.beldaDex.taptapsend.utils.VolleySingleton;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Mobile recharge: operator, number and amount; the balance is deducted first, and the recharge
 * record is stored only when that succeeds. The extras "oparator" and "amount" (from a drive
 * offer) pre-fill the form.
 */
public class RechargeActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    /**
     * Empty until an operator is picked, and the confirm check refuses to go on while it is empty.
     */
    String operator = "";
    TextView gpButton, robiButton, banglalinkButton, airtelButton, teletalkButton;
    EditText edMobNum, edAmount;
    CardView confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        sharedPreferences = getSharedPreferences("" + R.string.app_name, Context.MODE_PRIVATE);

        gpButton = findViewById(R.id.gpButton);
        robiButton = findViewById(R.id.robiButton);
        banglalinkButton = findViewById(R.id.banglalinkButton);
        airtelButton = findViewById(R.id.airtelButton);
        teletalkButton = findViewById(R.id.teletalkButton);
        edMobNum = findViewById(R.id.edMobNum);
        edAmount = findViewById(R.id.edAmount);
        confirmButton = findViewById(R.id.confirmButton);

        // Each button passes its own view and the fixed name that is stored in operator and sent
        // to the server.
        gpButton.setOnClickListener(view -> operatorButton(gpButton, "GP"));
        robiButton.setOnClickListener(view -> operatorButton(robiButton, "Robi"));
        banglalinkButton.setOnClickListener(view -> operatorButton(banglalinkButton, "Banglalink"));
        airtelButton.setOnClickListener(view -> operatorButton(airtelButton, "Airtel"));
        teletalkButton.setOnClickListener(view -> operatorButton(teletalkButton, "Teletalk"));

        // Pre-fill from a drive offer
        String extraOperator = getIntent().getStringExtra("oparator");
        String extraAmount = getIntent().getStringExtra("amount");
        // The extra must equal one of the five names exactly, case included; null or any other
        // text leaves operator empty, so the user has to pick.
        if ("GP".equals(extraOperator)) {
            operatorButton(gpButton, "GP");
        } else if ("Robi".equals(extraOperator)) {
            operatorButton(robiButton, "Robi");
        } else if ("Banglalink".equals(extraOperator)) {
            operatorButton(banglalinkButton, "Banglalink");
        } else if ("Airtel".equals(extraOperator)) {
            operatorButton(airtelButton, "Airtel");
        } else if ("Teletalk".equals(extraOperator)) {
            operatorButton(teletalkButton, "Teletalk");
        }
        // The amount extra is set as given and can still be edited before confirming.
        if (extraAmount != null) {
            edAmount.setText(extraAmount);
        }

        confirmButton.setOnClickListener(view -> {
            String mobNum = edMobNum.getText().toString().trim();
            String amount = edAmount.getText().toString().trim();

            // Only the length is checked, exactly 11 characters after trimming, digits or not:
            // "12345678901" passes, while a 10-character entry is refused.
            if (mobNum.length() != 11) {
                Toast.makeText(this, "\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u09a8\u09ae\u09cd\u09ac\u09b0 \u09b8\u09a0\u09bf\u0995 \u09a8\u09df", Toast.LENGTH_SHORT).show();
                return;
            }
            if (operator.isEmpty()) {
                Toast.makeText(this, "\u0985\u09aa\u09be\u09b0\u09c7\u099f\u09b0 \u09a8\u09bf\u09b0\u09cd\u09ac\u09be\u099a\u09a8 \u0995\u09b0\u09c1\u09a8", Toast.LENGTH_SHORT).show();
                return;
            }
            if (amount.isEmpty()) {
                Toast.makeText(this, "টাকার পরিমাণ দিন", Toast.LENGTH_SHORT).show();
                return;
            }

            // 12-character uppercase transaction id taken from a random UUID
            String trxId = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
            // userid is the account number saved at login and pays for the recharge, while mobNum
            // is the number being recharged.
            String userid = sharedPreferences.getString("number", "");
            deductBalance(userid, amount, operator, mobNum, trxId);
        });
    }

    void operatorButton(TextView button, String name) {
        // The animation plays only on the tapped button.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        button.startAnimation(animation);
        // All five buttons, the tapped one included, are reset to the light color first, so the
        // highlight has to be set after the resets or it would be cleared.
        gpButton.setBackgroundColor(getColor(R.color.mainAppColorLight));
        robiButton.setBackgroundColor(getColor(R.color.mainAppColorLight));
        banglalinkButton.setBackgroundColor(getColor(R.color.mainAppColorLight));
        airtelButton.setBackgroundColor(getColor(R.color.mainAppColorLight));
        teletalkButton.setBackgroundColor(getColor(R.color.mainAppColorLight));

        button.setBackground(getDrawable(R.drawable.lightbg_with_click));
        // A later tap overwrites the previous choice.
        operator = name;
    }

    // Deducts the balance first; the recharge record is inserted only when that succeeds
    private void deductBalance(String userid, String amount, String operator, String recNum, String trxId) {
        // The notification is sent as soon as sendData queues its insert, without waiting for that
        // request's answer.
        BankTranfer.deduct(this, userid, amount, () -> {
            sendData(userid, amount, operator, recNum, trxId);
            MobileBankingActivity.sendNotification(operator + " রিচার্জ এর জন্য রিকোয়েস্ট করেছে",
                    "নাম্বারঃ " + recNum + "\nটাকাঃ " + amount, getApplicationContext());
        });
    }

    /**
     * Records the recharge; any successful HTTP reply counts as stored and leads to the success
     * screen. Here mobNum is the paying account and recNum the recharged number, as deductBalance
     * passes them.
     */
    private void sendData(String mobNum, String amount, String operator, String recNum, String trxId) {
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/Recharge/insertData.php";
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // One timestamp serves both the stored record and the success screen, in UTC ISO-8601
        // form.
        String isoDate = ZonedDateTime.now(ZoneOffset.UTC).toString();
        String name = sharedPreferences.getString("name", "");

        RequestQueue requestQueue = VolleySingleton.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    SuccessAddMoney.TYPE = "recharge";
                    // For a recharge, the success screen's country slot carries the operator name.
                    SuccessAddMoney.countryTexts = operator;
                    SuccessAddMoney.amountTexts = amount;
                    SuccessAddMoney.trxIds = trxId;
                    SuccessAddMoney.dates = isoDate;
                    startActivity(new Intent(RechargeActivity.this, SuccessAddMoney.class));
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(RechargeActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "insert");
                params.put("mobNum", mobNum);
                params.put("recNum", recNum);
                // Sent under the key spelled "oparator", the same spelling as in the drive-offer
                // data.
                params.put("oparator", operator);
                params.put("amount", amount);
                params.put("date", isoDate);
                params.put("trxId", trxId);
                params.put("name", name);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }
}
