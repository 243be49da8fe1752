/*
 * An Android screen for requesting a bank "add money" top-up. Bank details arrive as Intent
 * extras, and getData loads a list of countries with exchange rates that fill a bottom-sheet
 * picker. The amount field's TextWatcher converts the typed amount with the current rate and fills
 * the receive and commission fields, folding in any promo percentage. After the user picks a
 * receipt image, which is kept as a Base64 PNG, confirm posts everything with sendData, opens
 * SuccessAddMoney and fires a push-notification request. The rate, promo percentage, image and
 * country list are fields shared between these callbacks, so their values depend on the order of
 * user actions.
 */
package com.beldaDex.taptapsend.addmoney;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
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

import com.android.volley.AuthFailureError;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The text-watcher result depends on exchangeRate and promoComm, which are set by getData, the
 * country picker and the promo button.
 */
public class BankAddMoney2ndPage extends AppCompatActivity
{

    ImageView bankImage,accCopy,copyHol;
    TextView bankName,accNoText,holText,countText,countryText;
    EditText edInsertAmount,edReceiveAmount,edCommission,edNumber,edPromoText;
    CardView resitUpload,confirmButton,countryButton,promoUseButton;
    ImageView flag;
    BottomSheetDialog bottomSheetDialog;
    RecyclerView recyclerView;
    HashMap<String, String > hashMap;
    /**
     * Stays 1 until the first exchange-rate row loads or a country is picked, so amounts typed
     * before then are copied unchanged.
     */
    float exchangeRate = 1;
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Null until an image decodes successfully, and confirm refuses to send while it is null; a
     * later failed pick keeps the previous value.
     */
    String base64Image;
    /**
     * Filled once by getData and read by position in MyAdapter, so list order matches the server's
     * row order.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    SharedPreferences sharedPreferences;
    /**
     * Promo percentage kept as text, parsed on each amount edit; "0.0" means no promo discount is
     * added.
     */
    String promoComm = "0.0";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_add_money2nd_page);

        // The preference file name is the decimal text of the resource id number, not the app name
        // string, so other screens must build it the same way to read the stored number and name.
        sharedPreferences = getSharedPreferences(R.string.app_name+"",MODE_PRIVATE);
        bankImage = findViewById(R.id.bankImage);
        accCopy = findViewById(R.id.accCopy);
        copyHol = findViewById(R.id.copyHol);
        bankName = findViewById(R.id.bankName);
        accNoText = findViewById(R.id.accNoText);
        holText = findViewById(R.id.holText);
        countText = findViewById(R.id.countText);
        countryText = findViewById(R.id.countryText);
        edInsertAmount = findViewById(R.id.edInsertAmount);
        edReceiveAmount = findViewById(R.id.edReceiveAmount);
        edCommission = findViewById(R.id.edCommission);
        edNumber = findViewById(R.id.edNumber);
        resitUpload = findViewById(R.id.resitUpload);
        confirmButton = findViewById(R.id.confirmButton);
        flag = findViewById(R.id.flag);
        countryButton = findViewById(R.id.countryButton);
        promoUseButton = findViewById(R.id.promoUseButton);
        edPromoText = findViewById(R.id.edPromoText);

        // Starts the async rate download before the views below are filled; its callback later
        // overwrites the rate, flag and hint.
        getData();

        // Extras img, bankName, acNo, holName and counName come from the launching screen; a
        // missing one shows "null" after the Bengali prefixes.
        Picasso.get().load(getIntent().getStringExtra("img")).into(bankImage);

        bankName.setText(getIntent().getStringExtra("bankName"));
        accNoText.setText("একাউন্ট নাম্বারঃ "+getIntent().getStringExtra("acNo"));
        holText.setText("হোল্ডার নামঃ "+getIntent().getStringExtra("holName"));
        countText.setText(getIntent().getStringExtra("counName"));

        // Each copy button puts its extra on the clipboard and echoes it in a toast.
        accCopy.setOnClickListener(v ->
        {
            //text Copy
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("label",getIntent().getStringExtra("acNo"));
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(this, "কপি করা হয়েছে "+getIntent().getStringExtra("acNo"), Toast.LENGTH_SHORT).show();
        });
        copyHol.setOnClickListener(v ->
        {
            //text Copy
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("label",getIntent().getStringExtra("holName"));
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(this, "কপি করা হয়েছে "+getIntent().getStringExtra("holName"), Toast.LENGTH_SHORT).show();
        });
        // The sheet and its RecyclerView are built once here; getData attaches the adapter when
        // the rates arrive.
        bottomSheetDialog = new BottomSheetDialog(BankAddMoney2ndPage.this);
        View inflate = this.getLayoutInflater().inflate(R.layout.country_list_diolog,null);
        recyclerView = inflate.findViewById(R.id.recylerView);
        bottomSheetDialog.setContentView(inflate);

        countryButton.setOnClickListener(v ->
        {
            bottomSheetDialog.show();
        });

        resitUpload.setOnClickListener(v ->
        {
            openImageChooser();
        });

        edInsertAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not needed
            }

            // Recomputes both derived fields on every edit. Example: amount 100, rate 1.2,
            // intensive "2", promoComm "1" gives receive 120 and commission 2.4 + 1.2, shown as a
            // float near 3.6.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The base commission percentage comes from the "intensive" extra; null or
                    // empty counts as 0.
                    String commissionPercentage = getIntent().getStringExtra("intensive");
                    if (commissionPercentage == null || commissionPercentage.isEmpty()) {
                        commissionPercentage = "0.0"; // Set a default value
                    }

                    float amount = Float.parseFloat(s.toString());
                    float receiveAmount = amount * exchangeRate;
                    float commissionAmount = (Float.parseFloat(commissionPercentage) / 100.0f)*receiveAmount;
                    float promoRate = Float.parseFloat(promoComm);
                    edReceiveAmount.setText(String.valueOf(receiveAmount));
                    edCommission.setText(String.valueOf(commissionAmount + (promoRate / 100.0f) * receiveAmount));
                } catch (NumberFormatException e) {
                    edReceiveAmount.setText("0.00");
                    edCommission.setText("0.00");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not needed
            }
        });
        promoUseButton.setOnClickListener(v ->
        {
                // The "promo" extra holds a code and a percentage separated by a single space, for
                // example "SAVE10 2.5"; typing SAVE10 then sets promoComm to "2.5".
                String promoCode = edPromoText.getText().toString().trim();
                String promo = getIntent().getStringExtra("promo");

                String[] split;

                if (promo != null && !promo.trim().isEmpty()) {
                    split = promo.trim().split(" ");
                } else {
                    split = new String[0];
                }
                if (split.length > 1) {
                    Toast.makeText(this, ""+split[1], Toast.LENGTH_SHORT).show();
                }


                // With a malformed promo extra or an empty entry nothing changes, so an earlier
                // accepted promo stays in force.
                if (split.length < 2 || promoCode.isEmpty()) {

                } else if (promoCode.equals(split[0] )) {
                    // The new percentage is applied only on the next edit of the amount field,
                    // because this handler does not recompute the commission itself.
                    promoComm = split[1];
                    Toast.makeText(this, "PROMO CODE USE", Toast.LENGTH_SHORT).show();
                } else {
                    promoComm = "0.0";
                    Toast.makeText(this, "PROMO CODE NOT VAILED", Toast.LENGTH_SHORT).show();
                }

        });
        confirmButton.setOnClickListener(view ->
        {
            // The value sent as the amount is the converted receive amount, not the amount the
            // user typed.
            String inputAmount = edReceiveAmount.getText().toString().trim();
           if(base64Image != null && !inputAmount.isEmpty()){
               // 12-character upper-case transaction id
               UUID uuid = UUID.randomUUID();
               // A UUID without dashes is 32 hex digits; the first 12 are kept and upper-cased,
               // for example "3F2A9C01B7E4".
               String trxId = uuid.toString().replace("-", "").substring(0, 12).toUpperCase();

               // The mobile number and name are read from the preferences opened in onCreate,
               // defaulting to empty strings.
               sendData(sharedPreferences.getString("number",""),inputAmount,base64Image,edCommission.getText().toString().trim(),trxId,sharedPreferences.getString("name",""));
           }
           else{
               Toast.makeText(this, "সব তথ্য পূরণ করুন", Toast.LENGTH_SHORT).show();
           }
        });
    }

    /**
     * The chosen image comes back through onActivityResult with request code PICK_IMAGE_REQUEST.
     */
    private void openImageChooser()
    {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or another request code is ignored and leaves base64Image unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            // If the stream cannot be decoded, decodeStream returns null and the compress call
            // throws, which the catch below reports as a failed upload.
            try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
                // Convert the selected image to Bitmap
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // Convert Bitmap to Base64
                base64Image = convertToBase64(bitmap);
                // Print the Base64 string
                Toast.makeText(this, "Upload Successfully", Toast.LENGTH_SHORT).show();
                System.out.println("Base64 Image: " + base64Image);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Upload failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect; the whole bitmap is encoded,
     * so large photos give long strings.
     */
    private String convertToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Compress the bitmap as PNG at full quality
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT inserts line breaks about every 76 characters, and these are sent as part
        // of the form field.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Shows a blocking progress dialog that is dismissed in both the success and the error
     * callbacks.
     */
    private void getData()
    {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        RequestQueue requestQueue = VolleySingleton.getRequestQueue(this);
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/ExchangeRate/getExchange.php";
        JsonArrayRequest exRequest = new JsonArrayRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                // Each row becomes one map in arrayList; a row missing any of the six keys throws
                // before its map is added, so it is skipped.
                for (int i = 0; i < response.length();i++)
                {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        String id = jsonObject.getString("id");
                        String img = jsonObject.getString("img");
                        String counName = jsonObject.getString("counName");
                        String exRate = jsonObject.getString("exRate");
                        String exhar = jsonObject.getString("exhar");
                        String currName = jsonObject.getString("currName");
                        // The shared hashMap field is replaced for each row, and each map is
                        // stored in arrayList.
                        hashMap = new HashMap<>();
                        hashMap.put("id",id);
                        hashMap.put("img",img);
                        hashMap.put("counName",counName);
                        hashMap.put("exRate",exRate);
                        hashMap.put("exhar",exhar);
                        hashMap.put("currName",currName);
                        arrayList.add(hashMap);

                        // The first row sets the default country, flag, rate and hint; if that row
                        // fails to parse, the rate stays at 1.
                        if(i == 0)
                        {
                            Picasso.get().load(getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/"+img).into(flag);
                            exchangeRate = Float.parseFloat(exRate);
                            countryText.setText(counName+"("+currName+")");
                            edInsertAmount.setHint("কত "+currName+" অ্যাড করবেন?");
                        }
                        Log.d("img",img);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The adapter is attached only after the loop, so it reads the complete arrayList.
                recyclerView.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
                recyclerView.setAdapter(new MyAdapter());
                recyclerView.setLayoutManager(new LinearLayoutManager(BankAddMoney2ndPage.this));
            }
        }, new Response.ErrorListener()
        {
            // On failure the list stays empty, so the country sheet shows nothing and the rate
            // stays at its current value.
            @Override
            public void onErrorResponse(VolleyError error)
            {
                error.printStackTrace();
                progressDialog.dismiss();
                Toast.makeText(BankAddMoney2ndPage.this, "" + error, Toast.LENGTH_SHORT).show();
            }
        });
        requestQueue.add(exRequest);
    }
    /**
     * Binds each arrayList row to a flag and label in the country bottom sheet; tapping a row
     * switches the active country.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.viewHolder>{

        @NonNull
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = getLayoutInflater().inflate(R.layout.country_list,parent,false);
            return new viewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {
            // Reuses the activity's hashMap field rather than a local variable; the click handler
            // reads its row again by position.
            hashMap = arrayList.get(position);

            holder.textView.setText(hashMap.get("counName")+"("+hashMap.get("currName")+")");
            Picasso.get().load(getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/"+hashMap.get("img")).into(holder.imageView);

            holder.mainItem.setOnClickListener(v ->
            {
                hashMap = arrayList.get(position);
                Picasso.get().load(getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/"+hashMap.get("img")).into(flag);
                // Parses the stored text rate; a non-numeric value would throw here inside the
                // click handler.
                exchangeRate = Float.parseFloat(hashMap.get("exRate"));
                countryText.setText(hashMap.get("counName")+"("+hashMap.get("currName")+")");
                edInsertAmount.setHint("কত "+hashMap.get("currName")+" অ্যাড করবেন?");
                // Setting the same text fires the TextWatcher, so the receive and commission
                // fields are recomputed with the new rate.
                edInsertAmount.setText(edInsertAmount.getText());
                bottomSheetDialog.dismiss();

            });

        }
        /**
         * Holds the row container, flag image and label from the country_list layout.
         */
        private class viewHolder extends RecyclerView.ViewHolder{

            LinearLayout mainItem;
            ImageView imageView;
            TextView textView;

            public viewHolder(@NonNull View itemView)
            {
                super(itemView);
                mainItem = itemView.findViewById(R.id.mainItem);
                imageView = itemView.findViewById(R.id.imageView);
                textView = itemView.findViewById(R.id.textView);
            }
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }
    }
    /**
     * Posts the top-up request as form fields and, on any reply, opens the success screen with the
     * same details.
     */
    private void sendData(String mobNum,String amount,String b64Img,String commission,String trxid,String myName)
    {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Loading...");
        dialog.show();
        // Captured once, so the request and the success screen carry the same UTC timestamp.
        String isoTime = ZonedDateTime.now(ZoneOffset.UTC).toString();
        String url = getResources().getString(R.string.MAIN_URL) +"TAkaPay/AddMoney/reqBankAddmon.php";
        RequestQueue requestQueue = VolleySingleton.getRequestQueue(this);

        StringRequest request =new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {

            @Override
            public void onResponse(String response)
            {
                // The response body is not read; any successful HTTP reply is treated as accepted.
                dialog.dismiss();
                // Clears the static TYPE on SuccessAddMoney before launching it.
                SuccessAddMoney.TYPE = "";
                Intent intent = new Intent(BankAddMoney2ndPage.this, SuccessAddMoney.class);
                intent.putExtra("country",countryText.getText().toString().trim());
                // Combines the amount and commission into one extra, for example "120.0 3.6".
                intent.putExtra("amount",amount +" "+edCommission.getText().toString().trim());
                intent.putExtra("number",mobNum);
                intent.putExtra("oparator",getIntent().getStringExtra("bankName"));
                intent.putExtra("oparNum",getIntent().getStringExtra("acNo"));
                intent.putExtra("trxId",trxid);
                intent.putExtra("date",isoTime);
                intent.putExtra("type","bank");

                startActivity(intent);

                // The notification is sent after navigation and does not affect this flow if it
                // fails.
                sendNotification("এড মানির জন্য রিকয়েস্ট করেছে","Number:"+mobNum+"\nAmount:"+amount,BankAddMoney2ndPage.this);

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d("BankAddMoney", error.toString());
                dialog.dismiss();
                // The error message can be null, so the toast may show "Error: null".
                Toast.makeText(BankAddMoney2ndPage.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();

            }
        })
        {
            @Nullable
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String > map = new HashMap<>();
                map.put("type","insert");
                map.put("mobNum",mobNum);
                // acType is sent as the literal text "null", not as a missing value.
                map.put("acType","null");
                map.put("acNo",getIntent().getStringExtra("acNo"));
                map.put("holderName",getIntent().getStringExtra("holName"));
                map.put("brunch",getIntent().getStringExtra("counName"));
                map.put("amount",amount);
                map.put("senName",commission);
                map.put("sendNo",trxid);
                map.put("myName",myName);
                map.put("bankName",getIntent().getStringExtra("bankName"));
                map.put("date",isoTime);
                map.put("Img",b64Img);

                return map;
            }
        };

        requestQueue.add(request);
    }
    /**
     * Fire-and-forget POST of a title and body to the server's notification endpoint; success and
     * failure are only logged.
     */
    public void sendNotification(String title, String body,Context context) {
        String url = context.getResources().getString(R.string.MAIN_URL) +"TAkaPay/Firebase/firebase.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, response ->
        {
            Log.d("Notification", "Notification sent successfully.");
        }, error -> {
            Log.e("Notification Error", error.toString());
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("title", title);
                map.put("body", body);
                return map;
            }
        };
        RequestQueue requestQueue = VolleySingleton.getRequestQueue(context);
        requestQueue.add(request);
    }
}
