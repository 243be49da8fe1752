/*
 * Lets the user pick a way to add money. onCreate starts two GET requests that fill fields: the
 * intensive, promo and cash-pickup text, plus the account numbers and types for each mobile
 * method. The click handlers read those fields only when tapped, then build Intents for
 * BankAddMoney or MobileBankAddMoney, or fill the cash-pickup dialog. Both requests are
 * asynchronous, so a tap before a response arrives passes the empty-string defaults. The
 * mobile-banking card only opens a bottom sheet, and its three cards launch MobileBankAddMoney.
 */
package com.beldaDex.taptapsend.addmoney;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.thirdlayout.LiveChatActivity;
import com.beldaDex.taptapsend.utils.VolleySingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMoneyActivity extends AppCompatActivity {
    CardView mobileBanking, banking, cashPickup, liveChatButton;
    /**
     * fetchSettings fills these. They start as empty strings, so extras and dialog text built
     * before it answers carry an empty value rather than null.
     */
    String intensive = "", promo = "", cashpicText = "";
    /**
     * Each ...Num field collects every number that getData finds for one method, each number
     * followed by "||" and a newline. For example, numbers 111 and 222 give "111||\n222||\n".
     */
    String bkashNum = "";
    String nagadNum = "";
    String rocketNum = "";
    /**
     * Each ...Type field keeps only the paytype of the last matching entry in the list response.
     */
    String bkashType = "";
    String nagadType = "";
    String rocketType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);
        mobileBanking = findViewById(R.id.mobileBanking);
        banking = findViewById(R.id.banking);
        cashPickup = findViewById(R.id.cashPickup);
        liveChatButton = findViewById(R.id.liveChatButton);

        // Both requests share the Volley queue and answer later on the main thread. This is why
        // the listeners below read the fields at tap time instead of capturing values now.
        getData();
        fetchSettings();

        // The bottom sheet is inflated once and reused. Each operator card dismisses it after
        // starting its activity.
        View bottomSheetView = getLayoutInflater().inflate(R.layout.add_money_method_diolog_bottom, null);
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(bottomSheetView);

        liveChatButton.setOnClickListener(v -> {
            startActivity(new Intent(AddMoneyActivity.this, LiveChatActivity.class));
        });

        mobileBanking.setOnClickListener(v -> {
            bottomSheetDialog.show();

        });

        // A bank deposit passes only intensive and promo. BankAddMoney loads its own bank list and
        // forwards these two values.
        banking.setOnClickListener(v -> {
            Intent intent = new Intent(AddMoneyActivity.this, BankAddMoney.class);
            intent.putExtra("intensive", intensive);
            intent.putExtra("promo", promo);
            startActivity(intent);
        });


        CardView bkash = bottomSheetView.findViewById(R.id.bkash);
        CardView nagad = bottomSheetView.findViewById(R.id.nagad);
        CardView rocket = bottomSheetView.findViewById(R.id.rocket);

        // The three operator handlers differ only in the operator key and the Num/Type fields they
        // send. Whatever reads them must use the same extra key spellings, including "oprator".
        bkash.setOnClickListener(v -> {
            Intent intent = new Intent(AddMoneyActivity.this, MobileBankAddMoney.class);
            intent.putExtra("oprator", "bkash");
            intent.putExtra("intensive", intensive);
            intent.putExtra("number", bkashNum);
            intent.putExtra("type", bkashType);
            intent.putExtra("promo", promo);
            startActivity(intent);
            bottomSheetDialog.dismiss();
        });

        nagad.setOnClickListener(v -> {
            Intent intent = new Intent(AddMoneyActivity.this, MobileBankAddMoney.class);
            intent.putExtra("oprator", "nagad");
            intent.putExtra("intensive", intensive);
            intent.putExtra("number", nagadNum);
            intent.putExtra("type", nagadType);
            intent.putExtra("promo", promo);
            startActivity(intent);
            bottomSheetDialog.dismiss();
        });

        rocket.setOnClickListener(v -> {
            Intent intent = new Intent(AddMoneyActivity.this, MobileBankAddMoney.class);
            intent.putExtra("oprator", "rocket");
            intent.putExtra("intensive", intensive);
            intent.putExtra("number", rocketNum);
            intent.putExtra("type", rocketType);
            intent.putExtra("promo", promo);
            startActivity(intent);
            bottomSheetDialog.dismiss();
        });

        // The dialog text is read at tap time, so it shows whatever cashpicText holds then, which
        // is empty until fetchSettings succeeds.
        cashPickup.setOnClickListener(v -> {
            View view = getLayoutInflater().inflate(R.layout.cash_pickup_diolog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(AddMoneyActivity.this, R.style.CustomDialog);
            builder.setView(view);
            TextView textView = view.findViewById(R.id.policy_message);
            textView.setText(cashpicText);
            AlertDialog alertDialog = builder.create();
            alertDialog.setCancelable(true);
            alertDialog.show();
        });
    }

    /**
     * Reads a single settings object. A response with an "error" key is only printed and leaves
     * all three fields unchanged. Otherwise the keys are read in order, and a missing key throws
     * into the catch. Fields assigned before that key keep their new values, and later ones keep
     * their old ones.
     */
    public void fetchSettings() {
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/OtherSettings/getintensive.php";

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            if (jsonObject.has("error")) {
                                String errorMessage = jsonObject.getString("error");
                                System.out.println("Error: " + errorMessage);
                            } else {
                                intensive = jsonObject.getString("intensive");
                                promo = jsonObject.getString("promo");
                                cashpicText = jsonObject.getString("cashpicText");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network or HTTP failures are only printed, so the fields keep their
                        // defaults.
                        volleyError.printStackTrace();
                    }
                }
        );

        VolleySingleton.getRequestQueue(this).add(request);
    }

    /**
     * Loads the mobile-banking account list behind a progress dialog and sorts each entry into the
     * bkash, nagad or rocket fields by its paymeth value. The dialog is dismissed as soon as the
     * response arrives or on error.
     */
    private void getData() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        RequestQueue queue = VolleySingleton.getRequestQueue(this);
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/MobBankList/getData.php";

        queue.add(new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressDialog.dismiss();
                // An empty array leaves every Num and Type field empty. An entry that fails to
                // parse is skipped alone, because nothing is appended until all four keys have
                // been read.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        // Entries without an id are rejected
                        jsonObject.getString("id");
                        String paymeth = jsonObject.getString("paymeth");
                        String paytype = jsonObject.getString("paytype");
                        String number = jsonObject.getString("number");


                        // paymeth is matched exactly against the stored method labels, and a value
                        // matching none of the three labels is ignored. Numbers accumulate, but
                        // the type is overwritten, so with two entries for one method the later
                        // entry's paytype wins.
                        if (paymeth.equals("বিকাশ")) {
                            bkashNum = bkashNum + number + "||" + "\n";
                            bkashType = paytype;
                        }

                        if (paymeth.equals("নগদ")) {
                            nagadNum = nagadNum + number + "||" + "\n";
                            nagadType = paytype;
                        }

                        if (paymeth.equals("রকেট")) {
                            rocketNum = rocketNum + number + "||" + "\n";
                            rocketType = paytype;

                        }


                        Log.d("tester", bkashNum);


                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();
            }
        }));
    }
}
