/*
 * Fetches the offer list once when the screen opens and shows each offer's operator, description
 * and price. The adapter is attached to an empty list up front; getData then refills the shared
 * arrayList from the JSON reply and tells the adapter to redraw. Each row keeps its own operator
 * and price for the tap that hands them to RechargeActivity.
 */
package com.beldaDex.taptapsend.seclayout;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the drive offers from the server; tapping one opens RechargeActivity filled with its
 * operator and price.
 */
public class DriveOfferActiviity extends AppCompatActivity {
    RecyclerView recylerView;
    /**
     * Shared by getData, which refills it, and the adapter, which reads it by position; each entry
     * maps the keys id, oparator, offer and price to strings.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_offer);
        recylerView = findViewById(R.id.recylerView);
        recylerView.setLayoutManager(new LinearLayoutManager(this));
        // Attached before the request so the list exists from the start and the response only has
        // to notify it.
        recylerView.setAdapter(new MyAdapter());

        getData();
    }

    private void getData() {
        RequestQueue queue = VolleySingleton.getRequestQueue(this);
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/DriveOffer/getData.php";

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                response -> {
                    progressDialog.dismiss();
                    // Cleared first so that a repeated call replaces the list instead of appending
                    // duplicates.
                    arrayList.clear();
                    for (int i = 0; i < response.length(); i++) {
                        // An offer missing any of the four keys throws JSONException and is
                        // skipped, so the list can be shorter than the reply.
                        try {
                            JSONObject jsonObject = response.getJSONObject(i);
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("id", jsonObject.getString("id"));
                            hashMap.put("oparator", jsonObject.getString("oparator"));
                            hashMap.put("offer", jsonObject.getString("offer"));
                            hashMap.put("price", jsonObject.getString("price"));
                            arrayList.add(hashMap);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Called once after the whole loop, redrawing every row from the refilled
                    // list.
                    recylerView.getAdapter().notifyDataSetChanged();
                },
                error -> {
                    error.printStackTrace();
                    // The dialog is dismissed on both paths, and the error toast shows the error's
                    // own text.
                    progressDialog.dismiss();
                    Toast.makeText(DriveOfferActiviity.this, "" + error, Toast.LENGTH_SHORT).show();
                });
        queue.add(request);
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.viewHolder> {
        @NonNull
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drive_offer, parent, false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {
            HashMap<String, String> hashMap = arrayList.get(position);
            // Read into locals so that the click listener set below carries this row's operator
            // and price.
            String oparator = hashMap.get("oparator");
            String price = hashMap.get("price");
            holder.oparatorText.setText(oparator);
            holder.offerText.setText(hashMap.get("offer"));
            // The price is shown with a currency sign in front but passed on without it.
            holder.priceText.setText("৳" + price);

            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(DriveOfferActiviity.this, RechargeActivity.class);
                // RechargeActivity preselects an operator only when this text exactly matches one
                // of its five names, otherwise the user must choose; the price goes in as the
                // "amount" extra.
                intent.putExtra("oparator", oparator);
                intent.putExtra("amount", price);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        /**
         * Holds the three text views of one row so that binding does not look them up again.
         */
        private class viewHolder extends RecyclerView.ViewHolder {
            TextView oparatorText, offerText, priceText;

            public viewHolder(@NonNull View itemView) {
                super(itemView);
                oparatorText = itemView.findViewById(R.id.oparatorText);
                offerText = itemView.findViewById(R.id.offerText);
                priceText = itemView.findViewById(R.id.priceText);
            }
        }
    }
}
