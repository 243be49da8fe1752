/*
 * Withdraws to a bank account through two server calls. The confirm handler checks that all four
 * fields are filled, makes a transaction id and reads the user's number from the shared
 * preferences file. deduct then asks the server to take the amount from the balance, and only on
 * its exact success text does sendData post the withdraw record and open the success screen.
 * deduct is static, so RechargeActivity reuses the same balance step.
 */
package com.beldaDex.taptapsend.addmoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Withdraw to a bank account: the balance is deducted first, and the bank withdraw record is
 * stored only when that succeeds.
 */
public class BankTranfer extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    EditText edBankName, edBrunch, edAcNum, edAmount;
    CardView confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_tranfer);
        sharedPreferences = getSharedPreferences("" + R.string.app_name, Context.MODE_PRIVATE);

        edBankName = findViewById(R.id.edBankName);
        edBrunch = findViewById(R.id.edBrunch);
        edAcNum = findViewById(R.id.edAcNum);
        edAmount = findViewById(R.id.edAmount);
        confirmButton = findViewById(R.id.confirmButton);

        confirmButton.setOnClickListener(view -> {
            String bankName = edBankName.getText().toString().trim();
            String brunch = edBrunch.getText().toString().trim();
            String acNum = edAcNum.getText().toString().trim();
            String amount = edAmount.getText().toString().trim();

            // Only emptiness is checked; the amount is sent as typed, and the server's reply
            // decides whether it can be taken.
            if (bankName.isEmpty() || brunch.isEmpty() || acNum.isEmpty() || amount.isEmpty()) {
                Toast.makeText(this, "সব তথ্য পূরণ করুন", Toast.LENGTH_SHORT).show();
                return;
            }

            // 12-character uppercase transaction id taken from a random UUID
            String trxId = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
            // For example, a UUID 1b4e28ba-2fa1-11d2-883f-0016d3cca427 loses its dashes, keeps
            // 1b4e28ba2fa1 and becomes 1B4E28BA2FA1, with a new id on every tap; userid is the
            // number saved at login, or an empty string if none is stored.
            String userid = sharedPreferences.getString("number", "");
            deductBalance(userid, amount, bankName, brunch, acNum, trxId);
        });
    }

    // Deducts the balance first; the bank withdraw record is inserted only when that succeeds
    private void deductBalance(String userid, String amount, String bankName, String brunch, String acNum, String trxId) {
        // The notification is sent as soon as sendData queues its request, without waiting for the
        // insert's answer; none of this runs when the deduction is refused or fails.
        deduct(this, userid, amount, () -> {
            sendData(userid, amount, bankName, brunch, acNum, trxId);
            MobileBankingActivity.sendNotification("ব্যাংক ট্রান্সফার এর জন্য রিকোয়েস্ট করেছে",
                    "ব্যাংকঃ " + bankName + "\nএকাউন্ট নাম্বারঃ " + acNum + "\nটাকাঃ " + amount, getApplicationContext());
        });
    }

    /**
     * Asks the server to take amount from the user's balance; onSuccess runs only when it did, and
     * any other answer shows "Insufficient Balance". Recharge deducts the same way.
     */
    public static void deduct(AppCompatActivity activity, String userid, String amount, Runnable onSuccess) {
        // Takes the calling activity rather than using this, so the URL, dialog and toasts belong
        // to whichever screen calls it.
        String url = activity.getResources().getString(R.string.MAIN_URL) + "TAkaPay/Calculation/withdraw.php";
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        RequestQueue requestQueue = VolleySingleton.getRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    // The reply is compared as plain text: only exactly "Withdraw successful!"
                    // counts, so any other text, even that message with extra whitespace, is
                    // reported as insufficient balance.
                    if (response.equals("Withdraw successful!")) {
                        onSuccess.run();
                    } else {
                        Toast.makeText(activity, "Insufficient Balance", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // A network failure shows Volley's message and does not run onSuccess, so no
                    // record is stored.
                    progressDialog.dismiss();
                    Log.e("VolleyError", "Error: " + error.toString());
                    Toast.makeText(activity, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley form-encodes this map as the POST body when the request is sent.
                params.put("user_id", userid);
                params.put("amount", amount);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Posts the withdraw record; any successful HTTP reply counts and its body is not examined,
     * after which the success screen is filled through SuccessAddMoney's static fields and opened.
     */
    private void sendData(String mobNum, String amount, String bankName, String brunch, String acNum, String trxId) {
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/BankWithdraw/insertData.php";
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // Computed once, so the stored record and the success screen show the same UTC timestamp,
        // an ISO-8601 string ending in Z.
        String isoDate = ZonedDateTime.now(ZoneOffset.UTC).toString();
        String name = sharedPreferences.getString("name", "");

        RequestQueue requestQueue = VolleySingleton.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    SuccessAddMoney.TYPE = "withbank";
                    // The success screen's fields are reused for bank data: the country slot holds
                    // the bank name, the mobile-number slot the branch, and the operator slot the
                    // account number.
                    SuccessAddMoney.countryTexts = bankName;
                    SuccessAddMoney.amountTexts = amount;
                    SuccessAddMoney.mobNumTexts = brunch;
                    SuccessAddMoney.operNums = acNum;
                    SuccessAddMoney.trxIds = trxId;
                    SuccessAddMoney.dates = isoDate;
                    startActivity(new Intent(BankTranfer.this, SuccessAddMoney.class));
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(BankTranfer.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "insert");
                params.put("mobNum", mobNum);
                // recNum carries the bank account number in this record.
                params.put("recNum", acNum);
                params.put("bankName", bankName);
                params.put("brunch", brunch);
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
