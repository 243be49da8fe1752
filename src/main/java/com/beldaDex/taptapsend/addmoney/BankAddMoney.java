/*
 * Shows the online-banking accounts as a two-column grid. getData fetches the list, copies each
 * entry into a string map in arrayList, and only then attaches MyAdapter and the layout manager.
 * Tapping a cell opens BankAddMoney2ndPage with that entry's fields and a full image URL built
 * from MAIN_URL. It also passes on the intensive and promo extras this activity was started with.
 */
package com.beldaDex.taptapsend.addmoney;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankAddMoney extends AppCompatActivity {
    RecyclerView recyclerView;
    /**
     * Holds one map per bank entry, in response order. Adapter positions index directly into it.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();

    /**
     * A scratch reference, reassigned before each use in parsing, binding and tap handling.
     */
    HashMap<String, String> hashMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_add_money);
        recyclerView = findViewById(R.id.recylerView);

        getData();
    }

    /**
     * Requests the bank list behind a progress dialog. On success the dialog is dismissed only
     * after every entry has been read. On a network or HTTP error it is dismissed and no adapter
     * is ever set.
     */
    private void getData() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        RequestQueue queue = VolleySingleton.getRequestQueue(this);
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/OnlineBankingList/getData.php";

        queue.add(new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // An entry missing any of the eight keys throws at that key and is skipped whole,
                // since its map is built only after every read succeeds. For example, three
                // entries where the second lacks ibnNo give two grid cells.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        String id = jsonObject.getString("id");
                        String bankName = jsonObject.getString("bankName");
                        String holName = jsonObject.getString("holName");
                        String acNo = jsonObject.getString("acNo");
                        String ibnNo = jsonObject.getString("ibnNo");
                        String brunchName = jsonObject.getString("brunchName");
                        String counName = jsonObject.getString("counName");
                        // The JSON key is bankImg, but the value is stored under "img", which is
                        // the key the adapter reads.
                        String img = jsonObject.getString("bankImg");



                        hashMap = new HashMap<>();
                        hashMap.put("id", id);
                        hashMap.put("bankName", bankName);
                        hashMap.put("holName", holName);
                        hashMap.put("acNo", acNo);
                        hashMap.put("ibnNo", ibnNo);
                        hashMap.put("brunchName", brunchName);
                        hashMap.put("counName", counName);
                        hashMap.put("img", img);

                        arrayList.add(hashMap);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                progressDialog.dismiss();
                // The adapter and layout manager are set once, after parsing, so the first layout
                // already sees the complete list.
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(new MyAdapter());
                recyclerView.setLayoutManager(new GridLayoutManager(BankAddMoney.this, 2));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();
            }
        }));
    }

    /**
     * Binds each map in arrayList to one grid cell, reading the activity's list and resources
     * directly.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.viewHolder> {

        @NonNull
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_bank_add_mon, parent, false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {
            hashMap = arrayList.get(position);
            // The image address is MAIN_URL, then the OnlineBankingList folder, then the stored
            // file name. Picasso loads it asynchronously into the cell's ImageView.
            Picasso.get().load(getResources().getString(R.string.MAIN_URL) + "TAkaPay/OnlineBankingList/" + hashMap.get("img")).into(holder.imageView);
            holder.textView.setText("ব্যাংকের নামঃ " + hashMap.get("bankName"));

            // A tap re-reads the row at the position captured at bind time and forwards every
            // field except id and brunchName. intensive and promo are copied from this activity's
            // own Intent, so they are null if it was started without them.
            holder.itemView.setOnClickListener(v -> {
                hashMap = arrayList.get(position);
                Intent intent = new Intent(BankAddMoney.this, BankAddMoney2ndPage.class);
                intent.putExtra("img", getResources().getString(R.string.MAIN_URL) + "TAkaPay/OnlineBankingList/" + hashMap.get("img"));
                intent.putExtra("bankName", hashMap.get("bankName"));
                intent.putExtra("holName", hashMap.get("holName"));
                intent.putExtra("acNo", hashMap.get("acNo"));
                intent.putExtra("ibnNo", hashMap.get("ibnNo"));
                intent.putExtra("counName", hashMap.get("counName"));
                intent.putExtra("intensive", getIntent().getStringExtra("intensive"));
                intent.putExtra("promo", getIntent().getStringExtra("promo"));

                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        /**
         * Caches the cell's image and text views so that binding doesn't search the layout again.
         */
        private class viewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView textView;

            public viewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
                textView = itemView.findViewById(R.id.textView);
            }
        }
    }
}
